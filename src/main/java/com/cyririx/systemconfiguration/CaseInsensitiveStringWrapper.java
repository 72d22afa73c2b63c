package com.cyririx.systemconfiguration;

import java.util.Locale;

import lombok.Getter;

/**
 * A map key that keeps the string as given, while strings that differ only in case are equal and
 * share a hash.
 */
class CaseInsensitiveStringWrapper {

    @Getter
    private final String value;

    CaseInsensitiveStringWrapper(final String value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CaseInsensitiveStringWrapper
                && folded().equals(((CaseInsensitiveStringWrapper) other).folded());
    }

    @Override
    public int hashCode() {
        return folded().hashCode();
    }

    private String folded() {
        return value.toLowerCase(Locale.ENGLISH);
    }
}
