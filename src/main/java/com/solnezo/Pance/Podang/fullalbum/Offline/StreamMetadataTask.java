package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast figures from its server's status page, /7.html on the
 * stream's host and port. Shoutcast serves that page only to browsers, hence the user agent.
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    /** The server answered, but not with Shoutcast figures; the response is the page. */
    public static final int ERROR_NOT_SHOUTCAST = -1;
    /** The server could not be reached or read; there is no response. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error; the response is its page. */
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    /** Receives the figures, or the failure, on the main thread. */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String response, int code);
    }

    private final ResultListener listener;
    private String errorResponse;
    private int errorCode;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        final Uri stream = Uri.parse(params[0]);
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int httpCode = connection.getResponseCode();
            if (httpCode >= 400) {
                return fail(read(connection.getErrorStream()), ERROR_HTTP);
            }
            final String page = read(connection.getInputStream());
            final ShoutcastInfo info = ShoutcastInfo.parse(page);
            return info != null ? info : fail(page, ERROR_NOT_SHOUTCAST);
        } catch (IOException | RuntimeException e) {
            return fail(null, ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(String response, int code) {
        errorResponse = response;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorResponse, errorCode);
        }
    }
}
