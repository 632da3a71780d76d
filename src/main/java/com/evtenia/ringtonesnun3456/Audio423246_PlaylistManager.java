package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evtenia.ringtonesnun3456.Playlist.PlaylistExpander;
import com.evtenia.ringtonesnun3456.Playlist.PlaylistLoader;
import com.evtenia.ringtonesnun3456.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread. Commands
 * run one at a time in arrival order, except ACTION_CANCEL, which takes effect in onStartCommand
 * before it is queued. Each step's status is written to shared preferences so other components can
 * read it with getStatus.
 */
public class Audio423246_PlaylistManager extends IntentService {

    /**
     * The current <code>Playlist</code>, set after loading or expanding.
     */
    private static Playlist currentPlaylist;
    /**
     * The <code>LocalBroadcastManager</code> shared instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Status of long-running tasks (run in the background in a
     * separate thread) and their results
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The instance doing the loading or saving of the current playlist
     */
    private volatile PlaylistLoader loader;
    /**
     * The instance building the expanded playlist.
     */
    private volatile PlaylistExpander builder;
    /**
     * Flag set in {@link #onStartCommand(Intent,int,int)}
     * if a command with the
     * {@link #ACTION_CANCEL} action is received.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio423246_PlaylistManager() {
        // The name passed here names the worker thread that runs onHandleIntent.
        super("Audio423246_PlaylistManager");
    }

    /**
     * Returns the prefix of the action and broadcast names used by
     * this class. For example:
     * <p/>
     * <pre>
     *   private static final String ACTION_SAVE =
     *       Audio423246_PlaylistManager.getActionPrefix() + "action.SAVE";
     * </pre>
     *
     * @return The prefix. Currently <strong>com.evtenia.ringtonesnun3456.Audio423246
     *         .PlaylistManager.</strong>.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name starts with this string, so it has to match what the
        // receivers register for.
        return "com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.";
    }

    /**
     * Returns an Intent for loading a playlist, with no maximum cache age.
     *
     * @param context Application context.
     * @param filename The name of the file with the playlist entries.
     * @return The Intent.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio423246_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist. That differs from the
        // 86400000 ms (one day) default that onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Loads the list of songs and their properties.
     *
     * @param filename The name of the file with the playlist entries.
     * @param maxAgeMillis Maximum age of the stored playlist; not checked
     *        unless positive.
     * @return The <code>Playlist</code> if successful, <code>null</code> if not.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while this thread is inside open or read.
        if ((loader = new PlaylistLoader()) != null) {
            try {
                // The time is taken before open, so the time spent opening never adds to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // After a cancel this returns null without setting a status, so the status stays
                // LOADING unless the caller changes it; a failure sets ERROR_LOADING.
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;

                }
                // Current time should be more recent than playlist timestamp!
                final long age = now - loader.timestamp;
                // The check runs only for a positive limit. A timestamp in the future, giving a
                // negative age, also counts as stale. For example, a limit of 86400000 and an age
                // of 90000000 gives STALE.
                if (maxAgeMillis > 0L
                        && (age < 0L
                        || age > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;

                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the result in currentPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (final FileNotFoundException e) {
                // FileNotFoundException has to be caught before IOException because it is a
                // subclass. Otherwise NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Fetches the status of the last playlist operation.
     *
     * @param context Some <code>ContextWrapper</code> (probably an
     *        <code>Activity</code>), to access shared preferences.
     * @return The status, or {@link PlaylistStatus#UNKNOWN} if the
     *         operation's status is unset.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(SP_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Broadcasts
     */

