/*
 * Wraps a JDBC DataSource, passes connection, wrapper and logging calls straight to it, and adds
 * metadata browsing and paged SQL execution on top. Each metadata method opens its own connection
 * from the delegate and reads one DatabaseMetaData result set. It first checks which standard
 * columns the driver actually returns, then builds Schema, Table, Column, Function or
 * Function.Column values. If anything fails it logs and returns whatever was gathered so far.
 * query runs a raw SQL string, caps the rows one past the requested page, and turns each row into
 * strings through populateResults and getValues. The only instance state is the delegate, fixed in
 * the constructor.
 */
package io.toro.martini.database;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;

import io.toro.common.data.Pageable;
import io.toro.martini.database.SchemaTableDatabase.Function;
import io.toro.martini.database.SchemaTableDatabase.KeywordType;
import io.toro.martini.database.SchemaTableDatabase.Schema;
import io.toro.martini.database.SchemaTableDatabase.Table;
import io.toro.martini.database.SchemaTableDatabase.Table.Column;

import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final wrapper: the JdbcDataSource and DataSource methods it inherits are all answered here,
 * either by forwarding to the delegate or by queries over delegate connections.
 */
public final class JdbcRunningDataSource extends RunningDataSource implements JdbcDataSource {

    private static final Logger logger = LoggerFactory.getLogger(JdbcRunningDataSource.class);
    /**
     * Caps only the function and procedure listings at 1000 rows; schema, table, column and
     * keyword listings are unbounded.
     */
    private static final int RESULT_LIMIT = 1000;
    /**
     * Every connection, metadata read and DataSource setting goes through this object; it is
     * assigned once and is never another JdbcRunningDataSource.
     */
    private final DataSource delegate;

    public JdbcRunningDataSource(final DataSource delegate,
                                 final JdbcDatabase config) {
        super(config);

        // Checked before the null check: null is not an instance of anything, so a null delegate
        // passes this line and is rejected on the next one with a NullPointerException.
        Preconditions.checkArgument(!(delegate instanceof JdbcRunningDataSource), "Can't wrap another RunningDataSource");

        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");

    }

