/*
 * Produces a holder for the driver's VaultConfig through a nested Builder, since the constructor
 * is private. The Builder starts with engine version 2 and takes an address and token. On build,
 * it attaches an SslConfig whose trust store comes from KeyStoreUtils, then finalises the config.
 */
package com.cyririx.systemconfiguration.staticconfiguration.wrapper;

import com.bettercloud.vault.SslConfig;
import com.bettercloud.vault.VaultConfig;
import com.bettercloud.vault.VaultException;
import com.cyririx.systemconfiguration.staticconfiguration.KeyStoreUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VaultConfiguration {
    @Getter
    private final VaultConfig vaultConfig;

    public static class Builder {
        private VaultConfig vaultConfig;

        public Builder() {
            this.vaultConfig = new VaultConfig();
            // Fixed to 2 so reads go through the version 2 key/value secrets engine. No setter
            // here changes it.
            this.vaultConfig.engineVersion(2);
        }

        public Builder address(final String address) {
            this.vaultConfig.address(address);
            return this;
        }

        public Builder token(final String token) {
            this.vaultConfig.token(token);
            return this;
        }

        /**
         * Works on the Builder's single VaultConfig, so a second build call reuses and rebuilds
         * that same object. SslConfig.build and VaultConfig.build may each throw VaultException,
         * and either one is wrapped below.
         */
        public VaultConfiguration build() {
            try {
                return new VaultConfiguration(
                        this.vaultConfig.sslConfig(new SslConfig().trustStore(KeyStoreUtils.getKeyStore()).build()).build());
            } catch (VaultException e) {
                throw new StaticConfigException(e);
            }
        }
    }

}
