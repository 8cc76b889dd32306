package com.bravano.vvportal.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frees page bitmaps that are no longer shown.
 */
public class RecycleUtil {

    // Clears the view's image and recycles the bitmap it showed.
    public static void recycleImageView(ImageView view) {
        if (view == null) return;
        Drawable drawable = view.getDrawable();
        // The view lets go of the drawable before its bitmap is recycled, so it never draws a
        // recycled bitmap.
        view.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            recycleBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check makes a second call on the same bitmap do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
