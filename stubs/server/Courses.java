/*
 * Serves course lesson lists, per-lesson media and a VOD-style video service. describe lists each
 * lesson with the keys both answers use. media builds a tone WAV or an MJPEG AVI on first request
 * and caches it per book and file name. credentials issues key pairs that vod later looks up to
 * check a call's signature. vod answers GetVideoPlayAuth, and accepts GetDownloadMode and
 * GetPlayInfo only with auth info that an earlier GetVideoPlayAuth for the same video produced.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's server (not available here): the courses of the content (books
 * with "lessons"), their lessons in the book answers, their media made here (a tone as a WAV for an
 * audio lesson, an MJPEG AVI for a video lesson), and a stand-in for the Aliyun VOD service that
 * serves a video course's lessons: the app's server issues STS credentials (72944), the service
 * takes calls signed with them and answers play auths (GetVideoPlayAuth), download modes
 * (GetDownloadMode) and streams (GetPlayInfo).
 */
final class Courses {
    // The VOD provider of a course whose lessons are videos on the VOD service.
    private static final int VOD_PROVIDER = 2;
    private static final int FPS = 4;

    private final Map<String, byte[]> made = new HashMap<>();
    // Issued secrets by access key id, and the video each issued auth info is for.
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> authVideos = new HashMap<>();

    static boolean isVideo(JSONObject b) {
        return "video".equals(b.optString("media"));
    }

