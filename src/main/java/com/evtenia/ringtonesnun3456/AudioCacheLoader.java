/*
 * Each request runs on the service's single worker thread, one after another. The service resolves
 * the name to a file in the app's private files directory and reads it with AudioCacheMap.load. It
 * publishes the map through the static table before announcing it. The result starts as ERROR and
 * is raised only as each step succeeds, so exactly one local broadcast goes out per request.
 * onDestroy raises a flag that the worker checks once the read has finished.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a cache map on its worker thread, stores the map in
 * AudioCacheService's static table under that name and then broadcasts LOADED; otherwise
 * FILE_NOT_FOUND, CANCELLED or ERROR. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evtenia.ringtonesnun3456.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evtenia.ringtonesnun3456.extra.MERGE_AND_DELETE";

    /**
     * Written on the main thread in onDestroy and read on the worker thread; volatile makes the
     * write visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A null intent, a null or empty name, or an IOException while reading all leave this as
        // ERROR.
        String result = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheMap.load(file);
                    // Checked only after the whole file has been read: a load already under way
                    // still finishes, but its map is not published.
                    if (cancelled) {
                        result = BROADCAST_CANCELLED;
                    } else {
                        // The service reads the map from the table when LOADED arrives.
                        AudioCacheService.putCacheMap(fileName, cacheMap);
                        result = BROADCAST_LOADED;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent on every path, so an ERROR for a missing name carries a null FILENAME extra.
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        // Echoed unchanged (false when absent or when the intent is null) so the receiver can
        // decide what to do with the loaded map; this service does not act on it.
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
