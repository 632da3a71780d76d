/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a file through a PlaylistLoader and stores the result as the static current
 * playlist. An expand builds a new playlist from string-array resources plus the current
 * playlist's settings, and a save writes the current playlist to a file, so both need a current
 * playlist set first. Every stage records its PlaylistStatus in a volatile field and in private
 * shared preferences, so the static status queries can read it from any context. Cancel requests
 * are caught in onStartCommand on the main thread, which flags cancellation and cancels the active
 * loader or expander while the worker is busy.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio423245_PlaylistManager extends IntentService {
    
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and reach into whichever operation the worker thread has in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and reset nowhere in this class, so later load and expand intents
     * handled by the same service instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so the playlist outlives the service instance, which is stopped once its queue is
     * empty; a later expand or save intent reads it from here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Status most recently set by this instance; error and not-loaded broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    private static final String EXTRA_PREFIX = "com.evtenia.ringtonesnun3456.";
    private static final String ACTION_PREFIX = "com.evtenia.ringtonesnun3456.Audio423245.";
    /**
     * Every action and broadcast name starts with getActionPrefix(), which lets receivers match
     * them by prefix.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is absent
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String STATUS = "STATUS";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that registered with
     * it receive them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    
    public Audio423245_PlaylistManager() {
        super("Audio423245_PlaylistManager");
    }
    
    /**
     * Passing a max age of 0 disables the staleness test, so an existing file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio423245_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Ignore age...just load it.
        return loadIntent;
    }
    
    /**
     * Returns the loaded playlist, or null when the load was cancelled or failed, the file is
     * stale, or an IOException was thrown. The status is set on every path except a cancelled
     * loader, which returns null and leaves it unchanged.
     */
    private Playlist loadPlaylist(String fromFilename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
            PlaylistStatus loadResult = PlaylistStatus.ERROR_LOADING;
            try {
                // The clock is read before loading starts, so time spent in load() is not counted
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, fromFilename);
    
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                
                    long modTime = playlistLoader.timestamp;
                    long timeElapsed = timeNow - modTime;
                    // Example: maxAge 86400000, timeNow 100000000 and timestamp 10000000 give
                    // elapsed 90000000, which is over the limit, so STALE is set and null
                    // returned. A timestamp in the future makes elapsed negative and is also
                    // treated as stale.
                    if (maxAgeMilliSecs > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
    
                        // AudioService receives the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    
                    }
                }
                // A loader that failed without throwing keeps loadResult at its initial
                // ERROR_LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(loadResult);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException notfoundEx) {
                // A missing file becomes NOT_FOUND; any other IOException keeps ERROR_LOADING.
                // Both paths fall through to the setStatus call below.
                loadResult = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            
            setStatus(loadResult);
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Reads the value persisted by setStatus, so any component can query the state of whichever
     * manager instance last ran. If nothing is stored the result is UNKNOWN, and a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    /**
     * Common prefix of every action and broadcast string defined above; extras use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
     * null playlist, a null or empty filename or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Stored in the shared field so onDestroy and a cancel request can see the save in
            // progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    
                broadcastManager.sendBroadcast(broadcastIntent);
    
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field and persists the name so the static queries stay consistent with this
     * instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after this returns already sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS, which is read from the field, so
     * setStatus must run before this call.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
    
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Like the two queries below, this reads the persisted status rather than the instance field,
     * so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // playlistLoader is also used for saves, so while the status is SAVING the loader is left
        // alone and the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                // Setting the state to CANCELLED is how a loader is cancelled both here and in
                // onStartCommand.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole time this intent is being handled.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // If we cancelled while loading...
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (loadedPlaylist != null) {
                    
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);  // NB Not PLAYLIST_ID
        
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                // Expansion works on whatever playlist a previous load, expand or
                // setCurrentPlaylist call left as current.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Each ID must name a string-array resource; 0 is what getIntExtra returns
                    // when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expandedPlaylist = null;
        
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
    
                        if (resources != null) {
                            // The expander takes the input's id and title, and its URL prefixes,
                            // suffixes and folder are copied over before expand runs.
                            playlistExpander
                                  = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
    
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
    
                                playlistExpander.urlPrefix = inputPlaylist.urlPrefix;
                                playlistExpander.urlSuffix = inputPlaylist.urlSuffix;
                                playlistExpander.imageUrlPrefix = inputPlaylist.imageUrlPrefix;
                                playlistExpander.imageUrlSuffix = inputPlaylist.imageUrlSuffix;
                                playlistExpander.folder = inputPlaylist.folder;
    
                                // The arrays are passed in the order files, titles, descriptions,
                                // types.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
    
                    // If we cancelled while expanding...
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel during expansion takes precedence over any playlist the
                        // expander returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
    
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
    
                        // The new expanded playlist goes right back in as the "current" one
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so a
                            // following save or expand uses it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
        
                        if (saveAfterExpanding) {
                            // Status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so no playlist id can go into the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again and handles a null playlist or filename itself by
                // reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancelling is handled in onStartCommand
                
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                //...and abort anything else that's running
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Stopping the service triggers onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
    
        // The superclass queues every intent, including cancel, for onHandleIntent; a cancel
        // reaches it later and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
