package com.evtenia.ringtonesnun3456;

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
 * Downloads a URL over HTTP(S) into a file on the calling thread.
 */
public final class HttpDownloader {
    public interface Callback {
        /** Bytes between two onProgress calls. */
        int getUpdateThreshold();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long downloadedBytes);

        /** The response's length, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends the Accept header and refuses a response whose MIME type is listed as unacceptable.
     * The body goes to a temporary file that replaces the target only when it is complete. Returns
     * the target, or null when the callback cancelled the download (nothing is left behind).
     */
    public static File download(String uri, File target, String accept,
                                Collection<String> badMimeTypes, Callback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The partial file sits beside the target, so the final rename stays within one directory.
        File tmp = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            // 15 s are allowed to connect and 30 s between reads. A stall beyond that throws a
            // timeout, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted. Every other final status, including 206 for a partial body,
            // throws.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && badMimeTypes != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg". Because the value is lower-cased,
                // the refused types must be listed in lower case.
                String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (badMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + " for " + uri);
                }
            }
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A malformed length is left at -1 and treated as unknown.
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            if (callback != null) {
                callback.setTotalBytes(total);
            }
            // For example, with a threshold of 100000 and full 16384-byte reads, reports come at
            // 114688 bytes and then at 229376.
            long threshold = callback != null ? Math.max(1, callback.getUpdateThreshold()) : 0;
            long nextReport = threshold;
            long downloaded = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (callback != null && downloaded >= nextReport) {
                        nextReport = downloaded + threshold;
                        if (callback.onProgress(downloaded)) {
                            // On a cancel, the finally blocks close both streams and delete the
                            // partial file.
                            return null;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The target only appears once the whole body has been written.
            if (!tmp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            complete = true;
            return target;
        } finally {
            if (!complete) {
                // Any exception or cancel leaves no partial file behind.
                tmp.delete();
            }
            connection.disconnect();
        }
    }
}
