package com.evtenia.ringtonesnun3456;

/**********************************************************
 * <p>
 * An implementation of the TrackInfo Listener
 * interface, receiving the resolved
 * track information for the indicated item
 * <p>
 **********************************************************/

final class Audio423246TrackInfoCallback implements TrackInfoListener {
    
    final Audio423246 outer;
    final AudioItem item;
    
    Audio423246TrackInfoCallback(Audio423246 audio423246enclosing, AudioItem item) {
        outer = audio423246enclosing;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The getting-track-info dialog is closed and the track info dialog is shown with the fields
        // filled in below.
        outer.removeDialog(Audio423246.DLG_GETTING_TRACK_INFO);
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            // The fields are copied as TrackInfo holds them. Only a null trackInfo as a whole
            // gives blanks.
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The shoutcast field is always cleared, so a value from a previous track never shows.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The task reference is dropped just before the dialog opens, after every field has its
        // value.
        outer.trackInfoTask = null;
        outer.showDialog(Audio423246.DLG_TRACK_INFO);
    }
}
