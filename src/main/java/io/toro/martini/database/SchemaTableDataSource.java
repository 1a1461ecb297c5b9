package io.toro.martini.database;

/**
 * A {@link DataSource} whose database holds schemas and tables.
 */
public interface SchemaTableDataSource extends DataSource {
}
