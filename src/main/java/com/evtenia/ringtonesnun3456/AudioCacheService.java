/*
 * Keeps an in-memory map from audio URIs to cached files and their states (AudioCacheMap), reads
 * and writes it through other services, and reports every outcome as local broadcasts. Downloads,
 * saves and loads are handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater by intent, and their replies come back through the four inner receivers
 * registered in onCreate. The current map and currentFileName are the shared state. A static
 * name-to-map registry is filled before a save or load starts, since those intents carry only the
 * file name. savingFileName and loadingFileName decide which replies are accepted. queuedUrls and
 * activeDownloads decide when the download notification is dropped. Each status change stamps
 * lastChangeTime, and a finished save sets lastSaveTime, so saveIfChanged only writes when
 * something changed after the last save began.
 */
package com.evtenia.ringtonesnun3456;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the same public methods in two ways: by binding, which yields a LocalBinder
 * wrapping this instance, or by start intents carrying one of the ACTION_ constants below, which
 * onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Start actions matched in onStartCommand; ACTION_SET_ITEM is accepted but does nothing.
     */
    private static final String ACTION_START = "com.evtenia.ringtonesnun3456.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.evtenia.ringtonesnun3456.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.evtenia.ringtonesnun3456.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.evtenia.ringtonesnun3456.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.evtenia.ringtonesnun3456.AudioCache.action.DELETE";
    /**
     * Actions this service re-sends through the LocalBroadcastManager; every intent it sends also
     * adds CATEGORY_DEFAULT, so receivers must include that category in their filters.
     */
    private static final String BROADCAST_DOWNLOADING = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_SAVED = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.evtenia.ringtonesnun3456.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys shared with the intents sent to and received from the helper services, so both
     * sides must use the same strings; EXTRA_FILE carries a URI in status and error broadcasts,
     * not a path, and is empty in the plain error broadcast.
     */
    private static final String EXTRA_FROM_URI = "com.evtenia.ringtonesnun3456.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evtenia.ringtonesnun3456.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.evtenia.ringtonesnun3456.extra.STATUS";
    private static final String EXTRA_OVERWRITE = "com.evtenia.ringtonesnun3456.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.evtenia.ringtonesnun3456.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = "com.evtenia.ringtonesnun3456.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evtenia.ringtonesnun3456.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FILE = "com.evtenia.ringtonesnun3456.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.evtenia.ringtonesnun3456.extra.ONLY_IF_CHANGED";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Preferences file in which a key made of the prefix and a cache file name is set to true once
     * that file is known to be missing; only loadAndMerge reads these flags.
     */
    private static final String SHARED_PREFERENCES_FILE = "AudioCacheService";
    private static final String SHARED_PREFERENCES_NO_FILE_PREFIX = "notfound_";
    /**
     * Static registry of maps by cache file name, created on first put and shared across service
     * instances, so entries outlive onDestroy; a ConcurrentHashMap rejects null keys and values,
     * which is why putCacheMap removes the entry for a null map instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Receives each status change after the local STATUS_CHANGE broadcast, when it is not null.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Change tracking in epoch milliseconds. Example: a change at 100, a save started at 150 and
     * another change at 170 leave lastSaveTime at 150 after SAVED, so 170 > 150 still counts as
     * unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Assigned in onCreate, so every broadcast helper and receiver relies on onCreate having run
     * first.
     */
    LocalBroadcastManager broadcastManager;

    // File name under which the current cache map is kept.
    private String currentFileName = "";

    /**
     * Attached to every map this service makes current, so deletions the map performs itself
     * surface as DELETED or, on failure, as ERROR carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The starting map has no status listener until onCreate attaches one; onCreate replaces it
     * only when it is null or the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    // A single save and a single load run at a time.
    private String savingFileName;
    /**
     * Cleared to empty in onCreate and onDestroy and by the loader receiver once a load ends, so a
     * stale name cannot block a later load of the same file.
     */
    private String loadingFileName;

    // Cache file to load once the running save has finished.
    private String pendingLoadFileName = "";

    /**
     * Null or empty names are ignored, and a null map removes the entry; startSaver and
     * setCurrentFile use this to publish a map under the name a helper service will look up.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing was ever stored, or when no entry
     * exists for that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * The flag is written with apply, so it reaches memory at once but is written to disk in the
     * background; loadAndMerge reads it to skip files already known to be missing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREFERENCES_NO_FILE_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is made for each bind; onUnbind returns true, so later binds after all
        // clients leave go through onRebind.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The map is stored under the name before the saver starts because the intent carries only the
     * name. A request for a different name while a save runs replaces savingFileName, so only the
     * reply for the latest name is acknowledged by the saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // Skip when the same file is already being saved.
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                saverIntent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // Recorded so a successful save marks as saved only the changes made before this
                // moment.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Always writes the current map, whatever file name it is written under.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * With no map stored for the file, a new map becomes current at once and a load is started;
     * when asked, the current map is merged into it. The loaded data replaces it only when the
     * loader reports back. With a stored map, that map is reused, and the current map is merged
     * into it only when asked.
     */
    private void switchCurrentFile(String fileName, boolean mergeFromCurrentMap) {
        // Example: switching to "b" when nothing is stored for "b" makes a fresh map current and
        // starts loading "b"; if "b" is stored, that map is reused at once and no load runs.
        AudioCacheMap nextCacheMap = getCacheMap(fileName);
        if (nextCacheMap == null) {
            AudioCacheMap previousCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            if (mergeFromCurrentMap && previousCacheMap != null) {
                cacheMap.merge(previousCacheMap);
            }
            cacheMap.statusListener = mapStatusListener;
            // The fresh map is published under the new name before the load starts, so the lookup
            // when the loader reports back finds a map for this name.
            putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            // A stored map may have been created without this service's callbacks, so they are
            // attached before it becomes current.
            nextCacheMap.deleteCallback = deleteCallback;
            nextCacheMap.statusListener = mapStatusListener;
            if (mergeFromCurrentMap && cacheMap != null && nextCacheMap != cacheMap) {
                nextCacheMap.merge(cacheMap);
            }
            cacheMap = nextCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Starts a loader with MERGE_AND_DELETE set, whose reply the loader receiver handles by
     * folding the current map into the loaded one and deleting the old file. It calls startService
     * directly, so loadingFileName and the single-load guard are not involved.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            // Files already found missing are not loaded again.
            boolean alreadyChecked = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    String filenameKey = SHARED_PREFERENCES_NO_FILE_PREFIX + fileName;
                    alreadyChecked = prefs.getBoolean(filenameKey, false);
                }
            }

            // A file flagged missing, or the file that is already current, is never handed to the
            // loader again.
            if (!alreadyChecked && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Only one load per name at a time: a repeated request for the name in loadingFileName is
     * dropped until a reply clears it.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Skip when the same file is already being loaded.
            if (!fileName.equals(loadingFileName)) {
                // Load cache
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(loadIntent);

                // Reset pending file
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Example: current "a", new "b": the current map is stored and saved under "a", then
     * switchCurrentFile makes "b" current without merging. With no current file the map is carried
     * over into "b". An empty name, or the current name again, changes nothing.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // Without a current file the current map is merged into the new one.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }

                // Save the current map under its old name first.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when there is no map at all, in which case nothing is saved before
            // switching.
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Returns false when no map is present, as after onDestroy; the other query methods below
     * likewise fall back to false, an empty string or CacheItem.empty().
     */
    public final boolean isCached(String fromUri) {
        boolean success = false;
        if (cacheMap != null) {
            success = cacheMap.isCached(fromUri);
        }
        return success;
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final boolean hasItem(String fromUri) {
        boolean success = false;
        if (cacheMap != null) {
            success = cacheMap.hasItem(fromUri);
        }
        return success;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(fromUri);
        }
        return path;
    }

    /**
     * Returns true as soon as a cached item is accepted for deletion, before the background delete
     * finishes and even when its path is empty. It returns false when the URI is empty, not
     * cached, or the cache policy refuses downloads.
     */
    public final boolean deleteFromCache(final String fromUri) {
        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CachePolicy.canDownload()) {
                if (cacheMap.isCached(fromUri)) {
                    final String filePath = cacheMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The file is deleted in the background. On success the item is
                            // unpinned, reset to READY and announced as DELETED; on failure only
                            // an ERROR broadcast with the path is sent.
                            FileDeleteTask task =
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            if (deleted) {
                                                cacheMap.setPinned(fromUri, false);
                                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                                broadcastDeleted(fromUri, filePath);
                                            } else {
                                                broadcastErrorMessage(fromUri,
                                                        getString(R.string.unable_to_delete_file, filePath));
                                            }
                                        }
                                    });
                            task.execute(filePath);
                        } else {
                            // Remove from cache
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * A URI that is already queued returns true without starting a second download. The service
     * enters the foreground and increments activeDownloads only when it starts the downloader, so
     * each count is lowered by that download's completion.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        boolean result = false;

        // A URI already queued returns true, so repeated requests while a download runs start
        // nothing.
        if (isQueued(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a cached entry whose file still exists is reported as
                // ALREADY_IN_CACHE and set READY. If the file has vanished, the code falls through
                // to a fresh download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, filePath);
                        broadcastManager.sendBroadcast(alreadyInCacheIntent);
                        result = true;
                    }
                }

                if (!result) {
                    // When the cache policy refuses downloads, the method returns false and
                    // nothing is queued.
                    if (CachePolicy.canDownload()) {
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Counted before entering the foreground; the downloader receiver and
                        // updater receiver lower the count when the download completes, and the
                        // notification is dropped only at zero.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // The cache directory is created if needed; the result of mkdirs is not
                        // checked.
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();

                        // The new path is recorded in the map before the downloader starts, so the
                        // intent below reads the stored path.
                        String filePath = cacheMap.generatePath(fromUri);
                        cacheMap.setFilePath(fromUri, filePath);

                        Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                        downloadServiceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadServiceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                        downloadServiceIntent.putExtra(
                                "com.evtenia.ringtonesnun3456.extra.ACCEPT_HEADER", "audio/*");
                        downloadServiceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // The current file name travels with the download and comes back in each
                        // reply, letting the receiver tell whether the result belongs to the map
                        // that is current when it arrives.
                        downloadServiceIntent.putExtra(
                                "com.evtenia.ringtonesnun3456.extra.AUDIO_CACHE_FILENAME",
                                currentFileName);
                        downloadServiceIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TIMESTAMP",
                                System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            downloadServiceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        downloadServiceIntent.putStringArrayListExtra(
                                "com.evtenia.ringtonesnun3456.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                        startService(downloadServiceIntent);
                        // Marked only after the downloader has been started, so a URI rejected by
                        // the policy is never queued.
                        markQueued(fromUri);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state can be cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, which sets the state and lowers the active count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {

                long currentTimeMillis = System.currentTimeMillis();
                Intent downloadServiceIntent =
                        new Intent("com.evtenia.ringtonesnun3456.FileDownloader.action.CANCEL", null,
                                this.getApplicationContext(), FileDownloader.class);
                downloadServiceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadServiceIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TIMESTAMP",
                        currentTimeMillis);
                downloadServiceIntent.putExtra(
                        "com.evtenia.ringtonesnun3456.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloadServiceIntent);
            }
        }
    }

    /**
     * Also sent by the updater receiver when a download recorded into another cache file
     * completes.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Carries no message and an empty EXTRA_FILE, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    @SuppressWarnings("SameParameterValue")
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the file name is the only detail given.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Creates the low-importance notification channel on Android O and later (hidden on the lock
     * screen, no badge, lights or vibration), then registers each receiver once. Receivers must be
     * registered before any request is made, or the helpers' replies would be missed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is treated like null, so the service never works on the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // From here on every status change in the map reaches mapStatusListener.
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset together with registration so no save name left from an earlier instance
                // blocks a new save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset for the same reason as savingFileName, for loads.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        int startModeService = Service.START_NOT_STICKY;

        if (action.equals(ACTION_START)) {
            startModeService = START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean fileNameSpecified = (fileName != null && fileName.length() > 0);
            boolean currentFileNameExists =
                    (currentFileName != null && currentFileName.length() > 0);

            // An empty name falls back to the current file; if both are empty, startSaver ignores
            // the request.
            if (!fileNameSpecified && currentFileNameExists) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when a change happened after the last
            // save began.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean fileNameSpecified = (fileName != null && fileName.length() > 0);
            boolean currentFileNameExists =
                    (currentFileName != null && currentFileName.length() > 0);
            // Same fallback as for saving; an empty name reaching startLoading is ignored.
            if (!fileNameSpecified && currentFileNameExists) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing is done for this action.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromUri);
        }

        return startModeService;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, then a final save is started if the map changed. After
     * that the map's callbacks are detached, because the map may still sit in the static registry
     * and must not call back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Ensure latest data has been saved.
        saveIfChanged();

        // Clear cache map of all listeners
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // With cacheMap null, the public query methods return their defaults and download and
        // delete requests do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves under the current file name; with no current file, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of a save counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each caller changes its content text: download() clears it before
     * startForeground, and progress updates set the file name and byte counts.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Stamps each change but never saves. Saves happen when the last active download ends, on an
     * explicit save request, or on destroy.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUrl, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // NOTE: don't save here.

            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
            statusChangeIntent.putExtra(EXTRA_FILE, fromUrl);
            broadcastManager.sendBroadcast(statusChangeIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUrl, status);
            }
        }
    };

    /**
     * The set is created on first use and set back to null by the receivers once it empties.
     */
    private void markQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * Never goes below zero because each decrement clamps it back to 0 on reaching zero or less.
     */
    private int activeDownloads;
    private Set<String> queuedUrls;

    /**
     * A reply belongs to this service's map when its cache file name equals currentFileName.
     * Otherwise it is still applied when the current map already holds the URI. For example, a
     * download started under "a" that finishes after switching to "b" updates "b" only if "b" has
     * that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName =
                    intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.AUDIO_CACHE_FILENAME");
            boolean ownCache = (audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName));

            if ("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasItem = ownCache || cacheMap.hasItem(fromUri);
                    if (hasItem) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Queued here too, so a download() call for this URI made while it is
                        // running returns early.
                        markQueued(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasItem = ownCache || cacheMap.hasItem(fromUri);

                    if (hasItem) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // A completed download is pinned before its state becomes DOWNLOADED.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Evaluated before the URI leaves the queue: a URI counted by download()
                        // is queued and so lowers the count exactly once.
                        boolean downloadingCompleted = ownCache || isQueued(fromUri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // When the last active download ends, unsaved changes are written and
                        // stopForeground(true) removes the notification.
                        if (downloadingCompleted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!ownCache) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
                                fromUri == null || fromUri.isEmpty() ||
                                filePath == null || filePath.isEmpty()) {
                            // Without a target file, URI and path, the updater could not record
                            // the result, so nothing is forwarded.
                            return;
                        }

                        Intent updaterIntent = new Intent(
                                "com.evtenia.ringtonesnun3456.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.evtenia.ringtonesnun3456.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFileName);
                        updaterIntent.putExtra("com.evtenia.ringtonesnun3456.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasItem = ownCache || cacheMap.hasItem(fromUri);

                    if (hasItem) {
                        long bytesLoaded = intent.getLongExtra(
                                "com.evtenia.ringtonesnun3456.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.evtenia.ringtonesnun3456.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = (filePath != null ? filePath : "");
                        int separatorPos;
                        separatorPos = fileName.lastIndexOf('/');
                        if (separatorPos < 0) {
                            separatorPos = fileName.lastIndexOf('\\');
                        }
                        if (separatorPos >= 0) {
                            fileName = fileName.substring(separatorPos + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) bytesLoaded, false)
                                .build();
                        notificationManager
                                .notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasItem = ownCache || cacheMap.hasItem(fromUri);

                    if (hasItem) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean downloadingCompleted = ownCache || isQueued(fromUri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        if (downloadingCompleted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.evtenia.ringtonesnun3456.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasItem = ownCache || cacheMap.hasItem(fromUri);
                    if (hasItem) {
                        // The ERROR state is set before the broadcast, so listeners reading the
                        // map see it already.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty error message is sent with the URI in EXTRA_FILE, while an
                        // empty message falls back to a broadcast with an empty EXTRA_FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Released in the same way as a completion, so a failed download still
                        // lets the notification go once all others end.
                        boolean downloadingCompleted = ownCache || isQueued(fromUri);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        if (downloadingCompleted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the replies for downloads recorded into a cache file that was not current. In the
     * DOWNLOADED case the downloader receiver has already removed the URI from the queue when the
     * current map held it, so isQueued here is false and the count is not lowered a second time.
     * Only downloads the current map did not hold are released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String updaterKey = intent.getStringExtra(
                        "com.evtenia.ringtonesnun3456.extra.KEY");
                // A reply without a key cannot be matched to a download and is ignored.
                if (updaterKey == null || updaterKey.length() <= 0) {
                    return;
                }
                final String updaterPath =
                        intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.PATH");
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; being queued only decides whether this
                // reply also releases the active count.
                boolean downloadingCompleted = isQueued(updaterKey);
                if (downloadingCompleted) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(updaterKey);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(updaterKey, updaterPath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(updaterKey, updaterPath);
                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String updaterKey = intent.getStringExtra(
                        "com.evtenia.ringtonesnun3456.extra.KEY");
                if (updaterKey != null && updaterKey.length() > 0) {
                    boolean downloadingCompleted = isQueued(updaterKey);
                    if (downloadingCompleted) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(updaterKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String updaterKey = intent.getStringExtra(
                        "com.evtenia.ringtonesnun3456.extra.KEY");
                if (updaterKey != null && updaterKey.length() > 0) {
                    boolean downloadingCompleted = isQueued(updaterKey);
                    if (downloadingCompleted) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(updaterKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // A finished save starts the pending load, if any.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Replies are accepted only for the name in savingFileName, so a reply for a save that a
         * newer request replaced is ignored. Cancelled and failed saves leave lastSaveTime alone,
         * so the map still counts as changed and the next saveIfChanged tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save holds the changes made before it started, not those made while
                    // it ran.
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // Whatever the outcome, a pending load starts only after the running save has
                    // ended.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes both kinds of load: plain loads started by startLoading and merge-and-delete loads
     * started by loadAndMerge, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (fileName != null && fileName.length() > 0) {
                            // The merge path applies only to a file other than the current one,
                            // and only when a map is stored under its name; otherwise the reply is
                            // dropped without a broadcast.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap existingCache = getCacheMap(fileName);
                                if (existingCache != null) {
                                    {
                                        existingCache.deleteCallback = deleteCallback;
                                        existingCache.statusListener = mapStatusListener;

                                        // The current map's entries are folded into the loaded
                                        // map, which then becomes current while currentFileName
                                        // stays the same.
                                        if (existingCache != cacheMap && cacheMap != null) {
                                            existingCache.merge(cacheMap);
                                        }

                                        cacheMap = existingCache;

                                        // Put cache under the current file name
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // Then remove the merged file
                                    File oldFile = getFileStreamPath(fileName);
                                    final String oldFilePath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        FileDeleteTask deleteTask =
                                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                    @Override
                                                    public void onResult(boolean result) {
                                                        // The result is not used.
                                                    }
                                                });
                                        deleteTask.execute(oldFilePath);
                                    }

                                    // Flagged missing so loadAndMerge never loads this name again,
                                    // and its registry entry is dropped since the data now lives
                                    // under the current name.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }

                                    // Marks the merged map as changed, so the next saveIfChanged
                                    // writes it under the current name.
                                    lastChangeTime = System.currentTimeMillis();

                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                    } else {
                        if (fileName != null && fileName.length() > 0) {
                            // A plain load is applied only while its file is still current.
                            // switchCurrentFile then finds the stored map and merges the current
                            // map's entries into it.
                            if (fileName.equals(currentFileName)) {
                                switchCurrentFile(fileName, true);

                                if (fileName.equals(pendingLoadFileName)) {
                                    pendingLoadFileName = "";
                                }
                                // The merged map differs from the file just read, so it is marked
                                // as changed.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                loadingFileName = "";
                            }
                        }
                    }
                }
            }
            else if ("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load named in loadingFileName is acknowledged.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file in the merge case is remembered and not reported; in the plain
                // case an ERROR is broadcast, but the file is not flagged.
                if (mergeAndDelete) {
                    // Remember the missing file so it is not loaded again.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.evtenia.ringtonesnun3456.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are ignored; only the load named in
                // loadingFileName reports an error and frees the guard.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
