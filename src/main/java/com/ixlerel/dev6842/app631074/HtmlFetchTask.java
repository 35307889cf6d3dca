/*
 * Fetches and parses a stream server's status page in the background and reports on the main
 * thread. doInBackground stores the url and, on failure, an error code in fields that
 * onPostExecute then reads. The order is fetch, parse, then callbacks.
 */
package com.ixlerel.dev6842.app631074;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page (/7.html) for the stream URL it is executed with,
 * and hands the parsed page to its callback on the main thread. On failure the callback gets
 * onError(url, code) and then onResult(null). Codes: -1 the page could not be read, -3 the
 * server has no status page (an error status, or a page without the seven fields).
 */
public class HtmlFetchTask extends AsyncTask<String, Void, StreamStatus> {

    public interface StatusCallback {
        void onResult(StreamStatus result);

        default void onError(String url, int code) {
        }
    }

    private final StatusCallback callback;
    private String url;
    /**
     * Stays 0 when a page parses; it is set to -1 or -3 only on the paths that return null.
     */
    private int errorCode;

    public HtmlFetchTask(StatusCallback cb) {
        callback = cb;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancel stops the read loop early. AsyncTask then calls onCancelled instead of
                // onPostExecute, so no callback fires.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            StreamStatus result = StreamStatus.parse(body.toString("UTF-8"));
            if (result == null) {
                errorCode = -3;
            }
            return result;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStatus result) {
        // onError always comes before onResult(null), so a caller can record the code before it
        // handles the empty result.
        if (result == null) {
            callback.onError(url, errorCode);
        }
        callback.onResult(result);
    }
}
