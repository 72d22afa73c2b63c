/*
 * Supported database types. Each has the type name stored in configuration, its JDBC driver class,
 * a connection string template, a default port and a dialect name. Lookups by type name or by
 * driver class compare exactly and throw IllegalArgumentException when nothing matches.
 */
package com.cyririx.datasource;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
enum DatasourceType {
    /**
     * This template has no {port} placeholder, so -1 marks that no port is used. Host and database
     * are joined directly, e.g. host data/ and database mc give jdbc:hsqldb:file:data/mc.
     */
    HSQLDB("HSQLDB", "org.hsqldb.jdbcDriver", "jdbc:hsqldb:file:{host}{database}", -1, "org.luceehibernate.dialect.HSQLDialect"),
    ORACLE("ORACLE", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@{host}:{port}:{database}", 1521, "Oracle10g"),
    MSSQL("MSSQL", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://{host}:{port};encrypt=true;databaseName={database}", 1433, "com.cyririx.SQLServerDialect.SQLServerDialectWithNvarchar"),
    MYSQL("MYSQL", "org.gjt.mm.mysql.Driver", "jdbc:mysql://{host}:{port}/{database}", 3306, "MySQL"),
    /**
     * ODBC and DERBY carry no dialect, so getDialectName returns null for them.
     */
    ODBC("ODBC", "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:{database}", -1, null),
    DERBY("DERBYTEST", "org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:{database};create=true", -1, null);

    @Getter
    private final String typeName;

    @Getter
    private final String driverClassName;

    @Getter
    private final String dsn;

    @Getter
    private final int defaultPort;

    @Getter
    private final String dialectName;



    public static DatasourceType fromDriverClassName(final String driverClassName) {
        for (DatasourceType type : DatasourceType.values()) {
            if (type.getDriverClassName().equals(driverClassName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No datasourceType with driverClass '" + driverClassName + "' found! ");
    }

    public static DatasourceType fromTypeName(final String typeName) {
        for (DatasourceType type : DatasourceType.values()) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No datasourceType with typeName '" + typeName + "' found! ");
    }

    public String getConnectionString(final String host, final int port, final String databaseName) {
        return dsn
            .replace("{host}", host)
            .replace("{database}", databaseName)
            .replace("{port}", String.valueOf(port));
    }
}
