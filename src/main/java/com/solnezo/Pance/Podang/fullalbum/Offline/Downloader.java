/*
 * Streams the body of an HTTP GET into a file, telling a listener the total size and reporting
 * progress every step bytes, and the listener may stop the transfer. The response must be 200, and
 * its content type, with parameters dropped and lowercased, must not be in the refused set. The
 * file is deleted unless the read loop runs to its end.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI into a file with an HTTP GET.
 */
public final class Downloader {

    public interface DownloadListener {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long soFar);
    }

    /**
     * Returns normally when the download finished or the listener stopped it; a stopped or failed
     * download leaves no file behind.
     *
     * @throws IOException on an HTTP error, a refused content type or a failed transfer
     */
    public static void download(String uri, File dest, String accept,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // For example "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused set
                // must hold lowercase types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + ": " + uri);
                }
            }
            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long step = listener.getProgressStep();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                byte[] buffer = new byte[64 * 1024];
                long soFar = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    soFar += count;
                    // Reports come at least step bytes apart. With a step of 100000 and full 64
                    // KiB reads, the first report is at 131072 bytes and the next once soFar
                    // reaches 231072. A step of zero or less reports after every read.
                    if (soFar >= nextReport) {
                        nextReport = soFar + step;
                        if (listener.onProgress(soFar)) {
                            // Returning here skips complete = true, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // This covers a listener stop and a read or write exception alike, and it runs
                // after both streams are closed.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            // This runs even when the status or content-type check throws before any stream is
            // opened.
            connection.disconnect();
        }
    }
}
