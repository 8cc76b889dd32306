package com.bravano.vvportal.util2;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Quiet release of streams and connections, for finally blocks; null is ignored.
 */
public class CloseUtil {

    // Closes the stream or reader; an error while closing is dropped.
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            // Close errors are dropped, so a finally block never replaces the exception already
            // thrown.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    // Disconnects the connection.
    public static void close(HttpURLConnection conn) {
        // A null connection is ignored.
        if (conn != null) conn.disconnect();
    }
}
