/*
 * Shows a list of audio tracks with player controls: it binds to AudioService for playback and to
 * AudioCacheService for downloads, and sends intents to Audio423241_PlaylistManager to load,
 * expand or save the playlist. A playlist is built from resource arrays in onCreate, or arrives
 * later through PlaylistManagerReceiver; refreshAdapter then binds it to the RecyclerView and
 * starts a CacheSyncTask that reconciles each row's cache state. When the player service connects,
 * playerConnection reconciles the activity's playlist with the service's, and local broadcasts
 * from the service then drive the seek bar, the title and the play/pause buttons. Service bindings
 * and broadcast receivers are set up in onStart and torn down in onStop, so service-driven UI
 * updates happen only between those two calls. Row context menus set a track as ringtone,
 * notification or alarm sound through write-settings and storage permission flows, share a track,
 * manage cached downloads and open a track info dialog.
 */
package com.evtenia.ringtonesnun3456;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so taps in both places land in the methods
 * below.
 */
public class Audio423241 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found.
     * refreshPlayerUi and the service receiver compare it with the no_track string to decide
     * whether the title may be overwritten, and it survives recreation through the saved bundle.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection on connect and cleared in onStop after unbinding; onStart binds the
     * cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved only while the dialog is showing and
     * restored by a posted scrollTo, so the text reopens where it was after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo and restored from the bundle in onCreate;
     * onPrepareDialog hides the heading, line and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling the progress dialog or by onDestroy. If it is non-null when
     * state is saved, the recreated activity treats the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, which is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Kept across recreation under the key "LastBad7Html". A live stream whose URI equals it skips
     * the network query and gets empty stream info.
     */
    volatile String lastBadStreamUrl;
    /**
     * Decided in onCreate from the track type and file arrays; when true, the playlist goes
     * through the playlist manager's load, expand and save actions rather than being built in
     * place.
     */
    private boolean playlistExpandable;                         // true if this is an expandable playlist
    private boolean startPlayback;                              // do-once semaphore
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu exists, and also when the refresh
     * action was removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh spinner is wanted but could not yet be attached to a menu item.
     * onCreateOptionsMenu then attaches it, and the flag survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and restored from the bundle otherwise.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be up. It is cleared by the dialog's OK and cancel
     * handlers, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be swapped for the service's copy when the service
     * connects, or for one delivered by the playlist manager, so code must not keep older
     * references to it.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the style from ShareLink. It picks the fallback share text when a
     * track gives nothing to share.
     */
    int shareLinkStyle = -1;
    /**
     * The pending code and track index are always set and cleared together, and -1 means no
     * request is waiting. Codes 1 to 3 select ringtone, notification or alarm.
     */
    private int pendingRequestCode = -1;                    // permissions request code
    private int pendingTrackIndex = -1;                     // for permissions requests
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both control colors keep this starting value until applyThemeColors replaces them from the
     * toolbar theme or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound reflects a live connection. bindRequested records that bindService was already
     * called, so onStart and playTrack do not bind twice while a connection is pending; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These capability flags gate both the entries that onCreateContextMenu adds and the handling
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity. Work posted to it, such
     * as showing track info, runs there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Taken from the "AutoPlayTrack" intent extra on a fresh launch only. It is consumed either
     * when the service connects or when a playlist first reaches refreshAdapter, whichever can act
     * first.
     */
    private int autoPlayTrack = -1;                             // do-once semaphore
    /**
     * Handles the AudioService binding: on connect it refreshes the controls, reconciles the
     * playlists, carries out any deferred autoplay and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a LocalBinder whose serviceReference points at the
            // AudioService; any other binder type makes this cast throw.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // Marked bound before the UI refresh, so a playTrack call made during this callback
            // reuses the connection instead of binding again.
            serviceBound = true;

            // update UI
            refreshPlayerUi();

            // if playback is paused, blink the time display
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // use playlist maintained by service, if there is one. if there isn't a playlist,
            // set ours into it instead.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist takes ours. startIndex 0 and
                // setStartOnLoad(false) keep the service from starting playback merely because it
                // received a list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);

                    // update adapter so that it will refer to the latest copy of the list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack takes priority over startPlayback. Both are cleared once acted on,
                // so a later reconnect does not start playback again. As in the deferred autoplay,
                // a track starts only if the service is stopped, or paused on a different playlist.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()));
                // For example, with AutoPlayTrack 3 and the service stopped, track 3 starts. If
                // the service is paused on this same playlist, nothing starts, but both flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    // play requested track
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    // play first track
                    if (mayStart)
                        playTrack(0);
                    startPlayback = false;
                }
            }

            // refresh controls
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart does not bind again; onStop's unbind still
            // runs because it checks either flag.
            serviceBound = false;
        }
    };
    /**
     * Handles the AudioCacheService binding. Once connected, cache entries are loaded and row
     * states can be synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The merge runs before startCacheSync so the sync sees the merged entries. The sync
            // itself starts only if a playlist is already set; otherwise refreshAdapter starts it
            // when one arrives.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio423241_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Each tick toggles the current-time view between visible and invisible while playback is
     * paused. The first tick hides it, because blinkVisible starts false; stopBlinking stops the
     * ticks and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the time text, then reposts itself every 1000 ms only while the
     * service reports playing. It therefore stops by itself on pause or stop, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service means none is known, so the time text falls
                // back to "0:00" rather than a formatted negative value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Every control path uses this test: it is true only with a connected service that is playing
     * a list sameAs ours. Another activity's playlist in the service counts as inactive.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Turns a RingtoneManager type into its localized label for the setTrackAs messages; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache, unlike the
     * title view and the seek bar.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color. The final filter for every named
     * mode is applied after the switch with SRC_IN.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null)
            return;

        int color;
        switch (mode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color. SHUFFLE keeps whatever drawable is
     * set and only tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView == null)
            return;

        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * maxAgeMillis is the maximum acceptable age of the saved playlist in milliseconds, passed to
     * the playlist manager. onCreate passes one day (24*60*60000 = 86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // which PlaylistManagerReceiver handles while it is registered; not-loaded leads to
        // expandPlaylist.
        final Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.action.LOAD",
                null, this, Audio423241_PlaylistManager.class);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423241_playlist.json");
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A URI counts as new only when it is non-null and differs from lastBadStreamUrl. Live track info
     * is fetched only for new URIs.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null)
            totalTimeView =(TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * When the menu does not exist yet, refreshInProgress stays true, and onCreateOptionsMenu
     * calls this again once refreshItem has been found.
     */
    private void startRefreshProgress() {
        // show progress on the refresh action, or defer until the menu exists
        boolean flag = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            flag = false;
        }
        refreshInProgress = flag;
    }

    /**
     * Removes the spinner action view and clears the deferred flag, so a menu recreated later
     * shows the normal refresh icon.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop drops the reference. Nothing is
     * updated when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // respond to seekbar changes
        if (seekBar != null) {
            // Controls are live only when the service plays our playlist. Otherwise everything is
            // reset to "0:00" and the no-track title, and the time display stays steady.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached (playTrack and
                    // onStop drop it on purpose), or when nothing or no_track is shown. A title
                    // set by a broadcast, such as an error message, therefore survives a refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String timeText;
                    // RecyclerView.NO_POSITION is -1 and serves here as the service's "unknown"
                    // value for both position and duration, which are shown as "0:00".
                    if (pos != RecyclerView.NO_POSITION) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != RecyclerView.NO_POSITION)
                        timeText = TimeFormatter.format(duration);
                    else
                        timeText = "0:00";
                    setTotalTime(timeText);
                    // Starts the once-per-second progress loop; progressUpdater keeps it going
                    // only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags are handled, and
                // they seek the service only while our playlist is active, though the time text
                // always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive state: everything is reset, blinking stops and the rows are redrawn, so
                // no row keeps showing a playing or paused marker from another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                   adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A preferences file named after the activity holds REPEAT_MODE and PLAYLIST_MODE. Per-screen
     * values such as listIndex go to getPreferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.evtenia.ringtonesnun3456.AudioActivity", MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true if we have phone service on this device. False if we have only wifi.
     *
     * @return true if we have phone service on this device, false if we have only wifi
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE marks a
        // wifi-only device, which hides and refuses the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds an empty playlist that carries the storage key and current modes, hands it to the
     * manager through setCurrentPlaylist, and asks the manager to fill it from the resource arrays
     * and save the result. The PLAYLIST_EXPANDED broadcast installs it and stops the spinner, and
     * an ERROR_EXPANDING status also stops it.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.action.EXPAND",
                null, context, Audio423241_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio423241/playlist_853466_714185_423241";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio423241_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio423241_track_files);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio423241_track_titles);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio423241_track_descriptions);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio423241_track_types);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423241_playlist.json");
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping the
     * list into it afterwards. It then starts a cache sync, restores the scroll position and runs
     * any autoplay that waited for a playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio423241));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        startCacheSync();

        // Restores the row that savePlaybackState recorded as the first fully visible one,
        // defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // if autoplay behavior was deferred until we had a playlist, trigger it now
        if (playlist != null && audioService != null) {
            // For example, a launch with AutoPlayTrack 2 whose playlist arrives after the service
            // connected plays track 2 here. The flags are cleared even when the service is busy,
            // so autoplay happens at most once.
            if (autoPlayTrack >= 0) {
                // see if this is the playlist we're already playing
                boolean activePlayList = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlayList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                // see if this is the playlist we're already playing
                boolean activePlayList = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlayList)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    /** Syncs the rows' cache states once both the cache service and a playlist are there. */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // A sync started earlier is cancelled, so only the newest one can refresh the rows
            // when it finishes.
            if (syncTask != null)
                syncTask.cancel(true);
            syncTask = new CacheSyncTask();
            // The activity is attached before execute, because doInBackground reads the playlist
            // and both services through this field.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before the activity goes away.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist cursor, hands the playlist to the service and sends a play intent carrying
     * the track index. The item is looked up through the adapter, so nothing plays before
     * refreshAdapter has created one or when the index has no item.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi rewrite the title with the new
            // track's name.
            trackTitleView = null;
            if (!serviceBound) {
                // startService has already started playback; the bind only connects the UI, and
                // playerConnection refreshes it when the binding arrives.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // already bound to service, update UI
                refreshPlayerUi();
            }
        }
    }

    /**
     * Applies the given control color; -1 means use the toolbar theme's color.
     */
    private void applyThemeColors(int color) {
        // Color.WHITE equals -1, so both onCreate's call and a swatch body color of -1 take this
        // branch. If the toolbar theme resolves to 0, primaryColor keeps its previous value.
        if (color == Color.WHITE) {
            int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                theme = ThemeUtils.resolveTheme(this, theme);
                color = ThemeUtils.getPrimaryColor(theme);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The secondary color defaults to the primary one and is replaced by the toolbar theme's
        // secondary color when there is a theme. It tints the shuffle and repeat indicators, while
        // the primary color tints the rest of the controls.
        secondaryColor = primaryColor;

        // secondary color from the toolbar theme, if there is one
        int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            theme = ThemeUtils.resolveTheme(this, theme);
            color = ThemeUtils.getSecondaryColor(theme, primaryColor);
            secondaryColor = color;
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    /**
     * Preferences supply OFF by default, so the fallback chain runs only when no preferences
     * object is returned. valueOf throws if the stored name matches no mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        // if we got nothing from preferences, use what we have active now instead
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * As with repeat: SEQUENTIAL is the stored default, and the playlist, the service and then
     * SEQUENTIAL are used only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        // if we got nothing from preferences, use what we have active now instead
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Both buttons share one listener that switches on the button id, and the cancel listener
     * covers back-press dismissal.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Our playlist is reshuffled when SHUFFLE is chosen. The service's list is shuffled separately
     * only when isSameList does not match it to ours, or when we have no playlist. The mode is
     * then saved, so getShuffleMode returns it afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameList(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode directly, while our playlist just records it. Saving it makes
     * getRepeatMode, the icons and the menu checks agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing our playlist. For example, if
        // another playlist is playing, this screen still shows the play button.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlaying)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 (M) there is no write-settings permission to check, so the result is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * whatSetting uses the same codes 1 to 3 as setTrackAsWithPermission, so onActivityResult can
     * resume the request with the stored code and track. Declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettings(final int whatSetting, final int trackIndex) {
        pendingRequestCode = whatSetting;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int ndx) {
                        switch (ndx) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // the reply is identified by this code in onActivityResult
                                startActivityForResult(intent, 0x32);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons and saved state
     * still see the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist rather than the
     * intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.action.SAVE",
                null, this, Audio423241_PlaylistManager.class);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423241_playlist.json");
        Audio423241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track when the
     * service was playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service list that matches our old
        // playlist is simply replaced, keeping its playback state. A foreign list is kept unless
        // it is sameAs the new one; then the current track moves over: the service's index is
        // reused when it still points at the service's current item, otherwise that item is looked
        // up in the new list by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;
                    // For example, if the service's index 4 no longer holds the item it is
                    // playing, the item is searched for in the new list; if it is found at 2, the
                    // new list's cursor becomes 2. An item that cannot be found gives -1, and the
                    // cursor is left as it was.
                    int n = servicePlaylist.currentIndex();
                    if (n == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(n),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            n = newPlaylist.indexOf(item);
                            if (n == -1)
                                n = newPlaylist.indexOfUri(item.uri);
                        } else {
                            n = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(n))
                        newPlaylist.setCurrentIndex(n);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handle toolbar swatch color.
     *
     * @param swatchColor new toolbar color
     * @param swatchBodyTextColor toolbar body text color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        // A swatch color of -1 leaves the control bar background as it is; the body text color is
        // applied in every case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchBodyTextColor);
    }

    private void stopBlinking() {
        // The current-time view must be cached already; otherwise the call does nothing.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the share text. For example, title "Song", album "A", year "1999" and URI "u" give
     * "Song (A, 1999) u". Without a title only the URI is used, and the result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String extra= title + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                if (item.hasUri()) {
                    String extra = title;
                    if (extra.length() > 0)
                        extra += " ";
                    extra += item.uri;
                    title = extra;
                }
                trackText = title;
            } else {
                String extra = item.uri;
                if (extra != null && extra.length() > 0)
                    trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The pending pair is stored first, because the rationale dialog and the permission result
     * need it later. requestPermissions receives the same code, so onRequestPermissionsResult can
     * map 1, 2 or 3 back to ringtone, notification or alarm.
     */
    private void setTrackAsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // we don't have permission to do this. see if we need to ask the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int ndx) {
                        switch (ndx) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request the permission, then wait to see what user chooses
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio423241.this,
                                        new String[] { permission }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // don't need to explain, just ask
                ActivityCompat.requestPermissions(this,
                        new String[] { permission }, requestCode);
            }
        } else {
            // The permission is already held, so the track is set right away and the pending pair
            // cleared; codes other than 1 to 3 do nothing.
            switch (requestCode) {
                case 0x01:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 0x02:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 0x03:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones, that the device has phone
     * service. Each failure ends with a toast. The copy and the system setting are left to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        // if we don't have external storage, can't do this at all
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // let service do the work in the background.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * May be called from the info listeners, so the UI work is posted to the handler. Clearing
     * infoTask and trackInfoItem at once means a state save no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        infoTask = null;
        trackInfoItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removing dialog 3 rather than dismissing it makes the next showDialog(3) create
                // a fresh progress dialog.
                removeDialog(3);
                String shoutcastText;
                if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = shoutcast.getStreamTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + shoutcast.getStreamTitle()
                            : item.title;
                    shoutcastText = getString(
                            shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcast.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }

                // Artist, album and year are blanked here, so the dialog shows only the title, the
                // stream statistics and the description.
                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is a managed dialog, so onPrepareDialog copies the fields just set into
                // its views before it appears.
                showDialog(2);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int v_id = v.getId();
        // Play hands our playlist to the service and plays its current index, or index 0 when
        // there is no playlist, with player type 0.
        if (v_id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int n = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", n);
                intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (v_id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio423241.this, audioService.getClass());
                startService(intent);
            }

        } else if (v_id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio423241.this, audioService.getClass());
                startService(intent);
            }

        } else if (v_id == R.id.prev) {
            // With our playlist active, prev and next go to the service. Otherwise only the local
            // cursor moves and the rows are redrawn, so the selection can change without any
            // playback.
            if (isPlaylistActive()) {
                final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (v_id == R.id.next) {
            if (isPlaylistActive()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (v_id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, starting from the saved mode, and
            // shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (v_id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Context menu entries carry the track index as their item id and the action as their
        // group id, as added in onCreateContextMenu.
        final int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 0x01:
                // Setting a ringtone needs the write-settings permission first and then storage
                // permission. A missing write permission detours through requestWriteSettings,
                // which resumes here after onActivityResult.
                if (!canSetRingtone) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(1, index);
                    break;
                }
                setTrackAsWithPermission(0x01, index);
                break;

            case 0x02:
                if (!canSetNotificationSound) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(2, index);
                    break;
                }
                setTrackAsWithPermission(0x02, index);
                break;

            case 0x03:
                if (!canSetAlarmSound) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettings(3, index);
                    break;
                }
                setTrackAsWithPermission(0x03, index);
                break;

            case 0x04: {
                if (!canShare) {
                    break;
                }
                // The share intent is built from the row's description and falls back to the share
                // link text; with no playlist or item, a toast is shown instead.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String shareText = describeTrack(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    ShareLink.getText(this, shareLinkStyle));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            // A cacheable, non-live track is downloaded, and the cache service fires the play
            // PendingIntent when it finishes. That intent carries the playlist id, the manager
            // prefix and a PendingIntent that reloads the saved playlist, so playback can start
            // even if this activity is gone.
            case 0x0b: {
                // download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // define id for playback action
                        int requestIdPlay = IdGenerator.next();

                        // define code to call when download complete
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        Intent intent2 = new Intent("com.evtenia.ringtonesnun3456.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent2.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", index);
                        intent2.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent2.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent2.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio423241_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent2.putExtra("com.evtenia.ringtonesnun3456.extra.TITLE", title);
                        Intent loadIntent = Audio423241_PlaylistManager.createLoadIntent(this,
                                "Audio423241_playlist.json");
                        intent2.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, requestIdPlay, intent2, 0);

                        if (play != null) {
                            // The bound cache service is used directly when it is available;
                            // otherwise an explicit DOWNLOAD intent with the autoplay intent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, play);
                            } else {
                                Intent intent1 = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", item.uri);
                                intent1.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", true);
                                intent1.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT", play);
                                startService(intent1);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio423241.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a background download without autoplay, through the bound service or a
            // DOWNLOAD intent, in the same way as download-and-play.
            case 0x0c: {
                // queue button
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent intent1 = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", item.uri);
                            intent1.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                break;
            }

            case 0x0d: {
                // cancel button
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 0x0e:
            case 0x0f:
                // play button
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the service's current track in our
            // playlist; any other row is ignored.
            case 0x10:
                // pause button
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);

                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 0x11:
                // stop button
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);

                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // On the service's current track the player seeks to 0 and the cached progress is
            // reset. On another row only the cached progress is reset, and then only if the cache
            // service is bound. The rows are redrawn only when something changed.
            case 0x12:
                // restart button
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);

                        // restart player at beginning of track
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        restart = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        restart = true;
                    }

                    // update state of button
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 0x13: {
                // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item.uri);
                        } else {
                            Intent intent1 = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", item.uri);
                            startService(intent1);
                        }
                    }
                }
                break;
            }

            case 0x06: {
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Setting trackInfoItem before showDialog(3) is what onPrepareDialog
                        // reads to start the fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, including those that did nothing because a capability
        // flag was off.
        return true;
    }

    /**
     * Set-up order matters: the controls are inflated before their buttons are looked up, the
     * RecyclerView and layout manager exist before refreshAdapter may run, and saved state is
     * restored before the playlist load decides on its max age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio423241_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated layout keep its own ids, so its controls are
        // found by their usual ids.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // configure buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout is expected to contain the recycler; several methods call
        // recyclerView.getAdapter without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareLinkStyle == -1)
            shareLinkStyle = ShareLink.getStyle(this);

        boolean restoringTrackInfo = false;
        // Recreation restores the track info fields, the spinner and refresh flags and the title.
        // A saved trackInfoItem also counts as restoring track info.
        if (bundle != null) {
            // recreating activity after orientation change or similar.
            // restore track info, etc. associated with current position.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // see if we're supposed to switch to a particular track (on a fresh launch only)
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start of the first track applies only to a fresh launch that did not come from the
        // notification.
        startPlayback = bundle == null && !fromNotification;

        // if we're not busy loading or expanding the playlist, start the playlist up now
        if (!Audio423241_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio423241_track_types, R.array.Audio423241_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The playlist manager is asked for a saved playlist up to one day old; when track
                // info is being shown or restored, the max age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24*60*60000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays and bound
                // at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio423241/playlist_853466_714185_423241";
                builder = builder.withResources(
                        this,
                        R.array.Audio423241_track_files,
                        R.array.Audio423241_track_titles,
                        R.array.Audio423241_track_descriptions,
                        R.array.Audio423241_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. needRefresh is
            // computed only on a fresh launch; on recreation it comes from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio423241_track_types, R.array.Audio423241_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio423241_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize content ads
        AdManager.loadInto(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // get current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Color.WHITE selects the toolbar theme's colors for the controls until a swatch arrives.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs before every show.
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int ndx) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog;
                // with no task running it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // initialize content ads
        AdManager.loadInto(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        // Entries are added only for a valid index, with the action as group id and the position
        // as item id. The ringtone entry also needs phone service, and the track info entry needs
        // an item.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound) {
                menu.add(2, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Each of codes 1 to 3 sets the pending track only when the first result is granted. The
        // pending pair is cleared after any result, granted or not.
        switch (requestCode) {
            case 0x01: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 0x02: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 0x03: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Code 0x32 is the return from the write-settings screen. If the permission is now
        // granted, the stored request resumes and goes on to the storage permission check;
        // otherwise it is dropped.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                // if called from setTrackAsWithPermission, then pending request code will be set
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the app bar with its icon when enabled, and removed from
        // the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner that was deferred by
        // startRefreshProgress is attached now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasHandled = false;
        int id = menuItem.getItemId();

        // The shuffle items leave wasHandled false, so after changing the mode the item is also
        // offered to the superclass.
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio423241.this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;

            // While the service has a track, the share text is its title in listening_to followed
            // by the item's URI. Otherwise the playlist's current item is described, and the share
            // link text is the final fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ShareLink.getText(this, shareLinkStyle));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                wasHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
        }

        if (!wasHandled) {
            // let the superclass take a crack at it
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int whichId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(whichId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int whichId = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        whichId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(whichId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // track info
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // populate UI with text that we saved in our instance vars
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    else
                        text = trackInfoTitle;
                    textView.setText(text);
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // init for scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }

                break;

            case 3: {
                // getting track info
                final AudioItem item = trackInfoItem;
                // Dialog 3 shown without an item gets an error toast posted, and no fetch starts.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio423241ErrorToast(this));
                    }
                    break;
                }

                // Live streams are queried through StreamInfoTask, whose listener receives the
                // stream statistics; the URI is passed as the only argument.
                if (item.source.isLive()) {
                    // Live streams are queried only when the URI differs from lastBadStreamUrl;
                    // otherwise the dialog shows with empty stream info.
                    if (isNewStreamUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio423241LoadListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;
                // Non-live items get their metadata from a TrackInfoListener. Local items read it
                // from the APK asset, other items from the page at their URI.
                TrackInfoListener infoListener = new Audio423241TrackInfoCallback(this, item);
                if (item.isLocal()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;
                    try {
                        String assetUri = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when there is one.
                        // For example, folder "tones" and URI "a.mp3" give "tones/a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + assetUri : assetUri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio423241ShowInfoTask(this, item));
                        }
                        return;
                    }
                }
                PageInfoTask pageInfoTask = new PageInfoTask(infoListener);
                infoTask = pageInfoTask;
                pageInfoTask.execute(new String[] { item.uri });
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to the screen, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED runs a new expansion, SAVED reloads a copy up to one
        // day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio423241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24*60*60000L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is read again on each start, so changes made on another
        // screen take effect.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // The player service is bound here without being started; it starts playing only when a
        // play intent arrives through startService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evtenia.ringtonesnun3456.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so a start/stop pair never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The controls are refreshed now in case the service was already connected; otherwise
        // playerConnection refreshes them on connect.
        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending info fetch is saved, so the recreated activity can show the dialog again.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);

        bundle.putString("LastBad7Html", lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save list scroll position
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable &&
                !Audio423241_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears both flags so onStart binds again. A bind still pending, or one whose
        // service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next refresh looks them up again
        // and the title is rewritten.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the service reference is dropped before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio423241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Both actions are
     * matched, but neither changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // track whether we need to replace playlist in service
                boolean setServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // keep the modes that were in use before this playlist was loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // use the playlist we got
                Playlist p = Audio423241_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded list takes the saved modes, is reconciled with the service, bound
                    // to the rows and saved back, and the icons are redrawn from the preferences.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this playlist makes the time display blink, as it does
                    // when the service connects.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so a new one is expanded from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // track whether we need to replace playlist in service
                boolean setServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // use the playlist we got
                Playlist p = Audio423241_PlaylistManager.getCurrentPlaylist();
                // An expanded list is installed the same way as a loaded one, but it is not saved
                // here, because the EXPAND intent already asks the manager to save after
                // expanding.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // no matter what, turn off spinner.
                stopRefreshProgress();

            } else if ("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evtenia.ringtonesnun3456.Audio423241.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an expansion error needs handling here, to stop the spinner. valueOf
                    // throws if the status names no PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the service's state, position, title and error broadcasts to the controls. Every
     * broadcast is ignored unless the service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED".equals(action)) {
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.STATE"));

                switch (state) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real track title is cleared to an empty string, while a
                        // no_track title is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                // Every state change redraws the rows, so the per-row playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evtenia.ringtonesnun3456.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Non-empty text that arrives while the service is
                // stopped, with a real title on screen, is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evtenia.ringtonesnun3456.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks every playlist row on a background thread, correcting cache states against the files
     * on disk and the service's playback, and returns whether anything changed. onPostExecute
     * redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio423241 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy values are read once per run, so a policy change takes effect on the
                // next sync.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.canDownload();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.
                            sameAs(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in for the current item when the service plays
                    // another list, so no row of ours counts as current.
                    AudioItem currentItem = playlistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentUri = item.isSameAs(currentItem);

                            // if item is in cache, check its state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean valid = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(uri);
                                            valid = new File(cacheFilePath).exists();
                                        }
                                    }
                                    if (!valid) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(uri);
                                            valid = new File(cacheFilePath).exists();
                                        }
                                    }
                                    if (valid) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when the policy allows
                                // downloads and the item is cacheable and not live.
                                if (downloadAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatches || !isCurrentUri)) {
                                    // playing/streaming state is only valid for the current track
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its row state from live playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playlistMatches && isCurrentUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the files are checked: no queued downloads are
                    // started and no playing states are changed.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // if item is in cache, check its state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean valid = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(uri);
                                            valid = new File(cacheFilePath).exists();
                                        }
                                    }
                                    if (!valid) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(uri);
                                            valid = new File(cacheFilePath).exists();
                                        }
                                    }
                                    if (valid) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = ((Boolean)o).booleanValue();
            // A cancelled task never redraws, so a superseded sync cannot overwrite a newer one's
            // result.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
