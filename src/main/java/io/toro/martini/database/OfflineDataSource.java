/*
 * Base that stores the config for sources that are not started; subclasses decide what connecting
 * does.
 */
package io.toro.martini.database;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A configured data source that is not started.
 */
@Getter
@RequiredArgsConstructor
public abstract class OfflineDataSource implements DataSource {

    private final Database config;

}
