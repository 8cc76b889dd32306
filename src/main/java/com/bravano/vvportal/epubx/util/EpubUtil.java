package com.bravano.vvportal.epubx.util;

import android.text.TextUtils;

import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.epubx.search.result.Target;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers of the WebView EPUB reader: book files and config, the chapter page HTML and search
 * targets.
 */
public class EpubUtil {
    // Image sizes read from book configs, by file name.
    private static final HashMap<String, ImageSize> imageSizes = new HashMap<>();

    // The functions the reader calls on a chapter page: content size for counting pages, font and
    // spacing changes, fixed-layout scaling; the page reports itself loaded to "imagelistner".
    private static final String PAGE_SCRIPT = "<script>\n"
            + "function getPageWidth(){return document.body.scrollWidth;}\n"
            + "function getPageHeight(){return document.body.scrollHeight;}\n"
            + "function setFontSize(v){document.body.style.fontSize=v+'px';}\n"
            + "function setFontLineHeight(v){document.body.style.lineHeight=v+'px';}\n"
            + "function setParagraphHeight(v){var p=document.getElementsByTagName('p');"
            + "for(var i=0;i<p.length;i++){p[i].style.marginBottom=v+'px';}}\n"
            + "function adjustRenditionLayout(s){document.body.style.zoom=s;}\n"
            + "window.onload=function(){if(window.imagelistner){imagelistner.loadFinished(true);}};\n"
            + "</script>\n";

    // A file's bytes, or null when it can't be read.
    public static byte[] readFileBytes(String path) {
        File file = new File(path);
        // Missing paths and directories give null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks, but the whole file still ends up in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The book's config JSON, or null when it is not valid JSON.
    public static JSONObject parseBookConfig(String config) {
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // An image's size as the book config gives it: {"images": {"<file name>": {"width": w,
    // "height": h}}}. 0 x 0 when the config has no entry.
    public static ImageSize getImageSize(JSONObject config, String fileName) {
        // Cached by file name alone until clearCache(). A later config is never read for a name
        // already cached, and a missing entry is cached as 0 x 0 too.
        ImageSize size = imageSizes.get(fileName);
        if (size == null) {
            JSONObject images = config != null ? config.optJSONObject("images") : null;
            JSONObject image = images != null ? images.optJSONObject(fileName) : null;
            // optInt gives 0 for an absent or non-numeric width or height.
            size = image != null ? new ImageSize(image.optInt("width"), image.optInt("height")) : new ImageSize(0, 0);
            imageSizes.put(fileName, size);
        }
        return size;
    }

    /**
     * After this, the next lookups read their config again.
     */
    public static void clearCache() {
        imageSizes.clear();
    }

    public static Target createTarget(String query, String text) {
        return new Target(query, text);
    }

    /**
     * Builds the page HTML for a chapter: the chapter's own markup with the reader's style and
     * script added to its head. Paged chapters flow into columns one view (or half a view when
     * twoPage) wide; direction 2 and fixed layouts scroll instead. readStyle is extra CSS.
     */
    public static String renderChapterHtml(String baseUrl, String resBasePath, String html, JSONObject config,
                                           boolean twoPage, int width, int height, int direction,
                                           boolean fixedLayout, boolean paged, String readStyle, ReaderCallback style) {
        StringBuilder css = new StringBuilder("<style>\n");
        css.append("html,body{margin:0;padding:0;}\n");
        if (style != null) {
            css.append("body{");
            if (style.getFontSize() > 0) {
                css.append(String.format(Locale.US, "font-size:%dpx;", style.getFontSize()));
            }
            if (style.getLineHeight() > 0) {
                // Locale.US keeps the decimal point a dot whatever the device locale, e.g.
                // "line-height:28.5px;".
                css.append(String.format(Locale.US, "line-height:%.1fpx;", style.getLineHeight()));
            }
            if (!TextUtils.isEmpty(style.getFontFamily())) {
                css.append("font-family:'").append(style.getFontFamily()).append("';");
            }
            if (style.isNightMode()) {
                css.append("background:#000000;color:#666666;");
            }
            css.append("}\n");
            // Written even when the spacing is 0, which sets the bottom margin to 0.0px.
            css.append(String.format(Locale.US, "p{margin:0 0 %.1fpx 0;}\n", style.getParagraphSpacing()));
        }
        // Direction 2, fixed layouts and an unknown view size keep normal flow, so they scroll.
        if (paged && direction != 2 && !fixedLayout && width > 0 && height > 0) {
            // E.g. width 1080 with twoPage gives 540px columns, two per view. With gaps of 0, each
            // column is exactly that width.
            int column = twoPage ? width / 2 : width;
            // The fixed height with overflow hidden makes text flow sideways into further columns
            // instead of down.
            css.append(String.format(Locale.US, "body{height:%dpx;-webkit-column-width:%dpx;column-width:%dpx;"
                    + "-webkit-column-gap:0;column-gap:0;overflow:hidden;}\n", height, column, column));
        }
        // Appended last, so its rules win over the ones above at equal specificity.
        if (!TextUtils.isEmpty(readStyle)) {
            css.append(readStyle).append('\n');
        }
        css.append("</style>\n");
        // The viewport pins the page to the device width with no user zoom, so the px sizes above
        // hold as written.
        String head = "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no\" />\n" + css + PAGE_SCRIPT;

        // The lowercase copy is only for finding the tag. The splice cuts the original markup at
        // the same positions.
        String lower = html.toLowerCase(Locale.ROOT);
        int headStart = lower.indexOf("<head");
        if (headStart >= 0) {
            // Inserts right after the head tag's closing '>', keeping the tag's attributes.
            int headEnd = html.indexOf('>', headStart) + 1;
            return html.substring(0, headEnd) + head + html.substring(headEnd);
        }
        // Markup without a head is wrapped in a full document.
        return "<html><head>" + head + "</head><body>" + html + "</body></html>";
    }
}
