package com.app.data.util;

/**
 * Phone numbers as lookup keys, so that "+8613800000000" in the call log finds the contact saved
 * as "13800000000".
 */
public class PhoneNumberUtils {
    /**
     * The two-digit country calling codes; 1 and 7 have one digit, the rest three.
     */
    private static final String TWO_DIGIT_CODES = " 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49"
            + " 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 ";

    /**
     * Drops "+" and the country code from an international number; any other number is returned
     * as it is.
     */
    public static String stripCountryCode(String number) {
        // Null numbers, numbers without "+" and ones under 5 characters come back unchanged; the
        // length check keeps substring(0, 2) in range.
        if (number == null || !number.startsWith("+") || number.length() < 5) {
            return number;
        }
        String digits = number.substring(1);
        int codeLength;
        if (digits.charAt(0) == '1' || digits.charAt(0) == '7') {
            codeLength = 1;
        } else if (TWO_DIGIT_CODES.contains(" " + digits.substring(0, 2) + " ")) {
            codeLength = 2;
        } else {
            // Any code not listed is taken as three digits and dropped with the "+".
            codeLength = 3;
        }
        return digits.substring(codeLength);
    }
}
