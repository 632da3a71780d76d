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

public class Audio423246
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
 {
    private static boolean debugEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" argument to decide whether a parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them, so both values must stay distinct.
     */
    static final int DLG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog; preparing it is what starts the background
     * track-info lookup in onPrepareDialog.
     */
    static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Tint for the play, pause, previous and next buttons, the time and title text, and active
     * shuffle/repeat icons; the initial value holds only until applyToolbarTheme runs from
     * onCreate or onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when those modes are off; applyToolbarTheme first
     * copies primaryColor into it and then asks the toolbar theme for a separate value.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar;
     * it is not set when the swatch is -1.
     */
    private int toolbarColor;

    /**
     * True when the playlist is built and stored by the playlist manager service rather than
     * straight from the resource arrays; it decides whether onStop saves the playlist and whether
     * onRestart reloads or expands it, and it is carried across recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Stays null until onServiceConnected fills it, and onDestroy clears it; each play, pause,
     * stop and seek path checks it first, so controls do nothing before the bind completes.
     */
    private AudioService audioService;
    /**
     * Filled in cacheServiceConnection and cleared in onStop; while null, startCacheSync does
     * nothing and the download and delete menu actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * The playlist shown by the adapter; it is replaced by the service's own instance in
     * onServiceConnected when the two are sameAs, and by the manager's instance when a load or
     * expand broadcast arrives, so other code must not keep an older reference.
     */
    private Playlist playlist;
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs; onStart checks both so a pending bind is not repeated, and onStop
     * unbinds and clears both when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Guards the cache service bind in onStart and the matching unbind in onStop so the connection
     * is bound at most once per start.
     */
    private boolean cacheBound;
    /**
     * True on a fresh launch that did not come from a notification; once both the service and a
     * playlist exist, refreshPlaylistView or onServiceConnected plays track 0 and clears it.
     */
    private boolean startPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it takes
     * priority over startPending and is reset to -1 after it has been tried once.
     */
    private int autoPlayTrack = -1;

    /**
     * The ringtone request waiting on a permission step: code 1 is ringtone, 2 notification sound,
     * 3 alarm sound, and the item is the playlist position; both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Feature switches for the track context menu and the share action bar item; each context menu
     * action checks its flag again in onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver field is non-null only while it is registered with broadcastManager between
     * onStart and onStop, which keeps any receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used for every receiver here, so the activity hears only broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    //***********************************************************************************************
    // TrackInfoTask
    // Task for getting track info in the background.
    //***********************************************************************************************
    TrackInfoTask trackInfoTask;

    //***********************************************************************************************
    // CacheSyncTask
    // Task for syncing the playlist items with the cache service.
    //***********************************************************************************************
    private CacheSyncTask cacheTask;
    
    /**
     * Track info dialog
     */
    private View trackInfoView;
    /**
     * Stream URL compared by isNewStreamUrl before a stream info lookup; it is volatile and is
     * carried across recreation under the "LastBad7Html" bundle key.
     */
    volatile String lastBadStreamUrl;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog restores it after layout, while showTrackInfoDialog resets it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null means a lookup is in progress, so
     * onSaveInstanceState stores it and onCreate uses its presence to treat the activity as still
     * fetching track info.
     */
    AudioItem trackInfoItem;
    /**
     * Text shown in the track info dialog: showTrackInfoDialog fills these, onPrepareDialog shows
     * each section only when its string is non-empty, and they survive recreation through the
     * bundle.
     */
    String
            trackTitle,
            trackAlbum,
            trackArtist,
            trackYear,
            trackShoutcast,
            trackDescription;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created in onCreate with a LinearLayoutManager; its adapter is created lazily by
     * refreshPlaylistView, so code that reads getAdapter must allow for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainedInstance;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true.
     */
    private boolean refreshNeeded;  // needs refresh action
    /**
     * Records that the spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressPending;  // needs to start progress spinner
    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu has not been built or has
     * no refresh entry, in which case spinner requests are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily by setTrackTitleText and cleared by playTrackAt and onStop so the next
     * write finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Last text written to the title label, kept even when the view is absent; other code compares
     * it with the no_track string to decide whether to replace or clear the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Flipped on each blink step so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity object is built, so it is tied to the main thread's looper; posted
     * runnables such as the track info dialog and error toast run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    //**********************************************************************************************
    // buildNowPlayingText()
    // Builds a now-playing string from the given AudioItem.
    //**********************************************************************************************
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: for title "Song", album "A", artist empty and year "1999", the text is "Song
        // (A, 1999)". The URL is appended after a space when hasUri() is true. With no
        // title, the URL alone is used.
        String title = "";
        // A null item leaves title empty, so the result is the listening_to text with an empty
        // argument.
        if (audioItem != null) {
            title = audioItem.title;
            // With a non-empty title the details are appended in brackets; for album empty, artist
            // "Bob" and year "1999" the branch below yields "Song (Bob, 1999)".
            if (title != null && title.length() > 0) {
                String album       = audioItem.album;
                String artist      = audioItem.artist;
                String year        = audioItem.year;
                boolean hasAlbum       = album != null && album.length() > 0;
                boolean hasArtist      = artist != null && artist.length() > 0;
                boolean hasYear        = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is added only in this titled branch; an item without a title gets its
                // URL as the whole text in the else branch.
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                // Use URL as title
                String url = audioItem.uri;
                // A null or empty URL with no title gives an empty title string.
                title = (url != null && url.length() > 0) ?
                        audioItem.uri : "";
            }
        }
        // Every path ends here, so the returned text is always the listening_to format with the
        // built title as its argument.
        return(getString(R.string.listening_to, title));
    }

    //**********************************************************************************************
    // setRingtoneWithPermission()
    // Sets the ringtone, alarm, or notification sound for the specified item.
    // If this app doesn't have permission to write to external storage, it is requested first
    // (with an explanation dialog if needed).
    //  requestCode - 1 for ringtone, 2 for notification sound, 3 for alarm sound
    //**********************************************************************************************
    private void setRingtoneWithPermission(int requestCode, final int item) {
        // The request is stored before the permission check so the dialog listeners and
        // onRequestPermissionsResult can find the item after the permission flow returns.
        pendingRequestCode = requestCode;
        pendingRequestItem = item;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted the request runs at once; a code outside 1 to 3 matches
        // no case and sets nothing.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request has been handled, so the pending values return to -1 and a later
            // permission result cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
        else {
            //  App doesn't have permission to write to external storage - request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale branch explains first; only the OK button goes on to
                // requestPermissions, and the cancel button, any other button or dismissing the
                // dialog drops the pending request.
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        //  Do it
                                        ActivityCompat.requestPermissions(Audio423246.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        //  Don't do it
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    }
                                    default: {
                                        //  Don't do it
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //  Don't do it
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            }
            else {
                //  No explanation needed. Just request it.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    //**********************************************************************************************
    // loadPlaylistService()
    // Starts the playlist manager service to load the playlist.
    //**********************************************************************************************
    private void loadPlaylistService(long maxAgeMillis) {
        // Starts the LOAD action with the playlist file name and a maximum age; the manager
        // answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
        // PlaylistManagerReceiver handles, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.action.LOAD",
                null, this, Audio423246_PlaylistManager.class);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423246_playlist.json");
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //**********************************************************************************************
    // requestSettingsPermission()
    // Shows a dialog asking the user to allow this app to modify system settings, which is
    // needed to set the ringtone, notification or alarm sound for the given item.
    //**********************************************************************************************
    private void requestSettingsPermission(final int requestCode, final int requestItem) {
        // The request is stored before the dialog because the system settings screen returns
        // through onActivityResult, which needs both values to resume.
        pendingRequestCode = requestCode;
        pendingRequestItem = requestItem;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this app's write-settings switch;
                                // request code 50 is the value onActivityResult checks before
                                // resuming the pending request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                //  Don't do it
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                            default: {
                                //  Don't do it
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //  Don't do it
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    //**********************************************************************************************
    // showTrackInfoDialog()
    // Shows the Track Info dialog for the given item.
    //**********************************************************************************************
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and item marks the lookup as finished, so onSaveInstanceState stops
        // saving it and the progress dialog's cancel listener has nothing to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler because this method is reached
            // from lookup callbacks as well as from the UI thread.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next lookup gets
                    // a newly created one.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // The check against ShoutcastInfo.empty() is by reference: only the object
                    // returned by that call counts as no info, and then the title is the item's
                    // own and the stream section is left empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a title it is shown below the item title after a
                        // blank line, for example "Station", a blank line, then "Artist - Song".
                        trackTitle = info.getStreamTitle().length() > 0 ?
                                (item.title + newLine + newLine + info.getStreamTitle()) :
                                item.title;
                        // The stream section is one multi-line string: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        trackShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for every lookup that comes through this method.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog through onCreateDialog the first time and runs
                    // onPrepareDialog on every showing, which is where these fields are copied
                    // into the views.
                    showDialog(DLG_TRACK_INFO);
                } // run
            }); // handler.post
        }
    }

    //**********************************************************************************************
    // updateShuffleIcon()
    // Update the shuffle indicator/toggle.
    //**********************************************************************************************
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            // SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and
            // any other value reset the plain shuffle drawable and use secondaryColor.
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //**********************************************************************************************
    // setShuffleMode()
    // Sets the shuffle mode of the playlist.
    //**********************************************************************************************
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's playlist gets the new mode first and is reshuffled when shuffling is
        // turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode; it is reshuffled itself only when there is no
        // activity playlist or isSameList reports a different list, otherwise only the shuffle
        // above runs.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null ||
                        !audioServicePlaylist.isSameList(playlist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE in the player preferences, which is where getShuffleMode
        // reads the mode back; commit writes synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass a null message, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //**********************************************************************************************
    // updateRepeatIcon()
    // Update the repeat indicator/toggle.
    //**********************************************************************************************
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
            // drawable and differ only by tint, primaryColor for ALL_TRACKS and secondaryColor for
            // OFF.
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                case OFF:
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            // This final filter sets the tint for every mode, with the SRC_IN mode painting the
            // icon shape in the chosen colour.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //**********************************************************************************************
    // setRepeatMode()
    // Sets the repeat mode of the playlist.
    //**********************************************************************************************
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the activity playlist, the icon and the REPEAT_MODE
        // preference, in that order; each target is skipped when it is null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //**********************************************************************************************
    // showConfirmDialog()
    // Shows a confirmation dialog.
    //**********************************************************************************************
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers switch on the button value; back
        // or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //**********************************************************************************************
    // updatePlayPauseButtons()
    // Updates the play/pause buttons.
    //**********************************************************************************************
    private void updatePlayPauseButtons(boolean change) {
        // Pause shows only when change is true and the service holds this playlist; for example
        // change true while the service plays another playlist still shows play.
        boolean isPlaying = change && isPlayingPlaylist();
        // The button reference is looked up once and cached for later calls.
        playButton = (playButton != null) ? playButton : ((ImageButton) findViewById(R.id.play));
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        pauseButton = (pauseButton != null) ? pauseButton : ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether the given URL differs from the last bad stream URL.
     * @param url
     * The URL to compare
     * @return
     * True if the URL is not null and not the same as the last bad URL.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    //**********************************************************************************************
    // showToast()
    // Show a toast
    //**********************************************************************************************
    private Toast toast = null;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it; an empty or null message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //**********************************************************************************************
    // applyToolbarTheme()
    //**********************************************************************************************
    int accentColor = -1;
    /**
     * An accent of -1 means the primary colour comes from the toolbar theme; when that theme
     * resource is 0 the previous primaryColor stays in place.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int toolbar_theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbar_theme));
                primaryColor = accent;
            }
        }
        else {
            primaryColor = accent;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // colour, which receives primaryColor as its fallback argument.
        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbar_theme), primaryColor);
        }
        // Every control found is tinted; a control absent from the layout is skipped, so this runs
        // safely before the music controls stub has been inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    //**********************************************************************************************
    // setRingtoneFromItem()
    // Sets the specified item as the ringtone, alarm or notification sound.
    //**********************************************************************************************
    private void setRingtoneFromItem(int item, int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index, a
        // track that is not a live stream, and telephony for the ringtone type; the first one that
        // fails shows its toast and stops.
        String extsdcard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extsdcard)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ?
                        playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work itself runs in SetRingtoneService, which receives the item, the
                    // playlist folder and the RingtoneManager type; its result comes back as a
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //**********************************************************************************************
    // setTotalTimeText()
    // Set the track duration
    //**********************************************************************************************
    private void setTotalTimeText(String time) {
        // Looked up lazily and cached; the cache is never cleared, unlike the title view.
        totalTimeView = (totalTimeView != null) ?
                totalTimeView : (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SetRingtoneReceiver
     * Receiver for receiving status updates from the SetRingtoneService service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //**********************************************************************************************
    // playTrackAt
    //**********************************************************************************************
    private void playTrackAt(int index) {
        // The activity playlist's index moves first even if no service is bound, so the list shows
        // the chosen row as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, which throws a ClassCastException if another adapter
        // type is set and yields null before any adapter exists, in which case nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service takes this playlist, starts from index 0 with start-on-load off, and the
            // PLAY intent's TRACK_INDEX extra chooses the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next title write look it up again.
            trackTitleView = null;
            // audioService can be set while serviceBound is false after onServiceDisconnected;
            // then the play intent is also used to bind again, and updatePlayerUi runs only when
            // the bind is already live.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looked up lazily and cached like the total time view.
     */
    private void setCurrentTimeText(String time) {
        currentTimeView = (currentTimeView != null) ?
            currentTimeView : (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return (getString(resId));
    }

    /**
     * statusText is stored before the view lookup so the text survives into onSaveInstanceState
     * even when the label is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        trackTitleView = (trackTitleView != null) ?
                trackTitleView : (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio423246_PlaylistManager.class);
        // The builder only carries settings such as modes, storage key and id; the built playlist
        // is parked with the manager, which then fills it from the resource arrays named in the
        // extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The concatenation gives the same storage key as the one onCreate uses for the
        // resource-built playlist.
        builder.storageKey = "Audio423246" + "/" + "playlist_853466_714185_423246";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The current playlist must be set before startService so the manager finds it when the
        // EXPAND action runs.
        Audio423246_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager builds the playlist from these four resource arrays: files, titles,
        // descriptions and track types.
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio423246_track_files);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio423246_track_titles);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio423246_track_descriptions);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio423246_track_types);
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423246_playlist.json");
        // Asks the manager to save the expanded playlist to the same file that loadPlaylistService
        // reads.
        intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // stops it, or onStop does.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Before onCreate has set up the list there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only re-pointed at the current playlist
        // afterwards, so row views are not rebuilt.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio423246);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each refresh starts a new cache sync, which cancels any sync still running.
        startCacheSync();
        // The list scroll position comes from the activity's own preferences, the listIndex value
        // written by savePlaylistPosition, not from the shared player preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
        // Without a bound service the autoplay and startPending flags stay set, and
        // onServiceConnected acts on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.sameAs(audioService.getPlaylist());
                // A track is started only when the service is stopped, or is paused on a different
                // playlist; this never interrupts playback already running.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the launch track is tried once only.
                autoPlayTrack = -1;
            }
            else
            if (startPending) {
                boolean isCurrent = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            else {
                // With neither an autoplay track nor a pending start there is nothing to clear.
                return;
            }
            startPending = false;
        }
    }

    //**********************************************************************************************
    // startCacheSync()
    // Syncs the rows' cache states once both the cache service and a playlist are there.
    //**********************************************************************************************
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // A running sync is cancelled first so two tasks never write cache states for the same
            // playlist.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field on its
            // background thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    //**********************************************************************************************
    // getPlayerPreferences()
    // Gets the player preferences.
    //**********************************************************************************************
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from getPreferences, holding the PLAYLIST_MODE and
        // REPEAT_MODE values.
        return(getSharedPreferences("com.evtenia.ringtonesnun3456.AudioActivity",
                MODE_PRIVATE));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf either returns a constant or throws for an unknown name, so the fallbacks below
        // run only when no preferences object is returned; for a missing key the default gives
        // OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return (mode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode: the stored name is read with SEQUENTIAL as the default,
        // and the playlist and service fallbacks apply only without preferences.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return (mode);
    }

    /**
     * Without a layout manager nothing is saved.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so the restore scroll stays in range.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and current index are stored beside the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist sameAs this one, whether it is playing, paused or
     * stopped; a null service or playlist gives false.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist =
                audioService != null &&
                playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
        return(isPlayingPlaylist);
    }

    /**
     * Before Android M no runtime write-settings grant exists, so the check passes there.
     */
    private boolean canWriteSettings() {
        //  Check to make sure the app can modify settings (WRITE_SETTINGS permission granted)
        boolean modifySettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            modifySettings = Settings.System.canWrite(this);
        }
        return(modifySettings);
    }

    /**
     * A device with no telephony manager counts as having telephony; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony =
                manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return(hasTelephony);
    }

    /**
     * With no refresh item yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The action view is removed and the pending flag cleared, so a menu rebuilt later does not
     * start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    //**********************************************************************************************
    // resetSeekBar()
    // Moves the seek bar and the current time label back to the start.
    //**********************************************************************************************
    private void resetSeekBar() {
        seekBar = (seekBar != null) ? seekBar : ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    //**********************************************************************************************
    // startBlinking()
    // Starts blinking the current time label (used while paused).
    //**********************************************************************************************
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    //**********************************************************************************************
    // updateModeIcons()
    // Updates the shuffle and repeat indicators from the saved modes.
    //**********************************************************************************************
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    //**********************************************************************************************
    // isCachedFileAvailable()
    // Returns true if the cache service has a file on storage for the given URI.
    //**********************************************************************************************
    private boolean isCachedFileAvailable(String uri) {
        // A cached file counts as available only with a bound cache service, a non-empty URI and a
        // file that exists at the path the service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    //**********************************************************************************************
    // syncServicePlaylist()
    // Hands the given playlist to the audio service, keeping the current track position if the
    // service is already playing the same playlist.
    //**********************************************************************************************
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginCompare();
                // Nothing changes when the service already holds an equal playlist. When the
                // service holds a different playlist that is not sameAs the new one, the method
                // returns early and the service keeps its own playlist.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the track
                    // the service reports; otherwise the new playlist is searched for that item,
                    // first by item and then by URI, and a missing current item gives -1.
                    int currentIndex = audioServicePlaylist.currentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.sameTrack(
                                    audioServicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the same
                // playing, paused or stopped status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service gets the new playlist and restarts from index 0 in every case that
            // reaches here, including when it held no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder and the service is read through serviceReference;
            // until this callback runs, audioService stays null and every play, pause and stop
            // action is skipped.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // serviceBinding stays true here and is cleared only in onStop, which unbinds when
            // either flag is set.
            serviceBound = true;
            updatePlayerUi();
            // A paused service that holds this playlist gets the blinking time label at once
            // rather than waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // If the audio service already has the same playlist, use its copy; otherwise
                // hand our playlist to the service.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.sameAs(audioServicePlaylist)) {
                        // When the service already holds a playlist that is sameAs ours, the
                        // activity adopts the service's instance so both share the same current
                        // index and state; the adapter is then re-pointed at that instance.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }
                // An explicit AutoPlayTrack from the launching intent takes priority over
                // startPending; both flags are cleared once used so that a rebind does not start
                // playback again. A track starts only when the service is stopped, or is paused on
                // a different playlist; this never interrupts playback already running.
                final boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                }
                else
                if (startPending) {
                    if (mayStart)
                        playTrackAt(0);
                    startPending = false;
                }
            }
            // The icons are updated after the playlist exchange so they match the modes stored in
            // the player preferences.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrackAt uses the
            // cleared flag to bind again.
            serviceBound = false;
        }
    };

    //**********************************************************************************************
    // cacheServiceConnection
    // Service connection for the AudioCacheService.
    //**********************************************************************************************
    private AudioCacheApi metadataTask;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The current file is set and the cache data file is merged before the first sync, so
            // the sync sees the merged cache items.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio423246_cache.dat");
            // A sync starts here because the cache service may connect after the playlist has
            // already been shown.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is cleared by onStop, not here.
            cacheBound = false;
            metadataTask = null;
        }
    };

    //**********************************************************************************************
    // BlinkController
    // Object for controlling the visual blink effect of the now playing/paused time text label.
    //**********************************************************************************************
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            // Each run flips the label once, so two runs give one full blink; a missing label
            // leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //*********************************************************************************************
    // progressUpdater
    // Progress updater (Runnable) for updating the current position.
    //**********************************************************************************************
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The updater stops itself when the service or the seek bar is gone; onStop clears
            // seekBar, so updates end when the activity stops.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            // A position of -1 means none is known; the label then shows 0:00 while the bar
            // receives the -1.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            // It reposts itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the loop until updatePlayerUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    //**********************************************************************************************
    // AudioCacheServiceReceiver
    // Receiver for cache updates from the AudioCacheService; it does not act on them.
    //**********************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //**********************************************************************************************
    // AudioServiceReceiver
    // Receiver for receiving status updates from the AudioService service.
    //**********************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so this screen's controls
            // reflect only its own tracks.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and pause button, stops any blinking and moves
                    // the bar and time back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play and clears the title unless it already
                    // reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeLabel();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change refreshes the rows so the list shows the new playing or
                // paused status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0, which moves the bar to the start.
                    int time = intent.getIntExtra("com.evtenia.ringtonesnun3456.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            }
            else
            if ("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped and the title does not read no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else
            if ("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.evtenia.ringtonesnun3456.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    //**********************************************************************************************
    // PlaylistManagerReceiver
    // Receiver for receiving status updates from the Audio423246_PlaylistManager service.
    //**********************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The local flag stays true when the service is bound and holds no playlist or one
            // sameAs the current one; a null service sets it false, which keeps the setPlaylist
            // calls below from running without a service.
            boolean isPlayingPlaylist = true;
            if ("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().sameAs(playlist))) {
                    isPlayingPlaylist = false;
                }
                // The stored repeat and shuffle modes override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the playlist that the manager holds; a null result
                // leaves the current playlist and view unchanged.
                Playlist myplaylist = Audio423246_PlaylistManager.getCurrentPlaylist();
                if (myplaylist != null) {
                    playlist = myplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is saved again at once, through the same
                    // current-playlist handoff used by savePlaylist().
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else
            if ("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path, except that the playlist is not saved again,
                // since the expand request asked the manager to save, and the player UI is not
                // refreshed.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().sameAs(playlist))) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist myplaylist = Audio423246_PlaylistManager.getCurrentPlaylist();
                if (myplaylist != null) {
                    playlist = myplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was returned, so the refresh action
                // never stays stuck in progress.
                stopRefreshSpinner();
            }
            else
            if ("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.action.SAVE", null,
                this, Audio423246_PlaylistManager.class);
        saveIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME", "Audio423246_playlist.json");
        // The playlist is placed in the manager's current slot before the SAVE start so the
        // manager finds it when the action runs.
        Audio423246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //**********************************************************************************************
    // updatePlayerUi()
    // Update the SeekBar and TextViews for the audio player from the audio service state.
    // This should be called from the main thread (the UI thread).
    //**********************************************************************************************
    private void updatePlayerUi() {
        // Unlike the other views, the seek bar is looked up again on every call because onStop
        // clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The enabled branch needs the service to hold this playlist; otherwise the bar,
            // times, title and buttons fall back to the idle state below.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so positions from getPosition and
                    // seek broadcasts map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when the label is missing, unset
                    // or showing no_track, so an error or status message stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // A playing track starts the once-a-second progress loop here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; programmatic progress changes from
                        // broadcasts and the updater pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing state rather than the playlist match
                // alone.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The idle state shows zero times and no_track and refreshes the rows so none shows as
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //**********************************************************************************************
    // resetTimeLabel()
    // Stops the blinking of the current time label and makes it visible again.
    //**********************************************************************************************
    private void resetTimeLabel() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //**********************************************************************************************
    // AppCompatActivity methods
    //**********************************************************************************************
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the base class for analytics, the same string resource used as the
        // toolbar title.
        return (getString(R.string.Audio423246_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    protected boolean isDetailActivity() { return(false); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return(false); }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static parentChecker for this activity.
        return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        // A swatch of -1 leaves the controls background alone; the body text colour is passed on
        // as the accent, and -1 there makes applyToolbarTheme use the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchBodyTextColor);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Taken before any receiver is registered, because onStart uses it for all three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio423246_activity_title);
        // The stub is inflated with the music_controls layout; NO_ID lets the inflated root keep
        // the id from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to this activity's onClick,
        // which tells them apart by view id.
        playButton = (playButton != null) ? playButton : ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (pauseButton != null) ? pauseButton : ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the recycler can skip full layout passes when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            // The share style is read once and reused as the accentColor argument whenever shared
            // text falls back to ShareLink.getText.
            accentColor = ShareLink.getStyle(this);
        }
        boolean gettingTrackInfo;
        // A restored bundle brings back the track info state, the title text and the refresh flags
        // under the keys onSaveInstanceState writes.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadStreamUrl = bundle.getString("LastBad7Html");
            // A saved lookup item means the activity was recreated while fetching track info, so
            // gettingTrackInfo becomes true.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is written at once so the label does not flash no_track before
            // the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // the launch's track is played on a fresh launch only
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from a notification plays track 0 on its own.
        startPending = bundle == null && !fromNotification;
        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or, when not expandable, built from the resource arrays and shown at once.
        if (!Audio423246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio423246_track_types,
                    R.array.Audio423246_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 on a normal start and 0 when track info was showing
                // or being fetched at the time of the restore.
                loadPlaylistService(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio423246/playlist_853466_714185_423246";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio423246_track_files,
                        R.array.Audio423246_track_titles,
                        R.array.Audio423246_track_descriptions,
                        R.array.Audio423246_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes the expandable and refresh
            // flags that a restored bundle would otherwise supply, and the spinner resumes if the
            // work is an expansion.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio423246_track_types, R.array.Audio423246_track_files);
            }
            if (Audio423246_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-derived colours are applied first; onToolbarSwatchReady may replace them later
        // with the swatch's text colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running lookup and removes the dialog so it is rebuilt for
                // the next lookup; without a task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows in the action bar with the share icon;
        // otherwise the item is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback cannot post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the content ad layout once the delayed load fires.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //**********************************************************************************************
    // View.OnClickListener methods
    //**********************************************************************************************
    @Override
    public void onClick(View view) {
        // Controls are told apart by view id; ids that match no branch do nothing.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else
        if (id == R.id.pause) {
            // Pause and stop only send the action; the visible state changes when the service's
            // STATE_CHANGED broadcast arrives.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.prev) {
            // While the service holds this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the rows are redrawn, with nothing played.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with the MANUAL reason.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.indicator_shuffle) {
            // The toggle flips between the two modes using the stored mode, not the one the icon
            // shows.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, announcing the new mode in a toast.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    //**********************************************************************************************
    // Activity methods
    //**********************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track in the service, the text is the service title in listening_to form
                // followed by the item URL; otherwise the current playlist item is described by
                // buildNowPlayingText.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String nowplaying = audioService.getTitle();
                    if (nowplaying != null && nowplaying.length() > 0 &&
                            !nowplaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowplaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null &&
                        playlist.currentIndex() != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }
                // Empty text falls back to the listening_to form of ShareLink's text for
                // accentColor.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ShareLink.getText(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only when a playlist exists; the shuffle choices
                // below leave handled false, so those items are also passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            // Unhandled items go to the base class, and its result is returned when true.
            if (super.onOptionsItemSelected(item)) {
                return(true);
            }
        }
        return (handled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are saved each time the screen
        // loses focus.
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * onPrepareDialog
     * Fills in the track info dialog, or starts loading the track info for the
     * "getting track info" dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set and the inflated view
            // exists.
            if (showingTrackInfo &&
                trackInfoView != null) {
                // Setup the track info dialog
                TextView titleText =
                        (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            (trackTitle != null) && trackTitle.length() > 0 ?
                                    trackTitle :
                                    getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text show together when its string is
                // non-empty and are all hidden otherwise.
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine  =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null ) artistText.setVisibility(View.GONE);
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine  =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null ) albumText.setVisibility(View.GONE);
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine  =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine  =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null ) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine  =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv =
                            (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier could be clamped to a smaller height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null ) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DLG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup for trackInfoItem: a live stream
            // uses StreamInfoTask, a local item an AssetInfoTask, and anything else a
            // PageInfoTask.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A stream URL equal to lastBadStreamUrl is skipped, and an empty info dialog is
                    // shown instead.
                    if (isNewStreamUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio423246LoadListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                    else {
                        // Already tried this one before
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    TrackInfoListener responder = new Audio423246TrackInfoCallback(this, audioItem);
                    if (audioItem.isLocal()) {
                        AssetInfoTask localFileTask = new AssetInfoTask(responder);
                        trackInfoTask = localFileTask;
                        try {
                            // A local item is opened from the app's assets, prefixed with the
                            // playlist folder when one is set, so folder "a" and uri "b.mp3" open
                            // "a/b.mp3".
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            localFileTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // show-info task is posted without a background lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio423246ShowInfoTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Non-local items are looked up from their URI by a page lookup.
                        PageInfoTask pageInfoTask = new PageInfoTask(responder);
                        trackInfoTask = pageInfoTask;
                        pageInfoTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no item to look up, for example after a restore without one, the progress
                // dialog is removed on the next loop pass and an error toast is shown.
                if (handler != null) {
                    handler.post(new Audio423246ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The submenu item matching the stored mode is checked: on unless the mode is
                // SEQUENTIAL.
                int resId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        resId = R.id.shuffle_mode_off;
                        break;
                    }
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off item, with ALL_TRACKS and ONE_TRACK mapping to their
                // own entries.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem repeatItem = repeatSubMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones setRingtoneWithPermission uses; only a granted first result
        // runs the stored item, and other codes go to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
        // Any result clears the pending request, granted or not.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses; when the grant is now present the
        // stored request resumes through setRingtoneWithPermission, which goes on to check storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
                }
            }
            else {
                // Without the grant the request is dropped.
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again
        // and a SAVED status reloads; other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio423246_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistService(86400000L);
                }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The lookup item is saved only while a lookup is in progress, which is what onCreate uses
        // to resume it.
        if (trackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outstate.putString("LastBad7Html", lastBadStreamUrl);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so a rotation keeps the reader's
        // place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View sv =
                    trackInfoView
                            .findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The remaining keys mirror the reads in onCreate; a key written here without its read
        // there would be lost on recreation.
        outstate.putString("TrackInfoTitle", trackTitle);
        outstate.putString("TrackInfoAlbum", trackAlbum);
        outstate.putString("TrackInfoArtist", trackArtist);
        outstate.putString("TrackInfoYear", trackYear);
        outstate.putString("TrackInfoShoutcast", trackShoutcast);
        outstate.putString("TrackInfoDescription", trackDescription);
        outstate.putBoolean("StartProgressWhenActionReady", progressPending);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is reloaded from preferences on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // The audio service is bound only when neither bound nor already binding, with the START
        // action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.evtenia.ringtonesnun3456.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent; onStop unregisters and clears
        // each, so every start registers them again.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The UI is refreshed at once; before the service connects this shows the idle state.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio423246_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The running sync is cancelled so it does not update the rows while the screen is
        // stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service connection is unbound even when the bind has not yet completed, and both
        // flags return to false so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // Clearing cacheService makes startCacheSync and the cache menu actions wait for the
            // next connection.
            cacheService = null;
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
        // Cached views are cleared; a null seekBar also ends the progress updater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    //**********************************************************************************************
    // PlaylistAdapter.ItemClickListener methods
    //**********************************************************************************************
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    //**********************************************************************************************
    // PlaylistAdapter.ContextMenuListener methods
    //**********************************************************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The item id of each entry carries the playlist position and the group id selects the
        // action, which is how onContextItemSelected knows both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, MENUPOS_TRACK_INFO, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when enabled and the device has telephony,
            // matching the check setRingtoneFromItem makes.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //**********************************************************************************************
    // Activity Context Menu
    //**********************************************************************************************
    private final int GROUP_SET_RINGTONE         = 1;
    /**
     * Group ids are the keys of the switch in onContextItemSelected, so each value must stay
     * unique.
     */
    private final int GROUP_SET_NOTIFICATION     = 2;
    private final int GROUP_SET_ALARM            = 3;
    private final int GROUP_SHARE_TRACK          = 4;
    private final int GROUP_TRACK_INFO           = 6;
    private final int GROUP_DOWNLOAD_AND_PLAY    = 11;
    private final int GROUP_DOWNLOAD             = 12;
    private final int GROUP_CANCEL_DOWNLOAD      = 13;
    private final int GROUP_QUEUE_TRACK          = 14;
    private final int GROUP_START_TRACK          = 15;
    private final int GROUP_PAUSE_TRACK          = 16;
    private final int GROUP_STOP_TRACK           = 17;
    private final int GROUP_RESTART_TRACK        = 18;
    private final int GROUP_DELETE_FROM_CACHE    = 19;

    /**
     * Order value that places the track info entry first in the menu.
     */
    private final int MENUPOS_TRACK_INFO         = 0;

    //**********************************************************************************************
    // onContextItemSelected()
    // Activity Context Menu
    //**********************************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no playlist position, so it goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; without it the system settings
                    // screen is requested and the action resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            case GROUP_SHARE_TRACK: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The share text is built as for the current track, falling back to
                        // ShareLink's text when empty.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ShareLink.getText(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog is shown because
                        // onPrepareDialog reads it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.source.isLive()) {
                        // A new request code per call keeps separate pending intents from matching
                        // and replacing one another.
                        int requestCode = IdGenerator.next();
                        Playlist intentPlaylist = playlist;
                        boolean isCached = false;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evtenia.ringtonesnun3456.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            playIntent.putExtra(
                                "com.evtenia.ringtonesnun3456.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio423246_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TITLE", title);
                        }
                        Intent loadIntent =
                            Audio423246_PlaylistManager.createLoadIntent(
                                    this, "Audio423246_playlist.json");
                        // The play intent carries a pending load intent so the service can load
                        // this playlist from its file when the download finishes.
                        playIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with autoplay and the play pending intent is sent
                            // to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(
                                    audioItem.uri, isCached, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.source.isLive()) {
                        // A plain download goes straight to the bound service, or as a DOWNLOAD
                        // intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evtenia.ringtonesnun3456.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case GROUP_QUEUE_TRACK:
            // Queue and start both simply play the chosen track.
            case GROUP_START_TRACK: {
                playTrackAt(index);
                break;
            }
            case GROUP_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    boolean current = (playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean current = (playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_RESTART_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restarting the current track seeks the service to 0 and resets its cached
                    // progress; for any other track only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    // The rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion uses the bound service directly, or a DELETE intent when it is
                        // not bound.
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                new Intent("com.evtenia.ringtonesnun3456.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evtenia.ringtonesnun3456.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group returns true, even when its checks meant nothing was done.
        return (true);
    }

    //**********************************************************************************************
    // CacheSyncTask
    // Brings the cache state of each playlist item in line with the files on storage and the
    // audio service's playback state.
    //**********************************************************************************************
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through this
         * reference.
         */
        Audio423246 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, reading the activity's fields that the main thread can
            // change at the same time.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean canDownload = CachePolicy.canDownload();
                // With the audio service present, playing and paused states are synced as well as
                // the pinned and downloaded states; without it only the pinned and downloaded
                // states are fixed.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // Outside the current playlist AudioItem.none() is compared, so no row counts
                    // as the current track.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned item whose file is missing or whose cache is off is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once downloads are allowed,
                                // except for items that cannot be cached and live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged when the service is
                            // neither.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Without the audio service a pinned item with its file present is
                                // skipped, and an unpinned item is considered only when
                                // DOWNLOADED.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any row changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the sync was not cancelled, changed something, and
            // the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
 }
