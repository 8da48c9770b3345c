package com.fendarix.yassinodev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class HttpHelper {

    /** Accept and userAgent are sent when not null. */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(spec).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /** True when the response's content type, parameters aside, is one of types. */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection types) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        if (end >= 0) {
            type = type.substring(0, end);
        }
        return types.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Streams the body into file, reporting progress to task, until done or task.cancelled. An
     * HTTP error status is an IOException; a cancelled or failed transfer deletes the file. The
     * caller disconnects.
     */
    public static void writeResponse(HttpURLConnection conn, File file, DownloadTask task) throws IOException {
        int status = conn.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
        }
        long total = conn.getContentLength();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            int count;
            while (!task.cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                task.publishProgress(bytes, total);
            }
            complete = !task.cancelled;
        } finally {
            out.close();
            in.close();
            if (!complete) {
                file.delete();
            }
        }
    }
}
