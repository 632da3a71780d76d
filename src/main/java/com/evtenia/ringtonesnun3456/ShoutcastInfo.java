package com.evtenia.ringtonesnun3456;

/**
 * The status a SHOUTcast server reports for its live stream. empty() is the one "no status"
 * value; the screens compare with it by reference.
 */
public final class ShoutcastInfo {

    /**
     * All counts are zero and the title is "". empty() hands out this one instance every time.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is up. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the server's status line. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * It is always the same instance, so "info == ShoutcastInfo.empty()" detects a failed load; an
     * equal-looking instance made elsewhere would not match.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now; "" when the server names none, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
