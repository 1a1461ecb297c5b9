package io.toro.martini.database;

import java.util.List;

import lombok.Builder;

/**
 * One page of query results: column definitions, and each row as a list of values in column order.
 * Times are in milliseconds.
 */
@Builder(builderClassName = "Builder")
public record ColumnBasedQueryResults(int totalPages, int totalResults, int limit, int page,
        List<ColumnDefinition> columnDefinitions, List<List<String>> items, long responseTime, long skipTime,
        long parseTime) {
}
