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
 * Background service for saving, loading, and expanding playlists. It can be
 * controlled through the startService(Intent) method that can be called on it.
 * 
 */
public class Audio423241_PlaylistManager extends IntentService {
    /**
     * Static id for the entire application.
     */
    private final static String id = "com.evtenia.ringtonesnun3456";

    /**
     * Static prefix for actions owned by the class.
     */
    private final static String PREFIX = id + ".Audio423241.PlaylistManager.";

    /**
     * Action that triggers the loading of a playlist. The playlist filename
     * should be set in the intent as a string extra. It is also accepted (but
     * optional) to include an extra that identifies how long an existing
     * playlist should be used before it it considered stale.
     */
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Action that triggers the expansion of the current playlist.
     */
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Action that triggers the saving of a playlist. The playlist is obtained
     * from the {@link #currentPlaylist}, meaning that the playlist must have
     * already been either loaded or expanded.
     */
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Action to cancel any loading/expansion currently in progress.
     */
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Action broadcast when a playlist has been successfully loaded. The
     * playlist id and the filename are set in extras.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action broadcast when a playlist was not loaded. Details about this
     * should be set in extras.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action broadcast when a playlist has been expanded. The playlist id is
     * set in an extra.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Generic error-indicating action broadcast. Can be broadcast, for example,
     * when expansion or saving fails. As above, this will have a status
     * extra to give information on what went wrong.
     */
    private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Action broadcast when a playlist has been saved. Will include the
     * filename of the saved playlist as a string extra.
     */
    private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Name of the preferences file to use for this PlaylistManager.
     */
    private final static String NAME = id + ".Audio423241.PlaylistManager";

    /**
     * Key, in the shared preferences store, for the status. This can be set by
     * anything, but is set by the PlaylistManager itself during loading,
     * expanding, and saving.
     */
    private final static String STATUS = "STATUS";

    /**
     * Intent extra that contains the value from the {@link PlaylistStatus} enum
     * that corresponds to the current status.
     */
    private final static String EXTRA_STATUS = id + ".PlaylistManager.extra.STATUS";

    /**
     * Intent extra that contains the full path and filename to the playlist
     * file that is to be loaded or saved.
     */
    private final static String EXTRA_FILENAME = id + ".PlaylistManager.extra.FILENAME";

    /**
     * Intent extra that contains the id of a playlist.
     */
    private final static String EXTRA_PLAYLIST_ID = id + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra that contains the resource id of the {@link String[]}
     * containing the files.
     */
    private final static String EXTRA_FILES_RES_ID = id + ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra that contains the resource id of the {@link String[]}
     * containing the titles.
     */
    private final static String EXTRA_TITLES_RES_ID = id + ".PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra that contains the resource id of the {@link String[]}
     * containing the descriptions.
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID = id + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra that contains the resource id of the {@link String[]}
     * containing the track types.
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID = id + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra that contains a boolean indicating whether a playlist should
     * be automatically saved after expansion.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = id + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra that contains the length of time, in milliseconds, that an
     * existing playlist should be used before being considered stale.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = id + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Localized broadcast manager for sending messages about success/failure
     * from this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist loading status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An instance of the {@link Playlist.PlaylistLoader} class. Is defined so
     * that onDestroy can try to cancel it if it is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * An instance of the {@link Playlist.PlaylistExpander} class. Is defined so that
     * onDestroy can try to cancel it if it is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether expansion or loading of playlist has been cancelled. 
     */
    private volatile boolean cancelled;

    /**
     * The current playlist that is the most recent playlist to be loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio423241_PlaylistManager() {
        // The name is given to the IntentService worker thread. Intents are handled one at a time
        // on that thread, in order.
        super("Audio423241_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to load the playlist file (with the
     * delivered filename) in the background.
     * 
     * @param context Context from which to create the intent.
     * @param filename The full path of the file to load.
     * @return The intent that can then be delivered through
     *         {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio423241_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // always accept an existing file.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Loads a playlist from the given filename, without doing any expansion
     * of the playlist itself.
     * 
     * @param filename The full path of the filename to load the playlist from.
     * @param maxAgeMilliSecs The maximum allowed age of the playlist file, in 
     *                        milliseconds; if the playlist is older than this, 
     *                        it is considered stale (and {@code null} is returned).
     * 
     * @return The loaded playlist object.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is kept in a field so that onDestroy and a cancel intent can mark it
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                	long age = now - loader.timestamp;
                	
                	// The check applies only when a positive max age is given. A negative age,
                	// meaning a timestamp in the future, also counts as stale.
                	if (maxAgeMilliSecs > 0l && (age < 0l || age > maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                	} else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told of a new playlist only when it is fresh. Stale and
                        // failed loads return null without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                	}

                }
            }
            catch (final FileNotFoundException fnfe) {
                // A missing file is told apart from other IO errors by its status.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Convenience method to read the status without having to create an
     * instance of this service to do it.
     * 
     * @param context The context to pull the status from (usually the {@link android.app.Activity}.
     * 
     * @return The current status, or {@link PlaylistStatus#UNKNOWN} if there's an error.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // valueOf throws on a stored name that is not a constant of the enum. The contains
            // check only avoids reading a missing key.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The current prefix for the operation of the PlaylistManager.
     * 
     * @return The current prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Public way to set the current playlist.
     * 
     * @param currentPlaylist The instance (or {@code null}) to set it to.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio423241_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to the given file. Broadcasts an error if the
     * playlist or filename is {@code null}, if the filename is an empty
     * string, or if an {@link java.io.IOException} occurs while writing.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // It's ok to save it.
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so a cancel arriving during a save can mark this
            // loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
            		// Broadcast success.
            		Intent intent = new Intent();
            		intent.setAction(BROADCAST_PLAYLIST_SAVED);
            		intent.addCategory(Intent.CATEGORY_DEFAULT);
            		intent.putExtra(EXTRA_FILENAME, filename);
            		// The success broadcast carries only the filename. Listeners learn of failures
            		// through BROADCAST_ERROR.
            		broadcastManager.sendBroadcast(intent);
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                	broadcastError(filename, null);
                }
            }
        }
        else {
            // A null or empty playlist or filename is reported as a save error rather than
            // silently skipped.
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status, both in the internal attribute and in the
     * shared preferences store (so activities using the PlaylistManager 
     * know what state it's in).
     * 
     * @param newStatus The new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Save the status.
        status = newStatus;

        // And make it visible to any activity.
        final SharedPreferences sharedPreferences = getSharedPreferences(NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the status at the time of the call. Callers must call setStatus first.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present. The filename and id extras are added only when they
		// are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return Returns the currentPlaylist object reference. This can be null 
     * if no playlist has been loaded yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} iff the playlist is currently in the middle of 
     * being loaded or expanded, or else {@code false}. 
     * 
     * @return {@code true} iff the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create the broadcast manager for communications with other app components.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // An in-progress save is not cancelled on destroy, so a save that has started is allowed
        // to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    /**
     * Processes the requests sent to the service in its queue; called on each
     * request individually. Loads, expands or saves a playlist depending on
     * the action of the intent.
     * 
     * @param intent The intent by which the request was delivered.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Statuses are persisted before each operation starts, so readers see LOADING, EXPANDING
        // or SAVING while the work runs.
        if (intent != null) {
        	final String action = intent.getAction();
        	
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default max age is 24 hours. createLoadIntent always sets 0, which turns the
	            // check off.
	            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
	            Playlist playlistToProcess = null;
	
	            // A null or empty filename ends the request at once with an error broadcast and no
	            // further broadcast.
	            if (filename != null && !"".equals(filename)) {
	                playlistToProcess = loadPlaylist(filename, maxAgeMilliSecs);
	            }
	            else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            
	            // A cancel set by onStartCommand, or a cancelled loader or expander from earlier
	            // work, overrides the load result.
	            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                // The loading has been cancelled.
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The playlist id isn't broadcast here.
                    broadcastError(filename, null);
	            }
	            else {
		            // This will be null if the file couldn't be loaded.
		            if (playlistToProcess != null) {
		            	// Tell everyone who's listening that we've got a loaded
		            	// playlist!
		        		Intent messageBroadcast = new Intent();
		        		messageBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        		messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// The newly loaded (but not yet expanded) playlist
		        		// becomes the current one before the broadcast is sent.
		        		currentPlaylist = playlistToProcess;
		        		messageBroadcast.putExtra(EXTRA_FILENAME, filename);
		        		messageBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToProcess.id);
		            	broadcastManager.sendBroadcast(messageBroadcast);
		            }
		            else {
		            	// Broadcast failure, but no playlist ID available.
		            	Intent messageBroadcast = new Intent();
		            	messageBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The not-loaded broadcast carries the status set in loadPlaylist, such as
		            	// STALE, NOT_FOUND or ERROR_LOADING.
		            	messageBroadcast.putExtra(EXTRA_STATUS, status.name());
		            	messageBroadcast.putExtra(EXTRA_FILENAME, filename);
		            	broadcastManager.sendBroadcast(messageBroadcast);
		            }
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlistToProcess = currentPlaylist;
	            Playlist expandedPlaylist = null;
	            // The original id is kept so that cancel and error broadcasts can name the
	            // playlist even when expansion gives nothing.
	            String playlistIdNotExpanded = null;
	            
	            if (playlistToProcess != null) {
	            	playlistIdNotExpanded = playlistToProcess.id;
		            // A missing resource id defaults to 0, which getStringArray rejects with an
		            // exception.
		            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving after expansion needs the flag and a filename that is not empty. A
		            // null filename still passes here and is rejected in savePlaylist.
		            final boolean saveAfterExpanding = !"".equals(filename)
		            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            if (cancelled) {
		                // The expanding has been cancelled.
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistToProcess.id);
		                return;
		            }
		            else {
		                // Now we expand the current playlist.
		            	if (playlistToProcess != null) {
		            		final Resources resources = getResources();
	
		            		if (resources != null) {
		            			// The expander is stored in a field before expansion so that a
		            			// cancel can reach it mid-run.
		            			expander = new Playlist.PlaylistExpander(playlistToProcess.id, playlistToProcess.title);
	
		            			if (expander != null) {
		            				// Expand using the string arrays from the resources.
    		            			final String[] files = resources.getStringArray(filesResourceId);
    		            			final String[] trackTitles = resources.getStringArray(trackTitlesResourceId);
    		            			final String[] descriptions = resources.getStringArray(descriptionsResourceId);
    		            			final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    	
            		                // The URL affixes are copied from the source playlist, so
            		                // expanded entries build their URLs the same way.
            		                expander.urlPrefix = playlistToProcess.urlPrefix; 
            		                expander.urlSuffix = playlistToProcess.urlSuffix; 
            		                expander.imageUrlPrefix = playlistToProcess.imageUrlPrefix;
            		                expander.imageUrlSuffix = playlistToProcess.imageUrlSuffix;
            		                expander.folder = playlistToProcess.folder;
	                        	expandedPlaylist = expander.expand(
    		                        		files,
    		                        		trackTitles,
    		                        		descriptions,
    		                        		trackTypes).getPlaylist();
		            		}
			        	}
		            	}
		            }
		            
		            // A cancelled expander discards any result, so currentPlaylist stays
		            // unexpanded.
		            if (expander != null && expander.isCancelled()) {
		                // The expanding has been cancelled.
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdNotExpanded);
		            }
		            else {
		            	if (expandedPlaylist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);
			            	// The service is passed the expanded playlist, whose id listeners get.
			            	AudioService.onPlaylistExpanded(expandedPlaylist);
			            	if (expandedPlaylist != null) {
			            		Intent messageBroadcast = new Intent();
			            		messageBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            		messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		// The expanded playlist becomes the current one
			            		// before the broadcast is sent.
			            		currentPlaylist = expandedPlaylist;
			            		messageBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                	broadcastManager.sendBroadcast(messageBroadcast);
			            	}

			            	// Save the expanded playlist if requested.
			            	if (saveAfterExpanding) {
			            		// The save runs on the same worker thread, and its status replaces
			            		// EXPANDED.
			            		savePlaylist(expandedPlaylist, filename);
			            	}
		            	} else {
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdNotExpanded);
		            	}
		            }
	            } else {
	            	// Expanding needs a playlist already loaded or set. Without one, an error is
	            	// broadcast with no id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlistToSave, filename);      
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent, because it must run at once and
        // not queue behind the running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so every later load or expand on this instance also reports
            // as cancelled.
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        // The superclass call still queues the cancel intent. onHandleIntent then ignores it
        // because no action branch matches.
        return super.onStartCommand(intent, flags, startId);
    }
 }
