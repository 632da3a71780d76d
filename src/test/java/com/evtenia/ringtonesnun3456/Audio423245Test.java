/*
 * Robolectric tests that drive the Audio423245 screen through a new ScreenHost and
 * ActivityController, both built in setUp, and mostly call host.run() after an action before
 * reading views, dialogs, toasts or service state. Some cases hand the whole scenario to shared
 * ScreenHost helpers, passing this screen's titles. The others use the row context menu to set an
 * alarm sound, to share a track and to show track info, and then reopen that info dialog after a
 * recreate. They also load a saved playlist file while a local HTTP server answers the stream
 * status request, refresh the list, and sync cache entries when the screen comes back.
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
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio423245Test {
    /**
     * Asset folder of this screen's tones; tagAsset uses it, and it is written into the saved
     * playlist JSON so a LOAD resolves relative item names such as tone1.ogg against it.
     */
    private static final String FOLDER = "Audio423245/playlist_853466_714185_423245";
    /**
     * All three are rebuilt for each test in setUp, so no test sees another's screen or
     * controller.
     */
    private ScreenHost host;
    private ActivityController<Audio423245> controller;
    private Audio423245 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // setup() takes the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(Audio423245.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen has no such view.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ViewGroup list() {
        // The child count of this group is used below as the number of rows listed.
        return (ViewGroup) screen.findViewById(R.id.recycler);
    }

    /** Runs the host until the track-info dialog (2) is up, as a task's result comes back. */
    private Dialog awaitTrackInfo() throws Exception {
        // Capped at 100 runs so a lookup that never finishes cannot hang the test; the dialog
        // returned is then whatever is latest, and the caller's assertions fail on it.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++)
            host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTracksAndPlaysPausesAndSkipsThroughTheService() throws Exception {
        host.playsPausesAndSkips(screen, R.string.Audio423245_activity_title, "Morning", "Echo", "Glass");

        // The assertion expects prev to land on Echo, the second of the titles passed to the
        // helper above.
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Echo", text(R.id.track_title));
    }

    @Test
    public void aRotationDoesNotReplayTheLaunchsTrack() throws Exception {
        host.launchTrackIsNotReplayedAfterRotation(screen, "Glass");
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // The shuffle indicator is clicked while repeat is set through the options menu, so both
        // input paths are covered; host.run() then lets the service take the change.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The screen is destroyed so the menu read next belongs to a newly built activity.
        controller.pause().stop().destroy();

        android.view.Menu menu = host.menuAfterRestart(Audio423245.class);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void setsATrackAsAlarmThroughTheMediaStore() throws Exception {
        // Both permissions are granted up front, so no settings prompt is shown on this screen.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the MediaStoreHost provider under the "media" authority so the MediaStore
        // insert lands in its static fields.
        Robolectric.setupContentProvider(Audio423241Test.MediaStoreHost.class, "media");
        // values is static and would still hold an earlier test's insert, so it is cleared before
        // the request.
        Audio423241Test.MediaStoreHost.values = null;

        // Position 2 is the third row, Glass, whose asset is tone3.ogg.
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        // the service sets the sound on its worker thread
        Uri alarm = null;
        // Polls up to 50 runs until the default alarm URI matches the provider's URI, because the
        // write happens off the main thread.
        for (int i = 0; i < 50 && (alarm == null || !alarm.equals(Audio423241Test.MediaStoreHost.uri)); i++) {
            host.run();
            alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        }
        assertEquals(Audio423241Test.MediaStoreHost.uri, alarm);
        String path = Audio423241Test.MediaStoreHost.values.getAsString("_data");
        // The row's _data path must end in the Alarms folder and point to a non-empty file, so the
        // asset was copied out before being registered.
        assertTrue(path, path.endsWith("/Alarms/tone3.ogg") && new java.io.File(path).length() > 0);
        assertEquals("Glass", Audio423241Test.MediaStoreHost.values.getAsString("title"));
        assertTrue(Audio423241Test.MediaStoreHost.values.getAsBoolean("is_alarm"));
    }

    @Test
    public void sharesATrackAndTheNowPlayingTrack() throws Exception {
        host.sharesRowAndNowPlaying(screen, "Listening to Echo", "Listening to Morning");
    }

    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogAndListAcrossRotation() throws Exception {
        // Only the album and year are tagged for tone2.ogg, the Echo row, so the artist line
        // should stay hidden.
        host.tagAsset(FOLDER + "/tone2.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Echo", text(dialog, R.id.title_text));
        // the tags reach the dialog
        assertEquals("Daybreak", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The description is asserted alongside the tags, so the dialog carries the item's own
        // text as well.
        assertEquals("A short echo tone", text(dialog, R.id.description_text));

        controller.recreate();
        host.run();
        Audio423245 rotated = controller.get();
        // The now-playing title is still the first track, so opening track info did not change
        // playback.
        assertEquals("Morning", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        // the framework shows a managed dialog again after a rotation (Robolectric leaves it to us)
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different dialog object must be showing, and it still holds the year from the lookup
        // made before the recreate.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("2001", text(restored, R.id.year_text));

        // a progress dialog with no track to look up closes with the error toast
        rotated.showDialog(3);
        // host.run() lets the progress dialog's lookup finish before the toast is read.
        host.run();
        assertEquals(rotated.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadsExpandsAndSavesThroughItsPlaylistManager() throws Exception {
        // Port 0 takes any free port on the loopback address; the actual port is read back when
        // the stream URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served while the stream URI ends in /live, so the status lookup must
        // request that page on the stream's host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The assertions below expect the dialog title to end with this list's last field
                // and the status text to end with a bitrate of 128 kbps.
                byte[] page = "<html><body>5,1,9,100,4,128,Morning Show</body></html>".getBytes("UTF-8");
                // The exact body length is sent with the 200 status before writing, and close()
                // ends the exchange.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Mode 0 is MODE_PRIVATE, which replaces any earlier copy of the file in the app's
            // files directory.
            OutputStream out = host.app.openFileOutput("Audio423245_playlist.json", 0);
            // A current timestamp, this screen's class name as id, the asset folder, both modes,
            // one asset item and one stream item with album, artist and year.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio423245.class.getName()
                    + "\",\"folder\":\"" + FOLDER + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":["
                    + "{\"uri\":\"tone1.ogg\",\"title\":\"Morning\",\"source\":\"ASSET\"},"
                    + "{\"uri\":\"" + live + "\",\"title\":\"Radio\",\"album\":\"Dawn\",\"artist\":\"Band\","
                    + "\"year\":\"1999\",\"source\":\"STREAM\"}]}").getBytes("UTF-8"));
            out.close();

            // a LOAD reaches the screen, which lists the loaded tracks and keeps its modes
            screen.startService(Audio423245_PlaylistManager.createLoadIntent(screen, "Audio423245_playlist.json"));
            host.run();
            // Two rows means the file's items replaced the three tracks the screen started with.
            assertEquals(2, list().getChildCount());
            host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
            // The share text expected here lists the stream's tags in parentheses and then its
            // URL.
            assertEquals("Listening to Radio (Dawn, Band, 1999) " + live,
                    shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // the live stream's track info is its SHOUTcast status
            host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
            Dialog dialog = awaitTrackInfo();
            assertTrue(text(dialog, R.id.title_text).endsWith("Morning Show"));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
            assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        } finally {
            // Stopped in finally so the port is released even when an assertion above fails.
            server.stop(0);
        }

        // refresh expands the list from resources again, and the manager saves it
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // The rows go back from the file's two items to three.
        assertEquals(3, list().getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio423245_PlaylistManager.getStatus(screen));
        assertTrue(new java.io.File(host.app.getFilesDir(), "Audio423245_playlist.json").length() > 0);
    }

    @Test
    public void syncsItsRowsCacheStatesWithTheBoundCacheService() throws Exception {
        // tone1.ogg is marked downloaded with a file that exists, and tone3.ogg with a path that
        // is never created.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        java.io.File kept = new java.io.File(host.app.getFilesDir(), "kept.ogg");
        // A single byte is enough for kept.ogg to exist on disk.
        java.nio.file.Files.write(kept.toPath(), new byte[] { 1 });
        map.setStatus("tone1.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone1.ogg", kept.getPath());
        map.setStatus("tone3.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone3.ogg", new java.io.File(host.app.getFilesDir(), "gone.ogg").getPath());

        // coming back to the screen binds the cache service again, which syncs the rows
        controller.pause().stop().start().resume();
        host.run();
        assertTrue(map.getItem("tone1.ogg").pinned);
        // The entry whose file is missing is set back to NONE, while the one with its file in
        // place is pinned.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("tone3.ogg"));
    }
}
