package com.pelnemex.common;

/**
 * Checks on names and short texts.
 */
public class FileNameUtils {
    private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

    /**
     * Digits only, at least one: "123" yes, "-1", "1.5" and "" no.
     */
    public static boolean isNumeric(String text) {
        // \d matches only ASCII digits. "99999999999" passes even though it does not fit an int.
        return text != null && text.matches("\\d+");
    }

    /**
     * Characters a file or folder name may not hold: \ / : * ? " < > |
     */
    public static boolean containsIllegalChars(String name) {
        // name must not be null.
        for (int i = 0; i < name.length(); i++) {
            if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text made only of blanks carries nothing worth showing.
     */
    public static boolean isIgnorable(String text) {
        // trim() drops every character up to a space, so tabs and newlines count as blank too.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Null becomes "".
     */
    public static String toSafeString(String text) {
        return text == null ? "" : text;
    }
}
