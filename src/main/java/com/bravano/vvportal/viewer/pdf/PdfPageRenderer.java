/*
 * Opens PDF page bodies with decryption credentials, draws them to bitmaps and caches search text
 * and thumbnails. preparePdfPage merges a body from a byte range of an auth file when no merged
 * file exists. openPdfWithMerge then opens it through openAndCachePage, re-merging and retrying
 * once on two specific error codes. Every open goes through openPdfDocument, which prepares fonts,
 * picks credentials by the parser value stored for the book and page, and keeps the document in a
 * shared field that callers clear and free afterwards. renderScaledPage crops and scales a region
 * of page 1, and cachePageSearch only rebuilds the search index.
 */
package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.SafetyFile.FDCDocument;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.font.FontManager;
import com.bravano.vvportal.api.RequestFactory;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.exception.FontNotPreparedException;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

/**
 * PDF 页面渲染器: 封装 PDF 文档解密、字体加载、页面缩放/裁剪/绘制逻辑
 */
public class PdfPageRenderer {

    /**
     * Holds the PDF opened by the most recent openPdfDocument call and is shared by every render
     * and cache step, so calls on one instance must not interleave.
     */
    private PDFDocument document;
    /**
     * Page 1 size, set by openAndCachePage and read by renderPageBitmap for its scale.
     */
    private float pageWidth;
    private float pageHeight;

    /**
     * 打开 PDF 文件并关联解密信息
     */
    private int openPdfFile(DbConnection conn,
                            DbConnection2 conn2,
                            int bookId,
                            int pageIndex,
                            String pdfPath,
                            String fontFolder,
                            String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        // Passes a null BookItem, so for parser value 1 openPdfDocument loads the book from the
        // database.
        return openPdfDocument(conn, conn2, null, bookId, pageIndex, pdfPath, fontFolder, fontParentPath);
    }

    /**
     * 打开 PDF 文件并关联解密信息 (使用已查询的BookItem，避免重复查询)
     */
    private int openPdfForPage(DbConnection conn,
                               DbConnection2 conn2,
                               BookItem bookItem,
                               int pageIndex,
                               String pdfPath,
                               String fontFolder,
                               String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        // bookItem must be non-null because its id is read here; its name is reused for parser
        // value 1 without a database lookup.
        return openPdfDocument(conn, conn2, bookItem, bookItem.id, pageIndex, pdfPath, fontFolder, fontParentPath);
    }

    /**
     * 打开PDF并缓存：搜索索引 + 缩略图，返回错误码
     */
    private int openAndCachePage(DbConnection conn,
                                 DbConnection2 conn2,
                                 String bookName,
                                 int bookId,
                                 int pageIndex,
                                 String pdfPath,
                                 String fontFolder,
                                 File thumbnailFile,
                                 String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        // openPdfDocument assigns document before calling open, so both branches below can clear
        // and free it even when the code is nonzero.
        int errorCode = openPdfFile(conn, conn2, bookId, pageIndex, pdfPath, fontFolder, fontParentPath);

        if (errorCode == 0) {
            // Sizes are stored in the fields before cacheThumbnail runs, because renderPageBitmap
            // scales against these fields.
            pageWidth = document.getPageWidth(1);
            pageHeight = document.getPageHeight(1);
            int[] widthHeight = new int[] { (int) pageWidth, (int) pageHeight };

            document.openPage(1);
            cacheSearchText(bookId, bookName, pageIndex);
            cacheThumbnail(thumbnailFile, widthHeight);

            document.enforcementClear();
            document.free();
        } else {
            // A body that fails to open is deleted, so a later preparePdfPage finds no merged file
            // and merges it again from the auth file.
            File pdfBody = new File(pdfPath);
            if (pdfBody.exists()) {
                pdfBody.delete();
            }
            document.enforcementClear();
            document.free();
        }
        return errorCode;
    }

