package com.bravano.vvportal.bugfix;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Works around a platform bug: the InputMethodManager keeps the last focused views of an activity
 * that has finished (the splash screen), so that activity can't be collected. Called once the
 * splash screen is done.
 */
public class BugfixHelper {
    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    public static void apply(Application application) {
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; then there are no views to clear.
        if (imm == null) return;
        for (String name : VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                // The fields are not public, so access must be opened before get and set.
                field.setAccessible(true);
                Object value = field.get(imm);
                // Only references into a finished activity are dropped.
                if (value instanceof View) {
                    Context context = ((View) value).getContext();
                    // Views whose activity is still running are left in place.
                    if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing()) {
                        field.set(imm, null);
                    }
                }
            } catch (Exception ignored) {
                // The field is absent or hidden on this platform version: nothing to clear.
            }
        }
    }
}
