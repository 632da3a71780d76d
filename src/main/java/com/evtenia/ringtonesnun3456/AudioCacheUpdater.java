/*
 * Only the SET_DOWNLOADED action is handled; any other action, or a null intent, ends with no
 * broadcast at all. A map found in AudioCacheService's table is changed in place, so the in-memory
 * cache and its status listener see the download at once. With no such map, the service builds a
 * private map from the file, or an empty one, just to rewrite the file. One result intent is
 * created as ERROR and only its action is switched to CANCELLED or SAVED, so every outcome goes
 * out as a single local broadcast.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service for SET_DOWNLOADED: records KEY as DOWNLOADED and pinned at PATH in the cache
 * file AUDIO_CACHE_FILENAME, which is not the current one (its map in AudioCacheService's static
 * table if there is one, else the file's own content), and writes that file. Broadcasts SAVED
 * (with PATH and the AUTOPLAY extras of the request), CANCELLED or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.evtenia.ringtonesnun3456.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evtenia.ringtonesnun3456.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evtenia.ringtonesnun3456.extra.KEY";
    private static final String EXTRA_PATH = "com.evtenia.ringtonesnun3456.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.evtenia.ringtonesnun3456.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT";
    /**
     * Differs from AudioCacheSaver's 1, so both can be in the foreground at the same time.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns with no broadcast, so a sender waiting for a result from an unknown action hears
        // nothing.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR when the name is null or empty, when key or path is null, or when load or
        // save throws.
        Intent resultIntent = new Intent(BROADCAST_ERROR);
        if (cancelled) {
            resultIntent.setAction(BROADCAST_CANCELLED);
        } else if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // With no shared map, the file's content is kept if it exists; otherwise a
                    // fresh map makes the first download create the file. A bad or unreadable file
                    // throws IOException and ends as ERROR.
                    cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // The path is set before pinning, and setPinned(true) never deletes a file, since
                // only a change from pinned to unpinned does. The status comes last because
                // setStatus calls the status listener, so a listener that reads the entry finds
                // its path and pin already set.
                cacheMap.setFilePath(key, path);
                cacheMap.setPinned(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Writes every entry of the map, not only this key.
                cacheMap.save(file);
                resultIntent.setAction(BROADCAST_SAVED);
                resultIntent.putExtra(EXTRA_PATH, path);
                resultIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                // The PendingIntent is passed through untouched and added only when the request
                // carried one.
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    resultIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Added on every outcome, so a result can be matched to its request; it is null when the
        // request had no KEY.
        resultIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
