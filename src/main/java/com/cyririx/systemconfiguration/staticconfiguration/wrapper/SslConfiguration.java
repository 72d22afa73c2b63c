/*
 * Wraps the Vault driver's SslConfig in a fluent builder whose setters return this, so calls can
 * be chained. Its build turns the driver's checked VaultException into StaticConfigException, so
 * callers need no try/catch.
 */
package com.cyririx.systemconfiguration.staticconfiguration.wrapper;

import com.bettercloud.vault.SslConfig;
import com.bettercloud.vault.VaultException;

import lombok.Getter;

public class SslConfiguration {
    @Getter
    private final SslConfig sslConfig;

    public SslConfiguration() {
        this.sslConfig = new SslConfig();
    }

    public SslConfiguration verify(final Boolean verify) {
        this.sslConfig.verify(verify);
        return this;
    }

    /**
     * Call after the setters such as verify. Any VaultException from the driver's build is
     * rethrown wrapped, and the original is kept for printStackTrace.
     */
    public SslConfiguration build() {
        try {
            this.sslConfig.build();
            return this;
        } catch (VaultException e) {
            throw new StaticConfigException(e);
        }
    }
}
