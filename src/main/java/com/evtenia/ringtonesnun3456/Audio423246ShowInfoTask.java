/*
 * Closes the getting-track-info dialog and shows the track info dialog using only the item's own
 * title and description, with the artist, album, year and Shoutcast fields blanked and the scroll
 * position reset.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423246ShowInfoTask implements Runnable {
     final Audio423246 outer;
     final AudioItem item;
      
     Audio423246ShowInfoTask(Audio423246 audio423246enclosing, AudioItem item) {
          outer = audio423246enclosing;
          this.item = item;
     }
      
     @Override
     public final void run() {
          outer.removeDialog(Audio423246.DLG_GETTING_TRACK_INFO);
          // Clearing the pending item and task marks the lookup as finished before the dialog
          // opens.
          outer.trackInfoItem = null;
          outer.trackInfoTask = null;
          outer.trackTitle = item.title;
          outer.trackArtist = "";
          outer.trackAlbum = "";
          outer.trackYear = "";
          outer.trackShoutcast = "";
          outer.trackDescription = item.description;
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          outer.showDialog(Audio423246.DLG_TRACK_INFO);
     }
}
