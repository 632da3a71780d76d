/*
 * Drives the Audio423241 screen under Robolectric. setUp builds a fresh activity for each test and
 * lets ScreenHost run. Shared flows such as play, pause, skip and share go through ScreenHost
 * helpers, given this screen's track titles. Other tests reach into the screen's fields, the cache
 * map and MediaStoreHost, a provider registered under the media authority that records the row
 * SetRingtoneService inserts; Audio423243Test also reads its static fields.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio423241Test {
    /**
     * Asset folder of the screen's bundled playlist; tracks are tagged by their path under it.
     */
    private static final String FOLDER = "Audio423241/playlist_853466_714185_423241";
    private ScreenHost host;
    private ActivityController<Audio423241> controller;
    private Audio423241 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio423241.class).setup();
        screen = controller.get();
        host.run();
    }

    @Test
    public void listsTracksAndPlaysPausesAndSkipsThroughTheService() throws Exception {
        host.playsPausesAndSkips(screen, R.string.Audio423241_activity_title, "Bell", "Chime", "Pulse");
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() throws Exception {
        // One click repeats the current song, as the toast in Audio423243Test shows; the second
        // click moves on to all tracks, which the service then reports.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // The screen is destroyed so that menuAfterRestart reads the modes back from a new
        // instance.
        controller.pause().stop().destroy();

        android.view.Menu menu = host.menuAfterRestart(Audio423241.class);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void setsATrackAsRingtoneThroughTheMediaStore() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering the provider under the media authority makes the service's media store
        // insert land in MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");

        // Row 2 is the third track, Pulse, whose asset tone3.ogg is copied into the Ringtones
        // folder.
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must be the row URI that the provider returned.
        assertEquals(MediaStoreHost.uri, ringtone);
        String path = MediaStoreHost.values.getAsString("_data");
        // The length check proves the asset's bytes were copied, not just that an empty file was
        // made.
        assertTrue(path, path.endsWith("/Ringtones/tone3.ogg") && new java.io.File(path).length() > 0);
        assertEquals("Pulse", MediaStoreHost.values.getAsString("title"));
        assertTrue(MediaStoreHost.values.getAsBoolean("is_ringtone"));
    }

    @Test
    public void sharesATrackAndTheNowPlayingTrack() throws Exception {
        host.sharesRowAndNowPlaying(screen, "Listening to Chime", "Listening to Bell");
    }

    /**
     * A 300dp-high screen cannot show every row, so the test can check scrolling and whether the
     * position is kept.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void showsAnAssetsTagsAndKeepsTheDialogAndListAcrossRotation() throws Exception {
        // Only artist and year are set for tone2.ogg (row 1, Chime), so the album line is hidden.
        host.tagAsset(FOLDER + "/tone2.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Bells", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        // a short screen shows only part of the list; the last row is scrolled into view
        screen.layoutManager.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, screen.layoutManager.findFirstCompletelyVisibleItemPosition());

        // recreate acts as a rotation: the scroll position and the showingTrackInfo flag must both
        // survive it.
        controller.recreate();
        host.run();
        Audio423241 rotated = controller.get();
        assertEquals(2, rotated.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Bell", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        // the framework shows a managed dialog again after a rotation (Robolectric leaves it to us)
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // showDialog(2) must build a new dialog that still holds the year tag read before the
        // rotation.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("2001", ((TextView) restored.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void syncsItsRowsCacheStatesWithTheBoundCacheService() throws Exception {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // tone1.ogg points at a one-byte file that exists, and tone2.ogg at a file never written.
        // After the sync the first is pinned and the second drops back to NONE.
        java.io.File kept = new java.io.File(host.app.getFilesDir(), "kept.ogg");
        java.nio.file.Files.write(kept.toPath(), new byte[] { 1 });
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

    /** The host's media store: keeps the row inserted into it. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by Robolectric received;
         * each insert overwrites them, across test classes too.
         */
        static ContentValues values;
        static Uri uri;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            MediaStoreHost.values = values;
            // The returned row URI is the table URI with /1 appended, and the test compares the
            // default sound against it.
            MediaStoreHost.uri = Uri.withAppendedPath(uri, "1");
            return MediaStoreHost.uri;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
