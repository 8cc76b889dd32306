package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (not available here): the answer to each function
 * code, built from the content folder (app, channels, series, books, users, activation codes) and
 * what clients posted (users, orders, statistics), kept in memory. Answers that ResponseParser
 * reads through fetchPayload go out as base64(zlib(json)), the others as plain JSON; payload
 * encryption is a pass-through, as in the DemoTool stand-in. Times are in seconds.
 */
final class Answers {
    // Codes whose answer the app reads through ResponseParser.fetchPayload.
    private static final Set<String> ENCODED = new HashSet<>(Arrays.asList(
            "72901", "72902", "72932", "72914", "72915", "72920", "72934", "72935", "72942", "72928",
            "72921", "72922", "72918", "72931"));
    // Codes answered for a member alone: refused with 1215 to a request that names a member whose
    // session it does not carry (the member signed in elsewhere since).
    private static final Set<String> MEMBER_ONLY = new HashSet<>(Arrays.asList(
            "72936", "72942", "72946", "72928", "72926", "72929", "72918"));
    private static final String[] COVERS = {"blue", "green", "orange", "purple", "red", "teal"};
    private static final int PAGE_SIZE = 20;
    private static final int CHANNEL_BOOKS = 8;

    String baseUrl = "";
    private final Courses courses = new Courses();
    private final File dir;
    private final JSONObject app;
    private final JSONArray channels;
    private final JSONArray messages;
    private final JSONArray services;
    private final Map<Integer, JSONObject> books = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> series = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> categoryNames = new HashMap<>();
    private final Map<Integer, Integer> categoryParents = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, JSONArray> codes = new HashMap<>();
    private final Map<String, JSONArray> statistics = new LinkedHashMap<>();
    private final PdfBooks pdfBooks = new PdfBooks();
    private final EpubBooks epubBooks = new EpubBooks();
    private int nextUserId = 9001;

