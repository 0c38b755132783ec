/*
 * Fetches a url on a BackgroundTask and hands the callback the body bytes or null. Fetching runs
 * in doInBackground; the callback runs from onPostExecute. Any thrown exception, such as a bad url
 * or a dropped connection, ends as null, the same as a non-2xx status.
 */
package com.appbrain.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches urls over HTTP off the main thread.
 */
public final class Downloader {

    /**
     * Fetches the url in the background and hands the callback, on the main thread, a
     * DownloadResult, or null when the fetch fails or the status isn't 2xx.
     */
    public void download(final String url, final ResultCallback callback) {
        // start() runs the fetch off the caller's thread; a task object is started once, so each
        // download builds a new one.
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return fetch(url);
            }

            @Override
            protected void onPostExecute(Object result) {
                callback.onResult(result);
            }
        }.start();
    }

    private static DownloadResult fetch(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // A malformed url throws here and is caught below, giving null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // 200 to 299 go on; 304 or 404, for example, return null before any body is read.
            if (status < 200 || status > 299) {
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, ending the loop; each pass copies only the
            // n bytes just read.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                data.write(buffer, 0, n);
            }
            return new DownloadResult(data.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return: in may still be null there, which
            // closeQuietly ignores.
            Streams.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static final class DownloadResult {
        private final byte[] data;

        DownloadResult(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }
}
