package io.toro.martini.database;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for JDBC drivers defined for Martini.
 * <p>
 * The {@link JdbcDriver} listing depends on the driver JAR availability. It is created once while classloading and only contains the JDBC
 * drivers found in the classpath.
 */
public final class JdbcDriverSupplier {

    private static final Logger logger = LoggerFactory.getLogger(JdbcDriverSupplier.class);

    /**
     * Maps key to driver, sorted by key. Key order decides which entry wins in the class and
     * license key lookups below.
     */
    private static final Map<String, JdbcDriver> jdbcDrivers;

    static {
        // TreeMap sorts by key, so the put order below does not matter. Keys must stay distinct: a
        // repeated key replaces the earlier driver without warning.
        Map<String, JdbcDriver> tmp = new TreeMap<>();

        // URLs are templates with bracketed placeholders, not connectable URLs. Five-argument
        // entries carry an XA data source class; four-argument ones have none.
        tmp.put("db2",
                new JdbcDriver("IBM DB2 (jcc4)", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://[HOST]:[PORT:50000]/[DB]", "db2",
                        "com.ibm.db2.jcc.DB2XADataSource"));

        JdbcDriver h2 = new JdbcDriver("H2", "org.h2.Driver", "jdbc:h2:[file]:[PATH][DATABASE_NAME]", "h2", "org.h2.jdbcx.JdbcDataSource");
        tmp.put("h2", h2);

        JdbcDriver derbyEmbedded = JdbcDriver.builder().setName("Derby Embedded").setClassName("org.apache.derby.jdbc.EmbeddedDriver")
                .setUrl("jdbc:derby:[PATH-TO-DATABASE-DIRECTORY];create=true").setLicenseKeyName("derby")
                .setXaDataSourceClassName("org.apache.derby.jdbc.EmbeddedXADataSource").build();
        tmp.put("derbyEmbedded", derbyEmbedded);

        tmp.put("derbyRemote",
                new JdbcDriver("Derby Remote", "org.apache.derby.jdbc.ClientDriver", "jdbc:derby://[HOST]:[PORT:1527]/[DB]", "derby"));
        JdbcDriver cloudscapeDriver = new JdbcDriver("Cloudscape", "COM.cloudscape.core.JDBCDriver", "jdbc:cloudscape:[DB]", "cloudscape",
                "COM.cloudscape.core.XaDataSource");
        tmp.put("cloudscape", cloudscapeDriver);

        tmp.put("cloudscapeRMI",
                new JdbcDriver("Cloudscape RMI", "RmiJdbc.RJDriver", "jdbc:rmi://[HOST]:[PORT:1099]/jdbc:cloudscape:[DB]", "cloudscape"));
        tmp.put("firebird",
                new JdbcDriver("Firebird (JCA/JDBC Driver)", "org.firebirdsql.jdbc.FBDriver", "jdbc:firebirdsql://[HOST]:[PORT:3050]/[DB]",
                        "firebird", "org.firebirdsql.ds.FBXADataSource"));
        // Several entries share a driver class or a license key; getDriverByClass and
        // getDriverByLicenseKey return the first one in key order.
        tmp.put("hypersonic1.2", new JdbcDriver("Hypersonic SQL (v1.2 and earlier)", "hSql.hDriver", "jdbc:HypersonicSQL:[DB]", "hsql"));
        tmp.put("hypersonic1.3", new JdbcDriver("Hypersonic SQL (v1.3 and later)", "org.hsql.jdbcDriver", "jdbc:HypersonicSQL:[DB]", "hsql"));
        tmp.put("hypersonic2File",
                new JdbcDriver("Hypersonic SQL (v2.0+ File)", "org.hsqldb.jdbc.JDBCDriver",
                        "jdbc:hsqldb:file:[PATH-TO-DATABASE-DIRECTORY]/[DATABASE-NAME]", "hsql", "org.hsqldb.jdbc.pool.JDBCXADataSource"));
        tmp.put("hypersonic2Remote",
                new JdbcDriver("Hypersonic SQL (v2.0+ Remote)", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:hsql://[HOST]:[PORT:9001]/", "hsql",
                        "org.hsqldb.jdbc.pool.JDBCXADataSource"));
        tmp.put("idsServer", new JdbcDriver("IDS Server", "ids.sql.IDSDriver", "jdbc:ids://[HOST]:[PORT:9088]/[DB]", "ids"));
        tmp.put("informixDynamicServer",
                new JdbcDriver("Informix Dynamic Server", "com.informix.jdbc.IfxDriver", "jdbc:informix-sqli://[HOST]:[PORT:1526]/[DB]:INFORMIXSERVER=[SERVER_NAME]", "informix", "com.informix.jdbcx.IfxXADataSource"));
        tmp.put("instantDB3.13", new JdbcDriver("InstantDB (v3.13 and earlier)", "jdbc.idbDriver", "jdbc:idb:[DB]", "idb"));
        tmp.put("instantDB3.14",
                new JdbcDriver("InstantDB (v3.14 and later)", "org.enhydra.instantdb.jdbc.idbDriver", "jdbc:idb:[DB]", "idb", "org.enhydra.jdbc.instantdb.IdbXADataSource"));
        tmp.put("interbase", new JdbcDriver("Interbase (InterClient Driver)", "interbase.interclient.Driver", "jdbc:interbase://[HOST]/[DB]", "interbase"));
        tmp.put("jdbcBridge", new JdbcDriver("JDBC-ODBC Bridge", "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:[DB]", "jdbcbridge"));

        JdbcDriver jtdsSqlServerDriver = JdbcDriver.builder().setName("jTDS (SQL Server)").setClassName("net.sourceforge.jtds.jdbc.Driver")
                .setUrl("jdbc:jtds:sqlserver://[HOST]:[PORT:1433];DatabaseName=[DB]").setLicenseKeyName("microsoft")
                .setXaDataSourceClassName("net.sourceforge.jtds.jdbcx.JtdsDataSource").build();
        tmp.put("jtdsSqlServer", jtdsSqlServerDriver);
        JdbcDriver jtdsSybaseDriver = JdbcDriver.builder().setName("jTDS (Sybase)").setClassName("net.sourceforge.jtds.jdbc.Driver")
                .setUrl("jdbc:jtds:sybase://[HOST]:[PORT:5000];DatabaseName=[DB]").setLicenseKeyName("sybase")
                .setXaDataSourceClassName("net.sourceforge.jtds.jdbcx.JtdsDataSource").build();
        tmp.put("jtdsSybase", jtdsSybaseDriver);

        JdbcDriver mySQLDriver = JdbcDriver.builder().setName("MySQL").setClassName("com.mysql.cj.jdbc.Driver")
                .setUrl("jdbc:mysql://[HOST]:[PORT:3306]/[DB]").setLicenseKeyName("mysql")
                .setXaDataSourceClassName("com.mysql.cj.jdbc.MysqlXADataSource").build();
        tmp.put("mySQL", mySQLDriver);
        tmp.put("mySQLmm", new JdbcDriver("MySQL (mm.MySQL Driver)", "org.gjt.mm.mysql.Driver", "jdbc:mysql://[HOST]:[PORT:3306]/[DB]", "mysql"));

        JdbcDriver oracleSid8Driver = JdbcDriver.builder().setName("Oracle OCI 8").setClassName("oracle.jdbc.driver.OracleDriver")
                .setUrl("jdbc:oracle:oci8:@[HOST]:[PORT:1521]:[SID]").setLicenseKeyName("oracle")
                .setXaDataSourceClassName("oracle.jdbc.xa.client.OracleXADataSource").build();
        tmp.put("oracleSid8", oracleSid8Driver);
        JdbcDriver oracleSid9Driver = JdbcDriver.builder().setName("Oracle OCI 9+").setClassName("oracle.jdbc.driver.OracleDriver")
                .setUrl("jdbc:oracle:oci:@[HOST]:[PORT:1521]:[SID]").setLicenseKeyName("oracle")
                .setXaDataSourceClassName("oracle.jdbc.xa.client.OracleXADataSource").build();
        tmp.put("oracleSid9+", oracleSid9Driver);
        JdbcDriver oracleThinDriver = JdbcDriver.builder().setName("Oracle (Thin)").setClassName("oracle.jdbc.driver.OracleDriver")
                .setUrl("jdbc:oracle:thin:@[HOST]:[PORT:1521]:[SID]").setLicenseKeyName("oracle")
                .setXaDataSourceClassName("oracle.jdbc.xa.client.OracleXADataSource").build();
        tmp.put("oracleThin", oracleThinDriver);

        JdbcDriver pointBaseEmbeddedDriver = new JdbcDriver("PointBase Embedded Server", "com.pointbase.jdbc.jdbcUniversalDriver",
                "jdbc:pointbase:embedded:[DB]", "pointbase");
        tmp.put("pointbaseEmbedded", pointBaseEmbeddedDriver);

        tmp.put("postgres6.5",
                new JdbcDriver("PostgreSQL (v6.5 and earlier)", "postgresql.Driver", "jdbc:postgresql://[HOST]:[PORT:5432]/[DB]", "postgres"));

        JdbcDriver postgres7 = JdbcDriver.builder().setName("PostgreSQL (v7.0 and later)").setClassName("org.postgresql.Driver")
                .setUrl("jdbc:postgresql://[HOST]:[PORT:5432]/[DB]").setLicenseKeyName("postgres")
                .setXaDataSourceClassName("org.postgresql.xa.PGXADataSource").build();
        tmp.put("postgres7", postgres7);

        JdbcDriver microsoftSQLDriver = JdbcDriver.builder().setName("Microsoft SQL Server (Microsoft Driver)")
                .setClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver").setUrl("jdbc:sqlserver://[HOST]:[PORT:1433];databaseName=[DB];")
                .setLicenseKeyName("microsoft").setXaDataSourceClassName("com.microsoft.sqlserver.jdbc.SQLServerXADataSource").build();
        tmp.put("sqlServer2000", microsoftSQLDriver);
        tmp.put("sqlServerJTurbo", new JdbcDriver("Microsoft SQL Server (JTurbo Driver)", "com.ashna.jturbo.driver.Driver",
                "jdbc:JTurbo://[HOST]:[PORT:1433]/[DB]", "microsoft"));
        tmp.put("sqlServerSprinta", new JdbcDriver("Microsoft SQL Server (Sprinta Driver)", "com.inet.tds.TdsDriver",
                "jdbc:inetdae:[HOST]:[PORT:1433]?database=[DB]", "microsoft"));

        JdbcDriver sybaseDriver = new JdbcDriver("Sybase (jConnect 4.2 and earlier)", "com.sybase.jdbc.SybDriver", "jdbc:sybase:Tds:[HOST]:[PORT:5000]", "sybase");
        tmp.put("sybase4.2", sybaseDriver);
        tmp.put("sybaseJConnect",
                new JdbcDriver("Sybase (jConnect 5.2)", "com.sybase.jdbc2.jdbc.SybDriver", "jdbc:sybase:Tds:[HOST]:[PORT:5000]", "sybase"));

        // filter unavailable drivers
        tmp = Maps.filterValues(tmp, JdbcDriver::exists);

        // The wrapped map is the filtered result, so callers see only drivers whose exists() is
        // true.
        jdbcDrivers = Collections.unmodifiableMap(tmp);
    }

