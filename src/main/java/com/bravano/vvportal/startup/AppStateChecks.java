/*
 * Static predicates and mappings over numeric type codes and item fields. They hold no state and
 * only compare values, and every BookTag check returns false for null.
 */
package com.bravano.vvportal.startup;

import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Series;

public final class AppStateChecks {

    /**
     * Sends 2 to 6, 3 to 7 and 4 to 8; any other code gives -1.
     */
    public static int mapAppType(int appType) {
        switch (appType) {
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * True only when moving from type 1 to 2, 3 or 4; every transition from another type is
     * refused.
     */
    public static boolean isAllowedTransition(int oldAppType, int newAppType) {
        if (oldAppType != 1) return false;
        return newAppType == 2 || newAppType == 3 || newAppType == 4;
    }

    public static boolean isSpecialPage(BaseItem baseItem) {
        if (baseItem instanceof Series) {
            Series series = (Series) baseItem;
            return series.sellStatus == 1;
        }
        return false;
    }

    /**
     * A null tag gives false; otherwise type 0 or an expiration time of exactly 9999999999 counts.
     */
    public static boolean isLifetime(BookTag bookTag) {
        return bookTag != null && (bookTag.type == 0 || bookTag.expirationTime == 9999999999L);
    }

    /**
     * The series itself must not be null; only its unit list is checked for null.
     */
    public static boolean hasImages(Series series) {
        return series.seriesUnits != null && !series.seriesUnits.isEmpty();
    }

    /**
     * Folds 6, 7 and 8 to 1 and leaves other codes as they are, so normalizeType(mapAppType(3)) is
     * 1, not 3.
     */
    public static int normalizeType(int type) {
        switch (type) {
            case 6:
            case 7:
            case 8:
                return 1;
            default:
                return type;
        }
    }

    /**
     * Only BookItem instances with download state 2, 3 or 4 qualify; other items give false.
     */
    public static boolean isSpecialCourse(BaseItem baseItem) {
        if (baseItem instanceof BookItem) {
            BookItem bookItem = (BookItem) baseItem;
            return bookItem.downloadState == 2 ||
                    bookItem.downloadState == 3 ||
                    bookItem.downloadState == 4;
        }
        return false;
    }

    public static boolean isTypeOne(BookTag bookTag) {
        return bookTag != null && bookTag.type == 1;
    }

    public static boolean isMediaType(int type) {
        return type == 13 || type == 7;
    }

    public static boolean isTypeTwo(BookTag bookTag) {
        return bookTag != null && bookTag.type == 2;
    }

    public static boolean isTypeEleven(int type) {
        return type == 11;
    }

    public static boolean isTypeFourteen(int type) {
        return type == 14;
    }

    public static boolean isTypeTwoOrThree(int type) {
        return type == 2 || type == 3;
    }

    public static boolean isTypeThree(int type) {
        return type == 3;
    }

    public static boolean isTypeTwoToFour(int type) {
        return type == 2 || type == 3 || type == 4;
    }

    public static boolean isTypeZeroOrOne(int type) {
        return type == 1 || type == 0;
    }
}
