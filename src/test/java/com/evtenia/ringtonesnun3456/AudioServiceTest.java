/*
 * Tests AudioService playback of the bundled tracks under Robolectric's media player shadow: play,
 * pause, resume, seek, next and previous with wrap-around, stop, track end under each repeat mode,
 * an unplayable source, and a playlist handed over by the static calls. setUp gives each bundled
 * asset a known duration, records every local broadcast as a short string in heard, and builds the
 * playlist from resource arrays before attaching it to a created service. Tests send intents
 * through send() and move the main looper's clock with idle(), so positions and track ends follow
 * simulated time.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.evtenia.ringtonesnun3456.";
    /**
     * Asset folder holding the bundled track files; also used as the playlist's storage key.
     */
    private static final String FOLDER = "Audio423241/playlist_853466_714185_423241";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as its action name followed by any extras named in the receiver, e.g.
     * "STATE_CHANGED Playing".
     */
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // the host knows each bundled tone as 1.5 s of audio
        for (String file : app.getResources().getStringArray(R.array.Audio423241_track_files)) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
            // Duration 1500 ms and no preparation delay, so playback starts on the next main
            // looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1500, 0));
            afd.close();
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops everything up to "broadcast.", leaving the bare action name.
                String a = intent.getAction().replaceAll(".*broadcast\\.", "");
                // Extras are appended in this fixed order so the expected strings stay stable.
                for (String x : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + x)) {
                        a += " " + intent.getExtras().get(P + "extra." + x);
                    }
                }
                heard.add(a);
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = FOLDER;
        builder.playlistId = "screen41";
        // The four arrays are parallel: file, title, description and type of each track.
        playlist = builder.withResources(app, R.array.Audio423241_track_files, R.array.Audio423241_track_titles,
                R.array.Audio423241_track_descriptions, R.array.Audio423241_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as next, previous, pause and stop do here.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs main looper tasks already due without moving the clock.
        idle(0);
    }

    private void idle(long ms) {
        // Moving the clock also moves the shadow player's position, so 400 ms of idling reads as
        // position 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aManagersListGoesToTheRunningServiceThatHasNone() {
        // With no playlist the service takes one from the static call.
        service.setPlaylist(null);
        AudioService.onPlaylistLoaded(playlist);
        // a later list does not replace it
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(app).build());
        // The hand-over reaches the service through the main looper.
        idle(0);
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void playsPausesStopsAndMovesThroughTheBundledTracks() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bell",
                "STATE_CHANGED Playing"), heard);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Bell", service.getTitle());
        assertEquals(1500, service.getDuration());
        idle(400);
        assertEquals(400, service.getPosition());

        heard.clear();
        send(service.getPauseAction(), -1);
        // Time passes while paused, yet the position stays at 400.
        idle(300);
        assertTrue(service.isPaused());
        assertEquals(400, service.getPosition());
        // play on the same track resumes it
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), heard);
        assertEquals(400, service.getPosition());
        service.seekTo(1000);
        idle(0);
        assertEquals("POSITION_CHANGED 1000", heard.get(heard.size() - 1));

        send(service.getNextAction(), -1);
        assertEquals("Chime", service.getTitle());
        assertEquals(1, playlist.currentIndex());
        send(service.getPrevAction(), -1);
        // Two steps back from index 1 reach 0 and then wrap to the last track, index 2.
        send(service.getPrevAction(), -1);
        assertEquals("Pulse", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        heard.clear();
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), heard);
        assertTrue(service.isStopped() && !service.hasTrack());
        // -1 is the position reported when no track is loaded.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // repeat off: the next track follows, and the list ends after the last one
        send(service.getPlayAction(), 1);
        // 1600 ms is past the 1500 ms duration, so track 1 ends and track 2 starts.
        idle(1600);
        assertEquals("Pulse", service.getTitle());
        assertTrue(service.isPlaying());
        idle(1600);
        // Track 2 is the last, so with repeat off its end stops playback.
        assertTrue(service.isStopped());

        // repeat one: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        heard.clear();
        // Track 2 ends and restarts at the same index.
        idle(1600);
        assertTrue(heard.contains("TRACK_CHANGED"));
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());

        // repeat all: from the last track back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The track restarted under repeat one ends again, now with repeat all, wrapping from
        // index 2 to 0.
        idle(1600);
        assertEquals("Bell", service.getTitle());
        assertTrue(service.isPlaying());

        // an unknown source is an error that stops the player
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.test/x.mp3"), new java.io.IOException("x"));
        playlist.getItem(0).uri = "http://media.test/x.mp3";
        // Item 0 now points at that URL instead of its asset.
        playlist.getItem(0).source = AudioItem.Source.URL;
        heard.clear();
        send(service.getPlayAction(), 0);
        assertFalse(service.isPlaying());
        assertEquals("ERROR Unable to play Bell", heard.get(heard.size() - 1));
    }
}
