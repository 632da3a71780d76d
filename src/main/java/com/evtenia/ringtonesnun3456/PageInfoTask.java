package com.evtenia.ringtonesnun3456;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class PageInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public PageInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a network URL. The empty map means no extra request headers are
            // sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a media file: no tags
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is null when no tags could be read, so the listener must accept null.
        listener.onTrackInfo((TrackInfo) result);
    }
}
