/*
 * Checks InstantiableDatasourceConfiguration and the DatasourceConfiguration bean against a
 * datasource section written into a temporary instance path. store encrypts each value and saves
 * the map through SystemConfigurationImpl; the reader returns plain values and derives the
 * connection string, driver and dialect from the type. A missing section fails as
 * NoDatasourceException wrapping SystemConfigurationInvalid, and "derby" fails with
 * IllegalArgumentException.
 */
package com.cyririx.datasource;

import static com.cyririx.encryption.ResourceConfigurationEncoder.encryptAndEncode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.TestContexts;
import com.cyririx.systemconfiguration.SystemConfigurationImpl;
import com.cyririx.systemconfiguration.SystemConfigurationInvalid;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DatasourceConfigurationTest {

    @TempDir
    Path instance;

    private void store(final String type) throws Exception {
        final Map<String, String> plain = Map.of("type", type, "host", "db", "port", "1433", "databaseName", "mc",
                "username", "sa", "password", "pw");
        final Map<String, String> encrypted = new HashMap<>();
        // Each value is encrypted with its own key name as the first argument, matching how the
        // decoder is called with a key name.
        plain.forEach((key, value) -> encrypted.put(key, encryptAndEncode(key, value)));
        new SystemConfigurationImpl(instance.toString()).set("datasource", encrypted);
    }

    @Test
    void servesDecryptedSettingsToInstancesAndTheSpringBean() throws Exception {
        store("mssql");
        final InstantiableDatasourceConfiguration datasource = new InstantiableDatasourceConfiguration(instance.toString());
        assertEquals("sa", datasource.getUserName());
        assertEquals("pw", datasource.getPassword());
        assertEquals("db", datasource.getHost());
        assertEquals(1433, datasource.getPort());
        assertEquals("mc", datasource.getDatabaseName());
        assertEquals("mssql", datasource.getType());
        // The mssql URL is built from host, port and databaseName: db, 1433 and mc give this
        // string with encrypt=true.
        assertEquals("jdbc:sqlserver://db:1433;encrypt=true;databaseName=mc", datasource.getConnectionString());
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", datasource.getDriverClassName());
        assertEquals("com.cyririx.SQLServerDialect.SQLServerDialectWithNvarchar", datasource.getDialect());

        // The bean reads the same stored section, found through the instancePath property.
        try (AnnotationConfigApplicationContext context = TestContexts.prepare(Map.of("instancePath", instance.toString()))) {
            context.refresh();
            final DatasourceConfiguration bean = context.getBean("DatasourceConfiguration", DatasourceConfiguration.class);
            assertEquals("jdbc:sqlserver://db:1433;encrypt=true;databaseName=mc", bean.getConnectionString());
            assertEquals("pw", bean.getPassword());
        }
    }

    @Test
    void unknownTypeAndMissingSectionFail() throws Exception {
        // Built before any section exists: construction succeeds, and the failure only comes on
        // the first getter call.
        final InstantiableDatasourceConfiguration datasource = new InstantiableDatasourceConfiguration(instance.toString());
        final RuntimeException missing = assertThrows(InstantiableDatasourceConfiguration.NoDatasourceException.class, datasource::getHost);
        assertTrue(missing.getCause() instanceof SystemConfigurationInvalid);

        // The same instance is asked again after storing; "derby" is expected to throw from
        // getConnectionString, unlike "derbytest" below.
        store("derby");
        assertThrows(IllegalArgumentException.class, datasource::getConnectionString);
    }

    @Test
    void typeWithoutPortInItsConnectionStringNeedsNoPortEntry() throws Exception {
        store("derbytest");
        // With port removed, the derbytest in-memory URL still builds from databaseName alone.
        new SystemConfigurationImpl(instance.toString()).removeKey("datasource", "port");
        assertEquals("jdbc:derby:memory:mc;create=true", new InstantiableDatasourceConfiguration(instance.toString()).getConnectionString());
    }
}
