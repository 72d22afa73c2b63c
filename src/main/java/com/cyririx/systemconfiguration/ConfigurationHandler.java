/*
 * Base for handlers bound to one super key: subclasses return its whole map with getMap and
 * replace it through updateConfigurationFile.
 */
package com.cyririx.systemconfiguration;

import java.io.IOException;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

abstract class ConfigurationHandler {
    @Getter(AccessLevel.PROTECTED)
    private final String superKey;

    ConfigurationHandler(final String superKey) {
        this.superKey = superKey;
    }

    abstract Map<String, String> getMap();

    abstract void updateConfigurationFile(Map<String, String> replacementMap) throws IOException;
}
