/*
 * Checks AppVersion parsing of dotted versions and its isBefore and isAtMost comparisons,
 * including invalid strings.
 */
package com.bravano.vvportal.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    @Test
    public void comparesPartsNumericallyAndAnEqualVersionIsNotBefore() {
        AppVersion v = new AppVersion("2.9.3");
        // 9 is below 10 as a number, though "9" sorts after "10" as text, so parts are compared
        // numerically.
        assertTrue(v.isBefore(new AppVersion("2.10.0")));
        assertTrue(v.isBefore(new AppVersion("2.9.4")));
        assertFalse(v.isBefore(new AppVersion("2.9.3")));
        assertTrue(v.isAtMost(new AppVersion("2.9.3")));
        // The first part decides: 2 beats 1 whatever the later parts hold.
        assertFalse(v.isBefore(new AppVersion("1.99.99")));
    }

    @Test
    public void onlyThreeNumericPartsAreValidAndAnInvalidTargetIsNeverAfter() {
        // Two parts, a non-numeric part and null all give an invalid version.
        assertFalse(new AppVersion("2.10").valid);
        assertFalse(new AppVersion("2.x.3").valid);
        assertFalse(new AppVersion(null).valid);
        // The target "9.9" is invalid, so even 1.0.0 is not before it.
        assertFalse(new AppVersion("1.0.0").isBefore(new AppVersion("9.9")));
    }
}
