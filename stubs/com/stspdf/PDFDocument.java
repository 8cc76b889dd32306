package com.stspdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native PDF engine (com.stspdf, not available here). It hands on to Apache
 * PDFBox: the page size, drawing a page into a Bitmap and the page's text with the place of each
 * character. Pages are numbered from 1; as with the engine, a page is opened before it is drawn
 * or its text is read.
 */
public class PDFDocument {
    // Codes open() returns: the file cannot be read as a PDF, or the password does not open it.
    private static final int ERROR_DAMAGED = 70104;
    private static final int ERROR_PASSWORD = 70107;

    private String password = "";
    private PDDocument document;
    private int openedPage = -1;

    public PDFDocument(boolean unused) {
    }

    // PDFBox draws with the fonts embedded in the file, so the engine's font folders are not read.
    public static void initFontFileResource(String path, char separator) {
    }

    public void setFontFilePath(String path) {
    }

    // The user name and the fsc key only take part in the native engine's own protection; the
    // password opens an encrypted file.
    public void setFC(String userName, String password, String fscKey) {
        this.password = password == null ? "" : password;
    }

    public int open(String path) {
        free();
        try {
            document = PDDocument.load(new File(path), password);
            return 0;
        } catch (InvalidPasswordException e) {
            return ERROR_PASSWORD;
        } catch (IOException e) {
            return ERROR_DAMAGED;
        }
    }

    private PDPage page(int page) {
        if (document == null || page < 1 || page > document.getNumberOfPages()) {
            throw new IllegalArgumentException("no page " + page);
        }
        return document.getPage(page - 1);
    }

    private PDPage opened(int page) {
        if (page != openedPage) {
            throw new IllegalStateException("page " + page + " is not open");
        }
        return page(page);
    }

    public int getPageWidth(int page) {
        return Math.round(page(page).getMediaBox().getWidth());
    }

    public int getPageHeight(int page) {
        return Math.round(page(page).getMediaBox().getHeight());
    }

    public void openPage(int page) {
        page(page);
        openedPage = page;
    }

    // Draws the page at scale (pixels per point) on a white ground with its top-left corner at
    // (x, y) of the bitmap; negative offsets draw a part of the page.
    public void drawPage(int page, float scale, int x, int y, Bitmap bitmap) {
        opened(page);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            // PDFBox clears the page's area with the background colour before it draws.
            graphics.setBackground(Color.WHITE);
            graphics.translate(x, y);
            new PDFRenderer(document).renderPageToGraphics(page - 1, graphics, scale);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // The page's text as {"MediaBox":"l,t,r,b","Content":[{"t":row,"c":[{"r":"l,t,r,b","s":n}]}]}:
    // one entry per text row; each character's box in points from the page's top-left corner, and
    // its number n counted from 1 over the rows joined together.
    public String extractTextJSON(int page) {
        PDRectangle box = opened(page).getMediaBox();
        final List<String> rows = new ArrayList<>();
        final List<List<String[]>> rects = new ArrayList<>();
        PDFTextStripper stripper;
        try {
            stripper = new PDFTextStripper() {
                private int count;

                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    StringBuilder row = new StringBuilder();
                    List<String[]> boxes = new ArrayList<>();
                    for (TextPosition p : positions) {
                        String chars = Normalizer.normalize(p.getUnicode(), Normalizer.Form.NFKC);
                        for (int i = 0; i < chars.length(); i++) {
                            count++;
                            int left = Math.round(p.getXDirAdj());
                            int bottom = Math.round(p.getYDirAdj());
                            int top = Math.round(p.getYDirAdj() - p.getHeightDir());
                            int right = Math.round(p.getXDirAdj() + p.getWidthDirAdj());
                            boxes.add(new String[]{left + "," + top + "," + right + "," + bottom, String.valueOf(count)});
                        }
                        row.append(chars);
                    }
                    rows.add(row.toString());
                    rects.add(boxes);
                }
            };
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            stripper.writeText(document, new StringWriter());
        } catch (IOException e) {
            return "";
        }
        StringBuilder json = new StringBuilder("{\"MediaBox\":");
        json.append(JSONObject.quote("0,0," + Math.round(box.getWidth()) + "," + Math.round(box.getHeight())));
        json.append(",\"Content\":[");
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) json.append(',');
            json.append("{\"t\":").append(JSONObject.quote(rows.get(i))).append(",\"c\":[");
            List<String[]> boxes = rects.get(i);
            for (int j = 0; j < boxes.size(); j++) {
                if (j > 0) json.append(',');
                json.append("{\"r\":").append(JSONObject.quote(boxes.get(j)[0]))
                        .append(",\"s\":").append(JSONObject.quote(boxes.get(j)[1])).append('}');
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    // Forgets the opened page.
    public void enforcementClear() {
        openedPage = -1;
    }

    public void free() {
        openedPage = -1;
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }
}
