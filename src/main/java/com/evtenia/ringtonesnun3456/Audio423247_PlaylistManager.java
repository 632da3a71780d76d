/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as readStatus and isLoadingOrExpanding can check progress without a service instance. A
 * successful load or expand stores its result in the static lastPlaylist, which later expand and
 * save intents work on, so a load or a setLastPlaylist call must come first. Cancel intents are
 * caught in onStartCommand on the main thread, where they can flag the running loader or expander
 * while onHandleIntent is still busy.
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
 * This is executed as an Intent Service to asynchronously load, expand and save playlists.
 */
public class Audio423247_PlaylistManager extends IntentService {
  /**
   * Fresh Playlist must have been loaded less than:
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day
  /**
   * Actions dispatched by onHandleIntent; createLoadIntent is the only builder shown here, for
   * ACTION_LOAD.
   */
  private static final String ACTION_LOAD = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.SAVE";
  /**
   * For canceling loading or expanding of playlists
   */
  public static final String ACTION_CANCEL = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.CANCEL";

  /**
   * EXTRA_FILENAME is read from incoming intents and also written into the outgoing saved, loaded,
   * not-loaded and error broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Resource IDs of four string arrays used by expand; each falls back to 0 when the extra is
   * absent.
   */
  private static final String EXTRA_FILES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Outgoing broadcast actions; every broadcast built here also carries CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_NOT_LOADED = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_LOADED = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_EXPANDED = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_SAVED = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.evtenia.ringtonesnun3456.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Every action and broadcast name above begins with this prefix, but the extra names do not.
   */
  private static final String ACTION_PREFIX = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.";

  /**
   * Status is stored as an enum name under PREF_STATUS in this preferences file.
   */
  private static final String PREFS_NAME = "com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static so the playlist outlives a single intent and a single service instance; expand and save
   * read it instead of a passed-in playlist.
   */
  private static Playlist lastPlaylist;

  /** Loads or saves Playlists in background. Only one Playlist at a time. */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent in onStartCommand.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate, which runs before any intent is handled, so the send calls can rely on
   * it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio423247_PlaylistManager() {
    // The name passed to the superclass names the worker thread.
    super(Audio423247_PlaylistManager.class.getSimpleName());
  }

