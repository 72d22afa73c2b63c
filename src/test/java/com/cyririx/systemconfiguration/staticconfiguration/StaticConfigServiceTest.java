/*
 * Exercises StaticConfigService, a singleton, against a local VaultStub HTTP server started once
 * for the whole class. setVaultConfiguration loads the secrets under the token's base path,
 * getVaultSecret reads them back by path, and subscribers hear of changes. Both the service and
 * the stub live for the whole class, so secrets and loaded state carry from one test to the next.
 * Tests therefore capture prior values or use paths no other test writes. The later tests run the
 * Spring context from TestContexts on an instance folder. They check that the SystemConfiguration
 * bean serves Vault keys, refuses writes to them and starts without any shared configuration.
 */
package com.cyririx.systemconfiguration.staticconfiguration;

import static com.cyririx.encryption.ResourceConfigurationEncoder.encryptAndEncode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.SystemConfiguration;
import com.cyririx.TestContexts;
import com.cyririx.exceptions.AppException;
import com.cyririx.resource.EfpAccessor;
import com.cyririx.systemconfiguration.ReadOnlySystemConfiguration;
import com.cyririx.systemconfiguration.SystemConfigurationImpl;
import com.cyririx.systemconfiguration.SystemConfigurationInvalid;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.StaticConfigException;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.VaultConfiguration;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vault.VaultStub;

class StaticConfigServiceTest {

    private static final String TOKEN = "test-token";
    private static VaultStub vault;

    @BeforeAll
    static void startVault() throws Exception {
        // The stub accepts only TOKEN and reports "secret/app" as the token's base path, so a
        // secret stored under it is read back by the rest of its path, e.g. "secret/app/top" as
        // "top".
        vault = new VaultStub(TOKEN, "secret/app");
        vault.putSecret("secret/app/top", Map.of("t", "1"));
    }

    @AfterAll
    static void stopVault() {
        vault.close();
    }

    private static VaultConfiguration configuration(final String token) {
        return new VaultConfiguration.Builder().address(vault.getAddress()).token(token).build();
    }

    @Test
    void loadsEverySecretAndNotifiesSubscribersUntilUnsubscribed() {
        final List<PropertyChangeEvent> events = new ArrayList<>();
        final StaticConfigSubscriber subscriber = events::add;
        // The singleton may already hold dir/x from an earlier test in the same JVM, so the old
        // value the event must carry is taken from the service first, falling back to an empty
        // map.
        final Map<String, String> before = StaticConfigService.getVaultSecret("dir/x").orElse(Map.of());
        vault.putSecret("secret/app/dir/x", Map.of("a", "2"));
        StaticConfigService.getInstance().subscribe("dir/x", subscriber);

        // One load reads every secret below the base path and, as the size check of 1 shows, fires
        // a single event for the subscribed path.
        StaticConfigService.getInstance().setVaultConfiguration(configuration(TOKEN));

        // Stored as "dir/x" but found as "DIR/X": the lookup ignores case.
        assertEquals(Optional.of(Map.of("a", "2")), StaticConfigService.getVaultSecret("DIR/X"));
        assertEquals(Optional.of(Map.of("t", "1")), StaticConfigService.getVaultSecret("top"));
        assertEquals(1, events.size());
        assertEquals(before, events.get(0).getOldValue());
        assertEquals(Optional.of(Map.of("a", "2")), events.get(0).getNewValue());

        // After unsubscribing, a second load of the same data adds no event, so the list stays at
        // one.
        StaticConfigService.getInstance().unsubscribe("dir/x", subscriber);
        StaticConfigService.getInstance().setVaultConfiguration(configuration(TOKEN));
        assertEquals(1, events.size());
    }