    private JdbcDriverSupplier() {
        // Static holder; the throw blocks instantiation even through reflection.
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * Retrieves the map of {@link JdbcDriver} associated with a user friendly key.
     *
     * @return the unmodifiable map of user friendly keys to available drivers
     */
    public static Map<String, JdbcDriver> getDriversMap() {
        // Same unmodifiable map on every call; puts and removes throw
        // UnsupportedOperationException.
        return jdbcDrivers;
    }
    
    public static List<Driver> getDrivers() {
        // Builds a new list on each call, one Driver per available driver, in key order.
        return jdbcDrivers.values().stream().map(d -> Driver.builder().name(d.getName())
                .templateUrl(d.getUrl())
                .className(d.getClassName())
                .xaClassName(d.getXaDataSourceClassName())
                .build()).collect(Collectors.toList());
    }


    /**
     * Safe try to retrieve an {@link JdbcDriver} based on its key.
     *
     * @param key the key to search
     * @return the JdbcDriver associated with the key if exists, or null
     */
    public static final JdbcDriver getDriver(final String key) {
        // Keys are case-sensitive: "mySQL" matches, "mysql" does not.
        return jdbcDrivers.get(key);
    }


    /**
     * Safe try to retrieve an {@link JdbcDriver} based on its license key name.
     *
     * @param key the key to search
     * @return the JdbcDriver associated with the key if exists, or null
     */
    public static final JdbcDriver getDriverByLicenseKey(final String key) {
        // Linear scan; the first match in key order wins. "microsoft" is shared by jtdsSqlServer,
        // sqlServer2000, sqlServerJTurbo and sqlServerSprinta, so jtdsSqlServer is returned when
        // its class is available. A null key never matches and gives null.
        for (JdbcDriver driver : jdbcDrivers.values()) {
            if (driver.getLicenseKeyName().equals(key)) {
                return driver;
            }
        }
        return null;
    }


    /**
     * Safe try to retrieve an {@link JdbcDriver} based on its driver class.
     * 
     * @param driverClass the driver class name
     * @return the JdbcDriver associated with the class name if exists, or null
     */
    public static final JdbcDriver getDriverByClass(final String driverClass) {
        // Linear scan; the first match in key order wins. "oracle.jdbc.driver.OracleDriver" backs
        // oracleSid8, oracleSid9+ and oracleThin, so oracleSid8 is returned. Likewise
        // jtdsSqlServer comes before jtdsSybase, and hypersonic2File before hypersonic2Remote. A
        // null class never matches.
        for (JdbcDriver driver : jdbcDrivers.values()) {
            if (driver.getClassName().equals(driverClass)) {
                return driver;
            }
        }
        return null;
    }

    /**
     * A JDBC driver supported for Martini must match the class defined in this code.
     * 
     * @param driverClass name of the driver class
     * @return true if the driver is found within defined JDBC drivers.
     * @deprecated ambiguous
     * @see #supports(String)
     */
    @Deprecated
    public static final boolean isSupported(final String driverClass) {
        // Same result as supports().
        return supports(driverClass);
    }
    
    /**
     * A JDBC driver supported for Martini must match the class defined in this code.
     * <p>
     * Here we check against our own JDBC driver supplier.
     * 
     * @param driverClass name of the driver class
     * @return true if the driver is found within defined JDBC drivers.
     */
    public static boolean supports(final String driverClass) {
        // True only for listed drivers whose class could be loaded.
        return getDriverByClass(driverClass) != null;
    }

    /**
     * Utility method that allows to remap a property name to another.
     *
     * @param properties the Properties to be altered
     * @param prefix label used in the log message
     * @param old the property key to remove
     * @param with the property key to store the value under
     *
     * @return the properties (for operation chain)
     */
    private static Properties remapProperty(final Properties properties, final String prefix, final Object old, final Object with) {
        // The old key is removed even when nothing is re-added, and an existing value under the
        // new key is overwritten.
        final Object value = properties.remove(old);

        // An absent old key leaves the properties unchanged and logs nothing.
        if (value != null) {
            properties.put(with, value);
            logger.debug("({}) Remapped property from {} to {}", prefix, old, with);
        }

        return properties;
    }

}
