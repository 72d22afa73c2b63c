/*
 * Serves Vault-managed super keys as a read-only source: reads come from the process-wide secret
 * cache filled by the static config service, an uncached key yields an empty map, and every write
 * throws SystemConfigurationInvalid.
 */
package com.cyririx.systemconfiguration;

import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigService;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class VaultConfigurationHandler extends ConfigurationHandler {

    VaultConfigurationHandler(String superKey) {
        super(superKey);
    }

    @Override
    Map<String, String> getMap() {
        return StaticConfigService.getVaultSecret(this.getSuperKey()).orElse(Collections.emptyMap());
    }

    @Override
    void updateConfigurationFile(Map<String, String> replacementMap) throws IOException {
        throw new SystemConfigurationInvalid("Unable to update superkey: " + this.getSuperKey() + " which is managed by Vault");
    }
}
