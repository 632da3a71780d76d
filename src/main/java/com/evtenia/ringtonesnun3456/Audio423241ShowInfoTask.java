/*
 * Runnable that fills the owner's track info fields from the item alone, with empty artist, album,
 * year and shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.evtenia.ringtonesnun3456;

final class Audio423241ShowInfoTask implements Runnable {
    final Audio423241 owner;
	final AudioItem item;
	
	Audio423241ShowInfoTask(Audio423241 audio, AudioItem item) {
		owner = audio;
		this.item = item;
    }
    
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.trackInfoItem = null;
    	owner.infoTask = null;
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	// Runs last so the dialog reads every field set above.
    	owner.showDialog(2);
    }
}