    // The course's provider and its lessons, with the keys of the detail answer (folder/file nodes)
    // and of the package answer (lesson_*) alike.
    void describe(JSONObject json, JSONObject b, String company) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray own = b.getJSONArray("lessons");
        for (int i = 0; i < own.length(); i++) {
            JSONObject l = own.getJSONObject(i);
            int n = i + 1;
            boolean lyric = l.has("lyric");
            JSONObject files = new JSONObject();
            long size;
            if (isVideo(b)) {
                size = media(b, "lesson-" + n + ".avi").length;
                files.put("vid", vid(b, n)).put("vidio_image_url", "")
                        .put("info", new JSONArray().put(new JSONObject().put("fm", "avi").put("sz", size).put("df", "SD")
                                .put("w", 160).put("h", 120).put("enc", 0)));
            } else {
                size = media(b, "lesson-" + n + ".wav").length;
                files.put("audio_file_url", path(b, company, "lesson-" + n + ".wav"));
                if (lyric) {
                    files.put("audio_subtitle_url", path(b, company, l.getString("lyric")));
                }
            }
            list.put(new JSONObject().put("is_type", "file").put("id", b.getInt("id") * 100 + n).put("lesson_id", b.getInt("id") * 100 + n)
                    .put("name", l.getString("name")).put("lesson_name", l.getString("name")).put("lesson_order", n)
                    .put("parent_id", 0).put("level_num", 0).put("lesson_type", isVideo(b) ? 3 : 2)
                    .put("has_subtitle", lyric ? 1 : 0).put("lesson_has_subtitle", lyric ? 1 : 0)
                    .put("lesson_play_time", l.getInt("seconds")).put("lesson_size", size)
                    .put("lesson_width", isVideo(b) ? 160 : 0).put("lesson_height", isVideo(b) ? 120 : 0)
                    .put("lesson_file_url", files));
        }
        json.put("media_provider_id", isVideo(b) ? VOD_PROVIDER : 0).put("lesson", list);
    }

    // A lesson's media made here ("lesson-<n>.wav" or ".avi"), or null.
    synchronized byte[] media(JSONObject b, String name) throws JSONException {
        JSONArray lessons = b.optJSONArray("lessons");
        String key = b.getString("identifier") + "/" + name;
        if (lessons == null || !name.matches("lesson-\\d+\\.(wav|avi)")) {
            return null;
        }
        int n = Integer.parseInt(name.substring(7, name.indexOf('.')));
        if (n < 1 || n > lessons.length() || name.endsWith(".avi") != isVideo(b)) {
            return null;
        }
        if (!made.containsKey(key)) {
            int seconds = lessons.getJSONObject(n - 1).getInt("seconds");
            made.put(key, isVideo(b) ? avi(seconds, n) : wav(seconds, n));
        }
        return made.get(key);
    }

    // STS credentials for the member (72944 with a provider), as an STS service would issue them.
    synchronized JSONObject credentials() throws JSONException {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(id, secret);
        // Every issued key pair gets the same fixed expiration far ahead, and nothing here checks
        // it, unlike STS, whose temporary credentials lapse after a set duration.
        return new JSONObject().put("AccessKeyId", id).put("AccessKeySecret", secret)
                .put("SecurityToken", token(secret, id)).put("Expiration", "2099-01-01T00:00:00Z");
    }

    // A call to the VOD service: the query with its signature.
    synchronized String vod(Map<String, String> query, Map<Integer, JSONObject> books, String baseUrl, String company) throws JSONException {
        String requestId = UUID.randomUUID().toString();
        String secret = secrets.get(query.get("AccessKeyId"));
        // Only the key id and the HMAC are checked here. Aliyun's RPC services also reject a stale
        // Timestamp or a reused SignatureNonce, and for STS keys they require a valid
        // SecurityToken; this stub checks none of these.
        if (secret == null || !signed(query, secret)) {
            return error(requestId, "InvalidAccessKeyId.NotFound", "Specified access key is not found or the signature does not match.");
        }
        String videoId = query.get("VideoId");
        JSONObject b = null;
        int n = 0;
        for (JSONObject one : books.values()) {
            for (int i = 0; isVideo(one) && i < one.getJSONArray("lessons").length(); i++) {
                if (vid(one, i + 1).equals(videoId)) {
                    b = one;
                    n = i + 1;
                }
            }
        }
        if (b == null) {
            return error(requestId, "InvalidVideo.NotFound", "The video does not exist.");
        }
        JSONObject lesson = b.getJSONArray("lessons").getJSONObject(n - 1);
        JSONObject meta = new JSONObject().put("VideoId", videoId).put("Title", lesson.getString("name"))
                .put("CoverURL", baseUrl + "/" + path(b, company, "cover.png")).put("Duration", lesson.getInt("seconds"));
        if ("GetVideoPlayAuth".equals(query.get("Action"))) {
            JSONObject sts = credentials();
            String authInfo = token(sts.getString("AccessKeySecret"), videoId);
            // Auth info recorded here stays valid for good, and any AuthInfoTimeout in the call is
            // ignored, unlike VOD, whose play auths lapse after that timeout.
            authVideos.put(authInfo, videoId);
            JSONObject auth = new JSONObject().put("AccessKeyId", sts.getString("AccessKeyId"))
                    .put("AccessKeySecret", sts.getString("AccessKeySecret")).put("SecurityToken", sts.getString("SecurityToken"))
                    .put("AuthInfo", authInfo).put("Region", "cn-shanghai").put("PlayDomain", baseUrl).put("VideoMeta", meta);
            return new JSONObject().put("RequestId", requestId).put("VideoMeta", meta)
                    .put("PlayAuth", Base64.getEncoder().encodeToString(auth.toString().getBytes(StandardCharsets.UTF_8))).toString();
        }
        boolean authorized = videoId.equals(authVideos.get(query.get("AuthInfo")));
        if ("GetDownloadMode".equals(query.get("Action")) && authorized) {
            return new JSONObject().put("RequestId", requestId).put("DownloadMode", "on-normal").toString();
        }
        if ("GetPlayInfo".equals(query.get("Action")) && authorized) {
            String name = "lesson-" + n + ".avi";
            JSONObject stream = new JSONObject().put("PlayURL", baseUrl + "/" + path(b, company, name)).put("Definition", "SD")
                    .put("Format", "avi").put("Size", media(b, name).length).put("Duration", lesson.getInt("seconds"))
                    .put("Width", 160).put("Height", 120).put("Encrypt", 0).put("JobId", videoId + "-sd");
            return new JSONObject().put("RequestId", requestId).put("VideoBase", meta)
                    .put("PlayInfoList", new JSONObject().put("PlayInfo", new JSONArray().put(stream))).toString();
        }
        return error(requestId, "Forbidden", "The call is not allowed with these credentials.");
    }

    private static String vid(JSONObject b, int n) throws JSONException {
        return b.getString("identifier") + "-" + n;
    }

    private static String path(JSONObject b, String company, String name) throws JSONException {
        return "files/" + company + "/media/" + b.getString("identifier") + "/" + name;
    }

    // The signature Aliyun's RPC services check: HMAC-SHA1 over the sorted, encoded parameters.
    private static boolean signed(Map<String, String> query, String secret) {
        TreeMap<String, String> sorted = new TreeMap<>(query);
        String signature = sorted.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            canonical.append(canonical.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The string to sign is always built with GET, so a call signed for POST fails here,
        // whereas Aliyun's services sign with the request's own HTTP method.
        return signature != null && signature.equals(hmac(secret + "&", "GET&%2F&" + encode(canonical.toString())));
    }

    private static String error(String requestId, String code, String message) throws JSONException {
        return new JSONObject().put("RequestId", requestId).put("Code", code).put("Message", message).toString();
    }

    private static String token(String key, String text) {
        return hmac(key, text).replaceAll("[^A-Za-z0-9]", "");
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // 8 kHz mono 8-bit PCM: a tone a little higher for each lesson, softening within each second.
    static byte[] wav(int seconds, int n) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            double fade = 1 - (i % rate) / (double) rate;
            out.write(128 + (int) (100 * fade * Math.sin(2 * Math.PI * (220 + 110 * n) * i / rate)));
        }
        return out.toByteArray();
    }

    // A 160x120 MJPEG AVI at 4 frames a second: a solid colour per lesson, a bar growing with time.
    static byte[] avi(int seconds, int n) {
        int frames = seconds * FPS;
        List<byte[]> jpegs = new ArrayList<>();
        Color colour = Color.getHSBColor(n * 0.3f, 0.6f, 0.8f);
        for (int f = 0; f < frames; f++) {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.WHITE);
            g.fillRect(0, 100, 160 * (f + 1) / frames, 20);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", jpeg);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpegs.add(jpeg.toByteArray());
        }
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int largest = 0;
        for (byte[] jpeg : jpegs) {
            writeAscii(index, "00dc");
            writeInt(index, 0x10);
            writeInt(index, 4 + movi.size());
            writeInt(index, jpeg.length);
            writeAscii(movi, "00dc");
            writeInt(movi, jpeg.length);
            movi.write(jpeg, 0, jpeg.length);
            if (jpeg.length % 2 == 1) {
                movi.write(0);
            }
            largest = Math.max(largest, jpeg.length);
        }
        ByteArrayOutputStream strl = new ByteArrayOutputStream();
        writeAscii(strl, "strh");
        writeInt(strl, 56);
        writeAscii(strl, "vidsMJPG");
        for (int v : new int[]{0, 0, 0, 1, FPS, 0, frames, largest, -1, 0}) {
            writeInt(strl, v);
        }
        for (int v : new int[]{0, 0, 160, 120}) {
            writeShort(strl, v);
        }
        writeAscii(strl, "strf");
        writeInt(strl, 40);
        for (int v : new int[]{40, 160, 120}) {
            writeInt(strl, v);
        }
        writeShort(strl, 1);
        writeShort(strl, 24);
        writeAscii(strl, "MJPG");
        for (int v : new int[]{160 * 120 * 3, 0, 0, 0, 0}) {
            writeInt(strl, v);
        }
        ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
        writeAscii(hdrl, "avih");
        writeInt(hdrl, 56);
        for (int v : new int[]{1000000 / FPS, largest * FPS, 0, 0x10, frames, 0, 1, largest, 160, 120, 0, 0, 0, 0}) {
            writeInt(hdrl, v);
        }
        list(hdrl, "strl", strl.toByteArray());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAscii(body, "AVI ");
        list(body, "hdrl", hdrl.toByteArray());
        list(body, "movi", movi.toByteArray());
        writeAscii(body, "idx1");
        writeInt(body, index.size());
        body.write(index.toByteArray(), 0, index.size());
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        writeAscii(riff, "RIFF");
        writeInt(riff, body.size());
        riff.write(body.toByteArray(), 0, body.size());
        return riff.toByteArray();
    }

    private static void list(ByteArrayOutputStream out, String type, byte[] content) {
        writeAscii(out, "LIST");
        writeInt(out, 4 + content.length);
        writeAscii(out, type);
        out.write(content, 0, content.length);
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