    Answers(File dir) {
        this.dir = dir;
        try {
            app = new JSONObject(read(new File(dir, "app.json")));
            channels = new JSONArray(read(new File(dir, "channels.json")));
            messages = optionalList(new File(dir, "messages.json"));
            services = optionalList(new File(dir, "services.json"));
            index(new JSONArray(read(new File(dir, "books.json"))), books);
            index(new JSONArray(read(new File(dir, "series.json"))), series);
            index(new JSONArray(read(new File(dir, "users.json"))), users);
            File codeFile = new File(dir, "codes.json");
            JSONArray codeList = optionalList(codeFile);
            for (int i = 0; i < codeList.length(); i++) {
                codes.put(codeList.getJSONObject(i).getString("code"), codeList.getJSONObject(i).getJSONArray("items"));
            }
            for (int i = 0; i < channels.length(); i++) {
                JSONArray cats = channels.getJSONObject(i).optJSONArray("categories");
                for (int j = 0; cats != null && j < cats.length(); j++) {
                    JSONObject cat = cats.getJSONObject(j);
                    categoryNames.put(cat.getInt("id"), cat.getString("name"));
                    JSONArray children = cat.optJSONArray("children");
                    for (int k = 0; children != null && k < children.length(); k++) {
                        categoryNames.put(children.getJSONObject(k).getInt("id"), children.getJSONObject(k).getString("name"));
                        categoryParents.put(children.getJSONObject(k).getInt("id"), cat.getInt("id"));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server content in " + dir, e);
        }
    }

    synchronized String answer(Map<String, String> keys) throws JSONException {
        String code = String.valueOf(keys.get("X-F"));
        JSONObject dt = data(keys.get("X-DT"));
        // Answers go to the member whose login token the request carries (X-TK), not to the id it names.
        String token = keys.getOrDefault("X-TK", "");
        JSONObject caller = byToken(token);
        int userId = caller == null ? -1 : caller.getInt("id");
        JSONObject named = users.get(dt.optInt("userId", toInt(keys.get("X-UID"))));
        JSONObject out = new JSONObject().put("status", 1).put("time", now());
        if (MEMBER_ONLY.contains(code) && named != null && named.optInt("type", 1) != 2 && named != caller) {
            fail(out, 1215, "X-TK", "The session has ended");
        } else switch (code) {
            case "72901": // device registration -> applyAppConfig
                if (knownApp(dt, out)) {
                    out.put("appType", app.getInt("appType")).put("companyId", app.getInt("companyId"))
                            .put("companyIdentifier", app.getString("companyIdentifier"))
                            .put("appIdentifier", app.getString("appIdentifier"))
                            .put("pageShowType", app.getInt("pageShowType")).put("coinName", app.getString("coinName"))
                            .put("config", new JSONObject().put("speedUrl", baseUrl).put("shareUrl", baseUrl + "/share"));
                }
                break;
            case "72902": // guest member of this install -> loadUser
                if (knownApp(dt, out)) {
                    out.put("user", user(guest(dt.optString("token"))));
                }
                break;
            case "72932": // app settings -> applyAppInfo
                if (knownApp(dt, out)) {
                    appInfo(out);
                }
                break;
            case "72903": // channel page -> loadChannelPages
                page(dt.optString("pageId"), userId, out);
                break;
            case "72904": // book detail -> parseBookDetail
                bookDetail(dt, userId, out);
                break;
            case "72905": // series detail -> parseSeriesResult
                seriesDetail(dt, userId, out);
                break;
            case "72935": // book package -> BookLoader.parseBookResponse
                JSONObject b = find(books, dt.optInt("bookId"), dt.optString("bookIdentifier"));
                if (b == null) {
                    fail(out, 4012, "bookId", "No such book");
                } else {
                    out.put("book", book(b, userId, 2));
                }
                break;
            case "72936": // a book's auth key -> DownloadResultHandler.saveAuthFile, for a reader it is open to
                JSONObject pdf = find(books, dt.optInt("b_id"), dt.optString("b_idf"));
                if (pdf == null || pdf.optInt("type") != 0 || !readable(pdf, userId)) {
                    fail(out, 4012, "b_id", "The book is not open to this reader");
                } else {
                    out.put("auth", Base64.getEncoder().encodeToString(pdfBooks.auth(pdf)));
                }
                break;
            case "72931": // the fonts the EPUB reader may fetch -> BookLoader.fetchPage; the content has none
                out.put("font", new JSONArray());
                break;
            case "72934": // books changed since the client's time -> getFirstBookId
                updatedBooks(dt, userId, out);
                break;
            case "72906": // a series' books -> loadBooks
                JSONObject s = find(series, dt.optInt("seriesId"), dt.optString("seriesIdentifier"));
                out.put("book", books(s == null ? new ArrayList<>() : seriesBooks(s), userId, dt.optInt("page", 1)));
                break;
            case "72908": // a category's books -> loadBooks
                out.put("book", books(categoryBooks(dt.optInt("categoryId"), dt.optInt("onlyNode") == 1), userId, dt.optInt("page", 1)));
                break;
            case "72910": // search -> loadBookList
                out.put("book", books(search(dt.optString("keyword")), userId, 0));
                break;
            case "72940": // books by id -> checkBooks
                out.put("book", books(byKeys(books, dt.optString("book_key_str"), "b_id"), userId, 0));
                break;
            case "72911": // the shelf's series, their covers and books now -> syncSeriesBooks
                JSONArray state = new JSONArray();
                JSONArray asked = new JSONArray(dt.optString("series", "[]"));
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject one = find(series, asked.getJSONObject(i).optInt("seriesId"), asked.getJSONObject(i).optString("seriesIdentifier"));
                    if (one != null) {
                        state.put(new JSONObject().put("series_id", one.getInt("id")).put("thumbnail", "thumb.png")
                                .put("book_ids", one.getJSONArray("books")));
                    }
                }
                out.put("result", state);
                break;
            case "72941": // series by id -> syncSeries
                JSONArray list = new JSONArray();
                for (JSONObject one : byKeys(series, dt.optString("series_key_str"), "s_id")) {
                    list.put(new JSONObject().put("series", series(one, userId)).put("book", books(seriesBooks(one), userId, 0)));
                }
                out.put("list", list);
                break;
            case "72915":
            case "72920": // login -> saveUser
                login(dt, token, out);
                break;
            case "72921": // third-party login -> ThirdLoginHelper (loadUserWithStatus)
            case "72922": // the same with the phone to bind
                thirdLogin(dt, code.equals("72922"), token, out);
                break;
            case "72918": // profile change -> updateUser
                updateProfile(dt, userId, out);
                break;
            case "72926": // messages since the client's time -> parseMessages
                messages(dt.optLong("time"), userId, out);
                break;
            case "72929": // the member's services -> saveServiceList
                services(userId, out);
                break;
            case "72914": // registration -> checkResponse
                register(dt, out);
                break;
            case "72942": // order -> parseOrder
                order(dt, userId, out);
                break;
            case "72946": // paid orders -> syncRecords
                records(userId, out);
                break;
            case "72928": // activation codes, one or comma-joined -> parseBuyStatus
                activate(dt.optString("code"), userId, out);
                break;
            case "72944": // media credentials for a provider -> loadCredentials; else the downloader's file -> getPrivateFile
                if (!dt.has("mediaProviderId")) {
                    return out.put("setting_private_file", sha256(app.getString("companyIdentifier") + "/downloader")).toString();
                }
                out.put("Credentials", courses.credentials());
                break;
            default:
                fail(out, 0, "function", "Unknown function code " + code);
        }
        return ENCODED.contains(code) || code.equals("72944") ? encode(out.toString()) : out.toString();
    }

    // A call to the VOD service stand-in (Courses).
    synchronized String vod(Map<String, String> query) throws JSONException {
        return courses.vod(query, books, baseUrl, app.getString("companyIdentifier"));
    }

    synchronized boolean markOrderPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null || order.paidAt >= 0) {
            return false;
        }
        order.paidAt = now();
        return true;
    }

