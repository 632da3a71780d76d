/*
 * Runnable that opens the track-info dialog for an item without fetched metadata. It removes
 * dialog 3 and clears pendingItem and metadataTask. It fills title and description from the item,
 * blanks artist, album, year and shoutcast, resets the scroll, and shows dialog 2.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423245ShowInfoTask implements Runnable
{
    final AudioItem item;
    final Audio423245 audio;

    Audio423245ShowInfoTask(Audio423245 audio, AudioItem item) 
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.metadataTask = null;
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
