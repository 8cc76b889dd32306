package com.bravano.vvportal.util2;

/**
 * Number checks for text read from files and the server.
 */
public class NumberUtil {

    // True when Integer.parseInt accepts text, so callers can parse it without a try.
    public static boolean isIntegerString(String text) {
        if (text == null || text.isEmpty()) return false;
        try {
            // A leading sign is accepted. Spaces and values beyond int range, such as
            // "2147483648", are rejected.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
