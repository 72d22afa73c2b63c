/*
 * Runs the S3 resource code against an in-memory S3Mock on a free port, with its settings served
 * by a VaultStub and loaded through StaticConfigService. Each test starts from the "Docs" settings
 * and a created docs-us-east-1 bucket. The tests then check object paths, streamed uploads, bucket
 * checks, a new client after a new Vault load, missing settings, and EFP listing. The mock, the
 * stub and s3Url are shared by all tests and closed once at the end.
 */
package com.cyririx.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.cyririx.resource.s3.NoFileSystemConfiguredException;
import com.cyririx.resource.s3.S3ClientManager;
import com.cyririx.resource.s3.S3Facade;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigService;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.VaultConfiguration;

import io.findify.s3mock.S3Mock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vault.VaultStub;

class S3ResourceTest {

    private static S3Mock s3;
    private static String s3Url;
    private static VaultStub vault;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the mock choose a free port; start() reports the real port, which goes into
        // s3Url.
        s3 = new S3Mock.Builder().withPort(0).withInMemoryBackend().build();
        s3Url = "http://127.0.0.1:" + s3.start().localAddress().getPort();
        // load passes the same token, so the VaultConfiguration built there can read this stub.
        vault = new VaultStub("s3-token", "secret/s3test");
    }

    @AfterAll
    static void stop() throws Exception {
        vault.close();
        s3.shutdown();
    }

    @BeforeEach
    void servedBucket() {
        load(settings("Docs"));
        // The bucket name comes from the settings: "Docs" and us-east-1 give docs-us-east-1, just
        // as "Other" gives other-us-east-1 in a later test.
        S3ClientManager.getClient().createBucket("docs-us-east-1");
    }

    private static Map<String, String> settings(final String bucket) {
        // A mutable HashMap, so that tests can remove entries before loading.
        return new HashMap<>(Map.of("access_key", "key", "secret_key", "secret", "bucket", bucket,
                "region", "us-east-1", "url", s3Url));
    }

    private static void load(final Map<String, String> settings) {
        vault.putSecret("secret/s3test/s3", settings);
        // A new Vault configuration makes S3ClientManager use these settings;
        // newVaultLoadDropsTheClient checks that a new client follows.
        StaticConfigService.getInstance().setVaultConfiguration(
                new VaultConfiguration.Builder().address(vault.getAddress()).token("s3-token").build());
    }

    private static String[] names(final Resource[] resources) {
        return Arrays.stream(resources).map(Resource::getName).sorted().toArray(String[]::new);
    }

    @Test
    void writesReadsListsAndDeletesObjects() throws Exception {
        // Written with backslashes and capitals, then read back with slashes and lower case, so
        // both forms name the same object.
        try (OutputStream out = ResourceFactory.getResource("s3://\\Reports\\Q1.TXT").getOutputStream(true)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        final Resource file = ResourceFactory.getResource("s3://reports/q1.txt");
        try (InputStream in = file.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(file.exists());
        assertFalse(file.isDirectory());
        assertEquals(5, file.getLength());
        assertTrue(file.getLastModified() > 0);

        // reports/ counts as a directory here because q1.txt was stored under it.
        final Resource folder = ResourceFactory.getResource("s3://reports/");
        assertTrue(folder.isDirectory());
        assertArrayEquals(new String[] {"q1.txt"}, names(folder.listResources()));

        file.delete();
        assertFalse(file.exists());
    }

    @Test
    void putsStreamsAndChecksBuckets() throws Exception {
        final byte[] data = {1, 2, 3};
        new S3Facade("put/data.bin").putInputStream(new ByteArrayInputStream(data), data.length);
        new S3Facade("put-old/data.bin").putInputStream(new ByteArrayInputStream(data), data.length);
        assertTrue(new S3Facade("put/data.bin").fileExists());
        // "put" without a trailing slash is found as a directory because put/data.bin exists.
        assertTrue(new S3Facade("put").directoryExists());
        assertTrue(ResourceFactory.getResource("s3://put").exists());

        assertTrue(S3ClientManager.bucketExists());
        // With settings passed in, bucketExists checks the named bucket: "docs" was created in
        // setup, and "missing" never was.
        assertTrue(S3ClientManager.bucketExists(settings("docs")));
        assertFalse(S3ClientManager.bucketExists(settings("missing")));
    }

    @Test
    void newVaultLoadDropsTheClient() {
        final AmazonS3 before = S3ClientManager.getClient();
        load(settings("Other"));
        assertEquals("other-us-east-1", S3ClientManager.getBucket());
        assertNotSame(before, S3ClientManager.getClient());
        // other-us-east-1 was never created, so the new client finds no bucket.
        assertFalse(S3ClientManager.bucketExists());
    }

    @Test
    void missingSettingsThrow() {
        final Map<String, String> noRegion = settings("Docs");
        noRegion.remove("region");
        noRegion.remove("url");
        load(noRegion);
        // Without region and url, getBucket throws; without access_key, getClient throws below.
        assertThrows(NoFileSystemConfiguredException.class, S3ClientManager::getBucket);

        final Map<String, String> noKeys = settings("Docs");
        noKeys.remove("access_key");
        load(noKeys);
        assertThrows(NoFileSystemConfiguredException.class, S3ClientManager::getClient);
    }

    @Test
    void efpListingDropsTheFolderEntry() throws Exception {
        // An empty object whose key ends in a slash marks the folder itself, and the listing
        // asserted below leaves it out.
        new S3Facade("efp/docs/").putInputStream(new ByteArrayInputStream(new byte[0]), 0);
        new S3Facade("efp/docs/a.txt").putInputStream(new ByteArrayInputStream(new byte[] {1}), 1);

        assertArrayEquals(new String[] {"a.txt"}, names(new EfpAccessor("s3://efp/").listResources("docs/")));
    }
}
