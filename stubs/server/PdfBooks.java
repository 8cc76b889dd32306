package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: the files of a PDF book, made with PDFBox from its
 * content entry when first asked for. Each page is a one-page PDF with the book's title, the
 * title of its part of the contents and its page number. A page is protected as the SafetyFile
 * stand-in expects: its first bytes go to the auth file, the rest to the book's body file; two
 * maps give each page's place in both. The files, as BookLoader.parsePdfBook names them: the
 * body (pdf_nm), the maps in a zip (keya_nm), the trial pages' auth file in a zip
 * (trial_auth_keya_nm), the font package (font_nm, named by its md5) and the media of its links.
 * The whole auth file is the answer to the auth-key request.
 */
final class PdfBooks {
    // Bytes of each page kept in the auth file.
    private static final int HEAD = 64;
    private static final String AUTH_MAP = "auth.map";
    private static final String PDF_MAP = "pdf.map";
    private static final String TRIAL = "trial.keya";

    private final Map<Integer, Map<String, byte[]>> made = new HashMap<>();
    private final Map<Integer, byte[]> auths = new HashMap<>();

    // book_parse_file_name of a PDF book.
    JSONObject names(JSONObject b) throws JSONException {
        String font = "";
        for (String name : files(b).keySet()) {
            font = name.endsWith(".font") ? name : font;
        }
        return new JSONObject().put("pdf_nm", b.getString("identifier") + ".pdf").put("keya_nm", "maps.keya")
                .put("auth_mapping_nm", AUTH_MAP).put("pdf_mapping_nm", PDF_MAP).put("trial_auth_keya_nm", TRIAL)
                .put("font_nm", font);
    }

    // A file of the book by its name, or null.
    byte[] file(JSONObject b, String name) throws JSONException {
        return files(b).get(name);
    }

    // The first bytes of every page, in page order.
    byte[] auth(JSONObject b) throws JSONException {
        files(b);
        return auths.get(b.getInt("id"));
    }

    private synchronized Map<String, byte[]> files(JSONObject b) throws JSONException {
        Map<String, byte[]> files = made.get(b.getInt("id"));
        if (files != null) {
            return files;
        }
        int pages = b.getInt("pages");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        JSONArray bodyMap = new JSONArray();
        JSONArray authMap = new JSONArray();
        int trialEnd = 0;
        for (int page = 1; page <= pages; page++) {
            byte[] pdf = page(b, page);
            byte[] head = Arrays.copyOf(pdf, HEAD);
            byte[] rest = Arrays.copyOfRange(pdf, HEAD, pdf.length);
            authMap.put(entry(page, auth.size(), head));
            bodyMap.put(entry(page, body.size(), rest));
            auth.write(head, 0, head.length);
            body.write(rest, 0, rest.length);
            trialEnd = page == b.optInt("trial") ? auth.size() : trialEnd;
        }
        files = new LinkedHashMap<>();
        files.put(b.getString("identifier") + ".pdf", body.toByteArray());
        Map<String, byte[]> maps = new LinkedHashMap<>();
        maps.put(AUTH_MAP, map(authMap, auth.toByteArray()));
        maps.put(PDF_MAP, map(bodyMap, body.toByteArray()));
        files.put("maps.keya", zip(maps, null));
        files.put(TRIAL, zip(Collections.singletonMap(TRIAL.replace(".keya", ".autha"),
                Arrays.copyOf(auth.toByteArray(), trialEnd)), null));
        // The font package ends with the count of its files and that text's length in two bytes
        // (FontManager.ensureFontReady reads it back).
        byte[] font = zip(Collections.singletonMap("fonts.txt",
                "The pages carry their own fonts.".getBytes(StandardCharsets.UTF_8)), "1\u0001\u0000");
        files.put(md5(font) + ".font", font);
        // The link media, a tone (Courses') for each audio, under the name of its encrypted form,
        // which the reader asks for: the stand-in's encryption passes the bytes through. An
        // image's is in the content folder under that name.
        JSONArray media = b.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++) {
            if (media.getJSONObject(i).getInt("type") == 1) {
                files.put(media.getJSONObject(i).getString("file") + ".crypt", Courses.wav(media.getJSONObject(i).getInt("seconds"), i + 1));
            }
        }
        made.put(b.getInt("id"), files);
        auths.put(b.getInt("id"), auth.toByteArray());
        return files;
    }

    // One page: the book's title, the title of the contents entry it belongs to, its number.
    private static byte[] page(JSONObject b, int page) throws JSONException {
        String part = "";
        JSONArray contents = b.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            part = contents.getJSONObject(i).getInt("page") <= page ? contents.getJSONObject(i).getString("title") : part;
        }
        float width = b.optInt("width", 768);
        float height = b.optInt("height", 1024);
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage pdfPage = new PDPage(new PDRectangle(width, height));
            doc.addPage(pdfPage);
            try (PDPageContentStream text = new PDPageContentStream(doc, pdfPage)) {
                line(text, PDType1Font.HELVETICA_BOLD, 44, 60, height - 120, b.getString("name"));
                line(text, PDType1Font.HELVETICA, 32, 60, height - 200, part);
                line(text, PDType1Font.HELVETICA, 28, 60, 80, "Page " + page + " of " + b.getInt("pages"));
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void line(PDPageContentStream text, PDType1Font font, float size, float x, float y, String line) throws IOException {
        text.beginText();
        text.setFont(font, size);
        text.newLineAtOffset(x, y);
        text.showText(line);
        text.endText();
    }

    // A page's place: its first and last byte.
    private static JSONObject entry(int page, int start, byte[] bytes) throws JSONException {
        return new JSONObject().put("page", page).put("start", start).put("end", start + bytes.length - 1).put("md5", md5(bytes));
    }

    private static byte[] map(JSONArray pages, byte[] file) throws JSONException {
        return new JSONObject().put("pages", pages).put("md5", md5(file)).put("filesize", file.length)
                .put("pagenumber", pages.length()).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, byte[]> entries, String comment) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            if (comment != null) {
                zip.setComment(comment);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
