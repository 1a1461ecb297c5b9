/*
 * Builds an offline or a running data source from one config.
 */
package io.toro.martini.database;

/**
 * Turns a database config into a data source.
 */
public interface DataSourceFactory {

    OfflineDataSource createOffline(Database config);

    RunningDataSource createRunning(Database config);

}
