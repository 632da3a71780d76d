/*
 * Drives an audio playlist screen that mirrors and commands a bound AudioService, keeps row cache
 * states in step with a bound AudioCacheService, and lets each row be shared, inspected or set as
 * a ringtone, notification or alarm sound. The playlist is either built at once from resource
 * arrays or requested from Audio423243_PlaylistManager, whose load and expand results come back as
 * local broadcasts and are read from that manager's static current playlist. Each time a playlist
 * arrives it is reconciled with the service's playlist, shown through a PlaylistAdapter, and may
 * auto-play once. Transport buttons and menu items send action intents to the service, and the
 * service's broadcasts update the seek bar, times and title. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them, so the fields holding
 * services and receivers are valid only between those two calls.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for every transport button and as the PlaylistAdapter's row-click and
 * context-menu listener, so row actions and button presses both end up in the same playTrack and
 * service-intent paths below.
 */
public class Audio423243 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from ShareLink.getStyle, and it is passed
     * to ShareLink.getText whenever a share message would otherwise be empty.
     */
    int defaultColor = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingRequestArg (row index)
     * carry one ringtone request across the rationale dialog, the runtime permission prompt and
     * the write-settings screen; -1 in either means nothing is pending, and every ending path
     * resets both.
     */
    private int toolbarColor, pendingRequestCode = -1, pendingRequestArg = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so a quick run of shuffle or repeat messages
     * replaces the visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * iconColor paints active controls and the on state of the shuffle and repeat indicators;
     * tintColor paints their off state. Both start at the same translucent white and are replaced
     * by applyThemeColors.
     */
    private int iconColor = 0xdfffffff, tintColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop. bindPending
     * is set whenever a bind is requested and blocks a second bind from onStart until onStop
     * clears it.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * These four flags gate both adding an entry in onCreateContextMenu and acting on it in
     * onContextItemSelected, so turning one off hides and disables that action together.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache-sync task runs at a time; startCacheSync cancels the previous one before
     * starting another and onStop cancels it.
     */
    private CacheSyncTask loadTask;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * refreshSpinning records a spinner request made before the refresh menu item exists;
     * needRefresh decides whether that item is kept in the menu at all; autoPlayPending arms a
     * one-time play of track 0 that refreshList or onServiceConnected consumes.
     */
    private boolean playlistExpandable, autoPlayPending, retainedState, refreshSpinning, needRefresh, blinkVisible = false, cacheBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference may hand back null, which is why the calls below test
            // audioService before use even though the bind succeeded.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons show the service's
            // current track before any auto-play changes it.
            updateControls();
            // A service that is already paused on this playlist makes the current-time label blink
            // at once, matching what the Paused broadcast does later.
            if (audioService != null && isPlayingThis()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            // Reconciles the two playlists. A service with an empty or null list is handed ours
            // without starting; a service whose list sameAs ours replaces our instance with the
            // service's one, so both share one current index and state, and the adapter is pointed
            // at it. A service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // An explicit AutoPlayTrack index from the launching intent wins over the default
                // auto-play of track 0. Both flags are cleared so the play happens only once. As in
                // refreshList, it starts only if the service is stopped, or paused on another list.
                final boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()));
                // This is the same consume-once auto-play as in refreshList; whichever of the two
                // first runs with both a playlist and a service performs it, and the other then
                // finds both flags cleared.
                if (autoPlayTrack >= 0) {
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are read from the saved preferences, so they show the stored modes even
            // when the service's list differs.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The track session belongs to the cache service, so it is dropped as soon as that
            // service goes away.
            trackSession = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before this activity's own cache file is merged in,
            // and cache sync starts right after because a playlist may already be present when the
            // service arrives.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio423243_cache.dat");
            startCacheSync();
        }
    };
    /**
     * The list shown by the adapter; after reconciliation it can be the very instance held by the
     * service, so index or mode changes made here are seen by the service too.
     */
    private Playlist playlist;
    /**
     * Row to auto-play, read from the launching intent's AutoPlayTrack extra only on a fresh
     * create; -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private AudioCacheApi trackSession;
    /**
     * Texts shown by the track-info dialog; showTrackInfo and the info callbacks fill them,
     * onPrepareDialog renders them, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel can stop it; it is cleared
     * when results arrive or a lookup fails.
     */
    TrackInfoTask infoTask;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Each tick toggles the current-time label between visible and invisible; blinkVisible holds
     * the state the next tick will apply, and stopBlink forces the label back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the main thread with the activity, so runnables posted to it may touch dialogs
     * and views.
     */
    private final Handler handler = new Handler();
    /**
     * Row whose info is being fetched; it is saved in the instance state so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so polling stops by itself on pause or stop and updateControls restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view on save and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Stream URL whose last metadata lookup failed; isNewStreamUrl compares against it and it is
     * kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;
    boolean showingTrackInfo;
    private int displayRotation = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the current options menu, or null when the menu is not yet built or
     * the item was removed; the spinner methods only touch it when set.
     */
    private MenuItem refreshItem;
    /**
     * Mirrors the last text passed to setTrackTitle. Comparing it with the no_track string tells
     * updateControls and the receivers whether a service title may overwrite it.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio423243_activity_title);
    }

    /**
     * Yields "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a row. With a title, present artist, album and year are appended
     * in brackets, then the URI when hasUri allows; without a title only a non-empty URI is used.
     * Example: title "Song", artist "A", no album, year "1999", with URI "u" gives "Song (A, 1999)
     * u" before formatting through listening_to.
     */
    private String describeItem(final AudioItem item) {
        String message = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first present field opens the bracket and later ones follow after ", ", so a
                // title with only a year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                message = title;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    message = item.uri;
            }
        }
        // An item with neither title nor URI still yields an empty string formatted through
        // listening_to.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Maps a RingtoneManager type to its label; every caller in this class passes one of the three
     * handled types, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Null is never new; any other URL is new unless it equals the last one that failed.
     */
    private boolean isNewStreamUrl(final String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Second step of setting a sound, run once system settings may be written. It records the
     * request, then asks for external-storage write permission, through a rationale dialog first
     * when Android wants one; the permission result resumes in onRequestPermissionsResult with the
     * stored row. With permission already held it sets the sound directly.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // OK in the rationale dialog requests permission with the stored request code, so
            // onRequestPermissionsResult sees 1, 2 or 3; Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio423243.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showChoiceDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used
        // by the context-menu groups and onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the synchronous path so a later activity result cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * First step of setting a sound when system settings may not yet be written. The pending
     * request is kept while the user is on the system screen, and onActivityResult with code 50
     * checks the permission again and resumes through setRingtoneWithPermission.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        String message;
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this app's own package, so the
                        // user lands on this app's toggle.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtenia.ringtonesnun3456"));
                        Audio423243.this.startActivityForResult(intent, 50);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        // DROP THROUGH
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing the allowed age;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long max_age_millisecs) {
        final Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.action.LOAD", null, Audio423243.this, Audio423243_PlaylistManager.class);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423243_playlist.json");
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * True only when the service holds a playlist that sameAs reports as ours. Most
     * controls act on the service only in that case.
     */
    private boolean isPlayingThis() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. When the service
     * plays this playlist the bar follows its duration and position; otherwise everything resets
     * to a no-track state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThis()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view is not cached, no
                    // status is set, or the status is the no_track text, so a newer now-playing
                    // text from a broadcast is not replaced; playTrack clears the view cache on
                    // purpose to force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormatter.format(total));
                    else
                        setTotalTime("0:00");
                    // Polling starts here, so each refresh of controls while playing resumes the
                    // once-a-second progress updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags count: they seek the
                // service when it plays this list, and the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThis()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar is disabled and zeroed, the
                // play button shows, and blinking stops so the time label is not left hidden.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so per-row playing markers clear.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a shuffle mode to our list and to the service's list, persists it and optionally
     * toasts. Our list is reshuffled on SHUFFLE, and the service's list only when it is not the
     * same list, so one shared list is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameList(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE only recolors the current drawable with iconColor; SEQUENTIAL and any other value
     * restore the shuffle drawable with tintColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and our playlist, updates the indicator and persists
     * the mode under REPEAT_MODE; either object may be absent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the single-repeat drawable; the other cases use the plain
                // repeat drawable, and OFF shows in tintColor.
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only if playing is true and the service plays this playlist; in every
     * other case the play button shows, so at most one of the two is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThis();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops the timer and
     * forces the label visible, since a tick may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so this returns true
     * there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(final String message) {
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
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service plays another playlist, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent i) {
            final String action = i.getAction();
            if (!isPlayingThis())
                return;
            if ("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED".equals(action)) {
                final String state = i.getStringExtra("com.evtenia.ringtonesnun3456.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track being prepared shows the pause button at once and resets time and
                    // bar to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Set current positions to 0.
                        setCurrentTime("0:00");
                        break;
                    // updateControls also restarts progress polling, so no separate scheduling is
                    // needed here.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Pausing shows play and makes the current time blink until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar may have been dropped by onStop, so it is found again before
                    // being zeroed; the title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Set current positions to 0.
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Clear status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = i.getIntExtra("com.evtenia.ringtonesnun3456.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes no_track; while the service is stopped, text
                // arriving over a real status is blanked instead.
                String nowPlaying = i.getStringExtra("com.evtenia.ringtonesnun3456.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = Audio423243.this.getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evtenia.ringtonesnun3456.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message leaves the
                // title as it was.
                final String message = i.getStringExtra("com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent i) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent i) {
            final String action = i.getAction();
            if ("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace ours and are
     * synced to the service, a failed load falls back to expanding, and an expand error ends the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent i) {
            final String action = i.getAction();
            if ("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before our playlist is replaced: true when the service holds no list
                // or one that sameAs our old list, meaning the service should follow the newly
                // loaded list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager publishes its result through this static playlist rather than the
                // broadcast, so the broadcast only signals that it is ready.
                final Playlist loadedPlaylist = Audio423243_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Persisted shuffle and repeat choices override whatever modes were stored in
                    // the loaded list.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    if (audioService != null && playlist != null) {
                        // Stays false when the service holds an unrelated playlist.
                        boolean keepSynced = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            // beginCompare is called just before matches, the order every compare
                            // in this receiver follows.
                            Playlist.beginCompare();
                            if (!servicePlaylist.matches(playlist)) {
                                // When the lists do not match, syncing continues only if the
                                // service's list sameAs the loaded one; the playing row's index is
                                // then found again in the new list.
                                keepSynced = servicePlaylist.sameAs(loadedPlaylist);
                                if (keepSynced) {
                                    // Find index of item that is actually playing, and set the current index accordingly.
                                    int trackIndex = servicePlaylist.currentIndex();
                                    // The service's current index is trusted only if it is set and
                                    // sameTrack confirms the item; otherwise the playing item is
                                    // searched by identity, then by URI. If all fail, the index
                                    // stays -1 and isValidIndex leaves our current index as it
                                    // was.
                                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        // If trackIndex is -1 or doesn't point to to the track that is loaded, try to figure it out.
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = playlist.indexOf(item);
                                            if (trackIndex == -1)
                                                trackIndex = playlist.indexOfUri(item.uri);
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex))
                                        playlist.setCurrentIndex(trackIndex);
                                }
                            }
                            // The new list inherits the service's playback state so the rows show
                            // playing or paused correctly.
                            if (keepSynced)
                                playlist.playbackState = audioService.getPlaybackState();
                        }
                        // keepSynced is also true when the service has no list, so an idle service
                        // is handed the new list too.
                        if (keepSynced) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Rows, scroll position and any pending auto-play are handled by refreshList
                    // before saving, so the save includes the reconciled current index.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The earlier playing check pushes the new list again when the service
                    // followed our old list, even if it was left unsynced above.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls are refreshed last so they reflect the list the service now holds,
                    // and a paused track resumes blinking.
                    updateControls();
                    if (audioService != null && isPlayingThis()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the list is built from resources through the
                // manager, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the loaded case, without a save here because
                // expandPlaylist asks the manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loadedPlaylist = Audio423243_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    if (audioService != null && playlist != null) {
                        // Stays false when the service holds an unrelated playlist.
                        boolean keepSynced = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.beginCompare();
                            if (!servicePlaylist.matches(playlist)) {
                                keepSynced = servicePlaylist.sameAs(loadedPlaylist);
                                if (keepSynced) {
                                    // Find index of item that is actually playing, and set the current index accordingly.
                                    int trackIndex = servicePlaylist.currentIndex();
                                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        // If trackIndex is -1 or doesn't point to to the track that is loaded, try to figure it out.
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = playlist.indexOf(item);
                                            if (trackIndex == -1)
                                                trackIndex = playlist.indexOfUri(item.uri);
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex))
                                        playlist.setCurrentIndex(trackIndex);
                                }
                            }
                            if (keepSynced)
                                playlist.playbackState = audioService.getPlaybackState();
                        }
                        if (keepSynced) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was published, so a refresh cannot spin
                // forever.
                stopRefreshSpin();
            } else if ("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner; loading and
                // saving errors are left silent.
                final String statusValue = i.getStringExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the current playlist: creates the adapter on first use or retargets it, starts cache
     * sync, scrolls to the row saved by savePosition, then consumes any pending auto-play.
     */
    private void refreshList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio423243));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();
        // These activity-private preferences hold the list position and playback snapshot,
        // separate from the named file behind getPrefs that holds the modes.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int resumeIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(resumeIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play fires only if the service is stopped, or paused on another list, so
                // returning to a paused track of this list does not restart it; the flags clear
                // either way, so it happens at most once.
                if (autoPlayTrack >= 0) {
                    boolean same_playlist = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean same_playlist = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /** Syncs the rows' cache states once both the cache service and a playlist are there. */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // A previous pass is cancelled first, because its view of playlist and service states
            // may now be out of date.
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new CacheSyncTask();
            loadTask.activity = this;
            loadTask.execute();
        }
    }

    /**
     * Plays a row: sets it as current, fetches the item through the adapter, so an adapter must
     * already be set, hands the playlist to the service and sends a play intent with the row
     * index. If the service is not yet bound, it is bound with the same intent and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartOnLoad(false);
                // The intent targets the service's own class and play action, so the call works
                // for whichever AudioService class is bound.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view lets the next updateControls replace the title with the
                // service's one.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Play sends the current row (0 without a playlist); pause and stop go to the service
        // whatever it plays. Prev and next move the service only when it plays this list;
        // otherwise only our cursor moves and the rows are redrawn.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio423243.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThis()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio423243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThis()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each change with its toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The view is looked up once and cached; if it cannot be found the time is dropped.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup so the saved instance state keeps the title
     * even when the view is missing.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A named preferences file, so the PLAYLIST_MODE and REPEAT_MODE values are kept apart from
     * the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evtenia.ringtonesnun3456.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (-1, such as an empty list, becomes 0), plus the
     * playlist's playback state and current index when there is a playlist, for refreshList to
     * scroll back to.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Saves what recreation needs: the item being looked up, the last failed stream URL, the info
     * dialog's texts and scroll, the spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // The scroll offset is read from the live dialog here because it is not tracked
                // while the user scrolls.
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The preference is read first, with OFF as its default; the playlist, then the service, then
     * OFF are used only if no preferences object or mode is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        Audio423243.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int itemId) {
        // The group id chosen here names the action and the item id carries the row index, which
        // is how onContextItemSelected knows both. Invalid rows get no menu at all.
        final Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, since a device without one has no
            // incoming-call ringtone.
            if (ringtoneMenuEnabled) {
                if (hasPhone())
                    menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches row actions by menu group, reading the row index from the item id; -1 and unknown
     * groups go to the superclass, and all handled groups report the event as consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean success = false;
        final int itemId = item.getItemId();
        if (itemId == -1) {
            // Delegate to superclass if this has no selected item.
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    // Share builds plain text from describeItem, falling back to the ShareLink
                    // text, and toasts when there is no playlist or no item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ShareLink.getText(this, defaultColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio423243.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio423243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Sound groups 1 to 3 first make sure system settings may be written, then continue
            // with storage permission; both steps may leave this method waiting on a dialog.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Opening dialog 3 runs onPrepareDialog, which starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable non-live row and plays it when done. The play intent is
            // wrapped in a PendingIntent with a fresh request code, since Android treats
            // PendingIntents whose intents differ only in extras as the same; it also carries a
            // second PendingIntent that reloads the stored playlist.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist playlistToPlay = playlist;
                            final String songTitle = audioItem.title;
                            final Intent playIntent = new Intent("com.evtenia.ringtonesnun3456.audio.action.PLAY", null, Audio423243.this, AudioService.class);
                            playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                            if (playlistToPlay != null) {
                                playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_MANAGER_PREFIX", Audio423243_PlaylistManager.getActionPrefix());
                            if (songTitle != null && !songTitle.isEmpty()) {
                                playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TITLE", songTitle);
                            }
                            final Intent loadIntent = Audio423243_PlaylistManager.createLoadIntent(Audio423243.this, "Audio423243_playlist.json");
                            playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio423243.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio423243.this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download goes straight to it;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts the service
                                // with the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            Audio423243.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Download only: same cacheable and non-live checks, with no play afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            boolean playAfterCaching = false;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", playAfterCaching);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause and stop (17) act only on the row that is current on the service's list when
            // the service plays this list.
            case 16:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart: the current playing row is seeked to 0 and its cached progress reset; any
            // other row only has its cached progress reset, which needs the cache service. Rows
            // redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        success = true;
                    }
                    if (success) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Both groups simply play the row, as a tap on it would.
            case 15:
            case 14:
                playTrack(itemId);
                Audio423243.getEventName();
                getActivityTitleForAnalytics();
                break;
            // Delete from cache uses the bound service when available, otherwise a DELETE intent
            // starts the service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * One listener serves both buttons and switches on which, while the cancel listener covers
     * back presses and taps outside, so every way of closing the dialog reaches code that clears
     * or acts on the pending request.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Dialog 2 is the track-info alert built around one inflated view; dialog 3 is the
     * indeterminate progress shown during a lookup. Both clear their state when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one; a cancel with no running task leaves the dialog in place.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the info view from the trackInfo
     * fields; for 3 it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view;
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    if (true) {
                        // Each optional section hides its heading, divider and text together when
                        // its value is empty, so no orphan headings show; the same pattern repeats
                        // for album, year, stream info and description.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        final View view2 = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                            if (view2 != null)
                                view2.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                            if (view2 != null)
                                view2.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    if (true) {
                        view = trackInfoView.findViewById(R.id.album_heading);
                        final View view2 = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                            if (view2 != null)
                                view2.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                            if (view2 != null)
                                view2.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    if (true) {
                        view = trackInfoView.findViewById(R.id.year_heading);
                        final View view2 = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                            if (view2 != null)
                                view2.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                            if (view2 != null)
                                view2.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    if (true) {
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                            if (view2 != null)
                                view2.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                            if (view2 != null)
                                view2.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    if (true) {
                        view = trackInfoView.findViewById(R.id.description_heading);
                        final View view2 = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                            if (view2 != null)
                                view2.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the description is laid out;
                                    // scrolling earlier would be clamped to the old content
                                    // height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                            if (view2 != null)
                                view2.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The lookup depends on the source: live streams query stream info, local items read
            // an asset file descriptor, and all others fetch the item's URI as a page.
            final AudioItem mediaItem = pendingItem;
            if (mediaItem != null) {
                // A live stream whose URL matches lastBadStreamUrl is not queried again; its info
                // opens straight away from the empty result.
                if (mediaItem.source.isLive()) {
                    // A live stream whose last lookup failed is not queried again. Its
                    // dialog opens with no metadata.
                    if (isNewStreamUrl(mediaItem.uri)) {
                        final StreamInfoTask task = new StreamInfoTask(new Audio423243LoadListener(this, mediaItem));
                        infoTask = task;
                        task.execute(mediaItem.uri);
                    } else {
                        showTrackInfo(mediaItem, ShoutcastInfo.empty());
                    }
                } else {
                    final TrackInfoListener listener = new Audio423243TrackInfoCallback(this, mediaItem);
                    if (mediaItem.isLocal()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = mediaItem.uri;
                            // Local items live under the playlist's folder within assets, so
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            final String subfolder = playlist != null ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                filename = subfolder + "/" + filename;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (final IOException ex) {
                            // Pending state is cleared before the failure runnable is posted, so a
                            // later restore does not retry the lookup.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // Show failed message
                            if (handler != null) {
                                handler.post(new Audio423243ShowInfoTask(this, mediaItem));
                            }
                        }
                    } else {
                        // Non-local, non-live items fetch their page metadata in the background
                        // through the shared listener.
                        final PageInfoTask task = new PageInfoTask(listener);
                        infoTask = task;
                        task.execute(mediaItem.uri);
                    }
                }
            } else {
                // Nothing is pending, for example after a restore, so the progress dialog is
                // dismissed on the next loop, with the error toast.
                if (handler != null) {
                    handler.post(new Audio423243ErrorToast(this));
                }
            }
        }
    }

    /**
     * Finishes a stream lookup: clears the task and pending item, then on the main thread removes
     * the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem mediaItem, final ShoutcastInfo result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    removeDialog(3);
                    // The empty result is detected by reference, so only ShoutcastInfo.empty()
                    // itself counts as no data.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String title = result.getStreamTitle();
                        final String newline = System.getProperty("line.separator");
                        // A non-empty stream title is placed after the item title with a blank
                        // line between, for example "Radio", then the current song on its own
                        // line.
                        if (title.length() > 0) {
                            title = mediaItem.title + newline + newline + title;
                            trackInfoTitle = title;
                        } else {
                            trackInfoTitle = mediaItem.title;
                        }
                        // A non-zero online value is shown as online.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = mediaItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means no toolbar color was found, so the controls keep their background; the
     * text color, possibly -1, is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Derives the two control colors: a -1 text color takes the toolbar theme's primary color when
     * that theme resolves, and otherwise keeps the current iconColor; tintColor is the theme's
     * secondary color from iconColor, or iconColor itself when no toolbar theme is set.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            iconColor = textColor;
        }

        tintColor = iconColor;
        final int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), iconColor);
        }

        // Main buttons, title and times use iconColor; shuffle and repeat start in tintColor, and
        // updateShuffleIcon and updateRepeatIcon recolor them once a mode is known.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Wires the controls and list, restores saved state, then gets a playlist: from resources at
     * once, or through the playlist manager, whose answer arrives later by broadcast. Services are
     * bound later in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio423243_activity_title);

        // The controls are inflated into the stub's place; NO_ID keeps the id given in the
        // inflated layout, so later lookups of R.id.music_controls find it.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is required; later code calls getAdapter on it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = ShareLink.getStyle(this);
        boolean wasShowingTrackInfo = false;
        // A dialog that was showing, or a lookup that was pending, marks wasShowingTrackInfo so
        // the playlist is loaded with a zero age below.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honors AutoPlayTrack; a recreated activity never replays it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch, as is the launch's AutoPlayTrack.
        // A restored instance or a launch from the notification must not restart playback.
        autoPlayPending = !(savedInstanceState != null || fromNotification);

        // When the manager is not already busy, an expandable playlist is loaded from storage and
        // the refresh action is enabled; otherwise the list is built from resources and shown at
        // once.
        if (!Audio423243_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio423243_track_types, R.array.Audio423243_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A stored playlist older than a day is passed to the manager as stale.
                long max_age_millisecs = DateUtils.DAY_IN_MILLIS;
                // Zero age is used when recreation involves the info dialog, instead of the
                // default of one day.
                if (showingTrackInfo || wasShowingTrackInfo)
                    max_age_millisecs = 0;
                loadPlaylist(max_age_millisecs);
            } else {
                // Build the playlist from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same storage key and id as expandPlaylist, so both ways of building
                // produce playlists with the same identity.
                builder.storageKey = "Audio423243/playlist_853466_714185_423243";
                builder = builder.withResources(this, R.array.Audio423243_track_files, R.array.Audio423243_track_titles, R.array.Audio423243_track_descriptions,
                        R.array.Audio423243_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio423243_track_types, R.array.Audio423243_track_files);
                needRefresh = playlistExpandable;
            }
            // A manager already expanding means a refresh is under way, so the spinner is shown
            // and will be stopped by the EXPANDED or error broadcast.
            if (Audio423243_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Volume keys on this screen adjust media volume rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Theme-derived colors are applied now; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three local receivers. Each registration is guarded by
     * its field being null, and onStop nulls them, so starting again never registers a receiver
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(Audio423243.this);
        // The bind uses the START action; a bind that is still pending is not repeated.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.evtenia.ringtonesnun3456.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start because onStop unbinds it and clears
        // cacheBound.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED");
            filter.addAction("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtenia.ringtonesnun3456.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are refreshed even before the service connects, which shows the no-track state
        // until onServiceConnected runs.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshList can scroll back even if the
        // activity is later recreated.
        savePosition();
        retainedState = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio423243_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // bindPending is cleared only here. A bind that is still pending when the activity stops is
        // unbound too, so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so updateControls and setTrackTitle find them again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Codes 1 to 3 set the matching sound type for the stored row when granted; a denial changes
     * nothing. The pending request is cleared afterward for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // permission denied
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // permission denied
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                } else {
                    // permission denied
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Request code 50 comes back from the write-settings screen; with the permission now granted
     * and a request still pending, the flow continues with the storage-permission step.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem childitem = null;
        SubMenu submenu = null;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int resId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    resId = R.id.shuffle_mode_on;
                }
                childitem = submenu.findItem(resId);
                if (childitem != null)
                    childitem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                childitem = submenu.findItem(id);
                if (childitem != null)
                    childitem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, share is forced into the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh entry survives only for playlists that can be refreshed; a spinner requested
        // before the menu existed starts now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles stop, mode selection, share, jump-to-current, and refresh; entries it does not mark
     * as handled are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        long idValue = item.getItemId();
        if (idValue == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (idValue == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (idValue == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (idValue == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (idValue == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (idValue == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (idValue == R.id.share) {
            // Share text prefers the service's current track title and URI; otherwise it describes
            // our current row; otherwise it uses the ShareLink text.
            String message = "";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getTitle();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, track);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += audioitem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, ShareLink.getText(this, defaultColor));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            result = true;
        } else if (idValue == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (idValue == R.id.refresh) {
            savePosition();
            expandPlaylist();
            Audio423243.getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        if (result == false) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * After coming back from the stopped state, an expandable playlist is brought up to date from
     * the manager's status: EXPANDED expands again and SAVED reloads with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio423243_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager's current playlist with a fresh builder result carrying the modes and id,
     * then sends the resource array ids so the manager expands and saves the list; the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent mgrIntent = new Intent("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio423243_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio423243/playlist_853466_714185_423243";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio423243_PlaylistManager.setCurrentPlaylist(builder.build());
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID", R.array.Audio423243_track_files);
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio423243_track_titles);
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio423243_track_descriptions);
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio423243_track_types);
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423243_playlist.json");
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshSpin();
    }

    /**
     * Last step of setting a sound: it needs mounted external storage, a valid row, a non-live
     * item, and for the ringtone type a phone. The work goes to SetRingtoneService with the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, final int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem yourItem = null;
                if (playlist.isValidIndex(trackIndex))
                    yourItem = playlist.getItem(trackIndex);
                if (yourItem != null) {
                    if (yourItem.source.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Results come back as SetRingtoneService broadcasts, which
                            // SetRingtoneReceiver is registered for in onStart.
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_ITEM", yourItem);
                            ringtoneIntent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * The request is kept in refreshSpinning until a refresh item exists; once the progress view
     * is placed on it, the flag goes back to false.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;
        // Update action bar item if we already have it.
        if (refreshItem != null) {
            refreshSpinning = false;
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
        }
    }

    /**
     * Clears the spinner view and any spin request still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent mgrIntent = new Intent("com.evtenia.ringtonesnun3456.Audio423243.PlaylistManager.action.SAVE", null, Audio423243.this, Audio423243_PlaylistManager.class);
        mgrIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423243_playlist.json");
        Audio423243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Runs in the background to reconcile each row's cache record with the files on disk and with
     * what the service plays; it reads and changes state through the activity's fields, and its
     * Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio423243 activity = null;

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean uiNeedsUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isCacheEnabled is false, fileFound is always false, so every pinned row is
                // unpinned and every downloaded row is reset to NONE.
                boolean cachingOverCellularAllowed = CachePolicy.isCacheEnabled();
                boolean autoDownloadAllowed = CachePolicy.canDownload();
                if (activity.audioService != null) {
                    final boolean isPlayingThis = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in when the service plays another list, so no row
                    // counts as current.
                    final AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.none();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioURI = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(audioURI)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(audioURI);
                                // A pinned row whose file is gone is unpinned; an unpinned
                                // downloaded row is pinned when its file exists and reset to NONE
                                // otherwise.
                                if (ci.pinned) {
                                    boolean fileFound = cachingOverCellularAllowed && activity.audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(audioURI)).exists();
                                    if (!fileFound) {
                                        activity.audioCacheService.setPinned(audioURI, false);
                                        uiNeedsUpdate = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = cachingOverCellularAllowed && activity.audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(audioURI)).exists();
                                        if (fileFound) {
                                            activity.audioCacheService.setPinned(audioURI, true);
                                        } else {
                                            activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
                                        }
                                        uiNeedsUpdate = true;
                                    }
                                }
                                // The state read from ci decides the next step: queued rows may
                                // start downloading, and playing or streaming rows that are no
                                // longer current become STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Clearing the marker only on a row that is no longer playing
                                    // leaves the real current row for the step below.
                                    if (!isPlayingThis || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.STOPPED);
                                        uiNeedsUpdate = true;
                                    }
                                }
                            }
                            // The current row takes its marker from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlayingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.PLAYING);
                                    uiNeedsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.PAUSED);
                                    uiNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service nothing is marked as streaming or playing; only pinned and downloaded states are checked.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioURI = item.uri;
                            if (activity.audioCacheService.hasItem(audioURI)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(audioURI);
                                if (ci.pinned) {
                                    boolean fileFound = cachingOverCellularAllowed && activity.audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(audioURI)).exists();
                                    if (!fileFound) {
                                        activity.audioCacheService.setPinned(audioURI, false);
                                        uiNeedsUpdate = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = cachingOverCellularAllowed && activity.audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(audioURI)).exists();
                                        if (fileFound) {
                                            activity.audioCacheService.setPinned(audioURI, true);
                                        } else {
                                            activity.audioCacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
                                        }
                                        uiNeedsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The flag is boxed because the task is declared with raw generic types.
            return new Boolean(uiNeedsUpdate);
        }

        @Override
        protected void onPostExecute(final Object o) {
            Boolean result = (Boolean) o;
            // A task cancelled after its background work finishes does not redraw; the result is
            // unboxed in the same test.
            if (!isCancelled() && result && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
