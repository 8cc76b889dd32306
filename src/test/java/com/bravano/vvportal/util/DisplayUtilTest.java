/*
 * Checks DisplayUtil's click and action throttling against intervals set on the shared
 * application, and its pad and landscape detection under the default device and a tablet-landscape
 * qualifier.
 */
package com.bravano.vvportal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {

    @Test
    public void aClickSoonAfterAnActionIsThrottledAndAZeroIntervalNeverIs() {
        VVPApplication.instance.actionInterval = 60_000;
        VVPApplication.instance.clickInterval = 60_000;
        // This call counts as an action; with both intervals at a minute, checks made right after
        // it report throttled.
        DisplayUtil.isWithInterval(0);
        assertTrue(DisplayUtil.isClickThrottled());
        assertTrue(DisplayUtil.isActionThrottled());
        // A zero interval is never reported as within, even just after an action.
        assertFalse(DisplayUtil.isWithInterval(0));
    }

    @Test
    public void aPhoneIsNotAPad() {
        assertFalse(DisplayUtil.isPad());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aTabletIsAPadAndLandscapeIsSeen() {
        // The sw600dp qualifier gives a smallest width of 600dp, which isPad counts as a pad.
        assertTrue(DisplayUtil.isPad());
        assertTrue(DisplayUtil.isLandscape());
        assertTrue(DisplayUtil.getContentHeight() <= DisplayUtil.getScreenHeight());
    }
}
