package com.bravano.vvportal.util2;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.AppInfo;

/**
 * Chooses the page set a book is read and loaded with.
 */
public class ReadModeUtil {

    // True for the reduced (trial) page set: a paid book (sell status 3) that the user does not
    // hold, or a member-free one (status 2) for a guest (type 2). isLocked is true when the user
    // holds the book, as in BookshelfWorker.isCourseAccessible.
    public static boolean shouldUseSpecialMode(boolean isLocked, int sellStatus) {
        AppInfo user = VVPApplication.instance.user;
        // && binds before ||, so the guest check applies only to sell status 2. Nobody signed in
        // counts as a guest.
        return !isLocked && (sellStatus == 3 || sellStatus == 2 && (user == null || user.type == 2));
    }
}
