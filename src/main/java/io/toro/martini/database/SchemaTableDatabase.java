/*
 * Groups immutable records that describe database metadata: schemas, tables with their columns,
 * and functions with their parameter columns, plus filter records that select each kind. Schema,
 * Table and Function share one null-first string comparator, so a list of them sorts without an
 * extra comparator. The column records have no ordering. Table.Filter's types list is built one
 * entry at a time, and an empty list means all table types.
 */
package io.toro.martini.database;

import java.util.Comparator;
import java.util.List;

import lombok.Builder;
import lombok.Singular;

/**
 * What a database with schemas and tables holds, as read from its metadata. Schemas, tables and
 * functions are ordered by catalog, schema and name (functions then by specific name), nulls first.
 */
public final class SchemaTableDatabase {

    /**
     * Used by every ORDER below. A null catalog or schema sorts before any value, so (null, "b")
     * comes before ("a", "a") instead of throwing as plain natural order would.
     */
    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * Private, so the class serves only as a namespace for the nested types.
     */
    private SchemaTableDatabase() {
    }

    /**
     * The names follow the keyword lists in JDBC DatabaseMetaData: numeric, string, system and
     * time-date functions, and SQL keywords.
     */
    public enum KeywordType {
        NUMERIC_FUNCTION, STRING_FUNCTION, SYSTEM_FUNCTION, TIME_DATE_FUNCTION, SQL
    }

    /**
     * The ordering covers both components, so compareTo returns 0 exactly when equals is true.
     */
    @Builder
    public record Schema(String catalogName, String name) implements Comparable<Schema> {

        /**
         * Catalog decides first and name only breaks ties, so every schema with a null catalog
         * comes before any schema in catalog "a".
         */
        private static final Comparator<Schema> ORDER = Comparator.comparing(Schema::catalogName, NULLS_FIRST)
                .thenComparing(Schema::name, NULLS_FIRST);

        @Override
        public int compareTo(final Schema other) {
            return ORDER.compare(this, other);
        }
    }

    /**
     * The ordering ignores type, remarks and the other descriptive fields. Two tables that differ
     * only there compare as 0 while equals is false, and a TreeSet would keep just one of them.
     */
    @Builder
    public record Table(String catalogName, String schemaName, String name, String type, String remarks,
            String typeCatalog, String typeName, String typeSchema, String selfReferencingColumnName,
            String refGeneration) implements Comparable<Table> {

        /**
         * For example, (null, "PUBLIC", "B") sorts before ("DB", "APP", "A") because catalog is
         * compared first.
         */
        private static final Comparator<Table> ORDER = Comparator.comparing(Table::catalogName, NULLS_FIRST)
                .thenComparing(Table::schemaName, NULLS_FIRST).thenComparing(Table::name, NULLS_FIRST);

        @Override
        public int compareTo(final Table other) {
            return ORDER.compare(this, other);
        }

        /**
         * No types means all table types.
         */
        @Builder
        public record Filter(String catalogName, String schemaPattern, String tableNamePattern,
                @Singular List<String> types, boolean showAll) {
        }

        /**
         * Most fields are boxed, so a missing metadata value can be null. Only nullable is a
         * primitive short and always holds a value, while isNullable keeps the text form.
         */
        @Builder
        public record Column(String catalogName, String schemaName, String tableName, String name, Integer dataType,
                String dataTypeName, Integer columnSize, Integer decimalDigits, Integer radix, short nullable,
                String remarks, String defaultValue, Integer charOctetLength, Integer position, String isNullable,
                String scopeCatalog, String scopeSchema, String scopeTable, Short sourceDataType,
                String autoIncrement, String generatedColumn) {

            /**
             * Unlike Table.Filter, it has no type list or showAll flag; a column name pattern
             * narrows the lookup instead.
             */
            @Builder
            public record Filter(String catalogName, String schemaPattern, String columnNamePattern) {
            }
        }
    }

    /**
     * Unlike Table, the ordering adds specificName last, so functions that share catalog, schema
     * and name still sort in a stable order.
     */
    @Builder
    public record Function(String catalogName, String schemaName, String name, String remarks, Short type,
            String specificName) implements Comparable<Function> {

        /**
         * For example, two "f" functions in one schema with specific names "f_1" and "f_2" sort
         * with f_1 first.
         */
        private static final Comparator<Function> ORDER = Comparator.comparing(Function::catalogName, NULLS_FIRST)
                .thenComparing(Function::schemaName, NULLS_FIRST).thenComparing(Function::name, NULLS_FIRST)
                .thenComparing(Function::specificName, NULLS_FIRST);

        @Override
        public int compareTo(final Function other) {
            return ORDER.compare(this, other);
        }

        /**
         * Function lookups take a catalog plus schema and name patterns, with no type list.
         */
        @Builder
        public record Filter(String catalogName, String schemaPattern, String functionNamePattern) {
        }

        /**
         * One column of a function. It carries specificName to tell same-named functions apart,
         * and, like Table.Column, it is not Comparable, so callers order these themselves.
         */
        @Builder
        public record Column(String catalogName, String schemaName, String name, String columnName, Short columnType,
                Integer dataType, String typeName, Integer precision, Integer length, Short scale, Short radix,
                Short nullable, String remarks, String columnDefault, Integer charOctetLength, Integer position,
                String isNullable, String specificName) {

            /**
             * Has the same three fields as Table.Column.Filter but is a separate type, so the two
             * lookups cannot be mixed up at compile time.
             */
            @Builder
            public record Filter(String catalogName, String schemaPattern, String columnNamePattern) {
            }
        }
    }

}
