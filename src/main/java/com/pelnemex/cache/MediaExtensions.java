package com.pelnemex.cache;

/**
 * Names in the dated folder tree the transfers write on the device: "yyyy-MM/dd/".
 */
public class MediaExtensions {

    /**
     * A month folder, "yyyy-MM".
     */
    public static boolean isDateFolder(String name) {
        // Only the digit pattern is checked, not whether the month number is valid.
        return name != null && name.matches("\\d{4}-\\d{2}");
    }

    /**
     * A day folder, "dd", inside a month folder: the media files of that date lie below it.
     */
    public static boolean isMediaFile(String name) {
        // Any two digits match, with no check that the day is valid.
        return name != null && name.matches("\\d{2}");
    }
}
