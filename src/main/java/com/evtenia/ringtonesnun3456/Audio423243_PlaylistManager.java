/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's id, title and URL settings, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * helpers can read progress from any ContextWrapper, and each result goes out as a local
 * broadcast. The static currentPlaylist is the hand-off between steps: LOAD and EXPAND replace it
 * on success, while EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand, and
 * the worker checks the flags it sets after loading and before and after expanding.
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

public class Audio423243_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast string starts with this prefix; the EXTRA_ keys use a different
	 * prefix that lacks the Audio423243 segment.
	 */
	private static final String ACTION_PREFIX = "com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Preference file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager";
    
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * CANCEL is acted on only in onStartCommand; onHandleIntent has no branch for it, so the
	 * queued copy is ignored there.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /**
     * These go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered
     * in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Sent when a load ends uncancelled but without a playlist; EXTRA_STATUS then holds STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_FILENAME = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds. Zero or less accepts any age, and a missing extra falls back to
	 * DEFAULT_MAX_AGE_IN_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read unless the filename extra equals ""; with a null filename the flag is still read, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 	
	public static final String EXTRA_PLAYLIST_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), the same string that setStatus stores under "STATUS".
	 */
	public static final String EXTRA_STATUS = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 86400000;
	
	private LocalBroadcastManager broadcaster;    
    
    /**
     * Last status set by this instance. broadcastError and the not-loaded broadcast copy it, and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written on the main thread by onStartCommand and read by the worker. Nothing resets it, so
     * once set, every later LOAD or EXPAND in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a CANCEL or onDestroy acts on whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;    
    
    /**
     * Static, so it is shared by every instance and outlives a single run of the service.
     */
    private static Playlist currentPlaylist;
    
	
	public Audio423243_PlaylistManager() {
		super("Audio423243_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }
	
	/**
	 * The field is updated first, then commit() writes synchronously, so a readStatus right after
	 * returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted value rather than the field, so callers need no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio423243_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
	
	/**
	 * Returns a playlist only when the status ends as FRESH, and otherwise returns null. Example
	 * with maxAgeMillis 86,400,000: then = 1,000,000 and timestamp = 900,000 give age 100,000,
	 * which is FRESH. A timestamp later than then gives a negative age, which is STALE unless
	 * maxAgeMillis <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// reports ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = then - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {							
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation or sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, or the
				// IOException clause would take it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the write makes onDestroy leave this loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		
		// This loader wraps the given playlist and replaces any loader left from a load, so a
		// CANCEL now marks the save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			// The SAVED broadcast carries only the filename.
			broadcaster.sendBroadcast(playlistSaved);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * EXTRA_STATUS comes from the field, so every caller sets the error status first. A null
	 * filename or id simply leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
	
    @Override
    public void onCreate() {
	    super.onCreate();
	    // Every result path sends through this broadcaster.
	    broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a CANCEL can reach the flags while the worker
		// is busy. Other intents pass straight to super, which queues them for onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still handed to super afterwards, which queues it like any
				// other intent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a destroy does not mark an in-progress
		// save as cancelled. A started or running expander is cancelled in every case.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing or empty filename
				// goes LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DEFAULT_MAX_AGE_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the result, so a CANCEL arriving after the
					// file was read still yields CANCELLED_LOADING and currentPlaylist is not
					// replaced. loadPlaylist may by then have set FRESH and notified AudioService.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on an uncancelled load that produced a
							// playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loaded);
						}
						return;
					} else {
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoaded);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is set before currentPlaylist is checked, so a missing playlist goes
				// EXPANDING then ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				//expansion is done using currentPlaylist
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Each of these four extras must name a string-array resource; the arrays are
					// read and passed to expand in this order.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any resources are read, so a cancel from earlier in this
					// instance skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						
						if (res != null) {
							// The expander takes the current playlist's id and title, then its URL
							// and image URL prefixes and suffixes and its folder.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								trackTypes = res.getStringArray(trackTypesResourceId);
								
								expander.urlPrefix = playlist.urlPrefix;
								expander.urlSuffix = playlist.urlSuffix;
								expander.imageUrlPrefix = playlist.imageUrlPrefix;
								expander.imageUrlSuffix = playlist.imageUrlSuffix;
								expander.folder = playlist.folder;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();								
							}
						}
					}
					// A cancel that arrives during expand is reported as
					// CANCELLED_EXPANDING, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}						
					if (expandedPlaylist != null) {
						//expanding the playlist was successful
						setStatus(PlaylistStatus.EXPANDED);
						// The service is passed the expanded playlist, whose id the broadcast
						// below carries.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename); //save currentPlaylist under filename
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
					
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always works on currentPlaylist; a null playlist or a missing filename ends
				// in ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//save currentPlaylist under filename
				savePlaylist(currentPlaylist, filename);
			}			
		}
	}
}
