/*
 * Checks SystemConfigurationImpl and ReadOnlySystemConfiguration against files under a temporary
 * instance path. Dots in a section name become folders under configuration, and each section is a
 * .conf file read as JSON with comments or as key=value lines. Keys match regardless of case while
 * the first spelling is stored. Writes persist at once, reads come from a cache until reload, and
 * the read-only variant reads current storage and refuses writes.
 */
package com.cyririx.systemconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyririx.SystemConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SystemConfigurationTest {

    @TempDir
    Path instance;

    @Test
    void storesKeysCaseInsensitivelyInJsonFilesWithDotsAsFolders() throws Exception {
        final SystemConfiguration configuration = new SystemConfigurationImpl(instance.toString());
        configuration.set("app.mail", "Host", "smtp");
        // HOST replaces the value of the existing Host entry, and the stored key keeps its first
        // spelling, as the JSON check below shows.
        configuration.set("app.mail", "HOST", "relay");

        assertEquals("relay", configuration.get("app.mail", "host"));
        final Path file = instance.resolve("configuration/app/mail.conf");
        assertEquals(Map.of("Host", "relay"), new ObjectMapper().readValue(file.toFile(), Map.class));
        // A fresh instance reads the file again, which shows that set persisted the value.
        assertEquals(Map.of("Host", "relay"), new SystemConfigurationImpl(instance.toString()).get("app.mail"));
        assertEquals("relay", configuration.get("APP.MAIL", "host"));
    }

    @Test
    void readsJsonWithCommentsAndLegacyKeyValueFiles() throws Exception {
        Files.createDirectories(instance.resolve("configuration"));
        // The leading // comment is accepted; numbers, nested objects and null come back as their
        // JSON text.
        Files.writeString(instance.resolve("configuration/json.conf"), "// note\n{\"port\": 5, \"nested\": {\"a\": 1}, \"none\": null}");
        // Only the first = splits a line, and a line with an empty key or without = is skipped.
        Files.writeString(instance.resolve("configuration/legacy.conf"), "name=value\nurl=a=b\n=orphan\nnovalue\n");
        final SystemConfiguration configuration = new SystemConfigurationImpl(instance.toString());

        assertEquals(Map.of("port", "5", "nested", "{\"a\":1}", "none", "null"), configuration.get("json"));
        assertEquals(Map.of("name", "value", "url", "a=b"), configuration.get("legacy"));
    }

    @Test
    void persistsDefaultsRemovesKeysAndReloads() throws Exception {
        final SystemConfiguration configuration = new SystemConfigurationImpl(instance.toString());
        assertEquals("first", configuration.getAndPersistIfNotFound("s", "k", "first"));
        // The default "second" is ignored because k already exists.
        assertEquals("first", configuration.get("s", "k", "second"));
        assertEquals("first", new SystemConfigurationImpl(instance.toString()).get("s", "K"));

        configuration.set("s", Map.of("other", "1"));
        // Removing with K shows that removeKey also matches keys regardless of case.
        configuration.removeKey("s", "K");
        assertThrows(SystemConfigurationInvalid.class, () -> configuration.get("s", "k"));
        assertEquals(Map.of("other", "1"), new SystemConfigurationImpl(instance.toString()).get("s"));

        Files.writeString(instance.resolve("configuration/s.conf"), "{\"other\": \"2\"}");
        // The file changed behind this instance, which still serves its cached 1 until reload("s")
        // reads the file.
        assertEquals("1", configuration.get("s", "other"));
        configuration.reload("s");
        assertEquals("2", configuration.get("s", "other"));

        configuration.removeAllKeys("s");
        // Removing all keys deletes the section file, and the section then counts as missing.
        assertFalse(Files.exists(instance.resolve("configuration/s.conf")));
        assertThrows(SystemConfigurationInvalid.class, () -> configuration.get("s"));
    }

    @Test
    void readOnlyConfigurationReadsCurrentStorageAndRefusesWrites() throws Exception {
        final SystemConfiguration writer = new SystemConfigurationImpl(instance.toString());
        writer.set("shared", "key", "one");
        final SystemConfiguration reader = new ReadOnlySystemConfiguration(instance.toString());
        assertEquals("one", reader.get("shared", "KEY"));

        writer.set("shared", "key", "two");
        // The reader sees the second write without a reload, unlike the cached
        // SystemConfigurationImpl above.
        assertEquals("two", reader.get("shared", "key"));
        assertEquals(Map.of("key", "two"), reader.get("shared"));

        // The refused calls include get with a default value, not only the writing methods.
        for (Executable write : new Executable[] {() -> reader.set("shared", "key", "x"), () -> reader.set("shared", Map.of()),
                () -> reader.removeKey("shared", "key"), () -> reader.removeAllKeys("shared"),
                () -> reader.get("shared", "key", "x"), () -> reader.getAndPersistIfNotFound("shared", "key", "x")}) {
            assertThrows(ReadOnlySystemConfiguration.MethodNotAllowedException.class, write);
        }
        assertEquals("two", writer.get("shared", "key"));
    }
}
