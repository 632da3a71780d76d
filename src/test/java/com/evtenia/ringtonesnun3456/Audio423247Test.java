/*
 * Robolectric tests for the Audio423247 screen, each set up with a new ScreenHost and
 * ActivityController and driven mainly by row context-menu actions. trackInfo clears dialog 2 and
 * the screen's showingTrackInfo flag, then runs the host until the flag turns true, so a lookup
 * that never finishes fails its assertion rather than returning an old dialog. Tests change
 * adapter items in place through item() to turn rows into streams or missing assets, and they use
 * a local HTTP server whose first status page is valid and whose later ones are not. The rest
 * cover the notification-sound flow through the write-settings prompt, share text built from tags,
 * the dialog across a recreate, and cache sync when the screen returns.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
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

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio423247Test {
    /**
     * Asset folder passed to tagAsset for tone2.ogg.
     */
    private static final String FOLDER = "Audio423247/playlist_853466_714185_423247";
    private ScreenHost host;
    private ActivityController<Audio423247> controller;
    private Audio423247 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio423247.class).setup();
        screen = controller.get();
        host.run();
    }

    private AudioItem item(int position) {
        // Reads the screen's recyclerView field directly, and the returned item is the adapter's
        // own object, so changes to it reach the screen.
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
    }

    /** Asks for a row's track info and waits for the info dialog its task opens. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first
        screen.removeDialog(2);
        // Cleared so the poll below waits for this request's dialog rather than seeing the flag
        // left by the last one.
        screen.showingTrackInfo = false;
        host.chooseFromContextMenu(screen, position, R.string.audio_context_menu_track_info);
        // Capped at 100 runs; the assertion after it fails when the dialog never comes up.
        for (int i = 0; i < 100 && !screen.showingTrackInfo; i++)
            host.run();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void clickButton(Dialog dialog, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match and throws IndexOutOfBoundsException when there is none.
        found.get(0).performClick();
    }

    @Test
    public void listsTracksAndPlaysPausesAndSkipsThroughTheService() throws Exception {
        host.playsPausesAndSkips(screen, R.string.Audio423247_activity_title, "Calm", "Beacon", "Ripple");
    }

    @Test
    public void aFreshLaunchDoesNotRestartPlayback() throws Exception {
        host.freshLaunchKeepsPlayback(screen, "Ripple");
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // Two clicks on the repeat indicator are expected to end at ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        controller.pause().stop().destroy();

        android.view.Menu menu = host.menuAfterRestart(Audio423247.class);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void setsANotificationSoundAfterTheWriteSettingsPrompt() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Audio423241Test.MediaStoreHost.class, "media");

        // Write-settings is denied as an app op while storage is granted, so the request must stop
        // at the prompt.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        // Row 2 is Ripple, whose asset is tone3.ogg.
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_notification_sound);
        // without write access the screen asks first; OK opens this app's write-settings page
        clickButton(ShadowDialog.getLatestDialog(), screen.getString(android.R.string.ok));
        // Unlike the Audio423246 flow, this reads the next plain started activity.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.getData());

        // The op is allowed before the result arrives, so the request can finish.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // the service writes the tone on its own worker thread
        for (int i = 0; i < 100 && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) == null; i++)
            host.run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Audio423241Test.MediaStoreHost.uri, sound);
        String path = Audio423241Test.MediaStoreHost.values.getAsString("_data");
        // The copied file must sit under Notifications and be non-empty.
        assertTrue(path, path.endsWith("/Notifications/tone3.ogg") && new java.io.File(path).length() > 0);
        assertEquals("Ripple", Audio423241Test.MediaStoreHost.values.getAsString("title"));
    }

    @Test
    public void sharesATrackWithItsTagsAndTheNowPlayingTrack() throws Exception {
        host.sharesRowAndNowPlaying(screen, "Listening to Beacon", "Listening to Calm");

        // the tags a track has are shared in the order album, artist, year
        item(1).album = "Signals";
        item(1).year = "2001";
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
        // No address follows the tags for this asset row.
        assertEquals("Listening to Beacon (Signals, 2001)",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogAndListAcrossRotation() throws Exception {
        // Artist and year are tagged but the album is not, so the album line should be hidden.
        host.tagAsset(FOLDER + "/tone2.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Beacons",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Beacon", text(dialog, R.id.title_text));
        assertEquals("The Beacons", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        controller.recreate();
        host.run();
        Audio423247 rotated = controller.get();
        assertEquals("Calm", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        // the framework shows a managed dialog again after a rotation (Robolectric leaves it to us)
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("1999", text(restored, R.id.year_text));
    }

    @Test
    public void assetInfoAskedJustBeforeARotationWhileTheListLoadsStillOpens() throws Exception {
        // Sets Beacon, the second item, as the pending lookup before the shared helper recreates
        // the screen while the list loads.
        screen.pendingTrackItem = item(1);
        host.assetInfoSurvivesRotationWhileListLoads(controller, "423247", "Beacon");
    }

    @Test
    public void showsAStreamsStatusRemembersABadOneAndFallsBackWithoutTags() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only the first request gets a valid status list; every later one gets a body with
            // none.
            byte[] body = (asked.incrementAndGet() == 1
                    ? "<html><body>5,1,9,100,4,128,Live set</body></html>" : "no status here").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Row 2 is turned into a stream on this server.
            item(2).source = AudioItem.Source.STREAM;
            item(2).uri = stream;
            Dialog dialog = trackInfo(2);
            // The title gains a blank line and then the status list's last field, and the status
            // text starts with the online string.
            assertEquals("Ripple\n\nLive set", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

            // a server that gives no status page is not asked again for that stream
            item(2).uri = stream + "2";
            assertEquals(View.GONE, trackInfo(2).findViewById(R.id.shoutcast_text).getVisibility());
            trackInfo(2);
            // The third lookup, for the same URI, made no request, so the count stays at 2.
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }

        // an asset that cannot be opened still gets the dialog, with the item's own texts
        item(0).uri = "missing.ogg";
        Dialog dialog = trackInfo(0);
        assertEquals("Calm", text(dialog, R.id.title_text));
        assertEquals("A short calm tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // with nothing pending (after a restore) the progress dialog goes with an error toast
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncsItsRowsCacheStatesWithTheBoundCacheService() throws Exception {
        // tone1.ogg is downloaded with a file that exists, and tone2.ogg is downloaded with a path
        // that is never created.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        java.io.File kept = new java.io.File(host.app.getFilesDir(), "kept.ogg");
        java.nio.file.Files.write(kept.toPath(), new byte[] { 1 });
        map.setStatus("tone1.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone1.ogg", kept.getPath());
        map.setStatus("tone2.ogg", CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("tone2.ogg", new java.io.File(host.app.getFilesDir(), "gone.ogg").getPath());

        // coming back to the screen binds the cache service again, which syncs the rows
        controller.pause().stop().start().resume();
        // Polls up to 100 runs until both results appear, because the sync follows the new
        // binding.
        for (int i = 0; i < 100 && !(map.getItem("tone1.ogg").pinned
                && map.getStatus("tone2.ogg") == CacheItem.CacheState.NONE); i++)
            host.run();
        assertTrue(map.getItem("tone1.ogg").pinned);
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("tone2.ogg"));
    }
}