    /** Broadcast action representing when the load of the playlist is done */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action representing when {@link #ACTION_LOAD} didn't load a
     * playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action representing when the expansion of the playlist is done */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent after a successful save and carries EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent on any failure or cancel. It carries EXTRA_STATUS and, when known, the file name and
     * playlist ID.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /*
     * Actions
     */

    /**
     * Action representing a command to load a playlist.
     * Will parse the file named by {@link #EXTRA_FILENAME} to load a
     * <code>Playlist</code> and save it in {@link #currentPlaylist}.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * Action representing a command to expand the current playlist with
     * the string arrays named by the
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}
     * extras.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * Action representing a command to save the current playlist to the
     * file named by {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Action representing a command to cancel any of the long-running (background)
     * operations in progress such as loading, expanding or saving the
     * <code>Playlist</code>s.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /*
     * Extras
     */

    /**
     * Name of the file to load or save, mandatory for {@link #ACTION_LOAD}
     * and {@link #ACTION_SAVE} intents.
     */
    private static final String EXTRA_FILENAME =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME";
    /**
     * Playlist ID extra, sent with the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Status name extra, sent with the {@link #BROADCAST_ERROR} and
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} intents.
     */
    private static final String EXTRA_STATUS =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS";
    /**
     * Maximum allowed age for the stored playlist, in milliseconds.
     * If positive and the loaded playlist is older, or its timestamp lies
     * in the future, the load ends with the
     * {@link PlaylistStatus#STALE} status.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ID for string array with media resources (entries), mandatory
     * for {@link #ACTION_EXPAND} intent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ID for string array with titles, mandatory
     * for {@link #ACTION_EXPAND} intent.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource ID for string array with descriptions, mandatory
     * for {@link #ACTION_EXPAND} intent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID for string array with track types, mandatory
     * for {@link #ACTION_EXPAND} intent.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Whether to save the expanded playlist to the file named by
     * {@link #EXTRA_FILENAME}. Sent with {@link #ACTION_EXPAND} intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that holds SP_STATUS, shared between this service and the
     * static status queries.
     */
    private static final String SHARED_PREFS =
            "com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager";
    /**
     * Shared preference for last known status of the
     * operation (load/expand/save)
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * @param currentPlaylist The currentPlaylist to set
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio423246_PlaylistManager.currentPlaylist = currentPlaylist;
    }

     /**
     * @param playlist The playlist to save
     * @param filename The name of the file to save it to. Ignored if
     *        <code>null</code> or <code>""</code>.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // A missing playlist, or a null or empty file name, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* PlaylistID */);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so onDestroy's cancel check sees the saving loader. onDestroy skips
        // cancelling while the status is SAVING.
        if ((loader = new PlaylistLoader(playlist)) == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* PlaylistID */);
        }
    }

    /**
     * Convenience method for saving the status of a playlist operation.
     * Writes it to the app's <code>SharedPreferences</code>.
     *
     * @param status The new status value to write.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because the broadcasts read status.name() from it.
        this.status = status;
        // Save it to shared preferences
        final SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                // commit writes synchronously on the worker thread, so a reader on another thread
                // sees the new status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns <code>true</code> if the {@link Playlist} is being expanded.
     *
     * @param ctx {@link ContextWrapper} in the caller,
     *            with access to the shared preferences.
     * @return <code>true</code> if an expand operation is taking place.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return Audio423246_PlaylistManager.getStatus(ctx)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if any operations
     * that involve loading / expanding the {@link Playlist} are in progress.
     * Useful to know when the play / stop / etc. controls should be disabled.
     *
     * @param ctx {@link ContextWrapper} in the caller,
     *            with access to the shared preferences.
     * @return <code>true</code> if load or expand operations are
     * taking place.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status =
                Audio423246_PlaylistManager.getStatus(ctx);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if any operations
     * that involve saving / expanding the {@link Playlist} are in progress.
     * Useful to know when the backup / save button should be disabled.
     *
     * @param ctx {@link ContextWrapper} in the caller,
     *            with access to the shared preferences.
     * @return <code>true</code> if saving or expanding is in progress.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status =
                Audio423246_PlaylistManager.getStatus(ctx);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so that a save in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading()
                        || loader.isSaving())) {

            loader.state = LoadState.CANCELLED;
        }
        if (builder != null
                && (builder.isRunning()
                        || builder.isStarted())) {

            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries out the commands: will either load the playlist from
     * the named file, expand the currently loaded playlist
     * or save the current playlist to the file named in the
     * <code>ACTION_SAVE</code> intent.
     *
     * @param intent Command to run.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the default limit is one day: 86400000 ms = 24 × 60 × 60
            // × 1000.
            final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null /* PlaylistID */);
                return;
            }
            final Playlist playlist =
                    loadPlaylist(filename, maxAge);
            // The cancel check comes before the null check on the playlist. A load cancelled
            // mid-read is therefore reported as CANCELLED_LOADING and not as NOT_LOADED.
            if (cancelled
                    || (loader != null
                            && loader.isCancelled())
                    || (builder != null
                            && builder.isCancelled())) {

                // Cancelled in onStartCommand
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null /* PlaylistID */);
            } else if (playlist != null) {
                // Broadcast that the load has been done
                if (playlist != null) {
                    // Broadcast the result back
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The assignment publishes the new playlist for getCurrentPlaylist before the
                    // loaded broadcast goes out.
                    if ((currentPlaylist = playlist) != null) {
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The loaded playlist is null -- broadcast that it was not loaded
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                loadedIntent.putExtra(EXTRA_STATUS, status.name());
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so that a concurrent setCurrentPlaylist cannot switch
            // playlists partway through the expand.
            final Playlist fakePlaylist = currentPlaylist;
            if (fakePlaylist != null) {
                String playlistId = fakePlaylist.id;
                // A missing resource ID defaults to 0, and getStringArray then throws
                // Resources.NotFoundException, which is not caught here.
                final int filesResID = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename))
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* filename */, fakePlaylist.id);
                    return;
                } else if (fakePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        builder = new PlaylistExpander(fakePlaylist.id,
                                fakePlaylist.title);
                        if (builder != null) {
                            /*
                             * Append the song-specific stuff -- title, desc, files
                             * and track types
                             */
                            final String[] files =
                                    resources.getStringArray(filesResID);
                            final String[] titles =
                                    resources.getStringArray(titlesResID);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResID);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResID);
                            // Copy the properties of the current playlist
                            builder.urlPrefix =
                                    fakePlaylist.urlPrefix;
                            builder.urlSuffix =
                                    fakePlaylist.urlSuffix;
                            builder.imageUrlPrefix =
                                    fakePlaylist.imageUrlPrefix;
                            builder.imageUrlSuffix =
                                    fakePlaylist.imageUrlSuffix;
                            builder.folder = fakePlaylist.folder;
                            // The new playlist keeps the current playlist's ID, title, folder and
                            // URL affixes, with the tracks from the four arrays added.
                            playlist = builder
                                    .expand(files, titles, descriptions,
                                    trackTypes)
                                    .getPlaylist();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // The cancel check is made after expand, so a cancel that arrives during expanding
                // leads to CANCELLED_EXPANDING even if a playlist was produced.
                if (builder != null
                        && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* filename */, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the new, expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast the result back
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, and
                        // before any save.
                        if ((currentPlaylist = playlist) != null) {
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, playlistId);
                }
            } else {
                // Error expanding: no current playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */,
                        null /* PlaylistID */);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // This status is set early and set again by savePlaylist. A null current playlist ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(
                    currentPlaylist,  // playlist
                    filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread, so a cancel reaches a running task at once instead of waiting in
     * the queue behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Enable cancellation
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset. Once set, later loads and expands on this instance are
                // reported as cancelled.
                cancelled = true;
                if (loader != null) {
                	loader.state = LoadState.CANCELLED;
                }
                if (builder != null) {
                	builder.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels the loader and builder if they
                // are still active.
                stopSelf();
            }
        }
        // Proceed to regular processing (done in onHandleIntent).
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Must be called after setStatus, because the broadcast reports the current status field.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

}
