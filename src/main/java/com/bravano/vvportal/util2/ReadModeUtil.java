package com.bravano.vvportal.util2;

/**
 * Chooses the page set a book is read and loaded with.
 */
public class ReadModeUtil {

    // True for the reduced (trial) page set: a paid book (sell status 2 or 3) that the user does
    // not hold. isLocked is true when the user holds the book, as in BookshelfWorker.
    public static boolean shouldUseSpecialMode(boolean isLocked, int sellStatus) {
        return !isLocked && (sellStatus == 2 || sellStatus == 3);
    }
}
