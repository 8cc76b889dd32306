/*
 * Checks how TextViewUtil chooses the price to charge from a BookItem and the server time, and how
 * it writes a price into a TextView.
 */
package com.bravano.vvportal.util;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextViewUtilTest {

    private BookItem discounted() {
        BookItem item = new BookItem();
        item.level = 30;         // the list price
        item.price = 12.5;       // the offer price
        item.createTime = 1000;  // the offer window
        item.updateTime = 2000;
        return item;
    }

    @Test
    public void offerPriceHoldsOnlyStrictlyInsideItsWindow() {
        BookItem item = discounted();
        // 1500 lies between 1000 and 2000, so the offer price 12.5 applies.
        VVPApplication.instance.serverTime = 1500;
        assertEquals(12.5, TextViewUtil.getEffectivePrice(item), 0);
        // At exactly the end time 2000 the list price 30 returns, so the window's end is
        // exclusive.
        VVPApplication.instance.serverTime = 2000;
        assertEquals(30, TextViewUtil.getEffectivePrice(item), 0);
        VVPApplication.instance.serverTime = 1500;
        // A zero offer price falls back to the list price even inside the window.
        item.price = 0;
        assertEquals(30, TextViewUtil.getEffectivePrice(item), 0);
    }

    @Test
    public void aZeroPriceShowsBlankAndOthersTheFormattedPrice() {
        TextView tv = new TextView(VVPApplication.instance);
        TextViewUtil.setPriceText(VVPApplication.instance.getResources(), tv, 0);
        // Zero is written as four spaces, not as a price.
        assertEquals("    ", tv.getText().toString());
        TextViewUtil.setPriceText(VVPApplication.instance.getResources(), tv, 12.5);
        // Other amounts get the currency sign and two decimals.
        assertEquals("¥12.50", tv.getText().toString());
    }
}
