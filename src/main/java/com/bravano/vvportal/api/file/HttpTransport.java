/*
 * Sends blocking HTTP requests over HttpURLConnection and either returns the response body as text
 * or writes it to a file. Both entry points share configureConnection for timeouts and common
 * headers, then read a 200 response through decodeContent, which unwraps gzip or deflate bodies.
 * When the save path is non-empty, the body is streamed to disk and the literal "OK" is returned;
 * otherwise the body is read into one string. sendMultipart writes a multipart/form-data body of
 * text fields and file parts separated by a random boundary, and lets IOException escape. sendGet
 * instead appends the fields as a query string, optionally signed, and logs any exception and
 * returns an empty string.
 */
package com.bravano.vvportal.api.file;

import android.text.TextUtils;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util2.CloseUtil;
import com.bravano.vvportal.util2.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpTransport {

    /**
     * setRequestMethod receives these constants through toString, so each constant name must be
     * the exact HTTP verb.
     */
    static public enum HttpMethod {
        GET,
        POST,
    }

    /**
     * Both timeouts are in milliseconds (30 seconds each) and are static, so every request uses
     * them.
     */
    private static int connectTimeout = 30 * 1000;
    private static int readTimeout = 30 * 1000;

    /**
     * POST
     */
    public static String sendMultipart(final HttpRequest request, final String savePath) throws IOException {
        // Returns "OK" when a 200 body was saved to savePath, the body text when savePath is
        // empty, and "" for any other status; IOException from connecting, writing or reading goes
        // to the caller.
        BufferedReader bReader = null;
        HttpURLConnection conn = null;
        BufferedOutputStream bos = null;
        // A random UUID serves as the boundary, which makes it unlikely to occur inside a field
        // value or file bytes.
        String boundary = UUID.randomUUID().toString();
        try {
            /* create connection */
            URL u = new URL(request.getUrl());
            conn = openConnection(u);

            /* configure connection for post */
            configureConnection(conn, HttpMethod.POST, request.getHeaders());

            /* set boundary content-type */
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Every request property, including the multipart Content-Type above, must be set
            // before this call, because HttpURLConnection rejects header changes once connected.
            conn.connect();

            /* write post entity */
            if ((request.getFields() != null && request.getFields().size() > 0)
                    || (request.getFiles() != null && request.getFiles().size() > 0)) {
                // A body is written only when there is at least one field or file; with neither,
                // the POST goes out with no entity.
                OutputStream os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);

                writeMultipartBody(request.getFields(), request.getFileFieldName(), request.getFiles(), bos, boundary);

                // The flush pushes the buffered bytes to the connection before getResponseCode
                // finishes the exchange.
                bos.flush();
            }

            /* Http response check */
            int responseCode = conn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, yields
            // "".
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream is = conn.getInputStream();

                // The Content-Encoding header decides how decodeContent unpacks the body, which
                // matters because Accept-Encoding below asks for gzip or deflate.
                String contentEncoding = conn.getContentEncoding();
                if (!TextUtils.isEmpty(savePath)) {
                    BufferedInputStream bis = new BufferedInputStream(decodeContent(contentEncoding, is));
                    FileUtil.writeStreamToFile(bis, savePath);
                    return "OK";
                } else {
                    bReader = new BufferedReader(new InputStreamReader(decodeContent(contentEncoding, is)));
                    return readAll(bReader);
                }

            } else {
                return "";
            }

        } finally {
            CloseUtil.close(conn);
            CloseUtil.close(bos);
            CloseUtil.close(bReader);
        }
    }

    /**
     * Configures timeouts, common headers and the request method
     */
    private static void configureConnection(HttpURLConnection conn, HttpMethod method, Map<String, String> headers) throws ProtocolException {
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        conn.setRequestProperty("Cache-Control", "no-cache");
        // Caller headers are applied after the defaults, so a caller header with the same name,
        // for example Accept, replaces the default value.
        if (null != headers && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        conn.setRequestMethod(method.toString());
        // Output is enabled only for POST, because turning on doOutput for a GET makes
        // HttpURLConnection send it as a POST.
        if (HttpMethod.POST == method) {
            conn.setDoOutput(true);
            conn.setDoInput(true);
        }
    }

    /**
     * GET
     */
    public static String sendGet(final HttpRequest request, final String savePath) {
        // The result stays "" for a non-200 status and for any exception caught below.
        String result = "";
        HttpURLConnection conn = null;
        BufferedReader bReader = null;
        BufferedInputStream bis = null;
        InputStream is;
        try {
            /* create connection */
            String url = buildUrl(request.getUrl(), request.getFields(), request.getSigner()); //拼接查询字符串
            URL u = new URL(url);
            conn = openConnection(u);
            /* configure */
            configureConnection(conn, HttpMethod.GET, request.getHeaders());

            conn.connect();
            int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                is = conn.getInputStream();
                String contentEncoding = conn.getContentEncoding();

                if (TextUtils.isEmpty(savePath)) {
                    bReader = new BufferedReader(new InputStreamReader(decodeContent(contentEncoding, is)));
                    result = readAll(bReader);
                } else {
                    bis = new BufferedInputStream(decodeContent(contentEncoding, is));
                    FileUtil.writeStreamToFile(bis, savePath);
                    result = "OK";
                }
            }
        } catch (Exception e) {
            // Every exception is caught here, including the RuntimeException from decodeContent,
            // so a failed GET reaches the caller only as the empty result.
            ErrorLogger.log(e);
        } finally {
            CloseUtil.close(bis);
            CloseUtil.close(bReader);
            CloseUtil.close(conn);
        }
        return result;
    }

    private static String buildUrl(final String url, final Map<String, String> formData, UrlSigner signer) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(url) ||
                formData == null ||
                formData.size() == 0) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        if (!url.endsWith("?")) {
            builder.append("?");
        }
        String query = buildQuery(formData);
        // A signer's result replaces the query built above entirely; the signer receives the URL
        // with its trailing "?" and the raw, unencoded fields.
        if (signer != null) {
            query = signer.sign(builder.toString(), formData);
        }
        builder.append(query);

        return builder.toString();
    }

    /**
     * Joins the non-null values as key=value pairs in map iteration order, URL-encoding only the
     * values, and then cuts the last character (the trailing "&"), e.g. {a="1", b="x y"} gives
     * "a=1&b=x+y".
     */
    private static String buildQuery(final Map<String, String> formData) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        for (String key : formData.keySet()) {
            if (formData.get(key) != null) {
                builder.append(key)
                        .append("=")
                        .append(URLEncoder.encode(formData.get(key), "UTF-8"))
                        .append("&");
            }
        }
        return builder.substring(0, builder.length() - 1);
    }

    private static String readAll(BufferedReader bReader) throws IOException {
        final StringBuilder retval = new StringBuilder();
        // readLine drops line terminators, so the lines are concatenated with no separator: a body
        // "a\nb" comes back as "ab".
        for (String line = bReader.readLine(); line != null; line = bReader.readLine()) {
            retval.append(line);
        }
        return retval.toString();
    }

    private static HttpURLConnection openConnection(final URL url) throws IOException {
        // The https branch only casts; both branches return whatever connection URL.openConnection
        // created for the scheme.
        boolean isSSL = url.getProtocol().equals("https");

        if (isSSL) {
            return (HttpsURLConnection) url.openConnection();
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * All text fields are written first as one block, then one part for each non-empty file, and
     * the closing boundary is added only if at least one part was written.
     */
    private static void writeMultipartBody(final Map<String, String> formData, final String fileFieldName,
                                           final Map<String, UploadFile> files,
                                           final BufferedOutputStream bos, String boundary) throws IOException {
        boolean hasContent = false;
        StringBuilder sBuilder = new StringBuilder();
        if (formData != null) {
            for (String key : formData.keySet()) {
                if (formData.get(key) != null) {
                    appendFormField(sBuilder, key, formData.get(key), boundary);
                    hasContent = true;
                }
            }
        }
        if (sBuilder.length() > 0) {
            // getBytes() uses the platform default charset, which on Android is UTF-8 and so
            // matches the charset each text part declares.
            bos.write(sBuilder.toString().getBytes());
        }

        /* write file */
        if (!TextUtils.isEmpty(fileFieldName) && files != null && files.size() > 0) {
            // Every file part uses the same fileFieldName; the map key only selects the entry and
            // is never sent, and files with null or empty data are skipped.
            for (String key : files.keySet()) {
                UploadFile uploadFile = files.get(key);
                if (uploadFile.fileData != null &&
                        uploadFile.fileData.length > 0) {
                    writeFilePart(fileFieldName, uploadFile.fileName, uploadFile.fileData, boundary, bos);
                    hasContent = true;
                }
            }
        }

        if (hasContent) {
            writeBoundaryEnd(bos, boundary);
        }
    }

    /**
     * Builds one text part, e.g. for name "id", value "7" and boundary B:
     * "--B\r\nContent-Disposition: form-data; name=\"id\"\r\nContent-Type: text/plain;
     * charset=UTF-8\r\n\r\n7\r\n".
     */
    private static void appendFormField(StringBuilder bos, String name, String value, String boundary) {
        bos.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"")
                .append(name)
                .append("\"").append("\r\n")
                .append("Content-Type: text/plain; charset=")
                .append("UTF-8")
                .append("\r\n")
                .append("\r\n")
                .append(value)
                .append("\r\n");
    }

    /**
     * The file bytes are written raw after the part headers, and the trailing CRLF makes the next
     * "--boundary" line start on its own line.
     */
    private static void writeFilePart(String fieldName, String fileName, byte[] fileData, String boundary, BufferedOutputStream bos) throws IOException {
        StringBuilder builder = new StringBuilder();
        //参数头
        builder.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"")
                .append(fieldName)
                .append("\"; filename=\"")
                .append(fileName)
                .append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Content-Transfer-Encoding: binary\r\n");
        bos.write(builder.toString().getBytes());
        //空行
        bos.write("\r\n".getBytes());
        //写主要数据
        bos.write(fileData);
        //写结尾跟的换行表示这一部分结束
        bos.write("\r\n".getBytes());
    }

    /**
     * The closing delimiter has "--" both before and after the boundary, which marks the end of
     * the multipart body.
     */
    private static void writeBoundaryEnd(OutputStream bos, String boundary) throws IOException {
        //最后写这个结尾分界线
        bos.write(("--" + boundary + "--").getBytes());
        //最后写一个换行结束
        bos.write("\r\n".getBytes());
    }

    /**
     * Null or "identity" returns the stream unchanged. GZIPInputStream reads the gzip header as
     * soon as it is created, so a malformed body fails here with IOException. Deflate uses a
     * zlib-wrapped Inflater with a 512-byte buffer. Any other encoding throws an unchecked
     * exception that sendMultipart passes up and sendGet logs.
     */
    private static InputStream decodeContent(String contentEncoding, InputStream is) throws IOException {
        InputStream decodeStream = is;
        if (contentEncoding == null || contentEncoding.equalsIgnoreCase("identity")) {
            decodeStream = is;
        } else if (contentEncoding.equalsIgnoreCase("gzip")) {
            // GZIP解压缩
            decodeStream = new GZIPInputStream(is);
        } else if (contentEncoding.equalsIgnoreCase("deflate")) {
            // ZLIB解压缩
            decodeStream = new InflaterInputStream(is, new Inflater(false), 512);
        } else {
            throw new RuntimeException("unsupported content-encoding: " + contentEncoding);
        }
        return decodeStream;
    }
}
