package com.evtenia.ringtonesnun3456;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name inside the playlist's folder, or the URL
 * of a remote file or live stream; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, parsed from the playlist's track-type strings. */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** "asset", "url" or "stream"; anything else is taken as an asset. */
        public static Source parse(String type) {
            // The comparison ignores case, and a null type gives ASSET.
            if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            }
            return "url".equalsIgnoreCase(type) ? URL : ASSET;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared "no item", which no playlist entry matches. */
    public static AudioItem none() {
        return NONE;
    }

    /** True when the uri is an http(s) URL worth appending to a shared text. */
    public boolean hasUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file may be downloaded to the cache; assets and live streams may not. */
    public boolean isCacheable() {
        return source == Source.URL && hasUri();
    }

    /** The track is a file among the APK's assets. */
    public boolean isLocal() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // NONE never matches, not even itself. This item matches nothing when its uri is null, and
        // the same uri from a different source is a different track.
        return other != null && this != NONE && other != NONE && source == other.source
                && uri != null && uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null first item matches nothing.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // source must not be null here. The order of the writes must match the reads in CREATOR.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings are uri, title and description, in the order they were
            // written. source is filled in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a Source constant.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
