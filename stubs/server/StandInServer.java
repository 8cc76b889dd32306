package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (not available here): a small HTTP server on 127.0.0.1 at a free
 * port. A request's X-* keys come from its headers (Volley), its multipart or urlencoded form
 * fields (HttpTransport) or its query; X-F picks the answer (see Answers). Paths under /files/
 * serve covers, book packages and the content's files; a PUT under /statistic/ keeps a
 * statistics file.
 */
public class StandInServer {
    private final Answers answers;
    private HttpServer http;
    private ExecutorService pool;

    // Content from stubs/server/content under the working directory (the project root in tests).
    public StandInServer() {
        this(new File(System.getProperty("user.dir"), "stubs/server/content"));
    }

    public StandInServer(File contentDir) {
        answers = new Answers(contentDir);
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        answers.baseUrl = baseUrl();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    // "http://127.0.0.1:<port>", with no trailing slash.
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // What the payment provider would do: marks the order paid. False for an unknown or paid order.
    public boolean markOrderPaid(String orderNo) {
        return answers.markOrderPaid(orderNo);
    }

    // The statistics files the app has sent (StatsUploader), by name: each a JSON array of records.
    public Map<String, String> statistics() {
        return answers.statistics();
    }

    // What a slow network would do to a book's download (a test's own call): the files fetched
    // in ranges are sent once let go.
    public void holdDownloads() {
        downloadsHeld = new CountDownLatch(1);
    }

    public void letDownloadsGo() {
        downloadsHeld.countDown();
    }

    private volatile CountDownLatch downloadsHeld = new CountDownLatch(0);

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = answers.file(path.substring("/files/".length()));
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = path.endsWith(".zip") ? "application/zip" : Answers.isImage(path) ? "image/png" : "application/octet-stream";
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null && range.startsWith("bytes=")) {
                        downloadsHeld.await();
                        sendRange(ex, type, file, range.substring("bytes=".length()).split("-", -1));
                    } else {
                        send(ex, 200, type, file);
                    }
                }
            } else if (path.startsWith("/vod.")) {
                // The Aliyun VOD service's stand-in (the player SDK stand-in's serviceBase points here).
                send(ex, 200, "application/json", answers.vod(readKeys(ex)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/statistic/") && ex.getRequestMethod().equals("PUT")) {
                boolean kept = answers.putStatistic(path.substring("/statistic/".length()), readAll(ex.getRequestBody()));
                send(ex, kept ? 201 : 400, "text/plain", (kept ? "stored" : "not a list of records").getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> keys = readKeys(ex);
                // The app builds the decryption key from these, so they come back with the body.
                for (String key : new String[]{"X-NO", "X-TS", "X-APPID", "X-UID"}) {
                    if (keys.containsKey(key)) {
                        ex.getResponseHeaders().set(key, keys.get(key));
                    }
                }
                send(ex, 200, "text/plain; charset=utf-8", answers.answer(keys).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // The bytes from..to of a file (both included; to may be left out for the end), as the app's
    // resumable downloads ask for them.
    private static void sendRange(HttpExchange ex, String type, byte[] file, String[] fromTo) throws IOException {
        int from = Integer.parseInt(fromTo[0]);
        int to = fromTo[1].isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(fromTo[1]), file.length - 1);
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        send(ex, 206, type, java.util.Arrays.copyOfRange(file, from, to + 1));
    }

    private static Map<String, String> readKeys(HttpExchange ex) throws IOException {
        Map<String, String> keys = new HashMap<>();
        addUrlEncoded(keys, ex.getRequestURI().getRawQuery());
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            if (header.getKey().regionMatches(true, 0, "X-", 0, 2) && !header.getValue().isEmpty()) {
                keys.put(header.getKey().toUpperCase(Locale.ROOT), header.getValue().get(0));
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            addMultipart(keys, body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        } else if (body.length > 0) {
            addUrlEncoded(keys, new String(body, StandardCharsets.UTF_8));
        }
        return keys;
    }

    private static void addUrlEncoded(Map<String, String> keys, String query) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                keys.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    // Text parts only (the "logo" file part is skipped). Read byte for byte as ISO-8859-1, then
    // each value is turned back into UTF-8 text.
    private static void addMultipart(Map<String, String> keys, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head || part.substring(0, head).contains("filename=")) {
                continue;
            }
            String value = part.substring(head + 4);
            // The line break before each boundary belongs to the boundary, not to the value.
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            keys.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // What publishing a book in a series would do: the series lists it after its others.
    public void publish(int seriesId, int bookId) {
        answers.publish(seriesId, bookId);
    }

    // What publishing a new build would do: the app settings suggest this version of the app.
    public void offerVersion(String version) {
        answers.offerVersion(version);
    }
}
