/*
 * Checks how BookViewUtils.getButtonAction picks a book's detail button from its sale state,
 * whether it is bought and its trial page count, together with the signed-in user's type held on
 * the shared application.
 */
package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;

import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookViewUtilsTest {

    // A book's detail button: 0 buy, 1 sign in, 2 read; sale state 1 free, 2 member free, 3 paid.
    @Test
    public void theDetailButtonFollowsTheSaleStateThePurchaseAndTheTrialPages() {
        // With user type 2, a paid book gives buy unless it has trial pages or is bought, and a
        // member-free book asks for sign-in.
        VVPApplication.instance.user.type = 2;
        assertEquals(0, BookViewUtils.getButtonAction(3, false, 0));
        assertEquals(2, BookViewUtils.getButtonAction(3, false, 5));
        assertEquals(2, BookViewUtils.getButtonAction(3, true, 0));
        assertEquals(1, BookViewUtils.getButtonAction(2, false, 0));
        assertEquals(2, BookViewUtils.getButtonAction(1, false, 0));

        // Only the user type changes here, and the member-free case now gives read, so that case
        // is decided by the type.
        VVPApplication.instance.user.type = 1;
        assertEquals(2, BookViewUtils.getButtonAction(2, false, 0));
    }
}
