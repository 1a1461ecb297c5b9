/*
 * Checked exception that can only be built around a cause.
 */
package io.toro.martini.database;

/**
 * A database operation failed; the cause tells why.
 */
public class DatabaseException extends Exception {

    public DatabaseException(final Throwable cause) {
        super(cause);
    }

}
