/*
 * Classifies book-format codes. isSpecialType accepts four codes, which the other two methods
 * split into the pairs 21/26 and 22/27, so a code is special exactly when it belongs to one of the
 * pairs.
 */
package com.bravano.vvportal.font;

public class DocTypeUtil {
    public static boolean isSpecialType(int bookFormat) {
        return bookFormat == 21 || bookFormat == 22
                || bookFormat == 26 || bookFormat == 27;
    }

    public static boolean isFirstPairType(int bookFormat) {
        return bookFormat == 21 || bookFormat == 26;
    }

    public static boolean isSecondPairType(int bookFormat) {
        return bookFormat == 22 || bookFormat == 27;
    }
}
