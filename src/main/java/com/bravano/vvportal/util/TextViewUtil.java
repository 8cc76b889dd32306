/*
 * Formats prices and validates text for TextViews. Two rules run through it: text that is empty or
 * the literal string "null" counts as missing and is shown as "", and a zero price shows as four
 * spaces. getEffectivePrice chooses between an item's two price fields by server time, and the
 * setters format the chosen value through string resource sts_13006, some of them also toggling
 * strike-through on the view's Paint. The remaining methods are regex checks for phone or email
 * accounts and for passwords.
 */
package com.bravano.vvportal.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;

import java.util.regex.Pattern;

public class TextViewUtil {

    /**
     * Returns price only when createTime, updateTime and price are all non-zero and serverTime
     * lies strictly between the two times; otherwise it returns level. For example, with
     * createTime 100, updateTime 200 and serverTime 150, price is returned; with serverTime 200,
     * level is.
     */
    public static double getEffectivePrice(BookItem item) {
        if (item.createTime == 0 || item.updateTime == 0 || item.price == 0) {
            return item.level;
        }
        return VVPApplication.instance.serverTime > item.createTime && VVPApplication.instance.serverTime < item.updateTime
                ? item.price : item.level;
    }

    public static void setPriceText(Resources res, TextView textView, double score) {
        if (score == 0) {
            textView.setText("    ");
            return;
        }

        String price = res.getString(R.string.sts_13006, score);
        textView.setText(price);
    }

    /**
     * Shows a struck-through value only when score is non-zero and greater than originScore.
     * Otherwise it shows blanks and resets the paint flags to anti-alias only, clearing any strike
     * left over from an earlier bind of a reused view.
     */
    public static void setStrikePriceText(Resources res, TextView textView, double score, double originScore, boolean strike) {
        if (score == 0 || score <= originScore) {
            textView.setText("    ");
            textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        } else {
            String price = res.getString(R.string.sts_13006, score);
            setTextIfValid(textView, price);
            textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Any non-zero score is drawn struck through; zero blanks the text and clears the strike flag.
     */
    public static void setPriceTextWithStrike(Resources res, TextView textView, double score, boolean shouldStrike) {
        if (score == 0) {
            textView.setText("    ");
            textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        } else {
            final String price = res.getString(R.string.sts_13006, score);
            setTextIfValid(textView, price);
            textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void setTextFromResource(TextView textView, int resId) {
        String content = VVPApplication.instance.getString(resId);
        setTextIfValid(textView, content);
    }

    /**
     * Uses the item's description when it is valid text and falls back to its title otherwise.
     */
    public static void setTextOrFallback(TextView textView, BaseItem item) {
        if (isValidText(item.bookDesc)) setTextIfValid(textView, item.bookDesc);
        else setDisplayText(textView, item);
    }

    public static void setTextIfValid(TextView textView, String content) {
        if (isValidText(content)) {
            textView.setText(content);
        } else {
            textView.setText("");
        }
    }

    public static boolean isValidText(String content) {
        return !TextUtils.isEmpty(content) && !content.equals("null");
    }

    public static void setDisplayText(TextView textView, BaseItem item) {
        setTextIfValid(textView, item.itemTitle);
    }

    public static boolean isValidAccount(String account) {
        // Phone accounts are exactly 11 digits starting with 1; anything else must match the email
        // pattern, whose final part is 2 to 4 letters.
        String patternPhone = "^[1][0-9]{10}$";
        boolean isPhoneAccount = Pattern.compile(patternPhone).matcher(account).matches();

        if (isPhoneAccount) return true;

        String patternEmail = "^[A-Z0-9a-z\\._%+-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}$";
        return Pattern.compile(patternEmail).matcher(account).matches();
    }

    public static String nullToEmpty(String text) {
        return TextUtils.isEmpty(text) || text.equals("null") ? "" : text;
    }

    public static boolean isValidPassword(String text) {
        // Accepts 6 to 16 characters of any kind except line terminators, which '.' does not match
        // by default.
        String pattern = "^.{6,16}$";
        boolean isValid = Pattern.compile(pattern).matcher(text).matches();
        if (isValid) return true;
        return false;
    }
}