    // A statistics file the app PUTs (StatsUploader): a JSON array of records, kept by its name.
    synchronized boolean putStatistic(String name, byte[] body) {
        if (name.isEmpty() || name.contains("/")) {
            return false;
        }
        try {
            statistics.put(name, new JSONArray(new String(body, StandardCharsets.UTF_8)));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    synchronized Map<String, String> statistics() {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JSONArray> e : statistics.entrySet()) {
            copy.put(e.getKey(), e.getValue().toString());
        }
        return copy;
    }

    // A file under /files/: the content's own file for a book, the book's package, or a cover.
    synchronized byte[] file(String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("covers")) {
            File cover = new File(dir, "covers/" + parts[1]);
            return cover.isFile() ? Files.readAllBytes(cover.toPath()) : null;
        }
        // <company>/<format>/<book identifier>/<name>
        JSONObject b = parts.length >= 4 ? byIdentifier(books, parts[2]) : null;
        if (b != null) {
            String name = path.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3);
            File own = new File(dir, "books/" + parts[2] + "/" + name);
            if (own.isFile()) {
                return Files.readAllBytes(own.toPath());
            }
            if (name.equals(parseFiles(b).optString("media_nm"))) {
                return bookPackage(b);
            }
            if (b.optInt("type") == 0 && pdfBooks.file(b, name) != null) {
                return pdfBooks.file(b, name);
            }
            if (courses.media(b, name) != null) {
                return courses.media(b, name);
            }
            if (b.optInt("type") == 1 && epubBooks.file(b, name) != null) {
                return epubBooks.file(b, name);
            }
        }
        if (isImage(path)) {
            String colour = COVERS[Math.floorMod(path.hashCode(), COVERS.length)];
            // the cover of the book or series the path names
            for (String part : parts) {
                JSONObject item = byIdentifier(books, part);
                item = item != null ? item : byIdentifier(series, part);
                colour = item != null ? item.getString("cover") : colour;
            }
            return Files.readAllBytes(new File(dir, "covers/" + colour + ".png").toPath());
        }
        return null;
    }

    static boolean isImage(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg");
    }

    private boolean knownApp(JSONObject dt, JSONObject out) throws JSONException {
        if (dt.optInt("appId") != app.getInt("appId")) {
            fail(out, 0, "appId", "Unknown app");
            return false;
        }
        return true;
    }

    private void appInfo(JSONObject out) throws JSONException {
        JSONArray pages = new JSONArray();
        JSONArray own = app.getJSONArray("pages");
        for (int i = 0; i < own.length(); i++) {
            pages.put(new JSONObject().put("page_id", own.getJSONObject(i).getInt("id"))
                    .put("page_name", own.getJSONObject(i).getString("name")));
        }
        out.put("app_type_id", app.getInt("appType")).put("page_show_type", app.getInt("pageShowType"))
                .put("app_scanning_status", 1).put("app_message_status", 1)
                .put("app_backcolor", app.getString("backColor"))
                .put("app_login_cover_url", baseUrl + "/files/covers/" + app.getString("loginCover") + ".png")
                .put("app_login_page_status", 1).put("display_style", 1)
                .put("app_force_version", "").put("app_advice_version", app.getString("version")).put("app_update_status", 0)
                .put("and_share_url", baseUrl + "/share").put("app_search_status", 1)
                .put("app_search_tip_text", app.getString("searchTip")).put("rel_other_app_id", 0)
                .put("rel_other_page_id", 0).put("app_channel_status", 1).put("rel_other_company_id", 0)
                .put("page", pages).put("and_web_open_status", 1).put("app_html_domain", baseUrl + "/files/html")
                .put("config", new JSONObject().put("speedOss2Url", baseUrl));
    }

    private void page(String pageId, int userId, JSONObject out) throws JSONException {
        // "<app id>,<page id>" or the page id alone
        int id = toInt(pageId.substring(pageId.lastIndexOf(',') + 1));
        JSONObject page = null;
        JSONArray pages = app.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getJSONObject(i).getInt("id") == id) {
                page = pages.getJSONObject(i);
            }
        }
        if (page == null) {
            fail(out, 0, "pageId", "No such page");
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (c.getInt("page") == id) {
                list.put(channel(c, userId));
            }
        }
        out.put("page_name", page.getString("name")).put("rel_page_name", page.getString("name")).put("channel", list);
    }

    private JSONObject channel(JSONObject c, int userId) throws JSONException {
        JSONArray ids = c.getJSONArray("series");
        JSONArray list = new JSONArray();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            // a channel carries a series' first books, as many as a slider shows; the rest come by pages (72906)
            List<JSONObject> first = seriesBooks(series.get(ids.getInt(i)));
            list.put(series(series.get(ids.getInt(i)), userId)
                    .put("book", books(first.subList(0, Math.min(CHANNEL_BOOKS, first.size())), userId, 0)));
            all.append(i > 0 ? "," : "").append(ids.getInt(i));
        }
        JSONObject json = new JSONObject().put("channel_id", c.getInt("id")).put("company_id", app.getInt("companyId"))
                .put("company_identifier", app.getString("companyIdentifier"))
                .put("app_identifier", app.getString("appIdentifier")).put("channel_type_id", c.getInt("type"))
                .put("channel_name", c.getString("name")).put("channel_show_type", c.optInt("showType", 2)).put("channel_show_in_client", 1)
                .put("channel_order", c.getInt("order")).put("series_all", all.toString())
                .put("channel_identifier", "channel-" + c.getInt("id")).put("channel_show_num", c.optInt("showNum", 1))
                .put("phone_top_split", 0).put("s_pad_top_split", 0).put("h_pad_top_split", 0)
                .put("phone_inside_split", 0).put("s_pad_inside_split", 0).put("h_pad_inside_split", 0)
                .put("second_channel_name", "").put("view_count", 0).put("view_count_status", 0).put("show_style", 1)
                .put("series", list);
        JSONArray cats = c.optJSONArray("categories");
        if (cats != null) {
            JSONArray category = new JSONArray();
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                JSONArray children = cat.optJSONArray("children");
                JSONArray child = new JSONArray();
                for (int j = 0; children != null && j < children.length(); j++) {
                    int childId = children.getJSONObject(j).getInt("id");
                    int count = categoryBooks(childId, false).size();
                    child.put(new JSONObject().put("category_id", childId).put("category_text", categoryNames.get(childId))
                            .put("book_count", count).put("open_book_count", count).put("child_order", j + 1));
                }
                int count = categoryBooks(cat.getInt("id"), false).size();
                category.put(new JSONObject().put("category_id", cat.getInt("id")).put("category_text", cat.getString("name"))
                        .put("book_count", count).put("open_book_count", count).put("category_order", i + 1)
                        .put("child", child));
            }
            json.put("cat", new JSONObject().put("display_style", 1).put("category_cover", "").put("category", category));
        }
        return json;
    }

    private JSONObject series(JSONObject s, int userId) throws JSONException {
        StringBuilder all = new StringBuilder();
        for (JSONObject b : seriesBooks(s)) {
            all.append(all.length() > 0 ? "," : "").append(b.getInt("id"));
        }
        double price = s.optDouble("price", 0);
        return new JSONObject().put("series_id", s.getInt("id")).put("series_identifier", s.getString("identifier"))
                .put("company_id", app.getInt("companyId")).put("company_identifier", app.getString("companyIdentifier"))
                .put("series_name", s.getString("name")).put("series_short_name", s.optString("short"))
                .put("series_type_id", s.optInt("type", 1)).put("series_cover_pad_x_url", "cover.png")
                .put("series_cover_pad_y_url", "cover.png").put("series_thumhmail_url", "thumb.png")
                .put("series_use", 0).put("series_real_price", price).put("series_base_price", price).put("series_url", "")
                .put("channel_cover_url", "cover.png").put("book_all", all.toString())
                .put("series_update_time", s.optLong("updated")).put("series_intr", s.optString("intro"))
                .put("series_page_id", s.optInt("page")).put("book", books(seriesBooks(s), userId, 0)).put("web", news(s))
                .put("period_e_book", new JSONArray().put(period(2, s, userId)));
    }

    // The series' news (web units of service type 6), each with its likes.
    private JSONArray news(JSONObject s) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray own = s.optJSONArray("web");
        for (int i = 0; own != null && i < own.length(); i++) {
            JSONObject w = own.getJSONObject(i);
            list.put(new JSONObject().put("id", w.getInt("id")).put("series_id", s.getInt("id")).put("web_order", i + 1)
                    .put("web_service_type", 6).put("web_service_id", w.getInt("id")).put("web_style", 1)
                    .put("cmn_title", w.getString("title")).put("cmn_title_show_in_client", 1).put("cmn_describe", w.optString("describe"))
                    .put("cmn_source", app.getString("companyName")).put("web_create", s.optLong("updated"))
                    .put("web_access_url", baseUrl + "/files/html/news-" + w.getInt("id") + ".html")
                    .put("cmn_fun", new JSONObject().put("likes", 1).put("likes_cnt", w.optInt("likes"))));
        }
        return list;
    }

    // form 0: as in lists; 1: the detail page; 2: the package the viewer loads.
    private JSONObject book(JSONObject b, int userId, int form) throws JSONException {
        int id = b.getInt("id");
        double price = b.optDouble("price", 0);
        JSONObject json = new JSONObject().put("book_id", id).put("book_identifier", b.getString("identifier"))
                .put("company_id", app.getInt("companyId")).put("company_identifier", app.getString("companyIdentifier"))
                .put("book_name", b.getString("name")).put("book_short_name", b.getString("name"))
                .put("book_author", b.optString("author")).put("book_copyright", app.getString("companyName"))
                .put("book_charge", b.optInt("charge", 1)).put("book_cover_url", "cover")
                .put("book_real_price", price).put("book_base_price", price).put("book_intr", b.optString("intro"))
                .put("update_time", b.optLong("updated")).put("book_page", b.optInt("pages"))
                .put("book_discount_start", 0).put("book_discount_end", 0).put("book_discount_price", price)
                .put("book_trial", b.optInt("trial")).put("book_type", b.optInt("type")).put("book_view_type", 0)
                .put("period_e_book", new JSONArray().put(period(1, b, userId)));
        if (form == 1) {
            JSONObject s = seriesOf(id);
            int sold = 0;
            for (Order o : orders.values()) {
                sold += o.paidAt >= 0 && o.itemType == 1 && o.itemId == id ? 1 : 0;
            }
            json.put("book_isbn", "HB-" + id).put("book_label", app.getString("companyName"))
                    .put("book_open_time", b.optLong("updated")).put("category_id", b.optInt("category"))
                    .put("category_text", String.valueOf(categoryNames.get(b.optInt("category"))))
                    .put("book_size", bookPackage(b).length).put("saled", sold).put("visited", 0)
                    .put("book_word_count", b.optInt("words"))
                    .put("is_exist_buy_series", s != null && paidOrder(userId, periodId(2, s)) != null ? 2 : 1);
        } else if (form == 2) {
            json.put("book_size", bookPackage(b).length).put("book_bgm_update_time", b.optLong("updated"))
                    .put("book_display", 0).put("book_menu_visible", 1).put("book_question_font_size", 0)
                    .put("book_parse_file_name", parseFiles(b)).put("book_width", b.optInt("width", 768))
                    .put("book_height", b.optInt("height", 1024)).put("book_bgm", 0).put("book_bgm_start", "")
                    .put("book_bgm_end", "").put("book_bgm_loop", 0).put("book_page_bgm_loop", 0)
                    .put("book_orientation", 0).put("book_type_setting", 0).put("book_page_show_type", 0)
                    .put("ppt_page_show_type", 0);
        }
        if (form > 0 && b.has("lessons")) {
            courses.describe(json, b, app.getString("companyIdentifier"));
        }
        return json;
    }

    // The package's file names: defaults by format, then the book's own "files".
    private JSONObject parseFiles(JSONObject b) throws JSONException {
        JSONObject files = b.optInt("type") == 1
                ? epubBooks.names(b)
                : pdfBooks.names(b).put("media_nm", "media.zip");
        JSONObject own = b.optJSONObject("files");
        for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            files.put(key, own.get(key));
        }
        return files;
    }

    // One purchase option per book (item type 1) or series (2); payed 2 once the user's order for
    // it is paid.
    private JSONObject period(int itemType, JSONObject item, int userId) throws JSONException {
        int id = periodId(itemType, item);
        int days = item.optInt("days");
        JSONObject json = new JSONObject().put("id", id).put("item_id", item.getInt("id")).put("item_type", itemType)
                .put("is_active", 1).put("use_period_status", days > 0 ? 1 : 0).put("use_period", days)
                .put("pre_sale_start", 0).put("pre_sale_end", 0);
        Order paid = paidOrder(userId, id);
        json.put("payed", paid != null ? 2 : 1);
        if (paid != null) {
            json.put("buy_time", paid.paidAt).put("buy_period_start", paid.paidAt).put("buy_period", paid.until());
        }
        return json;
    }

    // Free books are open to all, member-free ones to members, paid ones once the book or its
    // series is paid for.
    private boolean readable(JSONObject b, int userId) throws JSONException {
        int charge = b.optInt("charge", 1);
        JSONObject user = users.get(userId);
        JSONObject s = seriesOf(b.getInt("id"));
        boolean paid = paidOrder(userId, periodId(1, b)) != null || s != null && paidOrder(userId, periodId(2, s)) != null;
        return charge == 1 || charge == 4 || charge == 2 && user != null && user.optInt("type", 1) != 2 || paid;
    }

    private static int periodId(int itemType, JSONObject item) throws JSONException {
        return itemType * 100000 + item.getInt("id");
    }

    private void bookDetail(JSONObject dt, int userId, JSONObject out) throws JSONException {
        JSONObject b = find(books, dt.optInt("bookId"), dt.optString("bookIdentifier"));
        if (b == null) {
            fail(out, 4012, "bookId", "No such book");
            return;
        }
        JSONObject s = seriesOf(b.getInt("id"));
        List<JSONObject> relevant = s == null ? new ArrayList<>() : seriesBooks(s);
        relevant.remove(b);
        out.put("book", book(b, userId, 1)).put("relevant", books(relevant, userId, 0));
    }

    private void seriesDetail(JSONObject dt, int userId, JSONObject out) throws JSONException {
        JSONObject s = find(series, dt.optInt("seriesId"), dt.optString("seriesIdentifier"));
        if (s == null) {
            fail(out, 0, "seriesId", "No such series");
            return;
        }
        out.put("series", series(s, userId)).put("book", books(seriesBooks(s), userId, 0));
    }

    private void updatedBooks(JSONObject dt, int userId, JSONObject out) throws JSONException {
        JSONArray asked = new JSONArray(dt.optString("list", "[]"));
        List<JSONObject> changed = new ArrayList<>();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject b = books.get(asked.getJSONObject(i).optInt("bookId"));
            if (b != null && b.optLong("updated") > asked.getJSONObject(i).optLong("time")) {
                changed.add(b);
            }
        }
        out.put("book", books(changed, userId, 0));
    }

    private void login(JSONObject dt, String device, JSONObject out) throws JSONException {
        JSONObject u = byAccount(dt.optString("account"));
        if (u == null) {
            fail(out, 1101, "account", "No account with that name");
        } else if (!dt.optString("password").equals(u.optString("password", null))) {
            fail(out, 1102, "password", "Wrong password");
        } else {
            out.put("user", user(signIn(u, device)));
        }
    }

    // A new session of the member, made from the device whose token the request carried; the
    // member's earlier session ends.
    private static JSONObject signIn(JSONObject u, String device) throws JSONException {
        return u.put("token", UUID.randomUUID().toString()).put("device", device);
    }

    // A QQ openid already bound to a member signs that member in, unless the member is signed in
    // on another device: then 1216 asks to end that session. Otherwise 4013 asks for a phone;
    // with one (72922) the openid is bound to a new member with that phone. A member's phone is
    // refused: the app sends no code that shows the phone is the caller's.
    private void thirdLogin(JSONObject dt, boolean bind, String device, JSONObject out) throws JSONException {
        String openId = dt.optString("thirdUserToken");
        String phone = dt.optString("pn");
        JSONObject u = null;
        for (JSONObject one : users.values()) {
            u = !openId.isEmpty() && openId.equals(one.optString("openid")) ? one : u;
        }
        if (openId.isEmpty()) {
            fail(out, 0, "thirdUserToken", "No third-party user");
            return;
        }
        if (u == null && bind && !phone.isEmpty()) {
            for (JSONObject one : users.values()) {
                if (phone.equals(one.optString("phone"))) {
                    fail(out, 1103, "pn", "That phone belongs to a member");
                    return;
                }
            }
            int id = nextUserId++;
            u = new JSONObject().put("id", id).put("type", dt.optInt("userType", 1)).put("account", phone)
                    .put("phone", phone).put("nickname", dt.optString("nickname"))
                    .put("sex", dt.optInt("sex")).put("province", dt.optInt("province")).put("openid", openId);
            users.put(id, u);
        }
        if (u == null) {
            fail(out, 4013, "pn", "Bind a phone number first");
        } else if (u.has("token") && !device.equals(u.getString("token")) && !device.equals(u.optString("device"))) {
            out.put("status", 1216).put("user", user(u).put("user_login_token", ""));
        } else {
            out.put("user", user(signIn(u, device)));
        }
    }

    // Changes the fields sent (birthday, province, sex, nickname) of the signed-in member.
    private void updateProfile(JSONObject dt, int userId, JSONObject out) throws JSONException {
        JSONObject u = users.get(userId);
        if (u == null || u.optInt("type", 1) == 2) {
            fail(out, 0, "userId", "Sign in to change the profile");
            return;
        }
        for (String key : new String[]{"birthday", "province", "sex"}) {
            if (dt.has(key)) {
                u.put(key, dt.getLong(key));
            }
        }
        if (!dt.optString("nickname").isEmpty()) {
            u.put("nickname", dt.getString("nickname"));
        }
        out.put("user", user(u));
    }

    // messages.json: those sent after the client's time, to everyone or to this member.
    private void messages(long since, int userId, JSONObject out) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getLong("sent") > since && addressedTo(m, userId)) {
                // a message may hand over a series, which the app puts on the member's shelf
                JSONObject s = series.get(m.optInt("series"));
                list.put(new JSONObject().put("message_id", m.getInt("id")).put("message_title", m.getString("title"))
                        .put("message_content", m.getString("content")).put("send_time", m.getLong("sent"))
                        .put("accessory_type_id", s == null ? 0 : 2).put("accessory_content", "").put("code_str", "")
                        .put("has_bookshelf", s == null ? 0 : 1).put("series", s == null ? null : series(s, userId)));
            }
        }
        out.put("message", list);
    }

    // services.json: the services open to everyone or to this member.
    private void services(int userId, JSONObject out) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            if (addressedTo(s, userId)) {
                list.put(new JSONObject().put("service_id", s.getInt("id")).put("service_type", s.getInt("type"))
                        .put("cmn_title", s.getString("title")).put("cmn_describe", s.optString("describe"))
                        .put("url", baseUrl + "/files/html/" + s.getString("page")).put("signed_time", s.getLong("signed")));
            }
        }
        out.put("list", list);
    }

    // An item without "to" is for everyone; otherwise for the member ids listed.
    private static boolean addressedTo(JSONObject item, int userId) throws JSONException {
        JSONArray to = item.optJSONArray("to");
        for (int i = 0; to != null && i < to.length(); i++) {
            if (to.getInt(i) == userId) {
                return true;
            }
        }
        return to == null;
    }

    private void register(JSONObject dt, JSONObject out) throws JSONException {
        String account = dt.optString("account");
        if (account.isEmpty() || dt.optString("password").isEmpty()) {
            fail(out, 1100, "account", "Account and password are needed");
        } else if (byAccount(account) != null) {
            fail(out, 1103, "account", "That account is already registered");
        } else {
            int id = nextUserId++;
            users.put(id, new JSONObject().put("id", id).put("account", account)
                    .put("password", dt.optString("password")).put("nickname", account.split("@")[0]));
        }
    }

    private void order(JSONObject dt, int userId, JSONObject out) throws JSONException {
        JSONObject u = users.get(userId);
        int periodId = dt.optInt("ip_id");
        int itemType = periodId > 0 ? periodId / 100000 : dt.optInt("itemType");
        JSONObject item = (itemType == 2 ? series : books).get(periodId > 0 ? periodId % 100000 : dt.optInt("itemId"));
        if (u == null || u.optInt("type", 1) == 2) {
            fail(out, 0, "userId", "Sign in to buy");
            return;
        }
        if (item == null) {
            fail(out, 0, "itemId", "No such item");
            return;
        }
        Order order = paidOrder(userId, periodId(itemType, item));
        if (order != null) {
            out.put("status", 4005).put("buy_time", order.paidAt).put("buy_period_start", order.paidAt)
                    .put("buy_period", order.until());
        } else {
            order = new Order("HB" + (100001 + orders.size()), userId, itemType, item, dt.optInt("payMethod"), now());
            orders.put(order.no, order);
        }
        // What a payment provider needs: the order fields, signed with a digest of them.
        String params = "partner=" + app.getString("companyIdentifier") + "&out_trade_no=" + order.no
                + "&subject=" + item.getString("name") + "&total_fee=" + order.price + "&notify_url=" + baseUrl + "/notify";
        out.put("orderNo", order.no).put("price", order.price).put("payed", order.paidAt >= 0 ? 2 : 1)
                .put("timeStamp", order.created).put("payMethod", order.payMethod)
                .put("subject", item.getString("name")).put("body", item.optString("intro"))
                .put("partnerId", app.getString("companyIdentifier")).put("sellerId", "pay@" + app.getString("companyIdentifier") + ".example")
                .put("service", "mobile.securitypay.pay").put("charset", "utf-8").put("signType", "RSA")
                .put("notifyUrl", baseUrl + "/notify").put("paymentType", "1").put("itBPay", "30m")
                .put("paramStr", params).put("signStr", sha256(params)).put("noncestr", sha256(order.no).substring(0, 32))
                .put("prepayId", "wx" + order.no).put("packageStr", "Sign=WXPay");
    }

    private void records(int userId, JSONObject out) throws JSONException {
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (o.userId == userId && o.paidAt >= 0) {
                JSONObject item = (o.itemType == 2 ? series : books).get(o.itemId);
                list.put(new JSONObject().put("item_buy_company_id", app.getInt("companyId")).put("item_id", o.itemId)
                        .put("item_identifier", item.getString("identifier")).put("item_company_id", app.getInt("companyId"))
                        .put("item_company_identifier", app.getString("companyIdentifier")).put("item_type", o.itemType)
                        .put("item_name", item.getString("name")).put("item_cover", "cover")
                        .put("item_author", item.optString("author"))
                        .put("item_category", String.valueOf(categoryNames.get(item.optInt("category"))))
                        .put("item_buy_time", o.paidAt).put("item_book_type", item.optInt("type"))
                        .put("item_buy_period_id", o.periodId).put("item_valid_status", o.days > 0 ? 1 : 0)
                        .put("item_valid_period", o.days).put("item_is_active", 1).put("item_valid_start", 0)
                        .put("item_valid_end", 0).put("item_buy_period_start", o.paidAt).put("item_buy_period", o.until()));
            }
        }
        out.put("record", list);
    }

    // Each code in codes.json grants its items to the signed-in member as paid orders. An entry's
    // status: 1 granted, 4005 all its items held already, 4006 no such code.
    private void activate(String codeList, int userId, JSONObject out) throws JSONException {
        JSONObject u = users.get(userId);
        if (u == null || u.optInt("type", 1) == 2) {
            fail(out, 0, "userId", "Sign in to activate");
            return;
        }
        JSONArray ret = new JSONArray();
        for (String code : codeList.split(",")) {
            JSONArray items = codes.get(code.trim());
            JSONObject entry = new JSONObject().put("code", code.trim()).put("status", items == null ? 4006 : 4005);
            JSONArray buyRecords = new JSONArray();
            for (int i = 0; items != null && i < items.length(); i++) {
                int itemType = items.getJSONObject(i).getInt("type");
                JSONObject item = (itemType == 2 ? series : books).get(items.getJSONObject(i).getInt("id"));
                Order order = paidOrder(userId, periodId(itemType, item));
                if (order == null) {
                    order = new Order("AC" + (100001 + orders.size()), userId, itemType, item, 0, now());
                    order.paidAt = order.created;
                    orders.put(order.no, order);
                    entry.put("status", 1);
                }
                if (i == 0) {
                    JSONObject s = itemType == 1 ? seriesOf(item.getInt("id")) : null;
                    entry.put("itemPeriodId", order.periodId)
                            .put("is_exist_buy_series", s != null && paidOrder(userId, periodId(2, s)) != null ? 2 : 1);
                }
                buyRecords.put(new JSONObject().put("buy_company_id", app.getInt("companyId")).put("buy_item_id", order.itemId)
                        .put("item_identifier", item.getString("identifier")).put("company_id", app.getInt("companyId"))
                        .put("company_identifier", app.getString("companyIdentifier")).put("buy_item", itemType)
                        .put("buy_period_id", order.periodId).put("buy_period_status", order.days > 0 ? 1 : 0)
                        .put("use_period", order.days).put("is_active", 1).put("buy_time", order.paidAt)
                        .put("pre_sale_start", 0).put("pre_sale_end", 0).put("buy_period_start", order.paidAt)
                        .put("buy_period", order.until()));
            }
            ret.put(entry.put("buyRecords", buyRecords));
        }
        out.put("userId", userId).put("ret", ret);
    }

    // The zip BookLoader unpacks: link styles, page music, contents, links and media of the book.
    private byte[] bookPackage(JSONObject b) throws JSONException {
        int id = b.getInt("id");
        JSONArray menu = new JSONArray();
        JSONArray contents = b.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject entry = contents.getJSONObject(i);
            menu.put(new JSONObject().put("menu_book_id", id).put("menu_level", entry.optInt("level", 1))
                    .put("menu_page", entry.getInt("page")).put("menu_order", i + 1).put("menu_value", entry.getString("title")));
        }
        JSONObject links = new JSONObject();
        JSONArray styles = new JSONArray();
        JSONArray own = b.optJSONArray("links");
        // A link's place goes in millionths of the page; the content gives it in page points.
        long width = b.optInt("width", 768);
        long height = b.optInt("height", 1024);
        for (int i = 0; own != null && i < own.length(); i++) {
            JSONObject link = own.getJSONObject(i);
            String type = String.valueOf(link.getInt("show"));
            if (!links.has(type)) {
                links.put(type, new JSONArray());
                styles.put(new JSONObject().put("link_book_id", id).put("link_type", link.getInt("show"))
                        .put("link_display", 1).put("link_blink", 0).put("link_border_color", app.getString("backColor").substring(1))
                        .put("link_fill_color", app.getString("backColor").substring(1)).put("link_border_opacity", 100)
                        .put("link_fill_opacity", 20));
            }
            links.getJSONArray(type).put(new JSONObject().put("link_id", id * 100 + i + 1).put("link_book_id", id)
                    .put("link_page", link.getInt("page")).put("link_position_x", link.getInt("x") * 1000000L / width)
                    .put("link_position_y", link.getInt("y") * 1000000L / height).put("link_position_w", link.getInt("w") * 1000000L / width)
                    .put("link_position_h", link.getInt("h") * 1000000L / height).put("link_image_show_icon", 0)
                    .put("link_show_type", link.getInt("show")).put("link_show_value", link.optString("label"))
                    .put("link_event_type", link.getInt("event")).put("link_event_value", link.getString("value"))
                    .put("link_font_color", "#000000").put("link_font_size", 14).put("link_order", i + 1));
        }
        JSONArray media = new JSONArray();
        JSONArray files = b.optJSONArray("media");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            media.put(new JSONObject().put("media_book_id", id).put("media_id", id * 100 + i + 1)
                    .put("media_type", file.getInt("type")).put("media_file", file.getString("file"))
                    .put("media_size", new File(dir, "books/" + b.getString("identifier") + "/" + file.getString("file")).length())
                    .put("media_subtitle_file", file.optString("subtitle")));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            putEntry(zip, "linkSetting.txt", styles.toString());
            putEntry(zip, "pageBgm.txt", "[]");
            putEntry(zip, "menu.txt", menu.toString());
            putEntry(zip, "link.txt", links.toString());
            putEntry(zip, "media.txt", media.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // Stored with its sizes up front, so the archive has no data descriptors.
    private static void putEntry(ZipOutputStream zip, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private JSONArray books(List<JSONObject> list, int userId, int page) throws JSONException {
        int from = page > 1 ? (page - 1) * PAGE_SIZE : 0;
        int to = page > 0 ? Math.min(list.size(), from + PAGE_SIZE) : list.size();
        JSONArray json = new JSONArray();
        for (int i = from; i < to; i++) {
            json.put(book(list.get(i), userId, 0));
        }
        return json;
    }

    private List<JSONObject> seriesBooks(JSONObject s) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = s.getJSONArray("books");
        for (int i = 0; i < ids.length(); i++) {
            list.add(books.get(ids.getInt(i)));
        }
        return list;
    }

    private JSONObject seriesOf(int bookId) throws JSONException {
        for (JSONObject s : series.values()) {
            for (JSONObject b : seriesBooks(s)) {
                if (b.getInt("id") == bookId) {
                    return s;
                }
            }
        }
        return null;
    }

    // Books in the category, and in its children unless onlyNode.
    private List<JSONObject> categoryBooks(int categoryId, boolean onlyNode) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : books.values()) {
            int category = b.optInt("category");
            if (category == categoryId || !onlyNode && Integer.valueOf(categoryId).equals(categoryParents.get(category))) {
                list.add(b);
            }
        }
        return list;
    }

    private List<JSONObject> search(String keyword) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String word = keyword.trim().toLowerCase();
        for (JSONObject b : books.values()) {
            if (!word.isEmpty() && (b.getString("name") + "\n" + b.optString("author")).toLowerCase().contains(word)) {
                list.add(b);
            }
        }
        return list;
    }

    // Items named in a key list: a JSON array (sent as a string) of objects with the id under idKey.
    private static List<JSONObject> byKeys(Map<Integer, JSONObject> items, String keyList, String idKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray keys = new JSONArray(keyList.isEmpty() ? "[]" : keyList);
        for (int i = 0; i < keys.length(); i++) {
            JSONObject item = items.get(keys.getJSONObject(i).optInt(idKey));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    private static JSONObject find(Map<Integer, JSONObject> items, int id, String identifier) throws JSONException {
        return items.containsKey(id) ? items.get(id) : byIdentifier(items, identifier);
    }

    private static JSONObject byIdentifier(Map<Integer, JSONObject> items, String identifier) throws JSONException {
        for (JSONObject item : items.values()) {
            if (item.getString("identifier").equals(identifier)) {
                return item;
            }
        }
        return null;
    }

    // The member (or guest) whose session token this is, or null.
    private JSONObject byToken(String token) {
        for (JSONObject u : users.values()) {
            if (!token.isEmpty() && token.equals(u.optString("token"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject byAccount(String account) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.optInt("type", 1) != 2 && u.getString("account").equalsIgnoreCase(account)) {
                return u;
            }
        }
        return null;
    }

    // The guest member (type 2) of the install with this token; a new one for a new install.
    private JSONObject guest(String token) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.optInt("type", 1) == 2 && !token.isEmpty() && token.equals(u.optString("token"))) {
                return u;
            }
        }
        int id = nextUserId++;
        JSONObject guest = new JSONObject().put("id", id).put("type", 2).put("account", "").put("nickname", "Guest " + id)
                .put("token", token.isEmpty() ? UUID.randomUUID().toString() : token);
        users.put(id, guest);
        return guest;
    }

    private static JSONObject user(JSONObject u) throws JSONException {
        int id = u.getInt("id");
        String account = u.getString("account");
        return new JSONObject().put("user_id", id).put("user_type", u.optInt("type", 1)).put("user_sex", u.optInt("sex"))
                .put("user_birthday", u.optLong("birthday")).put("balance", u.optDouble("balance", 0))
                .put("user_identifier", "user-" + id).put("user_login_token", u.optString("token"))
                .put("user_nickname", u.optString("nickname")).put("user_account", account)
                .put("user_pn", u.optString("phone")).put("user_mail", account.contains("@") ? account : "")
                .put("user_logo_url", "").put("user_province_id", u.optInt("province"));
    }

    private Order paidOrder(int userId, int periodId) {
        for (Order o : orders.values()) {
            if (o.userId == userId && o.periodId == periodId && o.paidAt >= 0) {
                return o;
            }
        }
        return null;
    }

    private static void fail(JSONObject out, int status, String field, String message) throws JSONException {
        out.put("status", status).put("message", message).put("errorMessage", new JSONObject().put(field, status));
    }

    // X-DT is plain JSON, or URL-encoded JSON on the signed path.
    private static JSONObject data(String dt) {
        try {
            if (dt != null && !dt.trim().startsWith("{")) {
                dt = URLDecoder.decode(dt, "UTF-8");
            }
            return dt == null ? new JSONObject() : new JSONObject(dt);
        } catch (UnsupportedEncodingException | JSONException e) {
            return new JSONObject();
        }
    }

    private static String encode(String json) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(bytes)) {
            zlib.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void index(JSONArray list, Map<Integer, JSONObject> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            into.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
    }

    private static JSONArray optionalList(File file) throws IOException, JSONException {
        return new JSONArray(file.isFile() ? read(file) : "[]");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static final class Order {
        final String no;
        final int userId;
        final int itemType;
        final int itemId;
        final int periodId;
        final int days;
        final int payMethod;
        final double price;
        final long created;
        long paidAt = -1;

        Order(String no, int userId, int itemType, JSONObject item, int payMethod, long created) throws JSONException {
            this.no = no;
            this.userId = userId;
            this.itemType = itemType;
            this.itemId = item.getInt("id");
            this.periodId = periodId(itemType, item);
            this.days = item.optInt("days");
            this.payMethod = payMethod;
            this.price = item.optDouble("price", 0);
            this.created = created;
        }

        // End of the paid period: days from payment, or for good.
        long until() {
            return days > 0 ? paidAt + days * 86400L : 9999999999L;
        }
    }

    synchronized void publish(int seriesId, int bookId) {
        try {
            series.get(seriesId).getJSONArray("books").put(bookId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized void offerVersion(String version) {
        try {
            app.put("version", version);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
