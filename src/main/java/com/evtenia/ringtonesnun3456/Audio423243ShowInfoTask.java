/*
 * Runnable that opens the track-info dialog for an item without fetched metadata. It removes
 * dialog 3 and clears pendingItem and infoTask. It fills title and description from the item,
 * blanks artist, album, year and shoutcast, resets the scroll, and shows dialog 2.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423243ShowInfoTask implements Runnable {

    final AudioItem item;
    final Audio423243 audio;

    Audio423243ShowInfoTask(Audio423243 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
