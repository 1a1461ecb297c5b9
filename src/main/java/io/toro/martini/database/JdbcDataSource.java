package io.toro.martini.database;

import io.toro.common.data.Pageable;

import java.sql.SQLException;

/**
 * Represents a data source within Martini.  Tightly coupled to a JDBC definition.
 */
public interface JdbcDataSource extends javax.sql.DataSource, SchemaTableDataSource {

    /**
     * Narrows the config type to JdbcDatabase, so JDBC callers can read the driver class and name
     * without casting.
     */
    @Override
    public JdbcDatabase getConfig();

    /**
     * Executes the SQL statement in this data source and fetches a set of records based on the {@code pageable}. The records are returned in a
     * {@link ColumnBasedQueryResults} instance.
     * 
     * @param query the SQL statement to run
     * @param pageable {@link Pageable} instance
     * @return QueryResults instance
     * @throws SQLException when an error occurs
     */
    ColumnBasedQueryResults query(final String query, final Pageable pageable) throws SQLException;

}
