/*
 * Stand-in for the STS EPUB engine (com.stsepub, a native library that is not served): one open
 * book at a time. It reads the EPUB zip (or an unpacked EPUB folder): container, OPF manifest and
 * spine, NCX or nav table of contents and the chapter XHTML. A section's text and images are laid
 * out in pages of the size asked for, and a page is drawn into a Bitmap with its links and images.
 * The engine's file protection is not modelled: the stand-in books are stored as they are.
 */
package com.stsepub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EPUBNativeClass {
    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<[^>]*>|[^<]+", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    // The open book
    private static ZipFile zip;
    private static File folder;
    private static final ArrayList<String> spine = new ArrayList<>();
    private static final HashMap<String, String> mediaTypes = new HashMap<>();
    private static ArrayList<EpubToc> toc = new ArrayList<>();
    private static boolean fixedLayout;
    private static boolean scrolled;

    // Layout settings
    private static Typeface typeface = Typeface.DEFAULT;
    private static int fontSize = 24;
    private static int charSpace;
    private static int lineSpace = 8;
    private static int paragraphSpace = 12;
    private static int borderWidth;
    private static int borderHeight;
    private static boolean parseLink = true;
    private static int linkColor = Color.BLUE;
    private static int fontColor = Color.BLACK;
    private static int backColor = Color.WHITE;

    // The current section and its pages
    private static int sectionNum;
    private static int pageWidth;
    private static int pageHeight;
    private static ArrayList<Page> pages;
    private static int pageNum;

    public static synchronized void CreateStsEpubDocInstance() {
        freeEpub();
    }

    // The engine's file-protection keys; the stand-in books are not protected.
    public static synchronized void setSafetyFileInfo(String token, String device, String key) {
    }

    public static synchronized boolean openEpubFile(String path) {
        freeEpub();
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                folder = file;
            } else {
                zip = new ZipFile(file);
            }
            String container = text(read("META-INF/container.xml"));
            String opfPath = null;
            for (Tag tag : tags(container)) {
                if (tag.name.equals("rootfile")) {
                    opfPath = tag.attr("full-path");
                    break;
                }
            }
            if (opfPath == null) {
                throw new IOException("no rootfile in " + path);
            }
            readPackage(opfPath);
            return !spine.isEmpty();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            freeEpub();
            return false;
        }
    }

    private static void readPackage(String opfPath) throws IOException {
        String opf = text(read(opfPath));
        String opfDir = dirOf(opfPath);
        HashMap<String, String> hrefs = new HashMap<>();
        String ncx = null;
        String nav = null;
        String metaProperty = null;
        for (Tag tag : tags(opf)) {
            if (tag.name.equals("item")) {
                String href = resolve(opfDir, tag.attr("href"));
                hrefs.put(tag.attr("id"), href);
                String type = tag.attr("media-type");
                mediaTypes.put(href, type);
                if ("application/x-dtbncx+xml".equals(type)) {
                    ncx = href;
                }
                if (tag.attr("properties").contains("nav")) {
                    nav = href;
                }
            } else if (tag.name.equals("itemref")) {
                String href = hrefs.get(tag.attr("idref"));
                if (href != null) {
                    spine.add(href);
                }
            } else if (tag.name.equals("meta")) {
                metaProperty = tag.attr("property");
            } else if (tag.text != null && metaProperty != null) {
                if (metaProperty.equals("rendition:layout")) {
                    fixedLayout = tag.text.trim().equals("pre-paginated");
                } else if (metaProperty.equals("rendition:flow")) {
                    scrolled = tag.text.trim().startsWith("scrolled");
                }
                metaProperty = null;
            }
        }
        if (ncx != null) {
            readNcx(ncx);
        } else if (nav != null) {
            readNav(nav);
        }
    }

    // navPoint nesting gives the level; the navPoint's first label and content make the entry.
    private static void readNcx(String path) throws IOException {
        String dir = dirOf(path);
        int level = -1;
        EpubToc entry = null;
        boolean inLabel = false;
        for (Tag tag : tags(text(read(path)))) {
            if (tag.name.equals("navPoint")) {
                level++;
                entry = new EpubToc();
                entry.m_nLevel = level;
                entry.m_szText = "";
            } else if (tag.name.equals("/navPoint")) {
                level--;
            } else if (tag.name.equals("text")) {
                inLabel = entry != null;
            } else if (tag.name.equals("/text")) {
                inLabel = false;
            } else if (tag.text != null && inLabel) {
                entry.m_szText += decode(tag.text).trim();
            } else if (tag.name.equals("content") && entry != null) {
                addToc(entry, resolve(dir, tag.attr("src")));
                entry = null;
            }
        }
    }

    // In the nav document's toc list, ol nesting gives the level and each link makes an entry.
    private static void readNav(String path) throws IOException {
        String dir = dirOf(path);
        int level = -1;
        boolean inToc = false;
        EpubToc entry = null;
        for (Tag tag : tags(text(read(path)))) {
            if (tag.name.equals("nav")) {
                inToc = tag.attr("epub:type").contains("toc");
            } else if (tag.name.equals("/nav")) {
                inToc = false;
            } else if (!inToc) {
                continue;
            } else if (tag.name.equals("ol")) {
                level++;
            } else if (tag.name.equals("/ol")) {
                level--;
            } else if (tag.name.equals("a") && level >= 0) {
                entry = new EpubToc();
                entry.m_nLevel = level;
                entry.m_szText = "";
                addToc(entry, resolve(dir, tag.attr("href")));
            } else if (tag.name.equals("/a")) {
                entry = null;
            } else if (tag.text != null && entry != null) {
                entry.m_szText += decode(tag.text).trim();
            }
        }
    }

    private static void addToc(EpubToc entry, String target) {
        int hash = target.indexOf('#');
        entry.m_szAnchor = hash < 0 ? "" : target.substring(hash + 1);
        entry.m_nChapter = spine.indexOf(hash < 0 ? target : target.substring(0, hash)) + 1;
        entry.m_nPlayOrder = toc.size() + 1;
        toc.add(entry);
    }

    public static synchronized int getEpubSectionSum() {
        return spine.size();
    }

    public static synchronized ArrayList<EpubToc> getEpubTocList() {
        return toc;
    }

    public static synchronized int getReadDirection() {
        return scrolled ? 2 : 1;
    }

    public static synchronized boolean isRenditionLayout() {
        return fixedLayout;
    }

    public static synchronized boolean hasAudio() {
        return hasMediaType("audio/");
    }

    public static synchronized boolean hasVideo() {
        return hasMediaType("video/");
    }

    private static boolean hasMediaType(String prefix) {
        for (String type : mediaTypes.values()) {
            if (type.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // A file of the book by its path in the book; null if there is none.
    public static synchronized byte[] getFileContent(String path) {
        try {
            return read(resolve("", path));
        } catch (IOException e) {
            return null;
        }
    }

    // The XHTML of a spine section (from 1); empty when there is no such section.
    public static synchronized byte[] getHtmlContent(int section) {
        try {
            return section >= 1 && section <= spine.size() ? read(spine.get(section - 1)) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // The folder of a spine section in the book, ending in '/' ("" at the root). Numbers outside
    // the spine are taken as its nearest end.
    public static synchronized String getBaseFileDir(int section) {
        if (spine.isEmpty()) {
            return "";
        }
        return dirOf(spine.get(Math.max(1, Math.min(section, spine.size())) - 1));
    }

    static synchronized ArrayList<String> sectionFileNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String path : spine) {
            names.add(path.substring(dirOf(path).length()));
        }
        return names;
    }

    public static synchronized String getEpubSectionPath() {
        return sectionNum >= 1 && sectionNum <= spine.size() ? spine.get(sectionNum - 1) : "";
    }

    public static synchronized void setEpubSectionNumByPath(String path) {
        String target = resolve("", path);
        for (int i = 0; i < spine.size(); i++) {
            if (spine.get(i).equals(target) || spine.get(i).endsWith("/" + target)) {
                setEpubSectionNum(i + 1);
                return;
            }
        }
    }

    // ---- Layout settings ----

    public static synchronized void setFontFilePath(String path) {
        typeface = Typeface.DEFAULT;
        File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            try {
                typeface = Typeface.createFromFile(file);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
    }

    public static synchronized void setEpubFontSize(int size) {
        fontSize = Math.max(1, size);
    }

    public static synchronized void setEpubCharSpace(int space) {
        charSpace = space;
    }

    public static synchronized void setEpubLineSpace(int space) {
        lineSpace = space;
    }

    public static synchronized void setEpubParagraphSpace(int space) {
        paragraphSpace = space;
    }

    public static synchronized void setEpubBorder(int width, int height) {
        borderWidth = width;
        borderHeight = height;
    }

    public static synchronized void setEpubParseLink(boolean parse) {
        parseLink = parse;
    }

    public static synchronized void setEpubLinkColor(int r, int g, int b, int a) {
        linkColor = Color.argb(a, r, g, b);
    }

    public static synchronized void setEpubFontColor(int r, int g, int b, int a) {
        fontColor = Color.argb(a, r, g, b);
    }

    public static synchronized void setEpubBackColor(int r, int g, int b, int a) {
        backColor = Color.argb(a, r, g, b);
    }

    // ---- Sections and pages ----

    // The number of pages a section takes at the given page size; the current section stays.
    public static synchronized int computeEpubPage(int width, int height, int section) {
        return section >= 1 && section <= spine.size() ? layout(section, width, height).size() : 0;
    }

    public static synchronized void setEpubSectionNum(int section) {
        if (section != sectionNum) {
            sectionNum = section;
            pages = null;
            pageNum = 0;
        }
    }

    public static synchronized int getEpubSectionNum() {
        return sectionNum;
    }

    // Lays the current section out in pages of the given size.
    public static synchronized void parseEpubPage(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        pages = sectionNum >= 1 && sectionNum <= spine.size() ? layout(sectionNum, width, height) : null;
        pageNum = 0;
    }

    public static synchronized int getEpubPageSum() {
        return pages == null ? 0 : pages.size();
    }

    public static synchronized int getEpubPageNum() {
        return pageNum;
    }

    // Draws a page (from 1) of the current section; it becomes the page whose links and images
    // are asked for next. Null if the section has no such page.
    public static synchronized Bitmap getEpubBitmap(int page, int x, int y) {
        if (pages == null || page < 1 || page > pages.size() || pageWidth <= 0 || pageHeight <= 0) {
            return null;
        }
        pageNum = page;
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        Paint paint = textPaint();
        Page p = pages.get(page - 1);
        for (Run run : p.runs) {
            paint.setColor(run.href != null && parseLink ? linkColor : fontColor);
            canvas.drawText(run.text, run.left, run.baseline, paint);
        }
        for (ImageValue.EpubImage image : p.images) {
            Bitmap source = decodeImage(image.imgkey);
            if (source != null) {
                canvas.drawBitmap(source, null, new Rect(image.x0, image.y0, image.x1, image.y1), null);
                source.recycle();
            }
        }
        return bitmap;
    }

    public static synchronized ArrayList<LinkValue> getEpubLinkList() {
        ArrayList<LinkValue> links = new ArrayList<>();
        if (pages == null || pageNum < 1 || pageNum > pages.size()) {
            return links;
        }
        Paint paint = textPaint();
        for (Run run : pages.get(pageNum - 1).runs) {
            if (run.href == null || !parseLink) {
                continue;
            }
            LinkValue link = new LinkValue();
            link.src = run.href;
            link.m_bIsUrl = run.href.matches("(?i)(https?|mailto|ftp):.*");
            if (!link.m_bIsUrl) {
                int hash = run.href.indexOf('#');
                link.m_nChapterNum = spine.indexOf(hash < 0 ? run.href : run.href.substring(0, hash)) + 1;
            }
            link.m_fLeft = run.left;
            link.m_fTop = run.baseline - fontSize;
            link.m_fWidth = measure(paint, run.text);
            link.m_fHeight = fontSize + lineSpace;
            links.add(link);
        }
        return links;
    }

    public static synchronized void getEpubImage(ImageValue value) {
        value.imglist.clear();
        if (pages != null && pageNum >= 1 && pageNum <= pages.size()) {
            value.imglist.addAll(pages.get(pageNum - 1).images);
        }
    }

    // Draws a book image, scaled to fill the bitmap.
    public static synchronized void renderEpubImage(String imgkey, Bitmap bitmap) {
        Bitmap source = decodeImage(imgkey);
        if (source != null) {
            new Canvas(bitmap).drawBitmap(source, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            source.recycle();
        }
    }

    // The text of a page (from 1) of the current section, at most max characters.
    public static synchronized boolean getEpubPageString(int page, int max, Abbreviation out) {
        out.wordlist.clear();
        if (pages == null || page < 1 || page > pages.size()) {
            return false;
        }
        String text = pages.get(page - 1).text.toString().trim();
        text.codePoints().limit(max).forEach(out.wordlist::add);
        return true;
    }

    public static synchronized void freeEpubPage() {
        pageNum = 0;
    }

    public static synchronized void clearSection() {
        sectionNum = 0;
        pages = null;
        pageNum = 0;
    }

    public static synchronized void preClearKeepedEpubPage() {
        pageNum = 0;
    }

    public static synchronized void freeTextInfo() {
        pages = null;
    }

    public static synchronized void freeEpub() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
        zip = null;
        folder = null;
        spine.clear();
        mediaTypes.clear();
        toc = new ArrayList<>();
        fixedLayout = false;
        scrolled = false;
        clearSection();
    }

    // ---- Layout ----

    private static Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        return paint;
    }

    private static float measure(Paint paint, String text) {
        return paint.measureText(text) + charSpace * text.length();
    }

    // Fills pages line by line: paragraphs break at the page width (at a space where the line has
    // one), and images are scaled down to fit the page.
    private static ArrayList<Page> layout(int section, int width, int height) {
        ArrayList<Page> result = new ArrayList<>();
        int left = borderWidth;
        int right = width - borderWidth;
        int top = borderHeight;
        int bottom = height - borderHeight;
        if (right - left < fontSize || bottom - top < fontSize) {
            return result;
        }
        Paint paint = textPaint();
        int lineHeight = fontSize + lineSpace;
        Page page = new Page();
        int y = top;
        for (Block block : blocks(spine.get(section - 1))) {
            if (block.image != null) {
                int[] size = imageSize(block.image);
                if (size == null) {
                    continue;
                }
                float scale = Math.min(1f, Math.min((right - left) / (float) size[0], (bottom - top) / (float) size[1]));
                int w = Math.max(1, (int) (size[0] * scale));
                int h = Math.max(1, (int) (size[1] * scale));
                if (y + h > bottom && y > top) {
                    result.add(page);
                    page = new Page();
                    y = top;
                }
                ImageValue.EpubImage image = new ImageValue.EpubImage();
                image.imgkey = block.image;
                image.x0 = left + (right - left - w) / 2;
                image.y0 = y;
                image.x1 = image.x0 + w;
                image.y1 = y + h;
                image.width = size[0];
                image.height = size[1];
                page.images.add(image);
                y += h + paragraphSpace;
                continue;
            }
            float x = left;
            for (Span span : block.spans) {
                String rest = span.text;
                while (!rest.isEmpty()) {
                    if (y + lineHeight > bottom && (y > top || !page.isEmpty())) {
                        result.add(page);
                        page = new Page();
                        y = top;
                    }
                    int fit = fit(paint, rest, right - x, x == left);
                    if (fit == 0) {
                        x = left;
                        y += lineHeight;
                        continue;
                    }
                    String part = rest.substring(0, fit);
                    page.runs.add(new Run(part, x, y + fontSize, span.href));
                    page.text.append(part);
                    x += measure(paint, part);
                    rest = rest.substring(fit);
                    if (!rest.isEmpty()) {
                        rest = rest.replaceFirst("^ +", "");
                        x = left;
                        y += lineHeight;
                    }
                }
            }
            page.text.append(' ');
            y += lineHeight + paragraphSpace;
        }
        if (!page.isEmpty() || result.isEmpty()) {
            result.add(page);
        }
        return result;
    }

    // How many characters of text fit in the width, ending after a space where there is one. A
    // line start always takes at least one character.
    private static int fit(Paint paint, String text, float width, boolean lineStart) {
        int count = 0;
        while (count < text.length() && measure(paint, text.substring(0, count + 1)) <= width) {
            count++;
        }
        if (count == text.length()) {
            return count;
        }
        int space = text.lastIndexOf(' ', count);
        if (space > 0) {
            return space + 1;
        }
        return count == 0 && lineStart ? 1 : count;
    }

    // The paragraphs and images of a section's XHTML, in reading order.
    private static ArrayList<Block> blocks(String path) {
        ArrayList<Block> blocks = new ArrayList<>();
        String html;
        try {
            html = text(read(path));
        } catch (IOException e) {
            return blocks;
        }
        String dir = dirOf(path);
        Block block = new Block();
        String href = null;
        int skip = 0;
        for (Tag tag : tags(html)) {
            String name = tag.name.toLowerCase(Locale.ROOT);
            if (tag.text != null) {
                String text = decode(tag.text).replaceAll("\\s+", " ");
                if (skip == 0 && !text.trim().isEmpty()) {
                    if (block.spans.isEmpty()) {
                        text = text.replaceFirst("^ ", "");
                    }
                    block.spans.add(new Span(text, href));
                }
            } else if (name.matches("head|script|style")) {
                skip++;
            } else if (name.matches("/(head|script|style)")) {
                skip = Math.max(0, skip - 1);
            } else if (name.equals("a")) {
                String target = tag.attr("href");
                href = target.isEmpty() ? null
                        : target.matches("(?i)[a-z]+:.*") ? target
                        : target.startsWith("#") ? path + target : resolve(dir, target);
            } else if (name.equals("/a")) {
                href = null;
            } else if (name.equals("img") || name.equals("image")) {
                String src = tag.attr(name.equals("img") ? "src" : "xlink:href");
                if (!src.isEmpty()) {
                    block = flush(blocks, block);
                    Block image = new Block();
                    image.image = resolve(dir, src);
                    blocks.add(image);
                }
            } else if (name.matches("/?(p|div|br|li|tr|h[1-6]|blockquote|section|pre|dt|dd)/?")) {
                block = flush(blocks, block);
            }
        }
        flush(blocks, block);
        return blocks;
    }

    private static Block flush(ArrayList<Block> blocks, Block block) {
        if (block.spans.isEmpty()) {
            return block;
        }
        blocks.add(block);
        return new Block();
    }

    // ---- Files ----

    private static byte[] read(String path) throws IOException {
        InputStream in;
        if (zip != null) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) {
                throw new IOException("not in book: " + path);
            }
            in = zip.getInputStream(entry);
        } else if (folder != null) {
            in = new FileInputStream(new File(folder, path));
        } else {
            throw new IOException("no book open");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decodeImage(String path) {
        try {
            byte[] data = read(path);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] imageSize(String path) {
        try {
            byte[] data = read(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return options.outWidth > 0 && options.outHeight > 0 ? new int[]{options.outWidth, options.outHeight} : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String dirOf(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    // Joins a link to its folder, dropping "." and ".." steps and URL escapes.
    private static String resolve(String dir, String href) {
        String path = dir + android.net.Uri.decode(href);
        ArrayList<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return android.text.TextUtils.join("/", parts);
    }

    private static String decode(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.startsWith("#x")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                switch (name) {
                    case "amp": value = "&"; break;
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = " "; break;
                    default: value = m.group(); break;
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    // Splits markup into tags (name and attributes) and text pieces.
    private static List<Tag> tags(String markup) {
        ArrayList<Tag> tags = new ArrayList<>();
        Matcher m = TOKEN.matcher(markup);
        while (m.find()) {
            String token = m.group();
            Tag tag = new Tag();
            if (token.startsWith("<!") || token.startsWith("<?")) {
                continue;
            } else if (token.startsWith("<")) {
                String body = token.substring(1, token.length() - 1).trim();
                int end = 0;
                while (end < body.length() && !Character.isWhitespace(body.charAt(end)) && body.charAt(end) != '>') {
                    end++;
                }
                tag.name = body.substring(0, end);
                // Namespace prefixes are dropped from names (dc:title, opf:meta).
                int colon = tag.name.indexOf(':');
                if (colon >= 0) {
                    tag.name = (tag.name.startsWith("/") ? "/" : "") + tag.name.substring(colon + 1);
                }
                if (tag.name.endsWith("/")) {
                    tag.name = tag.name.substring(0, tag.name.length() - 1);
                }
                Matcher a = ATTR.matcher(body.substring(end));
                while (a.find()) {
                    String value = a.group(2);
                    tag.attrs.put(a.group(1), decode(value.substring(1, value.length() - 1)));
                }
            } else {
                tag.name = "";
                tag.text = token;
            }
            tags.add(tag);
        }
        return tags;
    }

    private static class Tag {
        String name;
        String text;
        HashMap<String, String> attrs = new HashMap<>();

        String attr(String key) {
            String value = attrs.get(key);
            return value == null ? "" : value;
        }
    }

    private static class Span {
        final String text;
        final String href;

        Span(String text, String href) {
            this.text = text;
            this.href = href;
        }
    }

    // A paragraph of text spans, or an image when image is set.
    private static class Block {
        ArrayList<Span> spans = new ArrayList<>();
        String image;
    }

    private static class Run {
        final String text;
        final float left;
        final float baseline;
        final String href;

        Run(String text, float left, float baseline, String href) {
            this.text = text;
            this.left = left;
            this.baseline = baseline;
            this.href = href;
        }
    }

    private static class Page {
        ArrayList<Run> runs = new ArrayList<>();
        ArrayList<ImageValue.EpubImage> images = new ArrayList<>();
        StringBuilder text = new StringBuilder();

        boolean isEmpty() {
            return runs.isEmpty() && images.isEmpty();
        }
    }
}
