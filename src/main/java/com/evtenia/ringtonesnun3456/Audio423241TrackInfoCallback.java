/*
 * Callback that receives looked-up track info for one item, copies it into the owner's track info
 * fields, and then replaces dialog 3 with dialog 2.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423241TrackInfoCallback implements TrackInfoListener {
    final Audio423241 owner;
	final AudioItem item;
	
	Audio423241TrackInfoCallback(Audio423241 audio, AudioItem item) {
		owner = audio;
		this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are filled before the scroll reset and showDialog, so the dialog reads
        // complete values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }
}
