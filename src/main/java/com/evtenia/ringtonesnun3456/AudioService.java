/*
 * Only one MediaPlayer exists at a time. play releases the old player, builds a new one, sets its
 * source, broadcasts the change and calls prepareAsync. onPrepared then starts the track,
 * onCompletion picks the next one by repeat mode, and onError or stop release the player and call
 * stopSelf. setState copies each state into the shared Playlist as well as broadcasting it. The
 * static running field lets managers hand a playlist to the live service. onStartCommand returns
 * START_NOT_STICKY, so the system does not restart a killed service.
 */
package com.evtenia.ringtonesnun3456;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer: an asset track from the playlist's asset folder,
 * a remote file or live stream by its URI. Commands arrive as intents; every change of state is
 * told through local broadcasts. Screens bind it to read its state and hand it their playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play sets Preparing, onPrepared sets Playing, the PLAY and PAUSE commands switch between
     * Playing and Paused, and stop sets Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix shared by every action, broadcast and extra name below; receivers must use the same
     * strings.
     */
    private static final String P = "com.evtenia.ringtonesnun3456.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREV = P + "audio.action.PREV";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    /** The running instance, set and cleared on the main thread. */
    private static volatile AudioService running;

    /** Index to start from; the screens always set it to 0. */
    public int startIndex;
    private boolean startOnLoad;
    private Playlist playlist;
    /**
     * The fallback when there is no playlist; setPlaylist copies the playlist's mode in and
     * setRepeatMode writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Taken from a PLAY request's extras, kept when the extra is absent, and sent with every state
     * broadcast.
     */
    private int playerType;

    /** A manager loaded a playlist; a running service without one takes it. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager expanded a playlist (this is the expanded list). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posted to the main looper so running is read and setPlaylist is called on the main thread. A
     * playlist is taken only when the live service has none, so neither a load nor an expansion
     * replaces a playlist already in use.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && playlist != null && service.playlist == null) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance already registered is not
        // lost.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes without preparing again when paused and the request names no index or the
            // same track (same source and uri). For example, paused on track 2, PLAY with index 2
            // resumes, but PLAY with index 3 calls play(3).
            if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || AudioItem.sameTrack(playlist.getItem(index), currentItem))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Uses an explicit index first. Otherwise it uses the playlist's current index
                // raised to at least 0, so a playlist at -1 starts at track 0. With no playlist it
                // passes -1, which play reports as the no-playlist error.
                play(index != -1 ? index : playlist != null ? Math.max(playlist.currentIndex(), 0) : -1);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
            if (ACTION_PREV.equals(action)) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            play(playlist.currentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Starts the playlist's track at index, from the asset folder or by its URI. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Covers both a missing playlist and an index the playlist gives no item for, and the
        // error message says which.
        if (item == null) {
            stop();
            sendError(getString(playlist == null ? R.string.error_no_playlist : R.string.no_current_track));
            return;
        }
        // The old player is released before anything else, so two players never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Asset tracks are opened inside the playlist's folder: folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                // The AssetFileDescriptor overload exists only from API 24. Before that the
                // descriptor needs its offset and length because the asset sits inside the APK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The UI hears of the new track and title while it buffers; onPrepared or onError
            // follows.
            setState(PlaybackState.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // currentItem is already set, so the error names the track that failed.
            stop();
            sendError(getString(R.string.unable_to_play_track, getTitle()));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // If screens are still bound, the service keeps running until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end: the same track again (repeat one), the next one, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the current index. Otherwise the playlist advances; when advance
        // returns false, ALL_TRACKS still plays whatever index advance left, and OFF stops.
        Playlist.RepeatMode mode = getRepeatMode();
        if (playlist == null) {
            stop();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.currentIndex());
        } else if (playlist.advance(Playlist.AdvanceReason.MANUAL) || mode == Playlist.RepeatMode.ALL_TRACKS) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getTitle();
        stop();
        sendError(getString(R.string.unable_to_play_track, title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens holding the same Playlist object can read the state without binding.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setStartOnLoad(boolean startOnLoad) {
        this.startOnLoad = startOnLoad;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /** Position in the track in ms, -1 when no track is loaded. */
    public int getPosition() {
        // The player is queried only when playing or paused; while preparing this returns -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not where the player actually settles.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing (or about to) from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // Counts Preparing too, so a remote track reads as streaming while it buffers.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isLocal();
    }

    /** A track is prepared in the player (playing or paused). */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The now-playing text: the current track's title, or its uri when it has none. */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
