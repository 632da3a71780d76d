package com.evtenia.ringtonesnun3456;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Asks a live stream's SHOUTcast server for its one-line status page (/7.html on the stream's host
 * and port) and hands the parsed status to its listener. On a failure the listener gets
 * onLoadError(url, code) and then onLoadResult(ShoutcastInfo.empty()), so the screen's progress
 * dialog always closes.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /** The server answered, but not with a status line: asking it again is no use. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The answer broke off or timed out: it may work another time. */
    public static final int ERROR_IO = -2;
    /** No server could be reached at the stream's address, or the URL names none. */
    public static final int ERROR_NO_SERVER = -3;

    /**
     * This limits both connecting and each read, so a silent server fails after about 5 s per
     * step.
     */
    private static final int TIMEOUT_MS = 5000;
    /** Some servers answer only browsers with a status page, so the task introduces itself as one. */
    static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public interface ResultListener {
        void onLoadResult(ShoutcastInfo info);

        /** url is the stream URL the task was run with. */
        void onLoadError(String url, int code);
    }

    private final ResultListener listener;
    // written in doInBackground, read in onPostExecute
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // The URL is kept for onLoadError even when it turns out to be malformed.
        url = params[0];
        URL statusUrl;
        try {
            URL stream = new URL(url);
            statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_SERVER;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URLConnection opened = statusUrl.openConnection();
            // A non-HTTP scheme, such as file:, names no server.
            if (!(opened instanceof HttpURLConnection)) {
                errorCode = ERROR_NO_SERVER;
                return null;
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                // A connect timeout may pass another time, but a refused or unknown host will not,
                // hence the two codes.
                connection.connect();
            } catch (SocketTimeoutException e) {
                errorCode = ERROR_IO;
                return null;
            } catch (IOException e) {
                errorCode = ERROR_NO_SERVER;
                return null;
            }
            ShoutcastInfo info = null;
            // Any answer other than 200 counts as not a status page.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = parse(readPage(connection));
            }
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            // The connection is closed whether the task succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        ShoutcastInfo info = (ShoutcastInfo) result;
        if (info == null) {
            // For every failure, the error is reported first and then the empty result.
            listener.onLoadError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onLoadResult(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        // The page is read as UTF-8 whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Parses the status page, whose body is "currentListeners,online,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle"; the title may hold commas itself, so it is everything
     * after the sixth comma. Returns null when the page is not such a line.
     */
    private static ShoutcastInfo parse(String page) {
        String line = page;
        String lower = page.toLowerCase(Locale.US);
        // The tag match is case-insensitive; without a body tag, the whole page is taken as the
        // line.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // When the closing tag is missing, the rest of the page is taken.
            line = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps the title's own commas: "12,1,40,100,9,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // One blank or non-numeric field rejects the whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }
}
