/*
 * Opens an EPUB through a native document library, then decrypts its content into HTML pages and
 * WebView resource responses. openBook must succeed first. It opens the native book, loads the
 * table of contents, and sets the book key, the config string and the file URL prefix that all
 * later path mapping uses. Chapter HTML is read by section index from the native book, or from a
 * plain file. It is decrypted with the book key when one is set and then rendered by
 * EpubUtil.renderChapterHtml with the view size, read direction, layout flag and lazily parsed
 * config. interceptResource and decodeImage map request URLs back to entry names inside the book
 * and return decrypted bytes or a Bitmap. close clears the per-book state and frees the native
 * document.
 */
package com.bravano.vvportal.epubx.resource;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.SafetyFile.StsFSCNativeClass;
import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.epubx.util.EpubUtil;
import com.bravano.vvportal.epubx.util.ImageSize;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.HashUtil;
import com.bravano.vvportal.util2.StringUtil;
import com.stsepub.Book;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Per-book state lives in instance fields over one native document, and the HTML builders,
 * interceptResource and decodeImage are synchronized on this instance.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class EpubResourceLoader {

    //通用数据
    //图片等绝对路径 前缀
    private String fileUrlPrefix = "";
    //图片等相对路径 前缀
    private String resourceBasePath = "";
    //宽高
    private int viewWidth = 0;
    private int viewHeight = 0;
    //toc
    private ArrayList<EpubToc> tocEntries = null;
    //解密key
    private String decryptKey = "";
    //书本配置信息
    private String configString = "";
    //书本配置信息
    private JSONObject bookConfig = null;
    //书本数据路径
    private String bookDataPath = "";

    //固定内容
    //视口设置
    private String viewportMetaTag = "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no\" />\r\n";
    //全局js
    private String baseScriptTags = "<script src = \"file:///android_asset/zepto.js\"></script>\r\n" +
            "<script src = \"file:///android_asset/fx.js\"></script>\r\n";
    // Field initializers run in declaration order, so baseScriptTags already holds its two script
    // tags when this concatenation runs.
    private String allScriptTags = baseScriptTags +
            "<script src = \"file:///android_asset/epubStyle.js\"></script>";

    // While this is null, containsSection returns false for every path.
    private HashSet<String> sectionPathSet = null;

    // Stores the view size that every rendered chapter receives and creates the native EPUB
    // document instance that openBook later opens a file into.
    public EpubResourceLoader(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        EPUBNativeClass.CreateStsEpubDocInstance();
    }

    public String trimSpaces(String input) {

        if (input != null) {
            if (!input.equals("")) {
                return input.replaceAll("^[\u3000 ]+|[\u3000 ]+$", "");
            }
        }

        return input;
    }

    public ArrayList<EpubToc> getTocList() {
        return this.tocEntries;
    }

    // Scans every TOC entry for the chapter number, so with several matches the last one with text
    // wins. Returns "" when none match. tocEntries is only set by a successful openBook.
    public String getChapterTitle(int chapterNumber) {

        String chapName = "";

        for (int i = 0; i < this.tocEntries.size(); i++) {
            EpubToc epubToc = this.tocEntries.get(i);
            if (epubToc.m_nChapter == chapterNumber) {
                if ((epubToc.m_szText != null) && (!epubToc.m_szText.isEmpty())) {
                    chapName = trimSpaces(epubToc.m_szText);
                    chapName = StringUtil.normalizeTitle(chapName);
                    // A normalized title longer than 30 characters returns its first 30 at once
                    // and ends the scan; a 45-character title yields characters 0 to 29.
                    if (chapName.length() > 30) {
                        return chapName.substring(0, 30);
                    }
                }
            }
        }

        return chapName;
    }

    // Returns the native entry bytes with no decryption; interceptResource uses this for types it
    // does not decrypt.
    public byte[] readRawFile(String filePath) {
        String tmpPath = resolveFilePath(filePath);
        return EPUBNativeClass.getFileContent(tmpPath);
    }

    private String resolveFilePath(String filePath) {
        String fileName;
        if (filePath.contains(fileUrlPrefix)) {
            fileName = filePath.substring(filePath.indexOf(fileUrlPrefix) + fileUrlPrefix.length());
        } else {
            fileName = StringUtil.getFileName(filePath);
        }
        return fileName;
    }

    /**
     * 读取解密后的文件
     *
     * @param filePath 文件路径
     * @param isPngStu 是否读取webp
     * @return 文件的byte[]
     */
    public byte[] readDecryptedFile(String filePath, boolean isPngStu) {
        // The per-file key depends only on the name StringUtil.getFileName returns: the fixed
        // prefix plus the MD5 of name-plus-prefix, passed doubled to the native decrypt.
        String fileNameForKey = StringUtil.getFileName(filePath);
        String fileKey = fileNameForKey + "examplevendor";
        // 重新使用变量记录MD5加密后的秘钥
        fileKey = "examplevendor" + HashUtil.getStringMd5(fileKey);
        String actualFilePath = filePath;
        // For raster images a .webp copy is tried first, so "OEBPS/a.png" becomes "OEBPS/a.webp".
        // Callers set the flag only for URLs holding an image extension, so a dot is present.
        if (isPngStu) {
            int i = filePath.lastIndexOf(".");
            actualFilePath = filePath.substring(0, i) + ".webp";
        }

        String tmpPath = resolveFilePath(actualFilePath);

        byte[] OldImageData = EPUBNativeClass.getFileContent(tmpPath);

        // Falls back to the entry under its original extension when no .webp copy exists.
        if (OldImageData == null) {
            String tmpsrc = resolveFilePath(filePath);
            OldImageData = EPUBNativeClass.getFileContent(tmpsrc);
        }

        // Null is returned only when neither name exists in the book; otherwise the bytes are
        // decrypted with the per-file key.
        if (OldImageData != null) {
            OldImageData = StsFSCNativeClass.getDeCryptData(OldImageData, OldImageData.length, fileKey + fileKey);
        }

        return OldImageData;
    }

    /**
     * 从文件获取章节html
     *
     * @param sectionIndex 章节号
     * @param fullFilePath 章节路径
     * @return html字符串
     */
    public synchronized String buildChapterHtmlFromFile(int sectionIndex, String fullFilePath, boolean isFixed, boolean isHorizontal, String readStyle, ReaderCallback callback) {

        // Reads the chapter from the filesystem path rather than the native book. A successful
        // openBook always leaves decryptKey non-empty because it prepends a fixed prefix. The
        // plain UTF-8 branch therefore runs only while no book has been opened. A missing file
        // gives "".
        String html = "";

        byte[] htmlByteArray = EpubUtil.readFileBytes(fullFilePath);

        if (htmlByteArray != null) {

            String decodeStr = "";

            // 基本信息获取
            if (!decryptKey.isEmpty()) {
                decodeStr = StsFSCNativeClass.SimpleDataDeCrypt2(htmlByteArray, htmlByteArray.length, decryptKey + decryptKey);
            } else {
                try {
                    decodeStr = new String(htmlByteArray, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            int direction = getReadDirection();
            boolean isEpubRenditionLayout = isFixedLayout();
            // The config is parsed once and cached until reset; with an empty configString,
            // bookConfig stays null and null is passed to the renderer.
            if (!configString.isEmpty() && bookConfig == null) {
                bookConfig = EpubUtil.parseBookConfig(configString);
            }

            // The base URL joins the book's file URL prefix with the native section directory, so
            // relative links inside the chapter resolve under bookdata.
            String baseUrl = fileUrlPrefix + getSectionBaseDir(sectionIndex);

            html = EpubUtil.renderChapterHtml(baseUrl, resourceBasePath, decodeStr, bookConfig,
                    isFixed, viewWidth, viewHeight, direction, isEpubRenditionLayout, isHorizontal, readStyle, callback);
        }
        return html;
    }

    /**
     * 获取章节html
     *
     * @param sectionIndex 章节号
     * @return html字符串
     */
    public synchronized String buildPageHtml(int sectionIndex, boolean isFixed, boolean isHorizontal, String readStyle, ReaderCallback callback) {

        // Reads section bytes by index from the native book. It returns "" when the native call
        // gives null, and returns a blank placeholder page when decryption or decoding yields null
        // or empty text.
        String html = "";

        byte[] htmlByteArray = EPUBNativeClass.getHtmlContent(sectionIndex);

        if (htmlByteArray != null) {

            String decodeStr = "";

            // 基本信息获取
            if (!decryptKey.isEmpty()) {
                decodeStr = StsFSCNativeClass.SimpleDataDeCrypt2(htmlByteArray, htmlByteArray.length, decryptKey + decryptKey);
            } else {
                try {
                    decodeStr = new String(htmlByteArray, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The placeholder loads its scripts by bare relative names rather than from
            // android_asset.
            if (null == decodeStr || decodeStr.isEmpty()) {
                html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n" +
                        " <head>\n" +
                        "  <script src=\"zepto.js\"></script>\n" +
                        "  <script src=\"epubStyle.js\"></script>\n" +
                        "  <title> Blank Document </title>\n" +
                        "  <meta name=\"Generator\" content=\"EditPlus\">\n" +
                        "  <meta name=\"Author\" content=\"\">\n" +
                        "  <meta name=\"Keywords\" content=\"\">\n" +
                        "  <meta name=\"Description\" content=\"\">\n" +
                        " </head>\n" +
                        "\n" +
                        " <body>\n" +
                        "\n" +
                        " </body>\n" +
                        "</html>";
            } else {
                int direction = getReadDirection();
                boolean isEpubRenditionLayout = isFixedLayout();
                if (!configString.isEmpty() && bookConfig == null) {
                    bookConfig = EpubUtil.parseBookConfig(configString);
                }

                String baseUrl = fileUrlPrefix + getSectionBaseDir(sectionIndex);

                html = EpubUtil.renderChapterHtml(baseUrl, resourceBasePath, decodeStr, bookConfig,
                        isFixed, viewWidth, viewHeight, direction, isEpubRenditionLayout, isHorizontal, readStyle, callback);
            }
        }

        return html;
    }

    // The key, config string and resource base are stored before the open attempt, so they persist
    // even when it fails. The resource base gains a trailing slash, so "/sd/res" becomes
    // "/sd/res/".
    public boolean openBook(String fullBookPath, String configString, String resBasePath, String decryptKey) {
        boolean openEpubStu = false;
        this.decryptKey = "examplevendor" + decryptKey;
        this.configString = configString;
        this.resourceBasePath = resBasePath + "/";

        openEpubStu = EPUBNativeClass.openEpubFile(fullBookPath);

        if (openEpubStu) {
            this.tocEntries = EPUBNativeClass.getEpubTocList();

            // No separator is inserted, so fullBookPath needs its own trailing slash; "/sd/b/"
            // gives "/sd/b/bookdata/".
            bookDataPath = fullBookPath + "bookdata/";

            // The prefix is set only while empty, and reset leaves it untouched, so a later book
            // opened on this instance keeps the first book's prefix.
            if (fileUrlPrefix.isEmpty()) {
                fileUrlPrefix = "file://" + bookDataPath;
            }
        }

        return openEpubStu;
    }

    public ArrayList<String> getSectionPaths2() {
        // Builds a fresh Book on each call and returns its section path list.
        Book book = new Book();
        return book.getSectionPaths();
    }

    public int getSectionCount() {
        return EPUBNativeClass.getEpubSectionSum();
    }

    public int getSectionTotal() {
        return EPUBNativeClass.getEpubSectionNum();
    }

    // Returns the decrypted section text without rendering; the result is "" when the content is
    // empty or no key is set.
    public String getSectionHtml(int sectionIndex) {
        String html = "";
        byte[] htmlContent = EPUBNativeClass.getHtmlContent(sectionIndex);
        if (htmlContent.length > 0) {
            String bodyContent = "";
            if (!decryptKey.isEmpty()) {
                bodyContent = StsFSCNativeClass.SimpleDataDeCrypt2(htmlContent, htmlContent.length, decryptKey + decryptKey);
            }
            html = bodyContent;
        }
        return html;

    }

    public void setSectionByPath(String path) {
        // Moves the native current-section cursor shared with selectSection.
        EPUBNativeClass.setEpubSectionNumByPath(path);
    }

    public int getReadDirection() {
        return EPUBNativeClass.getReadDirection();
    }

    public String getSectionBaseDir(int sectionIndex) {
        return EPUBNativeClass.getBaseFileDir(sectionIndex);
    }

    public boolean hasAudio() {
        return EPUBNativeClass.hasAudio();
    }

    /**
     * 字符串解密
     *
     * @param filepath 文件路径
     * @return 解密后的字符串
     */
    public byte[] readDecryptedString2(String filepath) {

        // Unlike readDecryptedFile, this uses the book key rather than a per-file key. The
        // decrypted String is re-encoded with the platform default charset, and null means the
        // entry is missing.
        String tmpsrc = resolveFilePath(filepath);
        byte[] OldImageData = EPUBNativeClass.getFileContent(tmpsrc);
        String returnString = "";

        if (OldImageData != null) {
            returnString = StsFSCNativeClass.SimpleDataDeCrypt2(OldImageData, OldImageData.length, decryptKey + decryptKey);

            return returnString.getBytes();

        } else {
            return null;
        }
    }

    // Returns false while the set is null. Once the set exists, a null or empty path always
    // returns true, and any other path returns whether the set holds it.
    public boolean containsSection(String sectionPath) {
        boolean stu = false;
        if (sectionPathSet != null) {
            if (TextUtils.isEmpty(sectionPath)) {
                stu = true;
            }
            for (int i = 0; i < sectionPathSet.size(); i++) {
                if (sectionPathSet.contains(sectionPath)) {
                    stu = true;
                    break;
                }
            }
        }

        return stu;
    }

    public boolean isFixedLayout() {
        return EPUBNativeClass.isRenditionLayout();
    }

    public boolean hasVideo() {
        return EPUBNativeClass.hasVideo();
    }

    public String selectSection(int secNum) {
        // Sets the native current section first, because getEpubSectionPath reports the path of
        // whichever section is current.
        EPUBNativeClass.setEpubSectionNum(secNum);
        return EPUBNativeClass.getEpubSectionPath();
    }

    public String getResourceBasePath() {
        return resourceBasePath;
    }

    public String getBookBasePath() {
        return fileUrlPrefix;
    }

    /**
     * 字体使用记录（空实现）
     *
     * @param fontName 文件名
     */
    private void noteFontUsed(String fontName) {
    }

    // Clears per-book paths, the TOC, cached config, the section set and EpubUtil's cache. The
    // view size, decryptKey and fileUrlPrefix keep their values, and the blanked script tag
    // strings are not restored by openBook.
    private void reset() {
        bookDataPath = "";
        resourceBasePath = "";
        baseScriptTags = "";
        allScriptTags = "";
        if (tocEntries != null && !tocEntries.isEmpty()) {
            tocEntries.clear();
        }

        if (bookConfig != null) {
            bookConfig = null;
        }

        configString = "";

        if (sectionPathSet != null && !sectionPathSet.isEmpty()) {
            sectionPathSet.clear();
        }
        EpubUtil.clearCache();
    }

    // Type flags come from substring matches anywhere in the URL, and the first true branch in the
    // chain picks the MIME type. For example "a.mp3?v=.png" is served as audio/mpeg because audio
    // is tested before images.
    public synchronized WebResourceResponse interceptResource(String cacheFolder, String url, int forBookdata) {
        if (url.isEmpty()) {
            return null;
        }

        boolean bmp = url.contains(".bmp");
        boolean gif = url.contains(".gif");
        boolean png = url.contains(".png");
        boolean webp = url.contains(".webp");
        boolean ico = url.contains(".ico");
        boolean tiff = url.contains(".tiff") || url.contains(".tif");
        boolean jpg = url.contains(".jpg") || url.contains(".jpeg") || url.contains(".jpe") || url.contains(".jfif");
        boolean svg = url.contains(".svg");

        boolean htm = url.contains(".html") || url.contains(".htm");
        boolean xhtml = url.contains(".xhtml") || url.contains(".xml");
        boolean audioMp3 = url.contains(".mp3");
        boolean videoMp4 = url.contains(".mp4");
        boolean videoWebm = url.contains(".webm");
        boolean videoOgg = url.contains(".ogg");
        boolean script2 = url.contains(".js");
        boolean style = url.contains(".css");

        // Any ".woff2" URL also matches ".woff", so both map to application/font-woff.
        boolean font_woff = url.contains(".woff") || url.contains(".woff2");
        boolean font_ttf = url.contains(".ttf");
        boolean font_ttc = url.contains(".ttc");

        String head;
        if (audioMp3) {
            head = "audio/mpeg";
        } else if (videoMp4) {
            head = "video/mp4";
        } else if (videoWebm) {
            head = "video/webm";
        } else if (videoOgg) {
            head = "video/ogg";
        } else if (png) {
            head = "image/webp";
        } else if (jpg) {
            head = "image/webp";
        } else if (webp) {
            head = "image/webp";
        } else if (gif) {
            head = "image/gif";
        } else if (bmp) {
            head = "image/webp";
        } else if (ico) {
            head = "image/webp";
        } else if (tiff) {
            head = "image/webp";
        } else if (svg) {
            head = "image/svg+xml";
        } else if (xhtml) {
            head = "application/xhtml+xml";
        } else if (htm) {
            head = "text/html";
        } else if (style) {
            head = "text/css";
        } else if (script2) {
            head = "application/x-javascript";
        } else if (font_woff) {
            head = "application/font-woff";
        } else if (font_ttf) {
            head = "application/font-ttf";
        } else if (font_ttc) {
            head = "application/font-ttc";
        } else {
            head = "text/plain";
        }

        boolean font = font_woff || font_ttf || font_ttc;

        WebResourceResponse response;

        // Two bundled scripts and three bundled fonts, matched in either letter case, are served
        // from local files instead of the book.
        if ((script2 && (url.contains("zepto.js") || url.contains("epubStyle.js")))
                || (font && (url.contains("simkai.woff2") || url.contains("ssjt.woff2") || url.contains("simyou.woff2")
                || url.contains("SIMKAI.woff2") || url.contains("SSJT.woff2") || url.contains("SIMYOU.woff2")))) {
            try {
                FileInputStream stream = null;
                // The script cache file is named by the MD5 of the script name inside cacheFolder.
                // With no exists check, a missing file throws FileNotFoundException, which is
                // caught below, and null is returned.
                if (url.contains("zepto.js")) {
                    final String js = "zepto.js";
                    String md5 = HashUtil.getStringMd5(js);
                    String cacheFilePath = cacheFolder + md5;
                    File f = new File(cacheFilePath);
                    stream = new FileInputStream(f);
                } else if (url.contains("epubStyle.js")) {
                    final String js = "epubStyle.js";
                    String md5 = HashUtil.getStringMd5(js);
                    String cacheFilePath = cacheFolder + md5;
                    File file = new File(cacheFilePath);
                    if (file.exists()) {
                        stream = new FileInputStream(file);
                    }
                } else if (url.contains("simkai.woff2") || url.contains("SIMKAI.woff2")) {
                    // When the font file is missing, stream stays null and a response with no data
                    // is returned.
                    File file = FileCacheUtil.getEpubFontFile("SIMKAI.woff2");
                    if (file.exists()) {
                        stream = new FileInputStream(file);
                        // Font use is recorded only when forBookdata is 1; noteFontUsed currently
                        // does nothing.
                        if (forBookdata == 1) {
                            noteFontUsed("SIMKAI.woff2");
                        }
                    }
                } else if (url.contains("ssjt.woff2") || url.contains("SSJT.woff2")) {
                    File file = FileCacheUtil.getEpubFontFile("SSJT.woff2");
                    if (file.exists()) {
                        stream = new FileInputStream(file);
                        if (forBookdata == 1) {
                            noteFontUsed("SSJT.woff2");
                        }
                    }
                } else if (url.contains("simyou.woff2") || url.contains("SIMYOU.woff2")) {
                    File file = FileCacheUtil.getEpubFontFile("SIMYOU.woff2");
                    if (file.exists()) {
                        stream = new FileInputStream(file);
                        if (forBookdata == 1) {
                            noteFontUsed("SIMYOU.woff2");
                        }
                    }
                }
                response = new WebResourceResponse(head, "UTF-8", stream);
                return response;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else if (!head.equals("text/plain")) {
            // 资源路径
            String bookBasePath = getBookBasePath();
            String resBasePath = resourceBasePath;

            int i = url.indexOf(resBasePath);
            if (i == -1) {
                return null;
            }
            String fPath = bookBasePath + url.substring(i + resBasePath.length());

            // Decoding runs before the query is cut, so a decoded %3F also counts as a query
            // start.
            fPath = URLDecoder.decode(fPath);

            int questionSymbol = fPath.lastIndexOf("?");

            if (questionSymbol != -1) {
                fPath = fPath.substring(0, questionSymbol);
            }

            // HTML, XHTML and SVG use the book key. Raster images, GIF, WebP and media use
            // per-file keys, and only raster images try a .webp copy. CSS, scripts and fonts are
            // read raw.
            boolean htmlType = htm || xhtml || svg;
            boolean imageType = png || jpg || bmp || ico || tiff;
            boolean webpAnimation = gif || webp;
            boolean webGlType = audioMp3 || videoMp4 || videoWebm || videoOgg;

            if (htmlType || imageType || webpAnimation || webGlType) {
                if (htmlType) {
                    byte[] fileData = readDecryptedString2(fPath);

                    if (fileData != null) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(fileData);
                        response = new WebResourceResponse(head, "UTF-8", byteStream);
                        return response;
                    } else {
                        return null;
                    }
                } else if (imageType || webpAnimation || webGlType) {
                    byte[] fileData = readDecryptedFile(fPath, imageType);

                    if (fileData != null) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(fileData);
                        response = new WebResourceResponse(head, "UTF-8", byteStream);
                        return response;
                    } else {
                        return null;
                    }
                }
            } else {
                // 未加密资源直接读取
                byte[] fileData = readRawFile(fPath);

                if (fileData != null) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(fileData);
                    response = new WebResourceResponse(head, "UTF-8", byteStream);
                    return response;
                } else {
                    return null;
                }
            }

        }

        return null;
    }

    // Maps an image URL to a book entry the same way interceptResource does and decodes it to a
    // Bitmap. SVG and non-image URLs fall to the text/plain case and return null.
    public synchronized Bitmap decodeImage(String url) {
        // 非空过滤
        if (url.isEmpty()) {
            return null;
        }

        boolean bmp = url.contains(".bmp");
        boolean gif = url.contains(".gif");
        boolean png = url.contains(".png");
        boolean webp = url.contains(".webp");
        boolean ico = url.contains(".ico");
        boolean tiff = url.contains(".tiff") || url.contains(".tif");
        boolean jpg = url.contains(".jpg") || url.contains(".jpeg") || url.contains(".jpe") || url.contains(".jfif");
        boolean svg = url.contains(".svg");

        String head;
        if (png) {
            head = "image/webp";
        } else if (jpg) {
            head = "image/webp";
        } else if (webp) {
            head = "image/webp";
        } else if (gif) {
            head = "image/gif";
        } else if (bmp) {
            head = "image/webp";
        } else if (ico) {
            head = "image/webp";
        } else if (tiff) {
            head = "image/webp";
        } else {
            head = "text/plain";
        }

        if (!head.equals("text/plain")) {
            // 资源路径
            String bookBasePath = getBookBasePath();
            String resBasePath = resourceBasePath;

            // Requires resourceBasePath in the URL; the entry path is the text after its first
            // occurrence appended to the book prefix.
            if (!url.contains(resBasePath)) {
                return null;
            }

            String fPath = bookBasePath + url.substring(url.indexOf(resBasePath) + resBasePath.length());

            fPath = URLDecoder.decode(fPath);

            int questionSymbol = fPath.lastIndexOf("?");

            if (questionSymbol != -1) {
                fPath = fPath.substring(0, questionSymbol);
            }

            boolean imageType = png || jpg || bmp || ico || tiff;
            boolean webpAnimation = gif || webp;

            if (imageType || webpAnimation) {
                byte[] fileData = readDecryptedFile(fPath, imageType);

                if (fileData != null) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(fileData);

                    // The cast assumes the stream decodes to a BitmapDrawable; if decoding fails,
                    // null is returned.
                    BitmapDrawable bmpDraw = (BitmapDrawable) Drawable.createFromStream(byteStream, "src");
                    if (bmpDraw == null) {
                        return null;
                    }

                    Bitmap bitmap = bmpDraw.getBitmap();

                    byte[] progress = fileData;

                    // Decrypted data above 10,000,000 bytes is scaled to a tenth of the size that
                    // the book config gives for the file name; a 4000x3000 entry becomes 400x300
                    // by integer division.
                    if (progress.length > 10000000) {
                        String fileName = StringUtil.getFileName(fPath);
                        ImageSize size = EpubUtil.getImageSize(bookConfig, fileName);
                        bitmap = Bitmap.createScaledBitmap(bitmap, size.width / 10, size.height / 10, false);
                    }

                    return bitmap;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    // Java-side state is reset before the native document is freed.
    public void close() {
        reset();
        EPUBNativeClass.freeEpub();
    }

}
