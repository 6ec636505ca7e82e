package com.c.d.contacts;

/**
 * Every value is written as an SQL string literal, so numeric columns are compared against text.
 */
public class SqlUtils {

    /**
     * Builds a quoted IN list to append after a column name: {"a", "b"} gives " IN('a','b')".
     * Quotes inside a value are doubled; null or empty gives " IN()", which matches nothing.
     */
    public static String joinQuoted(String[] values) {
        StringBuilder sb = new StringBuilder(" IN(");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // A null element becomes the empty literal ''. Doubling quotes keeps a value
                // inside one literal: "O'Neil" gives 'O''Neil'.
                sb.append('\'').append(values[i] == null ? "" : values[i].replace("'", "''")).append('\'');
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Builds "IN(?,?)" with one mark for each value, to go with the values as selection args.
     */
    public static String buildPlaceholders(String[] values) {
        StringBuilder sb = new StringBuilder("IN(");
        // Null counts as no values and gives "IN()". The selection args passed with this must have
        // exactly as many entries as there are marks.
        int count = values == null ? 0 : values.length;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.append(')').toString();
    }
}
