package com.evtenia.ringtonesnun3456;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track-info dialog shows. A screen keeps the running task
 * in a field and stops it with cancel(true); a cancelled task calls no listener. Listeners are
 * called on the main thread, from onPostExecute.
 *
 * @param <P> what the task reads: an asset's descriptor or a URL
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** The artist, album and year tags of the retriever's source, or null when none is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Empty strings count as not set, so a track whose tags are all blank gives null.
        if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album) && TextUtils.isEmpty(year)) {
            return null;
        }
        // Tags that are not set are passed on as read, null or empty.
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failing release is dropped, so callers can call this from finally without losing
            // the task's own result.
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
