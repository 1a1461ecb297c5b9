/*
 * Minimal handle on an open database link: closing it and checking that it still works.
 */
package io.toro.martini.database;

import java.util.concurrent.TimeUnit;

/**
 * A connection to a database.
 */
public interface Connection {

    void close() throws DatabaseException;

    boolean isValid(long timeOut, TimeUnit unit);

}
