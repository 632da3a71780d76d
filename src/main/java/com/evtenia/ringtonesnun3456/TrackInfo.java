package com.evtenia.ringtonesnun3456;

/**
 * Tags of a track for the track-info dialog. A tag that is not set is null; a track with none of
 * them set gives no TrackInfo at all.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Any of the three may be null; readTags only builds an instance when at least one tag is
     * non-empty.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
