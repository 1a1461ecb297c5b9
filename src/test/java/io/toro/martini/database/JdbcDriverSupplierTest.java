/*
 * Pins down how JdbcDriverSupplier filters its driver list by class presence and how its lookups
 * behave, with HSQLDB as the only listed driver available. Listing keeps key order, and every
 * lookup returns the same stored JdbcDriver instance. Unknown or absent drivers give null rather
 * than an exception, and exists and xaExists probe the named classes.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * HSQLDB is the only listed driver on the test class path.
 */
class JdbcDriverSupplierTest {

    /**
     * Both HSQLDB entries use this driver class and the XA class below.
     */
    private static final String HSQLDB = "org.hsqldb.jdbc.JDBCDriver";
    private static final String HSQLDB_XA = "org.hsqldb.jdbc.pool.JDBCXADataSource";

    @Test
    void listsOnlyTheDriversWhoseClassesArePresent() {
        // Only the two HSQLDB keys remain, in a fixed order, so the map preserves order; entries
        // whose classes are absent do not appear.
        assertEquals(List.of("hypersonic2File", "hypersonic2Remote"), List.copyOf(JdbcDriverSupplier.getDriversMap().keySet()));
        // getDrivers turns each entry into a Driver record, in the map's order. Each record holds
        // the display name, a URL template with bracketed placeholders, and both class names.
        assertEquals(List.of(
                Driver.builder().name("Hypersonic SQL (v2.0+ File)").templateUrl("jdbc:hsqldb:file:[PATH-TO-DATABASE-DIRECTORY]/[DATABASE-NAME]")
                        .className(HSQLDB).xaClassName(HSQLDB_XA).build(),
                Driver.builder().name("Hypersonic SQL (v2.0+ Remote)").templateUrl("jdbc:hsqldb:hsql://[HOST]:[PORT:9001]/")
                        .className(HSQLDB).xaClassName(HSQLDB_XA).build()),
                JdbcDriverSupplier.getDrivers());
    }

    @Test
    void lookupsFindTheFirstAvailableDriverInKeyOrder() {
        final JdbcDriver file = JdbcDriverSupplier.getDriver("hypersonic2File");
        assertEquals(HSQLDB, file.getClassName());
        // Both HSQLDB entries match the license key "hsql" and the class, yet the file entry wins
        // because it comes first in key order. assertSame shows the stored instance is returned.
        assertSame(file, JdbcDriverSupplier.getDriverByLicenseKey("hsql"));
        assertSame(file, JdbcDriverSupplier.getDriverByClass(HSQLDB));
        // supports and isSupported agree for a present driver; only supports is checked for an
        // absent one.
        assertTrue(JdbcDriverSupplier.supports(HSQLDB));
        assertTrue(JdbcDriverSupplier.isSupported(HSQLDB));

        assertNull(JdbcDriverSupplier.getDriver("unknown"));
        // "mySQL" resolves to null here just as an unknown key does, so callers must check for
        // null.
        assertNull(JdbcDriverSupplier.getDriver("mySQL"));
        assertNull(JdbcDriverSupplier.getDriverByLicenseKey("mysql"));
        assertNull(JdbcDriverSupplier.getDriverByClass("com.mysql.cj.jdbc.Driver"));
        assertFalse(JdbcDriverSupplier.supports("com.mysql.cj.jdbc.Driver"));
    }

    @Test
    void existsLooksForTheDriverAndXaClasses() {
        final JdbcDriver present = JdbcDriverSupplier.getDriver("hypersonic2File");
        // The HSQLDB entry found has both its driver class and its XA class on the class path.
        assertTrue(present.exists());
        assertTrue(present.xaExists());

        // Built directly with class names that do not exist, so both checks return false without
        // throwing.
        final JdbcDriver missing = new JdbcDriver("Missing", "no.such.Driver", "jdbc:none:[DB]", "none", "no.such.XADataSource");
        assertFalse(missing.exists());
        assertFalse(missing.xaExists());
        // No XA class is given to the four-argument constructor, so xaExists is false even though
        // the driver class is present.
        assertFalse(new JdbcDriver("No XA", HSQLDB, "jdbc:hsqldb:[DB]", "hsql").xaExists());
    }

}
