/*
 * Answers a few fixed feature checks and builds small thumbnails from cached images; the two
 * platform checks and the App ID check test only constant strings, the XG check reads two string
 * resources, and the thumbnail lookup tries the application's memory cache before its disk cache.
 */
package com.bravano.vvportal.bookops;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util2.HashUtil;

// 应用功能帮助类
public class AppFeatureHelper {

    public static boolean isWechatEnabled() {
        // Both operands are constant literals, so this evaluates to false on every call;
        // isSinaEnabled below has the same shape and result.
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isSinaEnabled() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    // 判断：App ID是否有效
    public static boolean hasValidAppId() {
        // Also built only from literals, so it returns true on every call.
        return !TextUtils.isEmpty("YOUR_APP_ID") && !"YOUR_APP_ID".equals("-1");
    }

    // 判断：是否配置了XG推送
    public static boolean hasXgCredentials() {
        String key = VVPApplication.instance.getString(R.string.xg_access_key);
        String id = VVPApplication.instance.getString(R.string.xg_access_id);
        // Either resource being empty or equal to "-1" makes this false.
        return !(TextUtils.isEmpty(key) || key.equals("-1") || TextUtils.isEmpty(id) || id.equals("-1"));
    }

    public static Bitmap loadThumbnail(String url) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {
            // The MD5 of the URL is the key in both caches; disk is read only on a memory miss.
            // Output is forced to 100x100 whatever the source's aspect ratio, and an empty URL or
            // a miss in both caches returns null.
            String key = HashUtil.getStringMd5(url);
            bitmap = VVPApplication.instance.memoryCache.getBitmap(key);
            if (bitmap == null) {
                bitmap = VVPApplication.instance.diskCache.getCachedBitmap(key);
            }

            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
            }
        }
        return bitmap;
    }
}