    /**
     * JDBC findColumn throws when the label is absent, so any exception here counts as "column
     * missing". It only reads the result set's metadata, so it can be called before the first
     * next().
     */
    private boolean hasColumn(final ResultSet resultSet,
                              final String columnName) {
        try {
            resultSet.findColumn(columnName);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Package-private accessor; query uses it to open its connection.
     */
    DataSource getDelegate() {
        return this.delegate;
    }

    @Override
    public JdbcDatabase getConfig() {
        // Narrows the inherited config to JdbcDatabase, the type the constructor requires.
        return (JdbcDatabase) super.getConfig();
    }

    /**
     * Returns the wrapped DataSource itself, not this wrapper, as the object to expose.
     */
    public Object getJNDIObject() {
        return getDelegate();
    }

    /**
     * With showAll, each schema row becomes an entry with name and catalog, and then every catalog
     * adds a catalog-only entry. Without showAll, only the catalog entries are returned. The
     * TreeSet orders the entries and merges any that compare equal. A failure part way through
     * returns what was collected, still unmodifiable.
     */
    public Set<Schema> getSchemas(final boolean showAll) {
        final Set<Schema> result = new TreeSet<>();
        // The catalogs result set is opened up front and shares one connection with the optional
        // schemas query; both are closed when the try block exits.
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet catalogs = connection.getMetaData().getCatalogs()) {
            if (showAll) {
                try (final ResultSet schemas = connection.getMetaData().getSchemas()) {
                    while (schemas.next())
                        result.add(Schema.builder()
                                .name(schemas.getString("TABLE_SCHEM"))
                                .catalogName(schemas.getString("TABLE_CATALOG"))
                                .build());
                }
            }
            // Catalogs are listed whether or not showAll is set.
            while (catalogs.next())
                result.add(Schema.builder().catalogName(catalogs.getString("TABLE_CAT")).build());
        } catch (final Throwable ex) {
            logger.warn("Unable to fetch database schemas from '{}'", getConfig().name(), ex);
        }
        return Collections.unmodifiableSet(result);
    }

    public Set<Table> getTables(final Table.Filter filter) {
        final Set<Table> tables = new TreeSet<>();
        // An empty type filter becomes null, which JDBC getTables treats as "all table types"; a
        // non-empty one is passed as an array.
        final String[] types = filter.types().isEmpty() ? null : filter.types().toArray(new String[0]);
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet result = connection.getMetaData().getTables(filter.catalogName(),
                                                                         filter.schemaPattern(),
                                                                         filter.tableNamePattern(),
                                                                         types)) {
            // checking which columns are really present, as drivers may omit some
            final boolean hasTableCat = hasColumn(result, "TABLE_CAT");
            final boolean hasTableSchem = hasColumn(result, "TABLE_SCHEM");
            final boolean hasTableName = hasColumn(result, "TABLE_NAME");
            final boolean hasTableType = hasColumn(result, "TABLE_TYPE");
            final boolean hasRemarks = hasColumn(result, "REMARKS");
            final boolean hasTypeCat = hasColumn(result, "TYPE_CAT");
            final boolean hasTypeName = hasColumn(result, "TYPE_NAME");
            final boolean hasTypeSchem = hasColumn(result, "TYPE_SCHEM");
            final boolean hasSelfReferencingColName = hasColumn(result, "SELF_REFERENCING_COL_NAME");
            final boolean hasRefGeneration = hasColumn(result, "REF_GENERATION");
            while (result.next()) {
                // TABLE_SCHEM and TABLE_CAT are read before the row is judged, because the
                // keep-or-skip decision below depends on both.
                final String schemaName = hasTableSchem ? result.getString("TABLE_SCHEM") : null;
                final String catalogName = hasTableCat ? result.getString("TABLE_CAT") : null;
                // filtering out system schemas, unless requested
                final boolean inInformationSchema = "INFORMATION_SCHEMA".equals(schemaName) ||
                        "sys".equals(schemaName);
                // Since && binds tighter than ||, a row is kept when its schema equals the
                // filter's catalog name, or its catalog equals it and the schema is neither
                // INFORMATION_SCHEMA nor sys, or showAll is set. Example: filter catalog "shop",
                // row catalog "shop", schema "sys" is dropped unless showAll; a row whose schema
                // is "shop" is kept whatever its catalog.
                final boolean addTable = schemaName != null && schemaName.equals(filter.catalogName()) ||
                        catalogName != null && catalogName.equals(filter.catalogName()) && !inInformationSchema ||
                        filter.showAll();
                // Missing driver columns become null fields. The TreeSet sorts the tables and
                // drops any that compare equal.
                if (addTable)
                    tables.add(Table.builder()
                                       .catalogName(hasTableCat ? catalogName : null)
                                       .schemaName(hasTableSchem ? schemaName : null)
                                       .name(hasTableName ? result.getString("TABLE_NAME") : null)
                                       .type(hasTableType ? result.getString("TABLE_TYPE") : null)
                                       .remarks(hasRemarks ? result.getString("REMARKS") : null)
                                       .typeCatalog(hasTypeCat ? result.getString("TYPE_CAT") : null)
                                       .typeName(hasTypeName ? result.getString("TYPE_NAME") : null)
                                       .typeSchema(hasTypeSchem ? result.getString("TYPE_SCHEM") : null)
                                       .selfReferencingColumnName(hasSelfReferencingColName ?
                                                                          result.getString("SELF_REFERENCING_COL_NAME") :
                                                                          null)
                                       .refGeneration(hasRefGeneration ?
                                                              result.getString("REF_GENERATION") :
                                                              null)
                                       .build());
            }
        } catch (final Throwable ex) {
            logger.warn("Unable to fetch database tables from '{}'", getConfig().name(), ex);
        }
        return tables;
    }

