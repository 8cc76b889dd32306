package com.bravano.vvportal.util2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers for names and texts from the server, books and URLs.
 */
public class StringUtil {

    /**
     * Exactly two hex digits must follow '%', so a lone "%" or "%zz" does not count.
     */
    private static final Pattern PERCENT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

    // NFKC form: full-width letters and digits and ligatures become their plain forms.
    public static String normalize(String text) {
        // For example, "ＡＢ１" gives "AB1".
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    // Each run of white space inside a title, line breaks included, becomes one space.
    public static String normalizeTitle(String title) {
        // (?U) makes \s match Unicode spaces too, such as the ideographic space.
        return title == null ? null : title.replaceAll("(?U)\\s+", " ");
    }

    // Strips Unicode white space (no-break and ideographic spaces, tabs, line breaks) from both ends.
    public static String trim(String text) {
        // White space inside the text is kept.
        return text == null ? null : text.replaceAll("(?U)^\\s+|\\s+$", "");
    }

    // The part after the last '/', e.g. "a/b/c.png" gives "c.png".
    public static String getFileName(String path) {
        // A path without '/' comes back whole, since lastIndexOf gives -1; null throws.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // Cache key of a downloaded font: its file name without the query, the name before the
    // extension in upper case, e.g. ".../simkai.woff2?v=2" gives "SIMKAI.woff2", the key that
    // EpubResourceLoader and FontManager look fonts up by.
    public static String toFileKey(String url) {
        int query = url.indexOf('?');
        String name = getFileName(query < 0 ? url : url.substring(0, query));
        int dot = name.lastIndexOf('.');
        // A name without a dot is upper-cased whole. With a dot, the extension keeps its case.
        if (dot < 0) return name.toUpperCase(Locale.ROOT);
        return name.substring(0, dot).toUpperCase(Locale.ROOT) + name.substring(dot);
    }

    // True when text holds percent escapes ("%E4%B8%AD") that decode turns back into characters.
    public static boolean shouldDecode(String text) {
        // find, not matches: a single escape anywhere in the text is enough.
        return text != null && PERCENT_ESCAPE.matcher(text).find();
    }

    // URL-decodes UTF-8 text; text that does not decode is returned as it is.
    public static String decode(String text) {
        try {
            // '+' also decodes to a space. A malformed escape throws IllegalArgumentException,
            // which is caught below.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
