/*
 * Gives a source's config and, when it can, a connection.
 */
package io.toro.martini.database;

/**
 * A configured database, offline or running.
 */
public interface DataSource {

    Database getConfig();

    Connection getDatabaseConnection() throws DatabaseException;

}
