/*
 * Reads datasource settings from one section of a SystemConfiguration, by default datasource, and
 * passes every stored value with its key through ResourceConfigurationDecoder before returning it.
 * The driver class, dialect and connection string are derived from the decoded type through
 * DatasourceType. Nothing is cached, so each getter reads the configuration again. A
 * SystemConfigurationInvalid from any read surfaces as the unchecked NoDatasourceException.
 */
package com.cyririx.datasource;

import com.cyririx.SystemConfiguration;
import com.cyririx.annotations.PublicApi;
import com.cyririx.encryption.ResourceConfigurationDecoder;
import com.cyririx.systemconfiguration.ReadOnlySystemConfiguration;
import com.cyririx.systemconfiguration.SystemConfigurationInvalid;

import lombok.Setter;

@PublicApi
public class InstantiableDatasourceConfiguration {

    /**
     * Changing this sends every later read by all getters to another section.
     */
    @Setter
    private String superKey = "datasource";

    private static final String KEY_DATABASE_NAME = "databaseName";
    private static final String KEY_HOST = "host";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PORT = "port";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_PASSWORD = "password";

    private SystemConfiguration config;

    /**
     * Package-private so DatasourceConfiguration can supply the Spring-managed configuration; the
     * public constructor wraps a path in ReadOnlySystemConfiguration instead.
     */
    InstantiableDatasourceConfiguration(final SystemConfiguration systemConfiguration) {
        config = systemConfiguration;
    }

    public InstantiableDatasourceConfiguration(final String configurationPath) {
        this(new ReadOnlySystemConfiguration(configurationPath));
    }

    public String getUserName() {
        return getAndDecrypt(KEY_USER_NAME);
    }

    /**
     * Only SystemConfigurationInvalid is translated; any other exception from the read or the
     * decoder passes through unchanged.
     */
    private String getAndDecrypt(final String key) {
        try {
            String data = config.get(superKey, key);
            return ResourceConfigurationDecoder.decryptAndDecode(key, data);
        } catch(SystemConfigurationInvalid systemConfigurationInvalid) {
            throw new NoDatasourceException("Could not find a valid datasource.", systemConfigurationInvalid);
        }
    }

    public String getPassword() {
        return getAndDecrypt(KEY_PASSWORD);
    }

    public String getConnectionString() {
        // The stored type is upper-cased, so "mssql" matches MSSQL while Derby needs "derbytest".
        // The port is read only for types whose connection string has one.
        final DatasourceType type = DatasourceType.fromTypeName(getType().toUpperCase());
        final int port = type.getDefaultPort() == -1 ? type.getDefaultPort() : getPort();
        return type.getConnectionString(getHost(), port, getDatabaseName());
    }

    public String getType() {
        return getAndDecrypt(KEY_TYPE);
    }

    public String getHost() {
        return getAndDecrypt(KEY_HOST);
    }

    public int getPort() {
        // A non-numeric stored port makes parseInt throw NumberFormatException.
        return Integer.parseInt(getAndDecrypt(KEY_PORT));
    }

    public String getDatabaseName() {
        return getAndDecrypt(KEY_DATABASE_NAME);
    }

    public String getDriverClassName() {
        // An unknown type makes fromTypeName throw IllegalArgumentException; a null type fails
        // earlier, on toUpperCase.
        final DatasourceType type = DatasourceType.fromTypeName(getType().toUpperCase());
        return type.getDriverClassName();
    }

    public String getDialect() {
        final DatasourceType type = DatasourceType.fromTypeName(getType().toUpperCase());
        return type.getDialectName();
    }

    /**
     * Keeps the configuration failure as its cause by overriding getCause, because super is given
     * only the message.
     */
    protected static class NoDatasourceException extends RuntimeException {

        private final SystemConfigurationInvalid systemConfigurationInvalid;

        NoDatasourceException(final String message, final SystemConfigurationInvalid systemConfigurationInvalid) {
            super(message);
            this.systemConfigurationInvalid = systemConfigurationInvalid;
        }

        @Override
        public SystemConfigurationInvalid getCause() {
            return systemConfigurationInvalid;
        }
    }
}
