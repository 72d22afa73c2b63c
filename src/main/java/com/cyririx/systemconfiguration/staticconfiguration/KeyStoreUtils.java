/*
 * Loads the JVM trust store as a KeyStore of the platform default type. The file named by the
 * javax.net.ssl.trustStore property is used when present, otherwise the JRE's lib/security/cacerts
 * under java.home.
 */
package com.cyririx.systemconfiguration.staticconfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import lombok.SneakyThrows;

public final class KeyStoreUtils {

    private KeyStoreUtils() { }

    private static final String KEYSTORE_PASSWORD = "changeit";

    /**
     * The javax.net.ssl.trustStorePassword property, when set, replaces the default password.
     * Checked keystore and I/O exceptions escape unchecked through SneakyThrows.
     */
    @SneakyThrows
    public static KeyStore getKeyStore() {
        final var ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (var stream = new FileInputStream(keystoreLocation())) {
            ks.load(stream, System.getProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD).toCharArray());
        }

        return ks;
    }

    private static File keystoreLocation() {
        File keystore = null;

        final var trustStoreLocation = System.getProperty("javax.net.ssl.trustStore");
        if (trustStoreLocation != null) {
            keystore = new File(trustStoreLocation);
        }

        // A property that names a file which does not exist is treated the same as an unset
        // property.
        if (keystore == null || !keystore.exists()) {
            keystore = Paths.get(System.getProperty("java.home"), "lib", "security",
                "cacerts").toFile();
            if (!keystore.exists()) {
                keystore.mkdirs();
            }
        }

        return keystore;
    }
}
