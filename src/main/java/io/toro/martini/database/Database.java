/*
 * Only a name is required, so a lambda can implement it.
 */
package io.toro.martini.database;

/**
 * The configuration of a database.
 */
public interface Database {

    String name();

}
