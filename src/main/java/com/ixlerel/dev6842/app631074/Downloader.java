/*
 * Streams one HTTP GET into a file. Status and Content-Type are checked before any bytes are
 * written. Then 8 KB reads go to the file while the callback is told the total, asked for chunk
 * sizes and polled to cancel. Only a full read keeps the file.
 */
package com.ixlerel.dev6842.app631074;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP(S) GET of one URL into a file, with progress reports and cancel between chunks.
 */
public final class Downloader {

    public interface ProgressCallback {
        int getChunkSize();
        /** Returns true to cancel. */
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fails on a status other than 2xx or an unacceptable Content-Type. A cancel returns quietly.
     * The partial file is deleted on failure or cancel.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any ";" parameters is compared, so "audio/mpeg;
            // charset=x" is matched as "audio/mpeg".
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // getContentLength gives -1 for a missing length, so the callback gets 0 when the size
            // is unknown.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long next = callback.getChunkSize();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported at chunk boundaries, not on every read: with a
                    // 100000-byte chunk and full 8192-byte reads, the first report comes at 106496
                    // bytes and the next at or after 206496.
                    if (done >= next) {
                        // Returning here leaves complete false, so the finally deletes the partial
                        // file.
                        if (callback.onProgress(done)) return;
                        next = done + callback.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                if (!complete) toFile.delete();
            }
        } finally {
            // Runs on every path, including the error throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