    /**
     * 计算最佳缩放比例并将当前页绘制到指定尺寸的Bitmap上
     */
    private Bitmap renderPageBitmap(int targetWidth, int targetHeight, int width, int height) {
        Bitmap bitmap = null;
        // Returns null for a zero or negative size instead of calling createBitmap, which rejects
        // such sizes.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Takes the smaller axis scale so the whole page fits: a 595x842 page with target
            // 1080x1500 gives scaleX about 1.815 and scaleY about 1.781, so 1.781 is used and the
            // page is drawn about 1060 wide.
            float scaleX = (float) targetWidth / pageWidth;
            float scaleY = (float) targetHeight / pageHeight;
            float x_y = scaleX < scaleY ? scaleX : scaleY;

            // Drawn at origin 0,0, so any spare area left by the fit stays at the right or bottom
            // edge.
            document.drawPage(1, x_y, 0, 0, bitmap);
        }
        return bitmap;
    }

    /**
     * 缓存搜索文本索引
     */
    private void cacheSearchText(int bookId, String bookName, int pageIndex) {
        File searchFile = FileCacheUtil.getSearchJsonFile(bookId, pageIndex);
        File contentFile = FileCacheUtil.getSearchContentDb(bookId);
        // The index is rebuilt only when the per-page JSON or the per-book content database is
        // missing; both are passed to deleteFilesOnExit first so the pair is rebuilt together.
        if (!searchFile.exists() || !contentFile.exists()) {
            PdfSearchHelper.deleteFilesOnExit(searchFile, contentFile);

            String pageContent = document.extractTextJSON(1);
            if (!TextUtils.isEmpty(pageContent)) {
                int errorCode = PdfSearchHelper.buildContentIndex(pageContent, searchFile, contentFile, pageIndex, bookId, bookName);
                // A nonzero result from buildContentIndex, like empty page text below, passes both
                // files to deleteFilesOnExit again, so a later call tries once more.
                if (errorCode != 0) {
                    PdfSearchHelper.deleteFilesOnExit(searchFile, contentFile);
                }
            } else {
                PdfSearchHelper.deleteFilesOnExit(searchFile, contentFile);
            }
        }
    }

    /**
     * 缓存缩略图
     */
    private void cacheThumbnail(File thumbnailPath, int[] widthHeight) {
        // An existing thumbnail is never redrawn.
        if (!thumbnailPath.exists()) {
            int _w = DisplayUtil.getScreenWidth();
            int _h = DisplayUtil.getScreenHeight();

            Bitmap bitmap;
            float x_y1 = (float) _w / _h;
            float x_y2 = (float) widthHeight[0] / widthHeight[1];

            // Compares aspect ratios: on a 1080x1920 screen (0.5625) a 595x842 page (about 0.707)
            // is relatively wider, so width is fitted with x1 = 1080/595 ≈ 1.815 and a 1080x1528
            // bitmap; a taller page fits the screen height instead.
            if (x_y1 < x_y2) {
                float x1 = (float) _w / widthHeight[0];
                int h2 = (int) (x1 * widthHeight[1]);
                bitmap = renderPageBitmap(_w, h2, _w, (int) (x1 * widthHeight[1]));
            } else {
                float x2 = (float) _h / widthHeight[1];
                int w2 = (int) (x2 * widthHeight[0]);
                bitmap = renderPageBitmap(w2, _h, (int) (x2 * widthHeight[0]), _h);
            }

            // The thumbnail file is written encrypted with a key produced by
            // DemoTool.socialEIrelia.
            String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});

            // renderPageBitmap returns null when a computed side is not positive, and then nothing
            // is saved.
            if (bitmap != null) {
                FileUtil.saveEncryptedBitmap(thumbnailPath.getAbsolutePath(), bitmap, key);
            }
        }
    }

    /**
     * 合并PDF解密数据
     */
    private boolean mergePdfBody(DbConnection2 conn2,
                                 boolean isRecord,
                                 int bookId,
                                 int pageIndex,
                                 File authInfoFile,
                                 int startPosition,
                                 int size,
                                 File pdfBodyPath,
                                 File pdfBody,
                                 boolean isPreview) {
        // Stays -1 when nothing could be read, which the check after the try treats as missing
        // data.
        int readSize = -1;
        byte[] buffer = null;

        FileInputStream fis = null;

        try {
            // Reads one block from startPosition into a buffer of size - startPosition + 1 bytes,
            // e.g. 100 bytes for startPosition 100 and size 199; any exception is printed and
            // leaves readSize at -1.
            buffer = new byte[size - startPosition + 1];
            fis = new FileInputStream(authInfoFile);
            fis.skip(startPosition);
            readSize = fis.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean suc;
        // readSize is tested first, so a buffer left null by a failed allocation is never
        // dereferenced.
        if (readSize != -1 && buffer.length > 0) {
            FDCDocument fdc = new FDCDocument(pdfBody.getAbsolutePath());
            int errorCode = fdc.fileRebirth(buffer, buffer.length);
            // The FDCDocument is released before the result is checked, so it is freed on both
            // outcomes.
            fdc.freeFildcrypt();
            if (errorCode == 0) {
                if (isRecord) {
                    // The stored parser value, 1 for preview and 2 otherwise, is what
                    // openPdfDocument later reads to choose credentials; the old row is deleted
                    // first so one value remains for the book and page.
                    int parser_value = isPreview ? 1 : 2;
                    BookDao2.getInstance().deleteParserInfo(conn2, bookId, pageIndex);
                    BookDao2.getInstance().saveParserInfo(conn2, bookId, pageIndex, parser_value);
                }
                // Success depends on renameTo moving pdfBody to pdfBodyPath, the path the open
                // methods read.
                suc = pdfBody.renameTo(pdfBodyPath);
            } else {
                ErrorLogger.log(new IllegalStateException("pdf合并错误：code=" + errorCode + "  pdfBody" +
                        "Path=" + pdfBody.getAbsolutePath()));
                suc = false;
            }
        } else {
            ErrorLogger.log(new IllegalStateException("pdf合并错误 分发数据不存在：" + " pdfBodyPath=" + pdfBody.getAbsolutePath()));
            suc = false;
        }
        return suc;
    }

    /**
     * 打开PDF文档（核心公共流程）
     */
    private int openPdfDocument(DbConnection conn,
                                DbConnection2 conn2,
                                BookItem cachedBookItem,
                                int bookId,
                                int pageIndex,
                                String pdfPath,
                                String fontFolder,
                                String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        // Cleared first so that an exception during font setup leaves document null, which the
        // catch in renderScaledPage and the finally in cachePageSearch check before freeing.
        document = null;
        PDFDocument.initFontFileResource(FontManager.getFontDir(true) + "/0", '/');

        // 检查并准备字体文件
        FontManager.ensureFontReady(fontFolder, fontParentPath, bookId);

        document = new PDFDocument(false);
        document.setFontFilePath(fontFolder + "/");

        // 查询加密信息
        Long[] readAuthAndParseValue = BookDao2.getInstance().getReadAuthAndParserValue(conn2, bookId, pageIndex);

        String fcUserName = "";
        String fcPassword = "";
        String fscKey = "";

        String key = "";
        int parserValue = 0;

        // A null or wrong-length lookup leaves key empty and parserValue 0, which falls to the
        // last branch.
        if (readAuthAndParseValue != null && readAuthAndParseValue.length == 2) {
            key = readAuthAndParseValue[0].toString();
            parserValue = readAuthAndParseValue[1].intValue();
        }

        // Parser value 2 pairs the configured password with a signature built from the stored key;
        // value 1 uses the book name as password and key; any other value uses the configured
        // password with an empty key.
        if (parserValue == 2) {
            fcUserName = DemoTool.socialEIrelia(new int[] { 12, 34, 1, 25, 34, 22, 1 });
            fcPassword = VVPApplication.instance.appConfig.dpk;
            fscKey = RequestFactory.buildSignature(key);
        } else if (parserValue == 1) {
            BookItem bookItem = cachedBookItem;
            // Without a cached item and with both connections the book is loaded; if it is still
            // null, all three credentials stay empty.
            if (bookItem == null && conn != null && conn2 != null) {
                bookItem = LocalDataRepository.getInstance().loadBookOnly(conn, conn2, bookId);
            }
            if (bookItem != null) {
                fscKey = bookItem.name;
                fcUserName = DemoTool.socialEIrelia(new int[] { 12, 34, 1, 25, 34, 22, 1 });
                fcPassword = bookItem.name;
            }
        } else {
            fcUserName = DemoTool.socialEIrelia(new int[] { 12, 34, 1, 25, 34, 22, 1 });
            fcPassword = VVPApplication.instance.appConfig.dpk;
        }

        document.setFC(fcUserName, fcPassword, fscKey);

        // A nonzero code is logged and returned, and the document stays assigned so callers can
        // free it.
        int errorCode = document.open(pdfPath);
        if (errorCode != 0) {
            ErrorLogger.log(new IllegalStateException("pdf 解析错误：" + errorCode + "  pdfPath=" + pdfPath));
        }
        return errorCode;
    }

    /**
     * 尝试打开PDF，遇到特定错误码时重新合并并再次打开
     */
    private boolean openPdfWithMerge(DbConnection conn,
                                     DbConnection2 conn2,
                                     String bookName,
                                     int bookId,
                                     int pageIndex,
                                     File authInfoFile,
                                     int startPosition,
                                     int size,
                                     File pdfBody,
                                     File pdfBodyPath,
                                     File thumbnailFile,
                                     String fontFolder,
                                     boolean isPreview,
                                     String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        int error = openAndCachePage(conn, conn2, bookName, bookId, pageIndex, pdfBodyPath.getAbsolutePath(), fontFolder, thumbnailFile, fontParentPath);
        if (error == 0) return true;

        // Only these two codes trigger a re-merge followed by one more open attempt; any other
        // nonzero code returns false.
        if (error == 70104 || error == 70107) {
            mergePdfBody(conn2, true, bookId, pageIndex, authInfoFile, startPosition, size, pdfBodyPath, pdfBody, isPreview);
            return openAndCachePage(conn, conn2, bookName, bookId, pageIndex, pdfBodyPath.getAbsolutePath(), fontFolder, thumbnailFile, fontParentPath) == 0;
        }
        return false;
    }

    /**
     * PDF裁切页面的主入口：处理文件打开、缩放、绘制、释放
     */
    public Bitmap renderScaledPage(DbConnection conn,
                                   DbConnection2 conn2,
                                   int bookId,
                                   int pageIndex,
                                   String pdfBodyPath,
                                   String folder,
                                   int originalViewWidth, int originalViewHeight,
                                   int vw, int vh,
                                   int vcw, int vch,
                                   String fontParentPath) {
        Bitmap b = null;

        // vw and vh act as the crop origin and vcw and vch as its size, in original view
        // coordinates; a negative origin or a size below 1 returns null.
        if (vw >= 0 && vh >= 0 && vcw >= 1 && vch >= 1) {
            boolean isOpen = false;

            try {
                int errorCode = openPdfFile(conn, conn2, bookId, pageIndex, pdfBodyPath, folder, fontParentPath);
                isOpen = (errorCode == 0);
            } catch (Exception e){
                // The document field is null if the exception came before it was reassigned.
                if (document != null) {
                    document.enforcementClear();
                    document.free();
                }
                e.printStackTrace();
                return null;
            }

            if (isOpen) {
                // These locals shadow the float fields, so the fields renderPageBitmap uses are
                // not changed here.
                int pageWidth = document.getPageWidth(1);
                int pageHeight = document.getPageHeight(1);

                // Example: a 500x800 page in a 1000x2000 view gives x_x 2 and x_y 2.5, so the page
                // fits at scale 2 as 1000x1600.
                float x_x = (float) originalViewWidth / (float) pageWidth;
                float x_y = (float) originalViewHeight / (float) pageHeight;
                float x_xy = (x_x < x_y ? x_x : x_y);

                float pageWidthXXY = x_xy * pageWidth;
                float pageHeightXXY = x_xy * pageHeight;

                // Maps the crop from view space to fitted page space: with that page, origin
                // 100,200 becomes 100,160 and size 300x400 becomes 300x320.
                int x = (int) (vw * pageWidthXXY / (float) originalViewWidth);
                int y = (int) (vh * pageHeightXXY / (float) originalViewHeight);
                int width = Math.max(1, (int) (vcw * pageWidthXXY / (float) originalViewWidth));
                int height = Math.max(1, (int) (vch * pageHeightXXY / (float) originalViewHeight));

                document.openPage(1);
                // The casts truncate, so width and height are kept at least 1 for a very small
                // crop, as createBitmap rejects 0.
                Bitmap rawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                // Drawing at the negated origin moves the crop's top-left corner to 0,0, so the
                // bitmap holds only the crop.
                document.drawPage(1, x_xy, -x, -y, rawBitmap);

                document.enforcementClear();
                document.free();

                if (rawBitmap != null) {
                    // Scaled to the requested vcw by vch, e.g. 300x320 stretched to 300x400, after
                    // the document has already been freed.
                    b = Bitmap.createScaledBitmap(rawBitmap, vcw, vch, true);
                }
            } else {
                // A failed open still assigned document, so it is cleared and freed here.
                document.enforcementClear();
                document.free();
            }
        }
        return b;
    }

    /**
     * 缓存单页搜索索引
     */
    public void cachePageSearch (DbConnection conn,
                                  DbConnection2 conn2,
                                  BookItem bookItem,
                                  int bookId,
                                  int pageIndex,
                                  String pdgPath,
                                  String folder,
                                  String fontParentPath){
        try {
            // Opens with bookItem.id but caches under the bookId argument and bookItem.name; a
            // null bookItem throws here and is only logged.
            int errorCode = openPdfForPage(conn, conn2, bookItem,pageIndex,pdgPath,folder, fontParentPath);
            if (errorCode == 0) {
                document.openPage(1);
                cacheSearchText(bookId, bookItem.name, pageIndex);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Runs after success, failure or exception, and nulls the field so a freed document is
            // not used again.
            if (document != null) {
                document.enforcementClear();
                document.free();
                document = null;
            }
        }
    }

    /**
     * PDF预渲染入口：查询缓存、合并、打开、生成缩略图
     */
    public boolean preparePdfPage(DbConnection conn,
                                   DbConnection2 conn2,
                                   String bookName,
                                   int bookId,
                                   int pageIndex,
                                   File authInfoFile,
                                   int startPosition,
                                   int size,
                                   File pdfBody,
                                   File pdfBodyPath,
                                   File thumbnailFile,
                                   String folder,
                                   boolean isPreview,
                                   String fontParentPath) throws FontNotPreparedException, IOException, ZipException {
        boolean isSuc;
        // An existing merged file is opened directly; otherwise both source files must exist and
        // the merge must succeed, and either failing is reported as IOException.
        if (pdfBodyPath.exists()) {
            isSuc = openPdfWithMerge(conn, conn2, bookName, bookId, pageIndex, authInfoFile, startPosition, size, pdfBody, pdfBodyPath, thumbnailFile, folder, isPreview, fontParentPath);
        } else {
            if (authInfoFile.exists() && pdfBody.exists()) {
                if (!mergePdfBody(conn2, true, bookId, pageIndex, authInfoFile, startPosition, size, pdfBodyPath, pdfBody, isPreview)) {
                    throw new IOException("fail to merge pdf  bookId=" + bookId + "  pageNo=" + pageIndex);
                }
                isSuc = openPdfWithMerge(conn, conn2, bookName, bookId, pageIndex, authInfoFile, startPosition, size, pdfBody, pdfBodyPath, thumbnailFile, folder, isPreview, fontParentPath);
            } else {
                throw new IOException("pdf auth file or body file not exist" +
                        "  bookId=" + bookId +
                        "  pageNo=" + pageIndex +
                        " authExists=" + authInfoFile.exists());
            }
        }
        // false means the open still failed after any retry, while missing inputs or a failed
        // first merge throw instead.
        return isSuc;
    }

}
