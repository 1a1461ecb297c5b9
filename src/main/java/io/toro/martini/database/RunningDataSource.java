/*
 * Base that stores the config for started sources; subclasses supply the connections.
 */
package io.toro.martini.database;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A started data source.
 */
@Getter
@RequiredArgsConstructor
public abstract class RunningDataSource implements DataSource {

    private final Database config;

}
