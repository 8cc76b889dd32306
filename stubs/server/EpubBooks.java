package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server: the files of an EPUB book, made from its content
 * entry when first asked for. A flowing book has a chapter for each entry of its contents, each
 * a few paragraphs of made text; a book whose entry says "layout": "pre-paginated" has a fixed
 * page for each of its pages, with the book's title, the title of its part of the contents and
 * its page number. The files, as BookLoader.parseEpubBook names them: the whole book (epub_all),
 * the trial book of the chapters or pages up to the book's trial page (epub_trial, for a book
 * with trial pages) and the book's config (epub_json).
 */
final class EpubBooks {
    private static final String[] SENTENCES = {
            "%s begins where the last page left off.",
            "Read slowly, and each line of %s shows a little more.",
            "The notes in the margin come back to %s again and again.",
            "A small picture would help here, but the words of %s do the work.",
            "By the end of this part, %s feels close and plain.",
            "Turn the page to see where %s goes next."
    };

    private final Map<Integer, Map<String, byte[]>> made = new HashMap<>();

    // book_parse_file_name of an EPUB book.
    JSONObject names(JSONObject b) throws JSONException {
        String idf = b.getString("identifier");
        JSONObject names = new JSONObject().put("epub_all", idf + ".epub").put("epub_json", idf + ".json");
        return b.optInt("trial") > 0 ? names.put("epub_trial", idf + "-trial.epub") : names;
    }

    // A file of the book by its name, or null.
    synchronized byte[] file(JSONObject b, String name) throws JSONException {
        Map<String, byte[]> files = made.get(b.getInt("id"));
        if (files == null) {
            files = new LinkedHashMap<>();
            String idf = b.getString("identifier");
            files.put(idf + ".epub", epub(b, Integer.MAX_VALUE));
            if (b.optInt("trial") > 0) {
                files.put(idf + "-trial.epub", epub(b, b.getInt("trial")));
            }
            files.put(idf + ".json", new JSONObject().put("title", b.getString("name")).put("images", new JSONObject())
                    .toString().getBytes(StandardCharsets.UTF_8));
            made.put(b.getInt("id"), files);
        }
        return files.get(name);
    }

    // The book up to the page "last": its chapters (or fixed pages) that start by then.
    private static byte[] epub(JSONObject b, int last) throws JSONException {
        boolean fixed = "pre-paginated".equals(b.optString("layout"));
        JSONArray contents = b.optJSONArray("contents");
        Map<String, String> sections = new LinkedHashMap<>();
        StringBuilder nav = new StringBuilder();
        if (fixed) {
            for (int page = 1; page <= Math.min(b.getInt("pages"), last); page++) {
                sections.put("page" + page + ".xhtml", fixedPage(b, page, partOf(contents, page)));
            }
        }
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject entry = contents.getJSONObject(i);
            if (entry.getInt("page") > last) {
                break;
            }
            String file = fixed ? "page" + entry.getInt("page") + ".xhtml" : "chapter" + (i + 1) + ".xhtml";
            if (!fixed) {
                sections.put(file, chapter(b, entry.getString("title")));
            }
            nav.append("<li><a href=\"").append(file).append("\">").append(escape(entry.getString("title"))).append("</a></li>\n");
        }
        StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n");
        StringBuilder spine = new StringBuilder();
        int n = 0;
        for (String file : sections.keySet()) {
            n++;
            manifest.append("<item id=\"s").append(n).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>\n");
            spine.append("<itemref idref=\"s").append(n).append("\"/>\n");
        }
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<dc:identifier id=\"id\">" + escape(b.getString("identifier")) + "</dc:identifier>\n"
                + "<dc:title>" + escape(b.getString("name")) + "</dc:title>\n"
                + "<dc:creator>" + escape(b.optString("author")) + "</dc:creator>\n"
                + "<dc:language>en</dc:language>\n"
                + (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta>\n" : "")
                + "</metadata>\n<manifest>\n" + manifest + "</manifest>\n<spine>\n" + spine + "</spine>\n</package>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The mimetype comes first and stored, as EPUB readers expect.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n");
            put(zip, "OEBPS/content.opf", opf);
            put(zip, "OEBPS/nav.xhtml", xhtml("Contents", "", "<nav epub:type=\"toc\"><ol>\n" + nav + "</ol></nav>"));
            for (Map.Entry<String, String> section : sections.entrySet()) {
                put(zip, "OEBPS/" + section.getKey(), section.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // A chapter: its title, then paragraphs of made text about it.
    private static String chapter(JSONObject b, String title) throws JSONException {
        StringBuilder body = new StringBuilder("<h1>").append(escape(title)).append("</h1>\n");
        body.append("<p>").append(escape(b.optString("intro"))).append("</p>\n");
        for (int p = 0; p < 8; p++) {
            body.append("<p>");
            for (int s = 0; s < 4; s++) {
                body.append(String.format(SENTENCES[(p + s) % SENTENCES.length], escape(title))).append(' ');
            }
            body.append("</p>\n");
        }
        return xhtml(title, "", body.toString());
    }

    private static String fixedPage(JSONObject b, int page, String part) throws JSONException {
        String size = "width=" + b.optInt("width", 768) + ", height=" + b.optInt("height", 1024);
        return xhtml(part, "<meta name=\"viewport\" content=\"" + size + "\"/>\n",
                "<h1>" + escape(b.getString("name")) + "</h1>\n<h2>" + escape(part) + "</h2>\n"
                        + "<p>Page " + page + " of " + b.getInt("pages") + "</p>");
    }

    // The title of the contents entry a page belongs to.
    private static String partOf(JSONArray contents, int page) throws JSONException {
        String part = "";
        for (int i = 0; contents != null && i < contents.length(); i++) {
            part = contents.getJSONObject(i).getInt("page") <= page ? contents.getJSONObject(i).getString("title") : part;
        }
        return part;
    }

    private static String xhtml(String title, String head, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n"
                + "<head><title>" + escape(title) + "</title>\n" + head + "</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
