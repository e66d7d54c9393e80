/*
 * Fetches HTTP or HTTPS resources either into a UTF-8 String or into a local file, with optional
 * request headers, a POST body, timeouts and progress updates. URLs starting with "https:" use
 * HttpsURLConnection and are disconnected explicitly after reading; other URLs go through the
 * generic connection. Overloads without headers delegate with an empty map. Any exception is
 * logged and turned into null or false, so callers only see success or failure.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.ralvavo.simplevfr.R;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RemoteFile {

    /**
     * Same as the header variant, with no extra request headers.
     */
    public static String loadStringFromURL(final Context context,
                                           final String mURL, final int timeout) {
        return loadStringFromURL(context, mURL, new HashMap<String, String>(),
                timeout);
    }

    /**
     * Blocks until the whole body is read, so it must run off the main thread. timeout is in
     * milliseconds and applies to both connecting and reading; -1 keeps the connection defaults.
     * Returns null on any exception.
     */
    public static String loadStringFromURL(final Context context,
                                           final String mURL, final HashMap<String, String> headers,
                                           final int timeout) {

        java.net.URLConnection conn;
        final java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        // A 1 MiB read buffer is allocated on each call; the body itself accumulates in os, so its
        // size is bounded only by memory.
        final byte[] data = new byte[1 * 1024 * 1024];
        javax.net.ssl.HttpsURLConnection ssl_conn = null;

        /**
         * Loads requested mURL into a String
         */

        try {

            Logger.debug("Loading '" + mURL + "' to String");

            // Check if we need a SSL connection
            java.io.BufferedInputStream in = null;
            if (mURL.startsWith("https:")) {
                ssl_conn = (javax.net.ssl.HttpsURLConnection) new URL(mURL)
                        .openConnection();
                if (timeout != -1) {
                    ssl_conn.setConnectTimeout(timeout);
                    ssl_conn.setReadTimeout(timeout);
                }

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    ssl_conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                in = new java.io.BufferedInputStream(
                        ssl_conn.getInputStream());
            } else {
                // The cast requires an http URL; another scheme throws here, and the catch turns
                // that into null.
                conn = (HttpURLConnection) new URL(mURL).openConnection();
                if (timeout != -1) {
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                }

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                in = new java.io.BufferedInputStream(conn.getInputStream());
            }

            int read;
            while ((read = in.read(data, 0, data.length)) != -1) {
                os.write(data, 0, read);
            }
            in.close();
            os.close();

            if (mURL.startsWith("https:")) {
                ssl_conn.disconnect();
            }

            // The bytes are decoded as UTF-8 regardless of any charset the server declares.
            return (new String(os.toByteArray(), "UTF-8"));

        } catch (final java.lang.Exception ex) {
            Logger.debug("Problem downloading " + mURL);
            Logger.notice(ex);
        }
        return null;
    }

    /**
     * POSTs postData as UTF-8 and returns the response body as a String, or null on any exception.
     * It takes no header map, so only the connection's default headers are sent.
     */
    public static String loadStringFromURLWithPostData(final Context context,
                                                       final String mURL, final String postData, final int timeout) {

        java.net.URLConnection conn;
        final java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        final byte[] data = new byte[1 * 1024 * 1024];
        javax.net.ssl.HttpsURLConnection ssl_conn = null;
        java.io.OutputStream osx;

        /**
         * Loads requested mURL into a String
         */

        try {

            Logger.debug("Loading '" + mURL + "' to String");

            // Check if we need a SSL connection
            java.io.BufferedInputStream in = null;
            if (mURL.startsWith("https:")) {
                ssl_conn = (javax.net.ssl.HttpsURLConnection) new URL(mURL)
                        .openConnection();
                if (timeout != -1) {
                    ssl_conn.setConnectTimeout(timeout);
                    ssl_conn.setReadTimeout(timeout);
                }

                ssl_conn.setRequestMethod("POST");
                // setDoOutput must be set before getOutputStream, and the body is flushed and
                // closed before getInputStream, which sends the request and waits for the
                // response.
                ssl_conn.setDoOutput(true);
                // Send post data
                osx = ssl_conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(osx, "UTF-8"));
                writer.write(postData);

                writer.flush();
                writer.close();
                osx.close();

                in = new java.io.BufferedInputStream(
                        ssl_conn.getInputStream());
            } else {
                conn = (HttpURLConnection) new URL(mURL).openConnection();
                if (timeout != -1) {
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                }

                ((HttpURLConnection) conn).setRequestMethod("POST");
                conn.setDoOutput(true);
                // Send post data
                osx = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(osx, "UTF-8"));
                writer.write(postData);

                writer.flush();
                writer.close();
                osx.close();

                in = new java.io.BufferedInputStream(conn.getInputStream());
            }

            int read;
            while ((read = in.read(data, 0, data.length)) != -1) {
                os.write(data, 0, read);
            }
            in.close();
            os.close();

            if (mURL.startsWith("https:")) {
                ssl_conn.disconnect();
            }

            return (new String(os.toByteArray(), "UTF-8"));

        } catch (final java.lang.Exception ex) {
            Logger.debug("Problem downloading " + mURL);
            Logger.notice(ex);
        }
        return null;
    }

    /**
     * Same as the header variant, with no extra request headers.
     */
    public static boolean loadFileFromURL(final Context context,
                                          final String mURL, final String outputURI, final ProgressBar progressBar,
                                          final android.os.Handler progressHandler,
                                          final long totalSize, final int timeout) {
        return loadFileFromURL(context, mURL, new HashMap<String, String>(),
                outputURI, progressBar, progressHandler, totalSize, timeout);
    }

    /**
     * Streams the body straight to the file path outputURI, creating or overwriting it, and
     * returns true only after the whole body is written. When progressHandler is given,
     * progressBar must also be given and totalSize must be positive, since each chunk posts
     * downloaded * 100 / totalSize to the bar.
     */
    public static boolean loadFileFromURL(final Context context,
                                          final String mURL, HashMap<String, String> headers,
                                          final String outputURI, final ProgressBar progressBar,
                                          final android.os.Handler progressHandler,
                                          final long totalSize, final int timeout) {
        java.net.URLConnection conn = null;
        final byte[] data = new byte[1 * 1024 * 1024];
        javax.net.ssl.HttpsURLConnection ssl_conn = null;

        /**
         * Loads requested mURL in "outputURI"
         */

        try {

            Logger.debug("Loading '" + mURL + "' to '" + outputURI + "'");

            // Check if we need a SSL connection
            final boolean isSSL = mURL.startsWith("https:");
            java.io.BufferedInputStream in;

            if (isSSL) {
                ssl_conn = (javax.net.ssl.HttpsURLConnection) new URL(mURL)
                        .openConnection();
                if (timeout != -1) {
                    ssl_conn.setConnectTimeout(timeout);
                    ssl_conn.setReadTimeout(timeout);
                }

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    ssl_conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                in = new java.io.BufferedInputStream(
                        ssl_conn.getInputStream());
            } else {
                // Unlike the string loaders, no HttpURLConnection cast is made here, so any scheme
                // URL supports can be read.
                conn = new URL(mURL).openConnection();
                if (timeout != -1) {
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                }

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                in = new java.io.BufferedInputStream(conn.getInputStream());
            }

            final java.io.FileOutputStream fos = new java.io.FileOutputStream(
                    outputURI);

            int read;
            long downloadedBytes = 0;
            while ((read = in.read(data, 0, data.length)) != -1) {
                downloadedBytes += read;
                if (progressHandler != null) {
                    // Example: after 512 KiB of a 2 MiB file, 524288 * 100 / 2097152 gives 25. The
                    // multiplication is done in long, so large files do not overflow before the
                    // division.
                    final int finalDownloadPerc = (int) ((downloadedBytes * 100) / totalSize);
                    // One update is posted per chunk read, and the bar is touched only inside the
                    // posted Runnable, on the handler's thread.
                    progressHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setProgress(finalDownloadPerc);
                        }
                    });
                }
                fos.write(data, 0, read);
            }

            fos.close();
            in.close();

            if (mURL.startsWith("https:")) {
                ssl_conn.disconnect();
            }

            return true;

        } catch (final java.lang.Exception ex) {
            Logger.debug("Problem downloading " + mURL);
            Logger.notice(ex);
            // A Toast is shown only when a progress bar was passed in, on the main thread, since
            // downloads run on worker threads.
            if (progressBar != null) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        context.getString(R.string.errUnableToDownload),
                        Toast.LENGTH_LONG).show());
            }
        }

        return false;
    }
}