    /**
     * Lists the columns of one table, passing tableName as the table pattern. A LinkedHashSet
     * keeps the order in which the driver returns the rows while still dropping duplicates.
     */
    public Set<Column> getTableColumns(final String tableName,
                                       final Column.Filter filter) {

        final Set<Column> results = new LinkedHashSet<>();

        try (final Connection connection = this.delegate.getConnection();
             final ResultSet columns = connection.getMetaData()
                     .getColumns(filter.catalogName(),
                                 filter.schemaPattern(),
                                 tableName,
                                 filter.columnNamePattern())) {
            // Probes the SCOPE_CATLOG spelling first and falls back to SCOPE_CATALOG.
            // hasScopeCatalog then tests whichever label was picked, so a driver with neither
            // leaves scopeCatalog null.
            final String scopeCatalogName = hasColumn(columns, "SCOPE_CATLOG") ? "SCOPE_CATLOG"
                    : "SCOPE_CATALOG";
            // some drivers may not return every column
            final boolean hasTableCat = hasColumn(columns, "TABLE_CAT");
            final boolean hasTableSchem = hasColumn(columns, "TABLE_SCHEM");
            final boolean hasTableName = hasColumn(columns, "TABLE_NAME");
            final boolean hasColumnName = hasColumn(columns, "COLUMN_NAME");
            final boolean hasDataType = hasColumn(columns, "DATA_TYPE");
            final boolean hasTypeName = hasColumn(columns, "TYPE_NAME");
            final boolean hasColumnSize = hasColumn(columns, "COLUMN_SIZE");
            final boolean hasDecimalDigits = hasColumn(columns, "DECIMAL_DIGITS");
            final boolean hasNumPrecRadix = hasColumn(columns, "NUM_PREC_RADIX");
            final boolean hasNullable = hasColumn(columns, "NULLABLE");
            final boolean hasRemarks = hasColumn(columns, "REMARKS");
            final boolean hasColumnDef = hasColumn(columns, "COLUMN_DEF");
            final boolean hasCharOctetLength = hasColumn(columns, "CHAR_OCTET_LENGTH");
            final boolean hasOrdinalPosition = hasColumn(columns, "ORDINAL_POSITION");
            final boolean hasIsNullable = hasColumn(columns, "IS_NULLABLE");
            final boolean hasScopeCatalog = hasColumn(columns, scopeCatalogName);
            final boolean hasScopeSchema = hasColumn(columns, "SCOPE_SCHEMA");
            final boolean hasScopeTable = hasColumn(columns, "SCOPE_TABLE");
            final boolean hasSourceDataType = hasColumn(columns, "SOURCE_DATA_TYPE");
            final boolean hasIsAutoincrement = hasColumn(columns, "IS_AUTOINCREMENT");
            final boolean hasIsGeneratedColumn = hasColumn(columns, "IS_GENERATEDCOLUMN");
            // When a column exists but holds SQL NULL, JDBC getInt and getShort return 0, so
            // numeric fields read as 0 rather than null. They are null only when the column is
            // missing entirely. NULLABLE instead falls back to columnNullableUnknown when absent.
            while (columns.next()) {
                results.add(Column.builder()
                                    .catalogName(hasTableCat ? columns.getString("TABLE_CAT") : null)
                                    .schemaName(hasTableSchem ? columns.getString("TABLE_SCHEM") : null)
                                    .tableName(hasTableName ? columns.getString("TABLE_NAME") : null)
                                    .name(hasColumnName ? columns.getString("COLUMN_NAME") : null)
                                    .dataType(hasDataType ? columns.getInt("DATA_TYPE") : null)
                                    .dataTypeName(hasTypeName ? columns.getString("TYPE_NAME") : null)
                                    .columnSize(hasColumnSize ? columns.getInt("COLUMN_SIZE") : null)
                                    .decimalDigits(hasDecimalDigits ? columns.getInt("DECIMAL_DIGITS") : null)
                                    .radix(hasNumPrecRadix ? columns.getInt("NUM_PREC_RADIX") : null)
                                    .nullable(hasNullable ? columns.getShort("NULLABLE") : (short) DatabaseMetaData.columnNullableUnknown)
                                    .remarks(hasRemarks ? columns.getString("REMARKS") : null)
                                    .defaultValue(hasColumnDef ? columns.getString("COLUMN_DEF") : null)
                                    .charOctetLength(hasCharOctetLength ? columns.getInt("CHAR_OCTET_LENGTH") : null)
                                    .position(hasOrdinalPosition ? columns.getInt("ORDINAL_POSITION") : null)
                                    .isNullable(hasIsNullable ? columns.getString("IS_NULLABLE") : "")
                                    .scopeCatalog(hasScopeCatalog ? columns.getString(scopeCatalogName) : null)
                                    .scopeSchema(hasScopeSchema ? columns.getString("SCOPE_SCHEMA") : null)
                                    .scopeTable(hasScopeTable ? columns.getString("SCOPE_TABLE") : null)
                                    .sourceDataType(hasSourceDataType ? columns.getShort("SOURCE_DATA_TYPE") :
                                                            null)
                                    .autoIncrement(hasIsAutoincrement ? columns.getString("IS_AUTOINCREMENT") :
                                                           null)
                                    .generatedColumn(hasIsGeneratedColumn ? columns.getString("IS_GENERATEDCOLUMN")
                                                             :
                                                                     null)
                                    .build());
            }
        } catch (final Throwable ex) {
            // Logs the table name first and the data source name second, matching the
            // placeholders.
            logger.warn("Unable to fetch database columns from '{}', database '{}'",
                        tableName, getConfig().name(), ex);
        }
        // Returned unmodifiable, including the partial set left behind after a failure.
        return Collections.unmodifiableSet(results);
    }

