/*
 * Runs a playlist screen for audio tracks. It shows a RecyclerView of rows, transport, shuffle and
 * repeat controls, a seek bar, a track-info dialog, and per-track actions for tones, sharing and
 * caching. onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop may save the playlist, then unbinds and unregisters them. The playlist is
 * built directly from resource arrays, or is loaded or expanded asynchronously by
 * Audio423247_PlaylistManager, whose broadcasts replace the playlist field, push it into the
 * service and refresh the adapter. Shuffle and repeat modes persist in shared preferences and are
 * read back from there before any playlist or service value.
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
 * Implements the adapter's click and context-menu callbacks, so a row reports its position
 * straight back to onItemClick and onCreateContextMenu without any view lookup here.
 */
public class Audio423247 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener

	{

	/**
	 * Ids for the managed-dialog API. onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it on every show. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog shown
	 * while a background task gathers metadata; showTrackInfo then removes it and shows
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it, with this activity and a fixed key,
	 * whether an up-navigation target exists.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet. onCreate fills it from ShareLink.getStyle, and it is passed to
	 * ShareLink.getText when a share has no track text of its own.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
	 * and restored across recreation and compared with the no_track string to decide whether a new
	 * title may replace it.
	 */
	private String statusText;

	/**
	 * Tone type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
	 * permission; -1 in both means nothing is pending. They are set by setRingtoneWithPermission
	 * and requestWriteSettingsThenSet, consumed in onActivityResult and
	 * onRequestPermissionsResult, and reset to -1 on deny, cancel or completion.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Reused by showToast, so a new message replaces the text of the toast already on screen
	 * instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Colour filters: tintNormal for play, pause, prev, next and the time and title texts,
	 * tintActive for the shuffle and repeat indicators. applyToolbarTheme overwrites both from the
	 * toolbar theme or the colour swatch.
	 */
	private int tintNormal = -536870913, tintActive = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call that
	 * may not have connected yet. onStart binds only when both are false, so it does not bind
	 * again while a bind is pending, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Holds the running cache sync. startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it on each show and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Texts for the track-info dialog. A null or empty field hides that section's heading, rule
	 * and text. All of them survive recreation through the saved-state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
	trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose information is being fetched. It is non-null from the info context action until
	 * showTrackInfo, a cancel or a failed open. When present in the saved state it marks a fetch
	 * that recreation interrupted.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL for which no stream query is made: isNewStreamUrl returns false for it and the
	 * dialog is built from the item alone. It is saved and restored with the other dialog state.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True while DIALOG_TRACK_INFO is up; OK or cancel clears it. When restored true, onCreate
	 * loads the playlist file with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the resource arrays mark the playlist as expandable. The list then comes from the
	 * playlist manager instead of a direct build, the refresh action stays in the menu, onStop
	 * saves the list to file and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set on a fresh launch that did not come from the notification. The first time both a
	 * playlist and a bound service exist, track 0 plays if the service is idle, and the flag is
	 * cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * Set while the system retains this instance for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu ran with needRefreshAction true. A
	 * startRefreshAnimation call before that sets startProgressWhenReady, and onCreateOptionsMenu
	 * starts the spinner once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * The playlist the adapter shows. PlaylistManagerReceiver may replace it with a loaded or
	 * expanded list, and onServiceConnected may swap in the service's own equal playlist object so
	 * both share one cursor.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheStatusListener;
	private SeekBar seekBar;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private TextView totalTimeView, currentTimeView;

	/**
	 * Phase of the paused-time blink: each blinker tick shows or hides currentTimeView from this
	 * value and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted by
	 * showTrackInfo and dialog preparation run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
	 * autoPlayPending and is consumed once, by onServiceConnected or refreshPlaylistAdapter,
	 * whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService instance through the LocalBinder's reference. On connect it
	 * refreshes the controls, reconciles the activity's and the service's playlists, runs any
	 * pending auto-play and redraws the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The checks below allow audioService to be null here; serviceBound is set either way.
			audioService = 
				(AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;

			// Views are refreshed before the playlists are reconciled, so the controls reflect
			// whatever the service already holds.
			updatePlaybackViews();
			if (audioService != null) {
				if (isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
				{
					// A service paused on this playlist makes the current time blink, the same as
					// a Paused state broadcast would.
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {

				// A service with no tracks takes this playlist without starting. If the service
				// holds an equal playlist, the activity adopts the service's object so cursor and
				// state changes are shared, and the adapter is pointed at it. A different
				// non-empty playlist in the service is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
				} else if (playlist.sameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit track from the launching intent takes precedence over the generic
				// "play first track" auto-play. Both flags are cleared so that a later rebind does
				// not start playback again. Either starts a track only when the service is stopped,
				// or is paused on a different playlist.
				final boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
				// plays and both flags clear. If the service is playing, nothing starts but the
				// flags still clear.
				if (autoPlayTrack >= 0) {
					if (mayStart)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayStart)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the saved preferences, because getShuffleMode and getRepeatMode read
			// preferences before the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService instance. On connect it names the current cache file, merges
	 * this activity's own cache file in, and starts a sync of the rows' cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = 
				(AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;

			// Order: the current file is named first, then this activity's file is merged, then
			// the sync runs against the service.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge(
					"Audio423247_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The service reference itself stays set until onStop clears it.
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Toggles the current-time text on each tick while paused. stopProgressBlink stops it and
	 * forces the text visible so it is not left hidden.
	 */
	private BlinkController progressBlinker = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {

						if (blinkVisible)
							currentTimeView
							.setVisibility(View.VISIBLE);
						else
							currentTimeView
							.setVisibility(View.INVISIBLE);

						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the position once a second while playing. It reposts itself only when isPlaying is
	 * true, so pausing or stopping ends the loop, and it stops when onStop clears seekBar. A
	 * position of -1 shows 0:00 as the time.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable,
								1000L);
				}
			}
		}
	};


	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when the menu flag is on and the device reports a phone
			// radio.
			if (showRingtoneMenu && hasTelephony()) {
				menu
				.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu
				.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio423247_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
		case 50:
			if (canWriteSystemSettings()) 
			{
				if (pendingPermissionRequest != -1 &&
						pendingTrackIndex != -1) 
				{
					setRingtoneWithPermission(pendingPermissionRequest, 
							pendingTrackIndex);
				}
			} 
			else 
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play) 
		{
			if (audioService != null) 
			{
				// Play hands this playlist to the service and starts at its current index, or at 0
				// without a playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());

				int trackIndex = 
					playlist != null
					? playlist.currentIndex()
							: 0;

				intent.putExtra(
						"com.evtenia.ringtonesnun3456.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra(
						"com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE",
						0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			} 
		} 
		else if (id == R.id.pause) 
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			} 
		} 
		else if (id == R.id.stop) 
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			} 
		} 
		else if (id == R.id.prev) 
		{
			// isPlayingThisPlaylist being true guarantees audioService is non-null here.
			if (isPlayingThisPlaylist()) 
			{		
				Intent intent = new Intent(
						audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
			{
				// Nothing plays: only the highlighted row moves, and the adapter is redrawn to
				// show it.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} 
			else 
			{
				Toast.makeText(Audio423247.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} 
		else if (id == R.id.next) 
		{
			if (isPlayingThisPlaylist()) 
			{		
				Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
			{
				// MANUAL tells the playlist the move came from the user, not from a finished
				// track.
				playlist
				.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} 
			else 
			{
				Toast.makeText(Audio423247.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} 

		else if (id == R.id.indicator_shuffle) 
		{
			// Only SEQUENTIAL switches shuffle on; any other mode switches it off.
			if (getShuffleMode() == 
				Playlist.ShuffleMode.SEQUENTIAL) 
			{		
				applyShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} 
			else 
			{
				applyShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} 


		else if (id == R.id.indicator_repeat) 
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) 
			{
			case OFF:		
				applyRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:		
				applyRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items added in onCreateContextMenu carry the track position as their item id and
		// the action as their group id. The switch below dispatches on the group id and uses the
		// item id as the playlist index.
		int position = item.getItemId();
		// An item id of -1 carries no position and is left to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) 
		{ 
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch for
		// pendingTrackItem. Returns true even when no item was found.
		case 6:		
		{
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) 
				{
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// Tone actions 1 to 3 share one pattern: with write-settings access go straight to the
		// storage-permission step, otherwise ask for access first and resume in onActivityResult.
		// When the menu flag is off the case breaks out and the method still returns true at the
		// end.
		case 1:		
		{
			if (showRingtoneMenu) 
			{
				if (canWriteSystemSettings()) 
				{
					setRingtoneWithPermission(1, position);
				} 
				else 
				{
					requestWriteSettingsThenSet(1, position);
				}
				return true;
			}	
			break;
		}

		case 2:		
		{
			if (showNotificationMenu) 
			{
				if (canWriteSystemSettings()) 
				{
					setRingtoneWithPermission(2, position);
				} 
				else 
				{
					requestWriteSettingsThenSet(2, position);
				}
				return true;
			}	
			break;
		}

		case 3:		
		{
			if (showAlarmMenu) 
			{
				if (canWriteSystemSettings()) 
				{
					setRingtoneWithPermission(3, position);
				} 
				else 
				{
					requestWriteSettingsThenSet(3, position);
				}
				return true;
			}	
			break;
		}

		// Shares buildNowPlayingText for the row as plain text through ACTION_SEND. With no item
		// or no playlist a toast explains and no chooser starts.
		case 4:		
		{
			if (showShareMenu) 
			{
				Intent intent = null;
				if (playlist != null) 
				{
					AudioItem audioItem = 
						playlist.getItem(position);
					if (audioItem != null) 
					{			
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) 
						{
							text = getString(R.string.listening_to, 
									ShareLink.getText(this, accentColor));
						}

						intent = 
								new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);

					} 
					else 
					{			
						Toast
						.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
					}
				} 
				else 
				{			
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) 
				{
					startActivity(intent);
					return true;
				}
			}		
			break;
		}

		// Download then play, only for cacheable, non-live items. A PendingIntent for an
		// AudioService PLAY intent carries the track index, playlist id, manager action prefix, an
		// optional title and a nested PendingIntent that reloads the playlist file, and is passed
		// to the cache download with autoplay.
		case 11:		
		{
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && 
						!audioItem.source.isLive()) 
				{
					// A fresh request code for each PendingIntent, so the system does not return
					// an earlier one whose extras differ, since extras are ignored when matching
					// PendingIntents.
					int requestId = IdGenerator.next();
					String title = audioItem.title;
					Intent playbackIntent = new Intent(
							"com.evtenia.ringtonesnun3456.audio.action.PLAY",
							null,
							this,
							AudioService.class);

					playbackIntent.putExtra(
							"com.evtenia.ringtonesnun3456.extra.TRACK_INDEX",
							position);
					playbackIntent.putExtra(
							"com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE",
							0);
					if (playlist != null)
						playbackIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_ID",
								playlist.id);
					playbackIntent.putExtra(
							"com.evtenia.ringtonesnun3456.extra.PLAYLIST_MANAGER_PREFIX",
							Audio423247_PlaylistManager
							.getActionPrefix());
					if (title != null && !title.isEmpty())
						playbackIntent.putExtra("com.evtenia.ringtonesnun3456.extra.TITLE", title);
					Intent loadIntent = 
							Audio423247_PlaylistManager
							.createLoadIntent(
									this, 
									"Audio423247_playlist.json");
					playbackIntent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(
									this, 
									IdGenerator.next(),
									loadIntent,
									0));
					PendingIntent pendingIntent = 
							PendingIntent
							.getService(
									this,
									requestId,
									playbackIntent,
									0);
					if (pendingIntent != null) 
					{
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes to AudioCacheService as a DOWNLOAD
						// intent with the autoplay intent attached.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, 
									false,
									true, 
									pendingIntent);
						else 
						{
							Intent serviceIntent = new Intent(
									"com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
									null, 
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.evtenia.ringtonesnun3456.extra.FROM_URI",
									audioItem.uri);
							serviceIntent
							.putExtra(
									"com.evtenia.ringtonesnun3456.extra.AUTOPLAY",
									true);
							serviceIntent
							.putExtra(
									"com.evtenia.ringtonesnun3456.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					} 
					// Reached when no PendingIntent was produced; the action still counts as
					// handled.
					Toast.makeText(
							this, 
							R.string.error_unable_to_start_audio_service, 
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		}

		// Download without autoplay, with the same cacheable and non-live rule as the case above.
		case 12:		
		{
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.source.isLive()) 
				{
					if (audioCacheService == null) 
					{
						Intent serviceIntent = new Intent(
								"com.evtenia.ringtonesnun3456.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.evtenia.ringtonesnun3456.extra.FROM_URI",
								audioItem.uri);
						serviceIntent.putExtra(
								"com.evtenia.ringtonesnun3456.extra.AUTOPLAY",
								false);
						startService(serviceIntent);
					} 
					else 
					{
						audioCacheService
						.downloadFile(audioItem.uri);
					}
					return true;
				}
			}
			break;
		}

		// Cancelling needs the bound cache service; without it the case breaks out and returns
		// true at the end.
		case 13:		
		{
			if (playlist != null && 
					audioCacheService != null) 
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) 
				{
					audioCacheService
					.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		}

		// Both ids play the row, the same as a click on it.
		case 14:		
		case 15:		
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Pause acts only when this row is the service's current track in this playlist; other
		// rows fall through to the final return.
		case 16:		
		{
			if (audioService != null && 
					playlist != null) 
			{
				if (playlist
						.sameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) 
				{
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					Intent intent = 
							new Intent(
									audioService
									.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}

		// Stop uses the same rule as pause: only the current track of this playlist in the
		// service.
		case 17:		
		{
			if (audioService != null && 
					playlist != null) 
			{
				if (playlist
						.sameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) 
				{
					audioService.startIndex = 0;
					audioService
					.setStartOnLoad(false);
					Intent intent = 
							new Intent(
									audioService
									.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}

		// Rewind. For the current track in the service it seeks to 0 and zeroes the cached
		// progress; for other rows only the cached progress is zeroed, and only with the cache
		// bound. A redraw returns true; without an adapter the case falls to the final return
		// true.
		case 18:		
		{					
			if (audioService != null && 
					playlist != null) 
			{
				boolean isPlaylistNow = 
					playlist
					.sameAs(audioService.getPlaylist());
				boolean isCurrent = playlist.isCurrentIndex(position);
				boolean isChanged = false;

				if (isPlaylistNow && isCurrent) 
				{				
					audioService.startIndex = 0;
					audioService
					.setStartOnLoad(false);
					audioService
					.seekTo(0);

					if (audioCacheService != null)
						audioCacheService
						.setProgress(
								playlist
								.getUri(position), 0);

					isChanged = true;
				} 
				else if (audioCacheService != null) 
				{				
					audioCacheService
					.setProgress(
							playlist
							.getUri(position),
							0);
					isChanged = true;
				}
				if (isChanged) 
				{
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		// Deletes the row's cached file, directly when the cache service is bound, otherwise with
		// a DELETE intent to AudioCacheService.
		case 19:		
		{
			if (playlist != null) 
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) 
				{
					if (audioCacheService == null) 
					{
						Intent serviceIntent = new Intent(
								"com.evtenia.ringtonesnun3456.AudioCache.action.DELETE",
								null, 
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.evtenia.ringtonesnun3456.extra.FROM_URI",
								audioItem.uri);
						startService(serviceIntent);
					} 
					else 
					{
						audioCacheService
						.deleteFromCache(audioItem.uri);
					}
					return true;
				}
			}
			break;
		}

		default:		
		{			
			return super.onContextItemSelected(item);
		}
		} 

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = 
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio423247_activity_title);

		ViewStub stub = (ViewStub) 
				findViewById(R.id.music_controls);
		if (stub != null) 
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated root has in its own layout instead of replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) 
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) 
			findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) 
			findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) 
				findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) 
				findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) 
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) 
				findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = 
				(RecyclerView) 
				findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; later calls keep the first value.
		if (accentColor == -1)
			accentColor = ShareLink.getStyle(this);

		boolean isOrientationChange = false;

		// A restored pendingTrackItem means a track-info fetch was running. It is treated as an
		// orientation change and, like showingTrackInfo, makes the file load below use a maximum
		// age of 0.
		if (savedInstanceState != null) 
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackItem = 
				savedInstanceState
				.getParcelable("GettingTrackInfo");
			isOrientationChange = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = 
					savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = 
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) 
		{
			// -1 means no specific track was requested by the launching intent, or that the
			// activity is recreated.
			autoPlayTrack = savedInstanceState == null
					? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", 
					false);
		}
		// Auto-play of track 0 happens only on a first launch that did not come from the
		// notification; recreation or a notification tap leaves playback as it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not busy, an expandable playlist is loaded from its saved file,
		// accepting one up to a day old (86400000 ms), or with age 0 when track info was showing
		// or being fetched. A non-expandable one is built right here.
		if (!Audio423247_PlaylistManager
				.isLoadingOrExpanding(this)) 
		{
			playlistExpandable = Playlist
			.isExpandable(
					this,
					R.array.Audio423247_track_types,
					R.array.Audio423247_track_files);

			if (playlistExpandable) 
			{
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || isOrientationChange
						? 0L
								: 86400000L);
			} 
			else 
			{
				// Built synchronously from the resource arrays, with modes from preferences and
				// the class name as its id, then handed to the adapter.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio423247/playlist_853466_714185_423247";
				builder = builder.withResources(this, 
						R.array.Audio423247_track_files,
						R.array.Audio423247_track_titles,
						R.array.Audio423247_track_descriptions,
						R.array.Audio423247_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();

				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} 
		else 
		{
			// The manager is busy. Only a fresh launch recomputes expandability; on recreation the
			// restored flags stand. The list arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) 
			{
				// Chained assignment: needRefreshAction gets the same value as playlistExpandable.
				needRefreshAction =
						playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Audio423247_track_types,
								R.array.Audio423247_track_files);
			}

			if (Audio423247_PlaylistManager
					.isExpanding(this)) 
			{
				// An expand in progress shows the spinner again; the request is remembered until
				// the menu item exists.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bodyLayout 
		= (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, bodyLayout);

		Display defaultDisplay = 
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// -1 makes applyToolbarTheme derive the tints from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_TRACK_INFO:  			
			// The view is kept in trackInfoView so onPrepareDialog can fill it on every show; OK
			// and cancel both clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();

		case DIALOG_GETTING_TRACK_INFO: 
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
			.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds it fresh instead of reusing it. Nothing happens when no task is
					// stored.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing as an action the item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (showShareAction) 
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) 
			{
				menuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) 
				{
					menuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} 
		else 
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A startRefreshAnimation call
		// made before the menu existed is honoured now that the item exists.
		if (needRefreshAction) 
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) 
			{
				startRefreshAnimation();
			}
		} 
		else 
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, bodyLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch and drops the pending item. The service reference is cleared
		// here, while the connection itself is unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {

		case R.id.share:

			String shareText = "";

			// Prefers the service's current title, skipping the no_track placeholder, plus its
			// URI. Example: title Song and URI u give listening_to formatted with Song, then a
			// space and u. Without a service track the playlist's current item is used through
			// buildNowPlayingText.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTitle();
				if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.currentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
			}

			// With neither source giving text, a generic line from ShareLink is used.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ShareLink
						.getText(this, accentColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);
			handled = true;
			break;

		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The shuffle items leave handled false, so the superclass also sees the selection.
		case R.id.shuffle_mode_on:		
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:		
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			handled = false;
			break;

		// The repeat items act only with a playlist; without one they are passed to the
		// superclass.
		case R.id.repeat_mode_off:		
			if (playlist != null) 
			{
				repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:		
			if (playlist != null) 
			{
				repeatMode = 
					Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:		
			if (playlist != null) 
			{
				repeatMode = 
					Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		// Always only a toast; the item counts as handled.
		case R.id.goto_current_track:		
			Toast
			.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		// Stop needs a bound service, but the item counts as handled either way.
		case R.id.stop:		
			if (audioService != null) 
			{
				intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled) 
		{
			return super.onOptionsItemSelected(item);
		} 
		else 
		{
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case DIALOG_TRACK_INFO:  			
			// Each of the artist, album, year, stream and description sections hides its heading,
			// rule and text when its field is null or empty. Example: an empty trackInfoAlbum
			// hides album_heading, album_line and album_text.
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				// A null or empty title shows the track_has_no_title string.
				if (textView != null)
					textView
					.setText(trackInfoTitle != null &&
					trackInfoTitle
					.length() > 0 
					? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist
						.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (ruleView != null)
						ruleView
						.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView
						.setText(trackInfoArtist);
						textView
						.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (ruleView != null)
						ruleView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.album_heading);
				ruleView = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum
						.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (ruleView != null)
						ruleView
						.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoAlbum);
						textView
						.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (ruleView != null)
						ruleView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.year_heading);
				ruleView = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear
						.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (ruleView != null)
						ruleView
						.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoYear);
						textView
						.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (ruleView != null)
						ruleView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast
						.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (ruleView != null)
						ruleView
						.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView
						.setText(trackInfoShoutcast);
						textView
						.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (ruleView != null)
						ruleView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				ruleView = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription
						.length() > 0) 
				{
					if (headingView != null)
						headingView
						.setVisibility(View.VISIBLE);
					if (ruleView != null)
						ruleView
						.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView
						.setText(trackInfoDescription);
						textView
						.setVisibility(View.VISIBLE);

						// The scroll restore is posted, so it runs after the new text has been
						// laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {

							Runnable runnable = new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(runnable);

						}
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (ruleView != null)
						ruleView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			break;

		case DIALOG_GETTING_TRACK_INFO: 
		{
			// Picks a fetch by source: live streams query stream info, local assets read the file
			// descriptor, other items fetch by URI. Each path stores its task in trackInfoTask so
			// a cancel can stop it.
			final AudioItem item = pendingTrackItem;
			if (item != null) {

				if (item.source.isLive()) {
					// The stream is queried again only when its URL differs from
					// lastBadStreamUrl. Otherwise the dialog is filled from the item alone. A
					// null URI also takes the no-query path.
					if (isNewStreamUrl(item.uri)) {
						pendingTrackItem = item;

						StreamInfoTask shoutcastTask = 
								new StreamInfoTask(new TrackInfoLoadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} 
					else 
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} 
				else 
				{
					pendingTrackItem = item;

					// Local items are opened from the app's assets, under the playlist folder when
					// it is non-empty. Example: folder a and uri b.mp3 open a/b.mp3.
					if (item.isLocal()) {
						AssetInfoTask infoTask = 
								new AssetInfoTask(new TrackInfoLoadedListener(this, item));
						trackInfoTask = infoTask;
						try {
							String fileName = item.uri;
							String audioDirectory = playlist != null ? playlist.folder : null;
							if (audioDirectory != null
									&& !"".equals(audioDirectory))
								fileName = audioDirectory + "/" + fileName;
							infoTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(fileName) });
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state clears and an
							// empty-info runnable is posted, so the progress dialog does not stay
							// up.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new EmptyTrackInfoRunnable(this, item));
							}
						}

					} else {
						PageInfoTask pageInfoTask = 
								new PageInfoTask(new TrackInfoLoadedListener(this, item));
						trackInfoTask = pageInfoTask;
						pageInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Nothing is pending, which happens after a cancel or a restore without an item,
				// so the progress dialog is removed and an error toast shown. This is posted
				// because it runs while the dialog is being prepared.
				if (handler != null) {
					handler.post(new ErrorToastRunnable(this));
				}
			}
			break;
		}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int resId;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem(
						(
								getShuffleMode() == 
								Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
										: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode =
						getRepeatMode();
				resId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:			
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:		
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] 
			permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED
					) 
			{
				setRingtoneByType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}	
			break;
		case 2:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED
					) 
			{
				setRingtoneByType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}	
			break;
		case 3:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED
					) 
			{
				setRingtoneByType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}	
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio423247_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the system is retaining this instance for a configuration change; onPause
		// clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
					"com.evtenia.ringtonesnun3456.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.evtenia.ringtonesnun3456.extra.PLAYER_TYPE", 
					0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
		// within this process arrive.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, 
						intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, 
						intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, 
						intentFilter);
		}

		updatePlaybackViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager saves or expands, so the manager's last-playlist
		// slot, set by expandPlaylist, is not replaced mid-run.
		if (playlistExpandable &&
				!Audio423247_PlaylistManager
				.isSavingOrExpanding(this)) 
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) 
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or still pending bind is unbound. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			// audioCacheService is cleared, so cache actions taken before the next bind go through
			// service intents instead.
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped view references make setTrackTitle look the title up again and end the position
		// polling, which needs seekBar.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {

		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout linearLayout 
			= (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{        
				// Computed before the field is replaced. The service counts as on this playlist
				// when it has none or holds one equal to the old list, and only then is the new
				// list pushed into it.
				boolean isPlaylistNow = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().sameAs(Audio423247.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result leaves the current playlist and the adapter as they are.
				Playlist playlist = 
						Audio423247_PlaylistManager.getLastPlaylist();

				if (playlist != null) 
				{
					Audio423247.this.playlist = playlist;
					Audio423247.this.playlist.repeatMode = repeatMode;
					Audio423247.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Audio423247.this.playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back to file at once, with the modes just
					// applied.
					savePlaylistToFile();

					if (isPlaylistNow)
					{
						audioService.setPlaylist(Audio423247.this.playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackViews();
					if (audioService != null) 
					{
						if (isPlayingThisPlaylist() &&
								audioService.getPlaybackState() == 
								AudioService.PlaybackState.Paused) 
						{
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			} 
			else if ("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				expandPlaylist();
			}
			else if ("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{        
				// Same rule as for a loaded list, checked against the playlist before the expand
				// result replaces it.
				boolean isPlaylistNow = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().sameAs(Audio423247.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = 
						Audio423247_PlaylistManager.getLastPlaylist();

				if (playlist != null) 
				{
					Audio423247.this.playlist =  playlist;
					Audio423247.this.playlist.repeatMode = repeatMode;
					Audio423247.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Audio423247.this.playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaylistNow)
					{
						audioService.setPlaylist(Audio423247.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the expand produced no playlist.
				stopRefreshAnimation();
			} 
			else if ("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			} 
			else if ("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.broadcast.ERROR".equals(action)) 
			{        
				String statusString = intent.getStringExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.STATUS");
				if (statusString != null) 
				{
					// The status extra must be a PlaylistStatus name, since valueOf throws
					// IllegalArgumentException for any other text.
					PlaylistStatus status = 
							PlaylistStatus.valueOf(statusString);
					switch (status) 
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:        
						break;
					case ERROR_EXPANDING: 
					{
						stopRefreshAnimation();
						break;
					}
					default: 
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) 
			{
				return;
			}

			if ("com.evtenia.ringtonesnun3456.broadcast.STATE_CHANGED".equals(action)) 
			{
				String playbackStateString = intent
						.getStringExtra("com.evtenia.ringtonesnun3456.extra.STATE");
				// The STATE extra must hold a PlaybackState name.
				AudioService.PlaybackState playbackState = 
						AudioService.PlaybackState.valueOf(playbackStateString);

				switch (playbackState) 
				{
				case Preparing: 
				{					
					// Preparing shows the new title and the pause button, ends any blink and
					// resets the position to 0:00.
					if (audioService != null)
					{
						String trackTitle = audioService.getTitle();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					stopProgressBlink();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					break;
				}
				case Stopped: 
				{    	  
					// The seek bar is looked up again here because onStop may have cleared it.
					if (seekBar == null)
						seekBar = (SeekBar) 
						findViewById(R.id.seekbar);					
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false); 
					stopProgressBlink();

					// Clears the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(Audio423247.this
							.getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				// Paused shows the play button and starts the blinking time.
				case Paused: 
				{
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();

					break;
				}

				case Playing:	
				{ 
					// Playing refreshes all controls, which also restarts the one-second polling.
					updatePlaybackViews();

					updatePlayPauseButtons(true);
					stopProgressBlink();
					break; 
				}
				default: 
				{
					break;
				}
				}

				// Rows are redrawn after every state change so they show the new state.
				RecyclerView.Adapter adapter = 
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} 
			else if ("com.evtenia.ringtonesnun3456.broadcast.POSITION_CHANGED".
					equals(action)) 
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar to 0.
					int position = intent.getIntExtra("com.evtenia.ringtonesnun3456.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} 
			else if ("com.evtenia.ringtonesnun3456.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) 
			{
				String nowPlayingText = intent
						.getStringExtra("com.evtenia.ringtonesnun3456.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes no_track. Non-empty text is blanked while the
				// service is stopped and the title shows something other than no_track.
				if (nowPlayingText == null || 
						nowPlayingText.length() == 0) 
					nowPlayingText = 
					Audio423247.this.getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getPlaybackState() == 
						AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(Audio423247.this.getString(
								R.string.no_track))) 
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} 
			else if ("com.evtenia.ringtonesnun3456.broadcast.TRACK_CHANGED"      					
					.equals(action)) {
			}
			else if ("com.evtenia.ringtonesnun3456.broadcast.ERROR".equals(action)) 
			{
				String error = 
						intent.getStringExtra("com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields and
		 * services from the background thread.
		 */
		Audio423247 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist item that has a cache entry. Pinned entries stay pinned only while
		 * caching is enabled and the file exists; unpinned DOWNLOADED entries are pinned under the
		 * same test or reset to NONE. Queued entries are downloaded when allowed, and PLAYING or
		 * STREAMING marks on any track but the current one become STOPPED. Returns whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean isChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepDownloaded = CachePolicy.isCacheEnabled();
				boolean enableAutoDownload = CachePolicy.canDownload();
				if (activity.audioService != null) {

					// With a service present, the playback marks are reconciled as well as the
					// pins.
					boolean isPlaylistNow = activity.playlist
							.sameAs(activity
									.audioService
									.getPlaylist());

					AudioItem nowPlaying = isPlaylistNow
							? activity
									.audioService
									.getCurrentItem()
									: AudioItem.none();

					int trackCount = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for (int index = 0; index < trackCount && !isCancelled(); index++) 
					{
						AudioItem audioItem = activity.playlist
								.getItem(index);
						if (audioItem == null) 
						{
							continue;
						}

						String fromUri = audioItem.uri;
						boolean isNowAudioItem = audioItem
								.isSameAs(nowPlaying);

						if (activity.audioCacheService
								.hasItem(fromUri)) 
						{
							CacheItem cacheItem = 
									activity.audioCacheService
									.getCacheItem(fromUri);
							if (cacheItem.pinned) 
							{
								if (!(keepDownloaded && activity.cachedFileExists(fromUri))) 
								{
									activity.audioCacheService
									.setPinned(fromUri,
											false);
									isChanged = true;
								}
							} 
							else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) 
							{
								if (keepDownloaded && activity.cachedFileExists(fromUri)) 
								{
									activity.audioCacheService
									.setPinned(fromUri,
											true);
								} 
								else 
								{
									activity.audioCacheService
									.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
								isChanged = true;
							}
							CacheItem.CacheState state = 
									cacheItem.state;
							// Only cacheable, non-live queued items are started, and only when
							// auto-download is allowed.
							if (enableAutoDownload && 
									state == CacheItem.CacheState.QUEUED) 
							{
								if (audioItem.isCacheable() 
										&& 
										!audioItem.source.isLive()) 
								{
									activity.audioCacheService
									.downloadFile(audioItem.uri);
								}
							} 
							else if ((state == CacheItem.CacheState.PLAYING 
									|| 
									state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistNow || !isNowAudioItem)) 
							{
								activity.audioCacheService
								.setStatus(fromUri,
										CacheItem.CacheState.STOPPED);
								isChanged = true;
							}
						}
						// The current item is marked even without a cache entry: STREAMING or
						// PLAYING while playing, PAUSED while paused. When the service does
						// neither, the loop moves on without counting a change.
						if (isPlaylistNow &&
								isNowAudioItem)
						{
							if (activity.audioService.isPlaying())
								activity.audioCacheService
								.setStatus(fromUri,
										activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
							else if (activity.audioService.isPaused())
								activity.audioCacheService
								.setStatus(fromUri,
										CacheItem.CacheState.PAUSED);
							else
								continue;

							isChanged = true;
						}
					}
				} 
				else 
				{
					// Without a service only the pin corrections and the reset of DOWNLOADED
					// entries run; playback marks are left alone. Example: a pinned entry whose
					// file exists is skipped unchanged.
					int trackCount = activity.playlist.size();

					for (int index = 0; index < trackCount && !isCancelled(); index++) 
					{
						AudioItem audioItem = 
								activity.playlist
								.getItem(index);
						if (audioItem == null) 
						{
							continue;
						}
						String fromUri = audioItem.uri;
						if (activity.audioCacheService
								.hasItem(fromUri)) 
						{
							CacheItem cacheItem = 
									activity.audioCacheService
									.getCacheItem(fromUri);
							if (cacheItem.pinned) 
							{
								if (keepDownloaded && activity.cachedFileExists(fromUri)) 
								{
									continue;
								}
								activity.audioCacheService
								.setPinned(fromUri,
										false);
							} 
							else 
							{
								if (cacheItem.state !=
										CacheItem.CacheState.DOWNLOADED) 
								{
									continue;
								}
								if (keepDownloaded && activity.cachedFileExists(fromUri)) 
								{
									activity.audioCacheService
									.setPinned(fromUri,
											true);
								} 
								else 
								{
									activity.audioCacheService
									.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
							}
							isChanged = true;
						}
					}
				}
			} 

			return new Boolean(isChanged);
		}

		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean isChanged = (Boolean) returnValue;
			// The rows are redrawn only if the task was not cancelled and something changed.
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = 
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns audio_event.
	 */
	static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False without the cache service or with a null or empty URI; otherwise tests the file path
	 * the cache service gives for the URI.
	 */
	private boolean cachedFileExists(String fromUri) {
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Aligns a new playlist with the service. If the service holds a list with the same identity
	 * but other content, the new list's cursor is moved to the service's now-playing item, found
	 * by item and then by URI. The service's playback state is copied, and the new list is
	 * installed unless the service holds an unrelated one.
	 */
	private void syncWithServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) 
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) 
			{
				Playlist.beginCompare();
				// matches is checked first. When the service already holds this playlist (the same
				// object or one with equal content), index repair is skipped and only the playback
				// state is copied.
				if (!servicePlaylist.matches(this.playlist)) 
				{
					if (!servicePlaylist.sameAs(playlist)) 
					{
						return;
					}
					// The service's own index is kept when its item is the now-playing item;
					// otherwise the new list is searched. Example: service index 2 pointing at
					// another item while now playing sits at index 5 of the new list gives 5.
					int currentIndex = servicePlaylist.currentIndex();
					if (currentIndex == -1 ||
							!AudioItem.sameTrack(
									servicePlaylist.getItem(currentIndex), 
									audioService.getCurrentItem())) 
					{
						AudioItem nowPlaying = 
								audioService.getCurrentItem();
						if (nowPlaying != null) 
						{
							currentIndex = playlist.indexOf(nowPlaying);
							if (currentIndex == -1)
								currentIndex = playlist.indexOfUri(nowPlaying.uri);
						} 
						else 
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's cursor untouched.
					if (playlist.isValidIndex(currentIndex)) 
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}

				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, restarts the
	 * cache sync, scrolls to the saved listIndex, then runs pending auto-play with the same rule
	 * as onServiceConnected. Without a bound service the auto-play flags stay for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView
			.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio423247));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is the first fully visible row saved by savePlaylistState; 0 when none was
			// saved.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						||
						(audioService
								.isPaused() 
								&& !samePlaylist)
								)
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						||
						(audioService
								.isPaused() 
								&& !samePlaylist))
					playTrackAt(0);
			}
			autoPlayPending = false;

		}
	}

	/** Syncs the rows' cache states once both the cache service and a playlist are there. */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			// The previous sync is cancelled; it checks isCancelled between items and skips its
			// redraw.
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named preferences file, read by any activity that uses the same name, unlike
		// getPreferences, which is private to this activity.
		return getSharedPreferences("com.evtenia.ringtonesnun3456.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences win: with a preferences object the stored name is returned, or OFF by default,
	 * so the playlist and service fallbacks apply only if no preferences object is returned. A
	 * stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() 
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) 
		{
			String repeatModeName = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) 
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService
				.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() 
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) 
		{
			String shuffleModeName = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) 
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService
				.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Example: first fully visible row 7 stores listIndex 7; with no fully visible row (-1) it
	 * stores 0. The playback state and current track are added only with a playlist, and commit
	 * writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Asks the manager service to load the saved JSON file, no older than maxAgeMilliseconds.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent loadIntent = 
				new Intent("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.LOAD", 
						null, this, Audio423247_PlaylistManager.class);
		loadIntent.putExtra(
				"com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME",
				"Audio423247_playlist.json");
		loadIntent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a
	 * direct request follows, with the tone type as request code so onRequestPermissionsResult can
	 * resume. With it, the tone is set at once and the pending state cleared.
	 */
	private void setRingtoneWithPermission(int type, int index) 
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = index;

		if (ContextCompat
				.checkSelfPermission(this, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) 
		{

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				String message = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(message
						,
						new DialogInterface.OnClickListener() 
				{
					@Override
					public final void onClick(DialogInterface dialog,int button) 
					{
						switch (button) 
						{
						// pendingPermissionRequest is read at click time, not the type argument;
						// it still equals type unless another request has replaced it since.
						case Dialog.BUTTON_POSITIVE:	
							ActivityCompat.requestPermissions(Audio423247.this,
									new String[] 
											{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
											}
							, pendingPermissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:	
						default:	
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() 
				{

					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} 
			else 
			{
				ActivityCompat.requestPermissions(this,
						new String[] 
								{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
								}
				,
				type);
			}
		} 
		else 
		{
			switch (type) 
			{
			case 1:
				setRingtoneByType(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneByType(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneByType(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ends a fetch: clears the task and pending item, then posts the dialog swap to the handler so
	 * it runs on the main thread whichever thread calls it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) 
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) 
		{
			handler.post(new Runnable() 
			{
				@Override
				public final void run() 
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// empty() is compared by reference, so only a real result adds stream
					// statistics. Example: stream title X gives the item title, two line
					// separators, then X.
					if (info != null && info != ShoutcastInfo.empty()) 
					{
						String lineSeparator = 
								System.getProperty("line.separator");
						trackInfoTitle = 
								info.getStreamTitle().length() > 0
								? item.title + lineSeparator
										+ lineSeparator + info.getStreamTitle() : item.title;
						trackInfoShoutcast = 
								getString(info.online != 0
										? R.string.metadata_status_online 
										: R.string.metadata_status_offline) 
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners, 
										Integer.valueOf(info.currentListeners), 
										Integer.valueOf(info.uniqueListeners)) 
								+ lineSeparator
								+ getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(info.peakListeners)) 
								+ lineSeparator
								+ getString(
										R.string.metadata_max_listeners, 
										Integer.valueOf(info.maxListeners))
								+ lineSeparator
								+ getString(
										R.string.metadata_bitrate,
										Integer.valueOf(info.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so those sections stay
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Shows the spinner when the menu item exists; otherwise remembers to start it, which
	 * onCreateOptionsMenu honours.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call since onStop clears it. With a service on this playlist
	 * it enables the bar, sets the maximum and times, fills a missing title and starts polling
	 * while playing; otherwise it resets to the idle no_track state and redraws the rows.
	 */
	private void updatePlaybackViews() 
	{
		seekBar = (SeekBar) 
				findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title is used only when nothing is shown yet or the placeholder
					// shows, so a now-playing text already set by a broadcast is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(Audio423247.this.getString(
									R.string.no_track)))
					{
						String trackTitle = audioService.getTitle();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getPosition();
					if (position != -1) 
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} 
					else 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);      		
					} 
				} 
				else 
				{
					seekBar.setProgress(0);
				}

				// The seek listener is rebuilt on every refresh. It seeks only when the user drags
				// and this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// audioService is non-null here, since the enclosing branch checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			} 
			else 
			{ 
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressBlink();

				RecyclerView.Adapter adapter = 
						recyclerView.getAdapter(); 
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True when the service holds a playlist sameAs this one, whatever its playback state,
	 * including stopped.
	 */
	private boolean isPlayingThisPlaylist() 
	{
		return audioService != null
				&& playlist != null
				&& playlist.sameAs(audioService
						.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only while playing
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) 
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) 
			playButton = 
			(ImageButton) findViewById(R.id.play);
		if (playButton != null) 
		{
			if (isPlaying) 
			{
				playButton
				.setVisibility(View.GONE);
			} 
			else 
			{
				playButton
				.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) 
			findViewById(R.id.pause);
		if (pauseButton != null) 
		{
			if (isPlaying) 
			{
				pauseButton.setVisibility(View.VISIBLE);
			} 
			else 
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView == null)
			return;
		currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView == null)
			return;
		totalTimeView.setText(text);
	}

	/**
	 * Moves the cursor, then plays only if the adapter has an item at that position and a service
	 * reference exists. Without a completed connection the same play intent is used to bind, so
	 * onServiceConnected refreshes the views; otherwise they are refreshed now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);
		if (item != null) 
		{
			if (audioService != null) 
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setStartOnLoad(false);
				Intent intent = 
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				intent.putExtra("com.evtenia.ringtonesnun3456.extra.TRACK_INDEX", position);

				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackViews();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its button argument.
	 */
	private void showConfirmDialog (String message, 
			DialogInterface.OnClickListener onButtonClick, 
			DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onButtonClick)
		.setNegativeButton(android.R.string.cancel, onButtonClick)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}

	/**
	 * Builds "title (album, artist, year)" with the empty parts left out. For
	 * example, title "A", album "P" and year "X" give "A (P, X)". URL items get the
	 * URI appended after a space. Without a title, the URI alone is used.
	 */
	private String buildNowPlayingText (AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null) 
		{			
			String title = audioItem.title;

			boolean hasTitle = title != null && title.length() > 0;

			if (hasTitle) 
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album
						!= null && album.length() > 0;
				boolean hasArtist = artist
						!= null && artist.length() > 0;
				boolean hasYear = year
						!= null && year.length() > 0;
				if (hasAlbum
						||
						hasArtist
						||
						hasYear
						) 
				{
					title = title + " (";
					if (hasAlbum) 
					{
						title = title + album;
						if (hasArtist) 
						{
							title = title + ", " + artist;
						}
						if (hasYear) 
						{
							title 
							= title + ", " + year;
						}
					} 
					else if (hasArtist) 
					{
						title = title + artist;
						if (hasYear) 
						{
							title 
							= title + ", " + year;
						}
					} 
					else if (hasYear) 
					{
						title = title + year;
					}

					title = title + ")";
				}

				// With a URI the text becomes title, space, URI. Example: A (P, X) with URI u
				// gives A (P, X) u.
				if (audioItem.hasUri()) 
				{
					nowPlayingText = 
							(title.length() > 0
							? title + " "
									: title)
									+ audioItem.uri;
				}
				else
					nowPlayingText = title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}

		// The result is always wrapped in listening_to, so a null item gives that string formatted
		// with an empty value.
		nowPlayingText
		= getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int toneType) 
	{
		switch (toneType) 
		{
		case RingtoneManager.TYPE_RINGTONE: 
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION: 
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM: 
			return getString(R.string.alarm_sound);

		default: 
			throw new IllegalArgumentException("Invalid type: " + toneType);
		}
	}

	private void setRingtoneByType(int position, int type) {
		// Setting a tone needs external storage to be writable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			// Checks in order: a playlist, a valid position, a non-live source, and telephony for
			// ringtones. Only then are the item, folder and type handed to SetRingtoneService.
			AudioItem audioItem = null;
			if (playlist != null) 
			{
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null) 
				{
					if (audioItem.source.isLive()) 
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} 
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) 
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} 
					else 
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent
						.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_TYPE", 
								type);
						startService(intent);
					}
				} 
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} 
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		} 
		else 
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Seeds the manager's last-playlist slot with a builder result that has the storage key, modes
	 * and id but no resource arrays, then asks it to expand the arrays and save to the JSON file.
	 * The expanded list arrives as PLAYLIST_EXPANDED; the spinner starts now.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio423247_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio423247/playlist_853466_714185_423247";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio423247_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio423247_track_files);
		intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio423247_track_titles);
		intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio423247_track_descriptions);
		intent
		.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio423247_track_types);
		intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME",
				"Audio423247_playlist.json");
		intent.putExtra("com.evtenia.ringtonesnun3456.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Applies the mode to this list and to the service's list, shuffling the service's list
	 * separately only when isSameList reports it is not this list. The mode is saved under
	 * PLAYLIST_MODE, and an empty or null toast text shows nothing.
	 */
	private void applyShuffleMode (Playlist.ShuffleMode shuffleMode, 
			String toastText)
	{

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;                        
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;                        
		if (servicePlaylist != null) 
		{
			servicePlaylist.shuffleMode
			= shuffleMode;
			if (shuffleMode == 
			Playlist.ShuffleMode.SHUFFLE
			&& (playlist == null || !servicePlaylist.isSameList(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences appPreferences = 
				getAppPreferences();
		if (appPreferences != null)
		{
			SharedPreferences.Editor editor = 
					appPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", 
						shuffleMode.name());					
				editor.commit();
			}
		}

		if (toastText != null &&
				toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The playlist is passed through the manager's static last-playlist slot rather than in the
	 * intent; only the file name travels as an extra.
	 */
	private void savePlaylistToFile() 
	{
		Intent intent = new Intent("com.evtenia.ringtonesnun3456.Audio423247.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio423247_PlaylistManager.class);
		intent.putExtra(
				"com.evtenia.ringtonesnun3456.PlaylistManager.extra.FILENAME",
				"Audio423247_playlist.json");
		Audio423247_PlaylistManager.setLastPlaylist(
				playlist);
		startService(intent);
	}

	/**
	 * statusText is updated even when the title view is missing, so later checks still see the
	 * latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) 
			findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void stopProgressBlink() {
		if (progressBlinker != null && 
				currentTimeView != null) 
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty or null messages are ignored; a toast created once is reused with new text.
	 */
	private void showToast (String message) 
	{
		if (message != null && message.length() > 0) 
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) 
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False for a null URL. Example: with lastBadStreamUrl u, the URL u gives false and any other
	 * URL gives true.
	 */
	private boolean isNewStreamUrl(String url) 
	{
		return (url != null && 
				!url.equals(lastBadStreamUrl));
	}


	/**
	 * Applies the mode to the service and this playlist, updates the icon, saves it under
	 * REPEAT_MODE and shows the toast text when non-empty.
	 */
	private void applyRepeatMode (Playlist.RepeatMode repeatMode, 
			String toastText) 
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null)
		{
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());					
				editor.commit();
			}
		}
		if (toastText != null &&
				toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * OFF shows the repeat icon in the active tint, ONE_TRACK the repeat-one icon in the normal
	 * tint, ALL_TRACKS the repeat icon with the normal tint as final filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode refreshRepeatMode) 
	{
		ImageView repeatView = 
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) 
		{
			int tint = 
					0;
			switch (refreshRepeatMode) 
			{

			case OFF: 
				repeatView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				tint = tintActive;
				break;
			case ONE_TRACK: 
				repeatView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				tint = tintNormal;
				break;
			case ALL_TRACKS: 
				repeatView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));					
				repeatView.setColorFilter(
						ThemeUtils.getColor(
								Audio423247.this,
								R.attr.colorPrimary));
				tint = tintNormal;
				break;
			default: 
				repeatView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
						tintActive,
						PorterDuff.Mode.SRC_IN);

				return;
			}

			repeatView.setColorFilter(
					tint,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the active tint; SHUFFLE keeps the current icon and
	 * applies the normal tint.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode refreshShuffleMode) 
	{			
		ImageButton shuffleView = 
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) 
		{			
			int tint = 
					0;

			switch (refreshShuffleMode) 
			{

			case SEQUENTIAL: 
				shuffleView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				tint = tintActive;
				break;
			case SHUFFLE: 
				tint = tintNormal;
				break;
			default: 
				shuffleView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));					
				shuffleView.setColorFilter(
						tintActive,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleView.setColorFilter(
					tint,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * -1 derives the normal tint from the toolbar theme's primary colour, keeping the old tint if
	 * the attribute is missing; any other value is used as is. The active tint is the theme's
	 * secondary colour with the normal tint as fallback, and equals the normal tint without a
	 * theme.
	 */
	private void applyToolbarTheme (int bodyTextColor) 
	{
		if (bodyTextColor == -1)
		{
			int resultId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (resultId != 0)
			{
				bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resultId));
				tintNormal = bodyTextColor;
			}
		}
		else
			tintNormal = bodyTextColor;

		tintActive = tintNormal;
		int resultId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (resultId != 0)
		{
			tintActive = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resultId), tintNormal);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintNormal, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintNormal);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintNormal);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(tintNormal, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(tintNormal, 
					PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators take the active tint; updateShuffleIcon and updateRepeatIcon reapply
		// it per mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(tintActive, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(tintActive, 
					PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintNormal);
		}
	}
	
	/**
	 * Before API 23 no write-settings grant exists, so the check always passes.
	 */
	private boolean canWriteSystemSettings () 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
		    return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; cancel or the negative button drop the pending request.
	 */
	private void requestWriteSettingsThenSet 
	(final int type, final int index)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message
				,
				new DialogInterface.OnClickListener() 
		{
			@Override
			public final void onClick(DialogInterface dialog,int button) 
			{
				switch (button) 
				{
				case Dialog.BUTTON_POSITIVE:	
					Intent intent = 
					new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evtenia.ringtonesnun3456"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:	
				default:	
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() 
		{

			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() 
	{
		TelephonyManager manager = 
				(TelephonyManager) 
				getSystemService(TELEPHONY_SERVICE);
		if (manager != null) 
		{
			int phoneType = manager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

}