  /**
   * @param context
   * @param filename is the name of the playlist file to be loaded.
   * @return an Intent with all of the information to load a playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent, so it is delivered only to this service class.
    Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio423247_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    // Passing 0 switches off the age check in loadPlaylist, so a saved playlist of any age is
    // accepted.
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  /**
   * 
   * @param filename is the name of the playlist file to be loaded.
   * @param maxAgeMillisecs (if 0 or less, then maximum age is ignored)
   * @return a loaded Playlist.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    // Stored in the field rather than a local so that a cancel intent or onDestroy can reach the
    // loader that is running.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before load so the time spent loading does not count toward the playlist's age.
        final long nowMilliseconds = System.currentTimeMillis();
        loader.load(Audio423247_PlaylistManager.this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // A cancel returns null without setting a status, so status stays LOADING and the caller
          // relies on the cancel flags; a failure sets ERROR_LOADING and the caller sends NOT_LOADED.
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // For example, with now at 100,000,000 and a stored timestamp of 96,400,000, the age is
        // 3,600,000 ms (one hour), within a one-day limit of 86,400,000, so the playlist is FRESH;
        // a timestamp later than now gives a negative age and is STALE whenever a limit applies.
        final long millisecondsSinceLastUpdate =
            nowMilliseconds - loader.timestamp; 
        if (maxAgeMillisecs <= 0 ||
            (0 <= millisecondsSinceLastUpdate &&
                millisecondsSinceLastUpdate <= maxAgeMillisecs)) {
          playlist = loader.getPlaylist(Audio423247_PlaylistManager.this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent sends BROADCAST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        } else { 
          // A stale playlist is not returned, so the caller sends BROADCAST_NOT_LOADED carrying
          // status STALE.
          setStatus(PlaylistStatus.STALE);
        }

      } catch (FileNotFoundException e) {
        // This catch has to stay above the IOException catch because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * @param wrapper holds SharedPreferences
   * @return the last stored status, or UNKNOWN if none was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    // Reads what setStatus last committed, so it works from any component with a Context, whether
    // or not the service is running.
    final SharedPreferences prefs = wrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null &&
        prefs.contains(PREF_STATUS)) {
      // The default passed to getString is never reached because contains was checked first.
      return PlaylistStatus.valueOf(
          prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @param playlist to make available to this IntentService so that it can be saved or expanded.
   */
  static void setLastPlaylist(final Playlist playlist) {
    // Lets another component supply the playlist that a later ACTION_SAVE or ACTION_EXPAND intent
    // will work on.
    Audio423247_PlaylistManager.lastPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null or empty filename or a null playlist fails at once with ERROR_SAVING and no SAVING
    // phase.
    if (playlist == null ||
        filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    // Replaces any loader left from an earlier load, so a later cancel targets this save.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) { // while this should not happen, check anyway
      return;
    }
    try {
      // Report either success or failure to UI via a BroadcastReceiver
      loader.save(Audio423247_PlaylistManager.this, filename);
      // Status is committed before the broadcast so a receiver that calls readStatus already sees
      // SAVED.
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_SAVED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(localIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus newStatus) {
    // The field feeds broadcastError and onDestroy; the preference feeds the static query helpers.
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(
        PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so the new status is visible to readStatus as soon as this
        // returns.
        editor.commit();
      }
    }
  }
  /**
   * Send a message to UI that an error occurred
   * @param filename that had the error
   * @param playlistId of where the error occurred, if it was in expand
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    // The status extra is read from the field at send time, so callers set the status first and
    // then call this.
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * @return the last loaded Playlist.
   */
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }
  /**
   * @return true if a playlist expansion is active.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    // These helpers report only the last committed status; after a finished load the stored value
    // is FRESH, STALE or an error, never LOADING.
    return PlaylistStatus.EXPANDING == readStatus(wrapper);
  }
  /**
   * @return true if a playlist load or expand is active.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return PlaylistStatus.LOADING == status ||
        PlaylistStatus.EXPANDING == status;
  }
  /**
   * @return true if a playlist save or expand is active.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return PlaylistStatus.SAVING == status ||
        PlaylistStatus.EXPANDING == status;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here because onCreate always runs before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels an unfinished load or playlist expansion
   */
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a load is cancelled by setting the loader state
    // directly.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // An expander that has started or is running is cancelled when the service is destroyed.
    if (expander != null && (expander.isRunning() || expander.isStarted())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is committed before the filename is checked, so even a bad intent passes through
        // LOADING on its way to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is missing; createLoadIntent always sets
        // it to 0.
        final long maxAgeMillisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

          // The cancel check comes first, so a cancel overrides a playlist that did load; any of
          // the three flags is enough.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            // Report either success or failure to UI via a BroadcastReceiver
            final Playlist playlistLoadedSuccessfully = loadedPlaylist;
            if (playlistLoadedSuccessfully != null) {
              final Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Kept so that a following expand or save works on this playlist.
              lastPlaylist = playlistLoadedSuccessfully;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlistLoadedSuccessfully.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
            // which of these it was.
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
          }
        } else {
          // Empty or missing filename ends the load with ERROR_LOADING and an error broadcast that
          // has no filename extra when it was null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand works on lastPlaylist rather than on anything passed in the intent.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loadedPlaylist = getLastPlaylist();
        if (loadedPlaylist != null) {
          final String playlistId = loadedPlaylist.id;
          final int filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a non-empty filename; a missing filename still passes this
          // test and later makes savePlaylist report ERROR_SAVING.
          boolean saveAfterExpanding =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
              !"".equals(filename);

          Playlist expandedPlaylist = null;
          // A cancel that arrived before expansion began stops here without building anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            final Resources resources = getResources(); 
            if (resources != null) { 
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(
                    filesResId);
                String[] titles = resources.getStringArray(
                    titlesResId);
                String[] descriptions = resources.getStringArray(
                    descriptionsResId);
                String[] trackTypes = resources.getStringArray(
                    trackTypesResId);
                // Copies the URL parts and folder so the expanded tracks share the loaded
                // playlist's settings.
                expander.urlPrefix = loadedPlaylist.urlPrefix;
                expander.urlSuffix = loadedPlaylist.urlSuffix;
                expander.imageUrlPrefix = loadedPlaylist.imageUrlPrefix;
                expander.imageUrlSuffix = loadedPlaylist.imageUrlSuffix;
                expander.folder = loadedPlaylist.folder;
                // The four arrays are passed in the same order as their extras: files, titles,
                // descriptions, track types.
                expandedPlaylist =
                    expander.expand(files, titles, descriptions, trackTypes)
                    .getPlaylist();
              }
            } 
          } 

          // A cancel arriving during expand is detected here, after the fact, and
          // overrides any result that was built.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // EXPANDED is committed before AudioService is notified and before the broadcast is
            // sent.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Report either success or failure to UI via a BroadcastReceiver
            final Playlist playlistExpandedSuccessfully = expandedPlaylist;
            if (playlistExpandedSuccessfully != null) {
              final Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the loaded playlist, so a later ACTION_SAVE stores the expanded one.
              lastPlaylist = playlistExpandedSuccessfully;
              localIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlistExpandedSuccessfully.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            // Saving runs in the same intent, so the status moves from EXPANDED through SAVING to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when no resources or expander were available, or expand produced no
            // playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a lastPlaylist there is no ID to report, so both error extras are left out.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again, unless the playlist or filename is invalid.
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, so it can flag work that
    // onHandleIntent is still doing; the cancel intent itself still reaches onHandleIntent, where
    // it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the system to stop the service; onDestroy then repeats the cancellation for anything
      // still running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
