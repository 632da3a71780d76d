/*
 * Listener that turns a TrackInfo result into the activity's track-info dialog state. It removes
 * dialog 3, clears pendingItem, and copies artist, album and year when info is non-null. It takes
 * title and description from the item, resets the scroll, clears metadataTask and then opens
 * dialog 2.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423245TrackInfoCallback implements TrackInfoListener 
{
    final Audio423245 audio;
    final AudioItem item;

    Audio423245TrackInfoCallback(Audio423245 audio, AudioItem item) 
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) 
    {
        audio.removeDialog(3);
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            //init as blank
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast text is blanked on both paths, whatever info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0; 
        audio.showingTrackInfo = true;

        audio.metadataTask = null;
        audio.showDialog(2);
    }
}
