package com.pelnemex.common;

import java.util.Locale;

public class LocaleUtil {

    /**
     * The device locale as "language_COUNTRY", e.g. "zh_CN".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * For an Accept-Language header, e.g. "en-US".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // An empty country gives just the language, e.g. "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * The language part of a locale string ("en_US" gives "en"); Chinese keeps its region, since
     * simplified and traditional texts differ ("zh_TW" stays "zh_TW").
     */
    public static String getLanguageKey(String locale) {
        if (locale == null) {
            return "";
        }
        // "" splits to [""], so it gives "". "zh" alone stays "zh".
        String[] parts = locale.split("_");
        if ("zh".equals(parts[0]) && parts.length > 1) {
            return parts[0] + "_" + parts[1];
        }
        return parts[0];
    }
}