    @Test
    void vaultClientReadsTheConfiguredTrustStoreWithItsPassword(@TempDir final Path dir) throws Exception {
        // An empty PKCS12 store saved under a password other than the default; the two JVM-wide
        // properties point trust store loading at this file and its password.
        final Path store = dir.resolve("trust.p12");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        try (OutputStream out = Files.newOutputStream(store)) {
            keyStore.store(out, "not-the-default".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "not-the-default");
        try {
            vault.putSecret("secret/app/trusted", Map.of("k", "v"));
            StaticConfigService.getInstance().setVaultConfiguration(configuration(TOKEN));
            assertEquals(Optional.of(Map.of("k", "v")), StaticConfigService.getVaultSecret("trusted"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void wrongTokenStoresNothing() throws Exception {
        // A second server that accepts only "other-token"; the configuration sends TOKEN, so every
        // request to it gets 403.
        try (VaultStub other = new VaultStub("other-token", "secret/other")) {
            other.putSecret("secret/other/only-here", Map.of("k", "v"));
            final VaultConfiguration wrong = new VaultConfiguration.Builder().address(other.getAddress()).token(TOKEN).build();
            assertThrows(StaticConfigException.class, () -> StaticConfigService.getInstance().setVaultConfiguration(wrong));
            // The failed load leaves nothing readable under the key that exists only on the other
            // server.
            assertEquals(Optional.empty(), StaticConfigService.getVaultSecret("only-here"));
        }
    }

    @Test
    void readsOneSecretByAddressAndToken() {
        vault.putSecret("secret/app/direct", Map.of("k", "v"));
        // Reads one secret by explicit address and token, without going through
        // setVaultConfiguration.
        assertEquals(Optional.of(Map.of("k", "v")), StaticConfigService.getVaultSecret("direct", vault.getAddress(), TOKEN));
    }

    @Test
    void systemConfigurationBeanServesStaticKeysFromVault(@TempDir final Path instance) throws Exception {
        vault.putSecret("secret/app/efp", Map.of("path", "/vault/efp/"));
        // The instance folder's sharedConfig holds the Vault address and token, each encrypted
        // under its own key name; this is where the bean finds Vault when the context starts.
        new SystemConfigurationImpl(instance.toString()).set("sharedConfig", Map.of(
                "vaultUrl", encryptAndEncode("vaultUrl", vault.getAddress()),
                "vaultToken", encryptAndEncode("vaultToken", TOKEN)));

        try (AnnotationConfigApplicationContext context = TestContexts.prepare(Map.of("instancePath", instance.toString()))) {
            context.refresh();
            final SystemConfiguration configuration = context.getBean("SystemConfiguration", SystemConfiguration.class);

            assertEquals("/vault/efp/", configuration.get("EFP", "Path"));
            // Keys served from Vault are read-only through the bean, in any case of the names.
            assertThrows(SystemConfigurationInvalid.class, () -> configuration.set("efp", "path", "/local/"));

            vault.putSecret("secret/app/efp", Map.of("path", "/vault/moved/"));
            StaticConfigService.getInstance().setVaultConfiguration(configuration(TOKEN));
            assertEquals("/vault/moved/", configuration.get("efp", "path"));
            // A fresh ReadOnlySystemConfiguration on the same folder also sees the reloaded value,
            // so the reload is visible beyond the bean.
            assertEquals("/vault/moved/", new ReadOnlySystemConfiguration(instance.toString()).get("efp", "path"));

            final EfpAccessor efp = new EfpAccessor(configuration);
            // EfpAccessor places its folders under the path plus "alwaysrep" and "v1". With
            // "/vault/moved/" and '/' as separator, the encrypted folder is
            // "/vault/moved/alwaysrep/v1/encrypted/".
            final String area = "/vault/moved/alwaysrep" + File.separator + "v1" + File.separator;
            assertEquals(area + "encrypted" + File.separator, efp.getEncryptedFilePath());
            assertEquals(area + "unencrypted" + File.separator, efp.getUnencryptedFilePath());
            assertEquals(area + "arc_docs" + File.separator, efp.getArchiveDocumentsPath());
            assertEquals(area + "pdf" + File.separator, efp.getPublishedMainFilePath());

            // Replacing the secret with an empty map removes the path key, leaving the accessor
            // nothing to build from.
            vault.putSecret("secret/app/efp", Map.of());
            StaticConfigService.getInstance().setVaultConfiguration(configuration(TOKEN));
            assertEquals("No efp found", assertThrows(AppException.class, efp::getPath).getMessage());
        }
    }

    @Test
    void startsWithoutSharedConfig(@TempDir final Path instance) {
        // An empty instance folder has no sharedConfig and hence no Vault address; the context
        // must still refresh and define the bean.
        try (AnnotationConfigApplicationContext context = TestContexts.prepare(Map.of("instancePath", instance.toString()))) {
            context.refresh();
            assertTrue(context.containsBean("SystemConfiguration"));
        }
    }
}
