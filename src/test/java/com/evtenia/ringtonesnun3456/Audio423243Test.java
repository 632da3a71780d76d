/*
 * Drives the Audio423243 screen under Robolectric the way Audio423241Test does and reuses its
 * MediaStoreHost provider, adding checks for alarms, a live stream and refresh. The live stream
 * test serves SHOUTcast status pages from a local HttpServer, so the screen's track-info path runs
 * StreamInfoTask over real sockets. The refresh test runs the screen's playlist manager through
 * expand and save, then reads its stored status. Helpers read texts from the screen, its recycler
 * and the latest dialog.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio423243Test {
    /**
     * Package prefix of broadcast actions and preference files; e.g. P +
     * Audio423243.PlaylistManager names the manager's preferences.
     */
    private static final String P = "com.evtenia.ringtonesnun3456.";
    private static final String FOLDER = "Audio423243/playlist_853466_714185_423243";
    private ScreenHost host;
    private ActivityController<Audio423243> controller;
    private Audio423243 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio423243.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ViewGroup list() {
        return (ViewGroup) screen.findViewById(R.id.recycler);
    }

    /**
     * Reads from whichever dialog was shown last, so after a rotation it reads the rebuilt dialog.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsTracksAndPlaysPausesAndSkipsThroughTheService() throws Exception {
        host.playsPausesAndSkips(screen, R.string.Audio423243_activity_title, "Breeze", "Signal", "Drop");
    }

    @Test
    public void neitherAFreshLaunchNorARotationRestartsPlayback() throws Exception {
        host.freshLaunchKeepsPlayback(screen, "Drop");
        host.launchTrackIsNotReplayedAfterRotation(screen, "Drop");
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // One click on the repeat indicator repeats the current song, as its toast says. The menu
        // then switches to all tracks, and the shuffle indicator turns shuffle on.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        controller.pause().stop().destroy();

        android.view.Menu menu = host.menuAfterRestart(Audio423243.class);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void setsATrackAsAlarmThroughTheMediaStore() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audio423241Test.MediaStoreHost.class, "media");
        // The provider's fields are static and may still hold a row from another test, which would
        // end the wait below at once.
        Audio423241Test.MediaStoreHost.values = null;

        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        // The service works on its own worker thread, so the host runs up to 50 times until a row
        // is inserted.
        for (int i = 0; i < 50 && Audio423241Test.MediaStoreHost.values == null; i++)
            host.run();
        assertEquals(Audio423241Test.MediaStoreHost.uri,
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Row 2 is Drop, and of the three type flags the alarm flag must be set.
        assertEquals("Drop", Audio423241Test.MediaStoreHost.values.getAsString("title"));
        assertTrue(Audio423241Test.MediaStoreHost.values.getAsBoolean("is_alarm"));
    }

    @Test
    public void sharesATrackAndTheNowPlayingTrack() throws Exception {
        host.sharesRowAndNowPlaying(screen, "Listening to Signal", "Listening to Breeze");
    }

    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogAndStatusAcrossRotation() throws Exception {
        // Artist and album are set but no year, so the year line is hidden.
        host.tagAsset(FOLDER + "/tone2.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Signals",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Signal", dialogText(R.id.title_text));
        // the tags reach the dialog
        assertEquals("The Signals", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());

        controller.recreate();
        host.run();
        Audio423243 rotated = controller.get();
        assertEquals("Breeze", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        // The rotated screen rebuilds the dialog as a new object that still shows the tags.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
        assertEquals("The Signals", dialogText(R.id.artist_text));

        // a progress dialog with nothing pending closes with the error toast
        rotated.showDialog(3);
        host.run();
        assertEquals(rotated.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetInfoAskedJustBeforeARotationWhileTheListLoadsStillOpens() throws Exception {
        // Row 1 (Signal) is made the pending item before the helper rotates the screen while the
        // list is loading.
        screen.pendingItem = ((PlaylistAdapter) ((RecyclerView) list()).getAdapter()).getItem(1);
        host.assetInfoSurvivesRotationWhileListLoads(controller, "423243", "Signal");
    }

    @Test
    public void showsALiveStreamsStatusAndDoesNotAskABadServerAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // An array, so the handler lambda reads a body the test can swap later. This line parses
        // as 12 listeners, online 1, peak 40, max 100, 9 unique, 128 kbit/s and the title Live
        // set.
        final String[] page = { "<html><body>12,1,40,100,9,128,Live set</body></html>" };
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counts every status request, so the test can tell whether a bad server was asked
            // again.
            asked.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // the manager hands the stopped screen a list with a live stream
            shadowOf(screen).clickMenuItem(R.id.stop);
            // StreamInfoTask keeps only the host and port of this URL and asks for /7.html, which
            // the server above answers.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Audio423243_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("live", "Live")
                    .expand(new String[] { url }, new String[] { "Radio" }, new String[] { "On air" },
                            new String[] { "stream" }).getPlaylist());
            // The loaded broadcast makes the screen reload its list, which now holds the single
            // stream row.
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(P
                    + "Audio423243.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            host.run();
            assertEquals(1, list().getChildCount());

            host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
            // The status is fetched in the background, so the host runs up to 50 times until the
            // dialog opens.
            for (int i = 0; i < 50 && !screen.showingTrackInfo; i++)
                host.run();
            String s = System.getProperty("line.separator");
            // The stream title from the status line appears two line separators below the track
            // title Radio.
            assertEquals("Radio" + s + s + "Live set", dialogText(R.id.title_text));
            // online is 1 in the served line, so the status text begins with the online wording.
            assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

            // a server that answers with no status line is not asked again (Robolectric shows a
            // managed dialog again without preparing it, so the fields it shows are read here)
            page[0] = "<html><body>Not Found</body></html>";
            // Not Found holds no comma, so it splits into one field, fewer than seven, and parses
            // as no status. The count goes from 1 to 2 in the first round. In the second round the
            // URL already sits in lastBadStreamUrl and no request is sent, so the total stays 2.
            for (int round = 0; round < 2; round++) {
                // Cleared so the wait below waits for this round's dialog and not the one from the
                // previous round.
                screen.showingTrackInfo = false;
                host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
                for (int i = 0; i < 50 && !screen.showingTrackInfo; i++)
                    host.run();
                assertEquals("Radio", screen.trackInfoTitle);
                assertEquals("", screen.trackInfoShoutcast);
                assertEquals(url, screen.lastBadStreamUrl);
            }
            assertEquals(2, asked.get());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void refreshExpandsAndSavesThroughItsPlaylistManager() throws Exception {
        // the bundled list is not expandable, so the menu holds no refresh entry; its action is run
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Host runs let the expand and the save finish; STATUS then holds SAVED, a PlaylistStatus
        // name.
        host.run();
        assertEquals("SAVED", host.app.getSharedPreferences(P + "Audio423243.PlaylistManager", 0).getString("STATUS", null));
        assertEquals(3, list().getChildCount());
        // the expanded list keeps the asset folder, so its tracks still play
        list().getChildAt(2).performClick();
        // Running the host lets the click on row 2 reach the service, which must then play Drop
        // from the kept asset folder.
        host.run();
        assertEquals("Drop", text(R.id.track_title));
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void syncsItsRowsCacheStatesWithTheBoundCacheService() throws Exception {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        java.io.File kept = new java.io.File(host.app.getFilesDir(), "kept.ogg");
        java.nio.file.Files.write(kept.toPath(), new byte[] { 1 });
        // Same setup as in Audio423241Test: an existing file keeps tone1.ogg pinned, and a missing
        // one resets tone2.ogg to NONE.
        map.setStatus("tone1.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone1.ogg", kept.getPath());
        map.setStatus("tone2.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone2.ogg", new java.io.File(host.app.getFilesDir(), "gone.ogg").getPath());
        // coming back to the screen binds the cache service again, which syncs the rows
        controller.pause().stop().start().resume();
        host.run();
        assertTrue(map.getItem("tone1.ogg").pinned);
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("tone2.ogg"));
    }
}
