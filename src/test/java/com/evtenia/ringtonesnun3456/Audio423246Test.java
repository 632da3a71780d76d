/*
 * Robolectric tests for the Audio423246 screen, built the same way as the other screen tests: a
 * new ScreenHost and ActivityController in setUp, with host.run() after actions before checking
 * the result. Beyond the shared ScreenHost scenarios, they check the write-settings app-op prompt
 * before an alarm sound is set, the info dialog across a recreate, and stream status lookups
 * against a local server whose first answer is not a status page. They also cover a
 * PLAYLIST_NOT_LOADED broadcast that makes the playlist manager expand and save the list, a reload
 * of that saved file through LOAD, and cache rows synced when the screen binds the service again.
 * trackInfo drops dialog 2 before each request so every lookup builds a new dialog.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio423246Test {
    /**
     * Asset folder passed to tagAsset to give tone2.ogg its tags.
     */
    private static final String FOLDER = "Audio423246/playlist_853466_714185_423246";
    /**
     * Prefix of the playlist manager's broadcast actions; the test appends
     * broadcast.PLAYLIST_NOT_LOADED to it.
     */
    private static final String PM = "com.evtenia.ringtonesnun3456.Audio423246.PlaylistManager.";
    private ScreenHost host;
    private ActivityController<Audio423246> controller;
    private Audio423246 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio423246.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Returns null when the recycler has fewer children than the index.
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Clicks the view under root that shows the given text. */
    private static boolean click(View root, String label) {
        // Searches depth first, and only a TextView whose full text equals the label is clicked.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString()))
            return root.performClick();
        // The loop runs only when root is a ViewGroup, and it stops at the first child subtree
        // that reports a click.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), label))
                return true;
        }
        // False when no view under root shows the label.
        return false;
    }

    /**
     * Opens a row's track info. Robolectric prepares a managed dialog only when it creates it
     * (Android does each time it is shown), so an earlier info dialog is dropped first.
     */
    private Dialog trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        host.chooseFromContextMenu(screen, position, R.string.audio_context_menu_track_info);
        // Unlike the wait used by the other screen tests, this does not poll; it returns whatever
        // dialog is latest right after the context-menu call.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTracksAndPlaysPausesAndSkipsThroughTheService() throws Exception {
        host.playsPausesAndSkips(screen, R.string.Audio423246_activity_title, "Spark", "Wave", "Drift");
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // One click on the repeat indicator gives ONE_TRACK, and shuffle is switched on through
        // the menu instead.
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        controller.pause().stop().destroy();

        android.view.Menu menu = host.menuAfterRestart(Audio423246.class);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void asksForTheSettingsPermissionThenSetsAnAlarmSound() throws Exception {
        // Only storage is granted; write-settings is checked as an app op, which is set next.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies the write-settings op, so the request cannot finish yet and the
        // prompt appears.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audio423241Test.MediaStoreHost.class, "media");

        // without the settings permission the screen explains and opens the system's settings page
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The OK button is found by its label anywhere in the dialog's view tree.
        click(prompt.getWindow().getDecorView(), screen.getString(android.R.string.ok));
        // Taken from the for-result list, so the settings page has to be opened for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        // coming back with the permission granted finishes the pending request
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // host.run() then lets the pending request finish before the default alarm URI is read.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals(Audio423241Test.MediaStoreHost.uri,
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        String path = Audio423241Test.MediaStoreHost.values.getAsString("_data");
        // The copied file must sit under Alarms and be non-empty, and the inserted title must be
        // the row's.
        assertTrue(path, path.endsWith("/Alarms/tone2.ogg") && new File(path).length() > 0);
        assertEquals("Wave", Audio423241Test.MediaStoreHost.values.getAsString("title"));
    }

    @Test
    public void sharesATrackAndTheNowPlayingTrack() throws Exception {
        host.sharesRowAndNowPlaying(screen, "Listening to Wave", "Listening to Spark");
    }

    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogAndListAcrossRotation() throws Exception {
        // Only the album and year are tagged for tone2.ogg, so the artist line is expected to stay
        // hidden.
        host.tagAsset(FOLDER + "/tone2.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Waves",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Wave", text(dialog, R.id.title_text));
        assertEquals("Waves", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        controller.recreate();
        host.run();
        Audio423246 rotated = controller.get();
        // Spark is still the now-playing title after the recreate.
        assertEquals("Spark", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        // the framework shows a managed dialog again after a rotation (Robolectric leaves it to us)
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new object that still holds the year found before the
        // recreate.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("1999", text(restored, R.id.year_text));
    }

    @Test
    public void assetInfoAskedJustBeforeARotationWhileTheListLoadsStillOpens() throws Exception {
        // Sets the adapter's second item, Wave, as the item to look up before the shared helper
        // recreates the screen while the list loads.
        screen.trackInfoItem = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        host.assetInfoSurvivesRotationWhileListLoads(controller, "423246", "Wave");
    }

    @Test
    public void trackInfoFallsBackWhenNothingCanBeRead() throws Exception {
        // Counts requests for the status page, so the test can tell whether a lookup reached the
        // server.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The first request gets a page with no status list; every later one gets a list whose
            // last field is Night Mix.
            byte[] page = (asked.incrementAndGet() == 1 ? "<html>not a status</html>"
                    : "<body>5,1,9,50,4,128,Night Mix</body>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The service's own items are changed in place, which also changes what the rows look
            // up.
            Playlist list = host.service(AudioService.class).getPlaylist();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Rows 0 and 1 become streams on the same host and port with different paths, and row
            // 2 points at an asset that does not exist.
            list.getItem(0).source = AudioItem.Source.STREAM;
            list.getItem(0).uri = url + "/live";
            list.getItem(1).source = AudioItem.Source.STREAM;
            list.getItem(1).uri = url + "/other";
            list.getItem(2).uri = "missing.ogg";

            // a server that gives no status page shows the bare dialog, and is not asked again
            trackInfo(0);
            Dialog dialog = trackInfo(0);
            // A count of 1 after two lookups shows the second one did not request the page again.
            assertEquals(1, asked.get());
            assertEquals("Spark", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

            // another stream's status is shown
            dialog = trackInfo(1);
            // The title is the item's title, a blank line, and then the list's last field.
            assertEquals("Wave\n\nNight Mix", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\n"));
        } finally {
            server.stop(0);
        }

        // a missing asset still shows its title and description
        Dialog dialog = trackInfo(2);
        assertEquals("Drift", text(dialog, R.id.title_text));
        assertEquals("A short drift tone", text(dialog, R.id.description_text));

        // with no track to look up, the progress dialog closes with an error toast
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebuildsSavesAndReloadsItsListThroughItsPlaylistManager() throws Exception {
        // The action carries the default category, and it goes through LocalBroadcastManager
        // rather than a system broadcast.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        Playlist expanded = Audio423246_PlaylistManager.getCurrentPlaylist();
        // The manager's current playlist and the service's playlist must be the very same object.
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio423246_PlaylistManager.getStatus(screen));
        // The expanded list was saved, both as a SAVED status and as a file in the app's files
        // directory.
        assertTrue(new File(host.app.getFilesDir(), "Audio423246_playlist.json").exists());

        // the saved list comes back through LOAD and is played from its asset folder
        host.app.startService(Audio423246_PlaylistManager.createLoadIntent(host.app, "Audio423246_playlist.json"));
        host.run();
        Playlist loaded = Audio423246_PlaylistManager.getCurrentPlaylist();
        // The reload yields a playlist not equal to the expanded one, and the service switches to
        // it.
        assertNotEquals(expanded, loaded);
        assertSame(loaded, host.service(AudioService.class).getPlaylist());
        // The third row plays Drift, so the reloaded items still resolve against the asset folder
        // recorded in the file.
        row(2).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Drift", text(R.id.track_title));
    }

    @Test
    public void syncsItsRowsCacheStatesWithTheBoundCacheService() throws Exception {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        File kept = new File(host.app.getFilesDir(), "kept.ogg");
        java.nio.file.Files.write(kept.toPath(), new byte[] { 1 });
        // tone3.ogg is downloaded with a file that exists; tone2.ogg is playing and pinned but
        // points at a file that is never created.
        map.setStatus("tone3.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone3.ogg", kept.getPath());
        map.setStatus("tone2.ogg", CacheItem.CacheState.PLAYING);
        map.setPinned("tone2.ogg", true);
        map.setFilePath("tone2.ogg", new File(host.app.getFilesDir(), "gone.ogg").getPath());

        // coming back to the screen binds the cache service again, which syncs the rows
        controller.pause().stop().start().resume();
        // Polls up to 100 runs, because the sync happens only after the cache service binds again.
        for (int i = 0; i < 100 && !map.getItem("tone3.ogg").pinned; i++)
            host.run();
        assertTrue(map.getItem("tone3.ogg").pinned);
        // a lost file is unpinned; a row that no longer plays is stopped; the playing one plays
        assertTrue(!map.getItem("tone2.ogg").pinned);
        assertEquals(CacheItem.CacheState.STOPPED, map.getStatus("tone2.ogg"));
        // tone1.ogg was never set in the map, yet after the sync it must be PLAYING.
        assertEquals(CacheItem.CacheState.PLAYING, map.getStatus("tone1.ogg"));
    }
}
