package com.app.data.util;

public class StringUtils {

    /**
     * True for null and ""; a string of spaces is not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