    /**
     * Lists functions matching the filter, reading at most RESULT_LIMIT rows, sorted and
     * de-duplicated by the TreeSet.
     */
    public Set<Function> getFunctions(final Function.Filter filter) {
        final Set<Function> result = new TreeSet<>();
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet functions = connection.getMetaData()
                     .getFunctions(filter.catalogName(),
                                   filter.schemaPattern(),
                                   filter.functionNamePattern())) {
            final boolean hasFunctionCat = hasColumn(functions, "FUNCTION_CAT");
            final boolean hasFunctionSchem = hasColumn(functions, "FUNCTION_SCHEM");
            final boolean hasFunctionName = hasColumn(functions, "FUNCTION_NAME");
            final boolean hasRemarks = hasColumn(functions, "REMARKS");
            final boolean hasFunctionType = hasColumn(functions, "FUNCTION_TYPE");
            final boolean hasSpecificName = hasColumn(functions, "SPECIFIC_NAME");
            // Counts rows read, not entries kept, since the TreeSet may merge equal functions.
            int counter = 0;
            // next() runs before the counter test, so once 1000 rows are added the loop advances
            // the cursor once more and stops. Example: with 1500 rows, 1000 are turned into
            // Function values and counter ends at 1000.
            while (functions.next() && counter < RESULT_LIMIT) {
                result.add(Function.builder()
                                   .catalogName(hasFunctionCat ? functions.getString("FUNCTION_CAT") : null)
                                   .schemaName(hasFunctionSchem ? functions.getString("FUNCTION_SCHEM") : null)
                                   .name(hasFunctionName ? functions.getString("FUNCTION_NAME") : null)
                                   .remarks(hasRemarks ? functions.getString("REMARKS") : null)
                                   .type(hasFunctionType ? functions.getShort("FUNCTION_TYPE") : null)
                                   .specificName(hasSpecificName ? functions.getString("SPECIFIC_NAME") : null)
                                   .build());

                counter++;
            }

            // Fires whenever counter reached the cap, that is when at least RESULT_LIMIT rows were
            // read.
            if (counter >= RESULT_LIMIT)
                logger.warn("Unable to fetch all functions from '{}'. Limiting to {} functions", getConfig().name(), RESULT_LIMIT);
        } catch (final Throwable ex) {
            logger.warn("Unable to fetch functions from '{}'", getConfig().name(), ex);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Lists the parameters and result columns of the functions matching functionName. The
     * LinkedHashSet keeps driver order. columnDefault is always null because this result set is
     * not read for a default.
     */
    public Set<Function.Column> getFunctionColumns(final String functionName, final Function.Column.Filter filter) {
        final Set<Function.Column> result = new LinkedHashSet<>();
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet functionColumns = connection.getMetaData()
                     .getFunctionColumns(filter.catalogName(), filter.schemaPattern(), functionName,
                                         filter.columnNamePattern())) {
            // some drivers report procedure column names for functions
            final String tempFunctionCat = hasColumn(functionColumns, "PROCEDURE_CAT") ? "PROCEDURE_CAT" : "FUNCTION_CAT";
            // The catalog, schema and name labels are each chosen separately: the PROCEDURE_ form
            // if present, otherwise the FUNCTION_ form.
            final String tempFunctionSchem = hasColumn(functionColumns, "PROCEDURE_SCHEM") ? "PROCEDURE_SCHEM" : "FUNCTION_SCHEM";
            final String tempFunctionName = hasColumn(functionColumns, "PROCEDURE_NAME") ? "PROCEDURE_NAME" : "FUNCTION_NAME";
            // some drivers misspell this column name
            final String tempCharOctetLength = hasColumn(functionColumns, "CHAR_OCTECT_LENGTH") ? "CHAR_OCTECT_LENGTH" : "CHAR_OCTET_LENGTH";

            // Re-checks the chosen labels. If a driver has neither form of a label, the flag is
            // false and the field is null instead of findColumn failing inside the loop.
            final boolean hasFunctionCat = hasColumn(functionColumns, tempFunctionCat);
            final boolean hasFunctionSchem = hasColumn(functionColumns, tempFunctionSchem);
            final boolean hasFunctionName = hasColumn(functionColumns, tempFunctionName);
            final boolean hasColumnName = hasColumn(functionColumns, "COLUMN_NAME");
            final boolean hasColumnType = hasColumn(functionColumns, "COLUMN_TYPE");
            final boolean hasDataType = hasColumn(functionColumns, "DATA_TYPE");
            final boolean hasTypeName = hasColumn(functionColumns, "TYPE_NAME");
            final boolean hasPrecision = hasColumn(functionColumns, "PRECISION");
            final boolean hasLength = hasColumn(functionColumns, "LENGTH");
            final boolean hasScale = hasColumn(functionColumns, "SCALE");
            final boolean hasRadix = hasColumn(functionColumns, "RADIX");
            final boolean hasNullable = hasColumn(functionColumns, "NULLABLE");
            final boolean hasRemarks = hasColumn(functionColumns, "REMARKS");
            final boolean hasCharOctetLength = hasColumn(functionColumns, tempCharOctetLength);
            final boolean hasOrdinalPosition = hasColumn(functionColumns, "ORDINAL_POSITION");
            final boolean hasIsNullable = hasColumn(functionColumns, "IS_NULLABLE");
            final boolean hasSpecificName = hasColumn(functionColumns, "SPECIFIC_NAME");
            // All metadata columns are read for every row with no limit, unlike getFunctions.
            while (functionColumns.next()) {
                result.add(Function.Column.builder()
                                   .catalogName(hasFunctionCat ? functionColumns.getString(tempFunctionCat) : null)
                                   .schemaName(hasFunctionSchem ? functionColumns.getString(tempFunctionSchem) : null)
                                   .name(hasFunctionName ? functionColumns.getString(tempFunctionName) : null)
                                   .columnName(hasColumnName ? functionColumns.getString("COLUMN_NAME") : null)
                                   .columnType(hasColumnType ? functionColumns.getShort("COLUMN_TYPE") : null)
                                   .dataType(hasDataType ? functionColumns.getInt("DATA_TYPE") : null)
                                   .typeName(hasTypeName ? functionColumns.getString("TYPE_NAME") : null)
                                   .precision(hasPrecision ? functionColumns.getInt("PRECISION") : null)
                                   .length(hasLength ? functionColumns.getInt("LENGTH") : null)
                                   .scale(hasScale ? functionColumns.getShort("SCALE") : null)
                                   .radix(hasRadix ? functionColumns.getShort("RADIX") : null)
                                   .nullable(hasNullable ? functionColumns.getShort("NULLABLE") : null)
                                   .remarks(hasRemarks ? functionColumns.getString("REMARKS") : null)
                                   .columnDefault(null)
                                   .charOctetLength(hasCharOctetLength ?
                                                            functionColumns.getInt(tempCharOctetLength) : null)
                                   .position(hasOrdinalPosition ? functionColumns.getInt("ORDINAL_POSITION") : null)
                                   .isNullable(hasIsNullable ? functionColumns.getString("IS_NULLABLE") : null)
                                   .specificName(hasSpecificName ? functionColumns.getString("SPECIFIC_NAME") : null)
                                   .build());
            }
        } catch (final Throwable ex) {
            // The function name is logged before the data source name.
            logger.warn("Unable to fetch function columns from '{}', database '{}'",
                        functionName, getConfig().name(), ex);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Same shape as getFunctions, but reads getProcedures with PROCEDURE_ labels and still
     * produces Function values, capped at RESULT_LIMIT. Failures are logged at error level.
     */
    public Set<Function> getProcedures(final Function.Filter filter) {
        final Set<Function> result = new TreeSet<>();
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet functions = connection.getMetaData()
                     .getProcedures(filter.catalogName(), filter.schemaPattern(), filter.functionNamePattern())) {
            final boolean hasProcedureCat = hasColumn(functions, "PROCEDURE_CAT");
            final boolean hasProcedureSchem = hasColumn(functions, "PROCEDURE_SCHEM");
            final boolean hasProcedureName = hasColumn(functions, "PROCEDURE_NAME");
            final boolean hasRemarks = hasColumn(functions, "REMARKS");
            final boolean hasProcedureType = hasColumn(functions, "PROCEDURE_TYPE");
            final boolean hasSpecificName = hasColumn(functions, "SPECIFIC_NAME");
            int counter = 0;
            // As in getFunctions, next() is evaluated before the cap test, so counter stops at
            // exactly RESULT_LIMIT when more rows exist.
            while (functions.next() && counter < RESULT_LIMIT) {
                result.add(Function.builder()
                                   .catalogName(hasProcedureCat ? functions.getString("PROCEDURE_CAT") : null)
                                   .schemaName(hasProcedureSchem ? functions.getString("PROCEDURE_SCHEM") : null)
                                   .name(hasProcedureName ? functions.getString("PROCEDURE_NAME") : null)
                                   .remarks(hasRemarks ? functions.getString("REMARKS") : null)
                                   .type(hasProcedureType ? functions.getShort("PROCEDURE_TYPE") : null)
                                   .specificName(hasSpecificName ? functions.getString("SPECIFIC_NAME") : null)
                                   .build());

                counter++;
            }

            // Reached when at least RESULT_LIMIT rows were read; the TreeSet may hold fewer
            // entries after merging equal ones.
            if (counter >= RESULT_LIMIT)
                logger.warn("Unable to fetch all procedures from '{}'. Limiting to {} procedures", getConfig().name(), RESULT_LIMIT);
        } catch (final Throwable ex) {
            logger.error("Unable to fetch procedures from '{}'", getConfig().name(), ex);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Procedure counterpart of getFunctionColumns. It only looks for PROCEDURE_ labels, and still
     * checks the misspelt octet-length label. columnDefault is likewise left null.
     */
    public Set<Function.Column> getProcedureColumns(final String functionName, final Function.Column.Filter filter) {
        final Set<Function.Column> result = new LinkedHashSet<>();
        try (final Connection connection = this.delegate.getConnection();
             final ResultSet functionColumns = connection.getMetaData()
                     .getProcedureColumns(filter.catalogName(), filter.schemaPattern(), functionName,
                                          filter.columnNamePattern())) {
            // some drivers misspell this column name
            final String tempCharOctetLength = hasColumn(functionColumns, "CHAR_OCTECT_LENGTH") ? "CHAR_OCTECT_LENGTH"
                    : "CHAR_OCTET_LENGTH";

            // Only the PROCEDURE_ forms are checked here; a driver offering FUNCTION_ labels
            // instead leaves catalog, schema and name null.
            final boolean hasProcedureCat = hasColumn(functionColumns, "PROCEDURE_CAT");
            final boolean hasProcedureSchem = hasColumn(functionColumns, "PROCEDURE_SCHEM");
            final boolean hasProcedureName = hasColumn(functionColumns, "PROCEDURE_NAME");
            final boolean hasColumnName = hasColumn(functionColumns, "COLUMN_NAME");
            final boolean hasColumnType = hasColumn(functionColumns, "COLUMN_TYPE");
            final boolean hasDataType = hasColumn(functionColumns, "DATA_TYPE");
            final boolean hasTypeName = hasColumn(functionColumns, "TYPE_NAME");
            final boolean hasPrecision = hasColumn(functionColumns, "PRECISION");
            final boolean hasLength = hasColumn(functionColumns, "LENGTH");
            final boolean hasScale = hasColumn(functionColumns, "SCALE");
            final boolean hasRadix = hasColumn(functionColumns, "RADIX");
            final boolean hasNullable = hasColumn(functionColumns, "NULLABLE");
            final boolean hasRemarks = hasColumn(functionColumns, "REMARKS");
            final boolean hasCharOctetLength = hasColumn(functionColumns, tempCharOctetLength);
            final boolean hasOrdinalPosition = hasColumn(functionColumns, "ORDINAL_POSITION");
            final boolean hasIsNullable = hasColumn(functionColumns, "IS_NULLABLE");
            final boolean hasSpecificName = hasColumn(functionColumns, "SPECIFIC_NAME");
            while (functionColumns.next()) {
                result.add(Function.Column.builder()
                                   .catalogName(hasProcedureCat ? functionColumns.getString("PROCEDURE_CAT") : null)
                                   .schemaName(hasProcedureSchem ? functionColumns.getString("PROCEDURE_SCHEM") : null)
                                   .name(hasProcedureName ? functionColumns.getString("PROCEDURE_NAME") : null)
                                   .columnName(hasColumnName ? functionColumns.getString("COLUMN_NAME") : null)
                                   .columnType(hasColumnType ? functionColumns.getShort("COLUMN_TYPE") : null)
                                   .dataType(hasDataType ? functionColumns.getInt("DATA_TYPE") : null)
                                   .typeName(hasTypeName ? functionColumns.getString("TYPE_NAME") : null)
                                   .precision(hasPrecision ? functionColumns.getInt("PRECISION") : null)
                                   .length(hasLength ? functionColumns.getInt("LENGTH") : null)
                                   .scale(hasScale ? functionColumns.getShort("SCALE") : null)
                                   .radix(hasRadix ? functionColumns.getShort("RADIX") : null)
                                   .nullable(hasNullable ? functionColumns.getShort("NULLABLE") : null)
                                   .remarks(hasRemarks ? functionColumns.getString("REMARKS") : null)
                                   .columnDefault(null)
                                   .charOctetLength(hasCharOctetLength ? functionColumns.getInt(tempCharOctetLength) : null)
                                   .position(hasOrdinalPosition ? functionColumns.getInt("ORDINAL_POSITION") : null)
                                   .isNullable(hasIsNullable ? functionColumns.getString("IS_NULLABLE") : null)
                                   .specificName(hasSpecificName ? functionColumns.getString("SPECIFIC_NAME") : null)
                                   .build());
            }
        } catch (final Throwable ex) {
            // The procedure name is logged before the data source name, at error level.
            logger.error("Unable to fetch procedures columns from '{}', database '{}'",
                         functionName, getConfig().name(), ex);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns the driver's comma-separated keyword list for one category, split on ',' with no
     * trimming, so any spaces after commas stay in the entries. The TreeSet sorts the items and
     * removes duplicates. The connection is closed by the try block even when a case returns.
     */
    public Set<String> getKeywords(final KeywordType keywordType) {
        try (final Connection connection = this.delegate.getConnection()) {
            final DatabaseMetaData meta = connection.getMetaData();
            final Splitter comma = Splitter.on(',');
            // A null list from the driver makes splitToList throw; that is caught below and ends
            // in an empty set.
            switch (keywordType) {
                case NUMERIC_FUNCTION:
                    return new TreeSet<>(comma.splitToList(meta.getNumericFunctions()));
                case STRING_FUNCTION:
                    return new TreeSet<>(comma.splitToList(meta.getStringFunctions()));
                case SYSTEM_FUNCTION:
                    return new TreeSet<>(comma.splitToList(meta.getSystemFunctions()));
                case TIME_DATE_FUNCTION:
                    return new TreeSet<>(comma.splitToList(meta.getTimeDateFunctions()));
                case SQL:
                    return new TreeSet<>(comma.splitToList(meta.getSQLKeywords()));
                // Any KeywordType without a case here yields an empty set.
                default:
                    return Collections.emptySet();
            }
        } catch (final Throwable ex) {
            logger.warn("Unable to fetch database keywords from '{}', database '{}'",
                        keywordType, getConfig().name(), ex);
        }
        // Reached only after a failure was logged.
        return Collections.emptySet();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call hands out a new connection from the delegate; the caller owns it and must
        // close it.
        return this.delegate.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Credentials are passed through unchanged to the delegate.
        return this.delegate.getConnection(username,
                                           password);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is answered by the delegate, so asking for this wrapper's own class goes to
        // the delegate too.
        return this.delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // As with unwrap, the answer comes from the delegate alone.
        return this.delegate.isWrapperFor(iface);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // The log writer, login timeout and parent logger below are all read from and written to
        // the delegate; nothing is stored here.
        return this.delegate.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        this.delegate.setLogWriter(out);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return this.delegate.getLoginTimeout();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        this.delegate.setLoginTimeout(seconds);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Declared to throw SQLFeatureNotSupportedException, the only checked exception DataSource
        // allows here.
        return this.delegate.getParentLogger();
    }

    /**
     * Wraps a new delegate connection, which is not closed here and so stays open for the returned
     * JdbcConnection. A SQLException while obtaining it is rethrown as DatabaseException.
     */
    @Override
    public JdbcConnection getDatabaseConnection() throws DatabaseException {
        try {
            return JdbcConnection.of(getConnection());
        } catch (final SQLException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Runs one SQL statement and returns one page of results as strings, along with the execution,
     * skip and parse times. Its connection and statement are closed before returning, so the
     * result holds copied values only.
     */
    @Override
    public ColumnBasedQueryResults query(final String statement,
                                         final Pageable pageable) throws SQLException {

        Objects.requireNonNull(statement, "null statement");
        try (final Connection connection = getDelegate().getConnection();
             final Statement sqlStatement = connection.createStatement()) {

            final ColumnBasedQueryResults.Builder builder = ColumnBasedQueryResults.builder();
            final List<ColumnDefinition> columnDefinitions = new ArrayList<>();
            final List<List<String>> data = new ArrayList<>();
            // The fetch size is only a hint to the driver to transfer rows a page at a time.
            sqlStatement.setFetchSize(pageable.getPageSize());
            // Caps rows at the end of the page plus one. Example: offset 20, page size 10 gives
            // max rows 31; the 31st row only tells populateResults that another page exists.
            sqlStatement.setMaxRows(pageable.getOffset() + pageable.getPageSize() + 1);

            final Stopwatch execWatch = Stopwatch.createStarted();
            // Asks for generated keys so that inserts can report them. execute returns true only
            // when the first result is a result set; updates, inserts and DDL return false.
            final boolean isResultSet = sqlStatement.execute(statement, Statement.RETURN_GENERATED_KEYS);
            // The stopwatch covers only execute, not the later reading of rows.
            execWatch.stop();

            // Stays false for statements without a result set, so they always report one page.
            boolean hasNext = false;
            // not a result set: read the generated keys, falling back to the update count
            if (!isResultSet) {
                // For non-query statements, generated key columns and rows are read first; a
                // statement with none yields an empty list.
                try (final ResultSet generatedKeys = sqlStatement.getGeneratedKeys();) {
                    final ResultSetMetaData metaData = generatedKeys.getMetaData();
                    populateColumnDefinitions(metaData, columnDefinitions);
                    while (generatedKeys.next()) {
                        data.add(getValues(generatedKeys, metaData));
                    }
                }

                // i.e. update statement with no generated keys. return update count
                if (data.size() <= 0 && sqlStatement.getUpdateCount() >= 0) {
                    // getUpdateCount returns -1 when there is no count, so this branch needs both
                    // no key rows and a count of 0 or more. Any key column definitions are then
                    // replaced by a single "Update Count" column holding the count as a string.
                    columnDefinitions.clear();
                    columnDefinitions.add(ColumnDefinition.builder()
                                                  .name("Update Count")
                                                  .dataType("Integer")
                                                  .build());
                    data.clear();
                    data.add(Collections.singletonList(String.valueOf(sqlStatement.getUpdateCount())));
                }
            } else {
                try (final ResultSet resultSet = sqlStatement.getResultSet()) {
                    // Only this branch can set hasNext, because only here is the extra row from
                    // setMaxRows read.
                    hasNext = populateResults(pageable, resultSet, columnDefinitions, data, builder);
                }
            }

            // totalPages counts just one page past the current one when more rows exist. Example:
            // page 3 with more rows reports 5, otherwise 4. totalResults is the size of this
            // page's rows, not a total across pages.
            return builder
                    .totalPages(hasNext ? pageable.getPageNumber() + 2 : pageable.getPageNumber() + 1)
                    .totalResults(data.size())
                    .limit(pageable.getPageSize())
                    .page(pageable.getPageNumber())
                    .columnDefinitions(columnDefinitions)
                    .items(data)
                    .responseTime(execWatch.elapsed(TimeUnit.MILLISECONDS))
                    .build();
        }
    }

    /**
     * JDBC columns are numbered from 1. The label reflects any alias given in the SQL, and the
     * type name is the database's own name for the type.
     */
    private void populateColumnDefinitions(final ResultSetMetaData metaData,
                                           final List<ColumnDefinition> columnDefinitions)
            throws SQLException {
        final int max = metaData.getColumnCount();
        for (int col = 1; col <= max; col++) {
            columnDefinitions.add(ColumnDefinition.builder()
                                          .name(metaData.getColumnLabel(col))
                                          .dataType(metaData.getColumnTypeName(col))
                                          .build());
        }
    }

    /**
     * Fills the column definitions and the requested page's rows, records skip and parse times on
     * the builder, and reports whether rows beyond the page exist.
     */
    private boolean populateResults(final Pageable pageable,
                                    final ResultSet resultSet,
                                    final List<ColumnDefinition> columnDefinitions,
                final List<List<String>> data,
                                    final ColumnBasedQueryResults.Builder builder) throws SQLException {

        final ResultSetMetaData metaData = resultSet.getMetaData();
        populateColumnDefinitions(metaData, columnDefinitions);

        int row = 0;
        final int offset = pageable.getOffset();
        // max is the index of the first row after the page, so rows offset to max minus 1 are
        // kept. Example: offset 20, page size 10 keeps rows 20..29.
        final int max = offset + pageable.getPageSize();
        Stopwatch parseWatch = Stopwatch.createUnstarted();
        // skipWatch starts at once and stops at the first row inside the page. When the result has
        // no more rows than offset, it is never stopped and measures the whole scan.
        Stopwatch skipWatch = Stopwatch.createStarted();
        // rows before the offset are skipped, only the requested page is parsed
        while (resultSet.next() && row < max) {
            // Rows before offset are counted but not converted, so skipping costs only a next()
            // call for each row.
            if (row >= offset) {
                if (skipWatch.isRunning()) skipWatch.stop();
                // parseWatch is started and stopped around each row, so it adds up conversion time
                // only and excludes cursor movement.
                parseWatch.start();
                data.add(getValues(resultSet, metaData));
                parseWatch.stop();
            }
            row++;
        }

        // Both times are in milliseconds.
        builder.skipTime(skipWatch.elapsed(TimeUnit.MILLISECONDS))
                .parseTime(parseWatch.elapsed(TimeUnit.MILLISECONDS));

        // The loop calls next() before testing row < max. So when it stops at the page limit, the
        // cursor sits on the one extra row allowed by setMaxRows and isAfterLast() is false. When
        // the rows simply run out, next() has moved past the end and this returns false. Example:
        // offset 20, page size 10, 35 rows. Rows 0..29 are read, the 31st next() lands on row 30,
        // so more rows exist. A result with no rows is never after its last row, so when no row
        // was read there is no next page.
        return row > 0 && !resultSet.isAfterLast();
    }

    /**
     * Converts one row to strings in column order. Binary columns become a fixed placeholder
     * without reading their content, and SQL NULL becomes the text "null" through String.valueOf.
     */
    private List<String> getValues(final ResultSet resultSet,
                                   final ResultSetMetaData metaData) throws SQLException {
        final List<String> values = new ArrayList<>();
        final int maxCol = metaData.getColumnCount();
        for (int col = 1; col <= maxCol; col++) {
            Object value = null;
            final String colClassName = metaData.getColumnClassName(col);
            // "[B" is the JVM class name of byte[]; byte arrays, Clob and Blob columns are matched
            // by the class name the driver reports for the column.
            if ("[B".equals(colClassName) ||
                    Clob.class.getName().equals(colClassName) ||
                    Blob.class.getName().equals(colClassName))
                value = "<binary>";
            else
                value = resultSet.getObject(col);
            values.add(String.valueOf(value));
        }
        return values;
    }

}
