/*
 * Command-line demo of the whole path. It builds a JdbcDatabase, starts it through the Hikari
 * factory, and runs each statement as a one-page query, printing a tab-separated header and rows.
 * It then lists the tables of the connection's catalog. The finally block closes the pool even if
 * a statement fails.
 */
package io.toro.martini.database;

import io.toro.common.data.Pageable;
import io.toro.martini.database.SchemaTableDatabase.Table;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

/**
 * Runs SQL statements on a database through a running data source, then lists its tables.
 * Arguments: an optional JDBC URL (an HSQLDB in-memory database when none is given), then the
 * statements.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        // The first argument counts as the URL only if it starts with "jdbc:". With no arguments,
        // or a first argument like "SELECT 1", the in-memory URL is used.
        final boolean hasUrl = args.length > 0 && args[0].startsWith("jdbc:");
        final String url = hasUrl ? args[0] : "jdbc:hsqldb:mem:example";
        // Skips the URL when it is present: [url, s1, s2] gives [s1, s2]. With no arguments the
        // list is empty and only the tables are printed.
        final List<String> statements = Arrays.asList(args).subList(hasUrl ? 1 : 0, args.length);
        // DriverManager finds a registered driver that accepts the URL and its class name is
        // recorded; getDriver throws SQLException if no driver accepts it.
        final JdbcDatabase config = JdbcDatabase.builder().name("example").url(url).username("SA").password("")
                .driverClassName(DriverManager.getDriver(url).getClass().getName()).build();

        final HikariJdbcDataSourceFactory factory = new HikariJdbcDataSourceFactory();
        final JdbcRunningDataSource dataSource = factory.createRunning(config);
        try {
            for (final String statement : statements) {
                System.out.println("> " + statement);
                // Only page 0, the first 100 rows, of each result is printed.
                final ColumnBasedQueryResults results = dataSource.query(statement, Pageable.of(0, 100));
                System.out.println(String.join("\t", results.columnDefinitions().stream().map(ColumnDefinition::name).toList()));
                results.items().forEach(row -> System.out.println(String.join("\t", row)));
            }
            // The catalog is read from a pooled connection that is closed right away, so the
            // listing covers only the current catalog.
            final String catalog;
            try (java.sql.Connection connection = dataSource.getConnection()) {
                catalog = connection.getCatalog();
            }
            System.out.println("Tables:");
            dataSource.getTables(Table.Filter.builder().catalogName(catalog).build())
                    .forEach(table -> System.out.println(table.schemaName() + "." + table.name() + " (" + table.type() + ")"));
        } finally {
            factory.close(dataSource);
        }
    }

}
