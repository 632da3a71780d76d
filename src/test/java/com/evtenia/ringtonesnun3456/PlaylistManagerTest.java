/*
 * Runs each of five generated playlist-manager intent services under Robolectric by calling
 * onHandleIntent directly, records the local broadcasts each request sends, and checks the status
 * each manager keeps in its own shared preferences. For each screen number one fixed sequence runs
 * against the same manager instance and the same file: load a missing file, save an empty playlist
 * and load it, expand it from resource arrays while an AudioService runs, age and then corrupt the
 * saved JSON, save again, and expand after a cancel. Each step's assertions depend on what the
 * previous step left on disk or in the manager, so the order cannot be changed.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.evtenia.ringtonesnun3456.";
    /**
     * Prefix of every extra key the managers read and put, e.g. X + "STATUS".
     */
    private static final String X = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers on the main looper and read by handle, so it only holds one
     * request's broadcasts between a clear and the following idle.
     */
    private final List<String> heard = new ArrayList<>();
    private IntentService pm;

    /** Runs one request on the manager and returns what it broadcast, as "BROADCAST STATUS". */
    private List<String> handle(Intent intent) throws Exception {
        heard.clear();
        // onHandleIntent is protected, so it is reached by reflection; calling it on the test
        // thread runs the request at once instead of queuing it on the service's worker.
        pm.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(pm, intent);
        // LocalBroadcastManager delivers through the main looper, so nothing reaches heard until
        // the looper is idled here.
        ShadowLooper.idleMainLooper();
        // A copy, so the next call's clear leaves this result intact.
        return new ArrayList<>(heard);
    }

    private String status(String nn) {
        // Gives null when the manager has never written a status for that screen.
        return app.getSharedPreferences(P + "Audio4232" + nn + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private int array(String nn, String kind) {
        // Resolves e.g. "Audio423241_track_files"; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier("Audio4232" + nn + "_track_" + kind, "array", app.getPackageName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachManagerLoadsExpandsAndSavesTheScreensPlaylist() throws Exception {
        for (String nn : new String[] {"41", "43", "45", "46", "47"}) {
            String pre = P + "Audio4232" + nn + ".PlaylistManager.";
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(pre + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers of earlier screens stay registered, but their filters name only their own
            // screen's actions, so each broadcast adds one entry.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(X + "STATUS");
                    // A broadcast ending in ".broadcast.PLAYLIST_NOT_LOADED" with STATUS
                    // "NOT_FOUND" is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; one without a
                    // status keeps only the action's last part.
                    heard.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
                }
            }, filter);
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(P + "Audio4232" + nn + "_PlaylistManager");
            // Only onCreate runs; requests reach the manager solely through handle and the one
            // onStartCommand below.
            pm = Robolectric.buildService(cls).create().get();
            String file = "Audio4232" + nn + "_playlist.json";
            Intent load = new Intent(pre + "action.LOAD", null, app, cls).putExtra(X + "FILENAME", file);

            // missing file
            assertEquals(nn, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));
            assertEquals("NOT_FOUND", status(nn));

            // fresh: the screen's empty list saved earlier, then expanded from its arrays and saved
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            // Must equal the folder read back from the saved file further down.
            builder.storageKey = "Audio4232" + nn + "/playlist_853466_714185_4232" + nn;
            builder.playlistId = "screen" + nn;
            new Playlist.PlaylistLoader(builder.build()).save(app, file);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
            assertEquals("FRESH", status(nn));
            Intent expand = new Intent(pre + "action.EXPAND", null, app, cls)
                    .putExtra(X + "FILES_RES_ID", array(nn, "files")).putExtra(X + "TITLES_RES_ID", array(nn, "titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", array(nn, "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array(nn, "types"))
                    .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            // a running player that has no list yet is given the expanded one
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
            assertEquals("SAVED", status(nn));
            assertEquals(nn, 3, player.getPlaylist().size());
            // Destroyed here so this player does not stay running into the next screen's
            // iteration.
            player.onDestroy();
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            reader.load(app, file);
            Playlist saved = reader.getPlaylist(app);
            assertEquals(3, saved.size());
            // An asset track keeps its bare file name as its URI.
            assertEquals("tone2.ogg", saved.getUri(1));
            assertEquals(app.getResources().getStringArray(array(nn, "titles"))[2], saved.getItem(2).title);
            assertEquals(builder.storageKey, saved.folder);
            assertEquals("screen" + nn, saved.id);

            // stale: saved two days ago, against the default one-day limit
            File f = app.getFileStreamPath(file);
            // Two days in milliseconds, 2 × 86,400,000, twice the one-day limit the manager
            // applies by default.
            long old = System.currentTimeMillis() - 2 * 86400000L;
            // Rewrites only the digits of the "timestamp" field, leaving the items as they were
            // saved.
            Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8")
                    .replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load));
            // a damaged file is an error, not a load left hanging
            Files.write(f.toPath(), "{\"items\":".getBytes("UTF-8"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load));

            // SAVE writes the current (expanded) playlist; an empty filename is an error
            Intent save = new Intent(pre + "action.SAVE", null, app, cls).putExtra(X + "FILENAME", file);
            // The failed loads leave the expanded playlist in the manager, so SAVE still has it to
            // write; the LOAD after it reads the fresh file back.
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(save));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
            // putExtra changes the save intent itself, which is not used again afterwards.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(save.putExtra(X + "FILENAME", "")));
            assertEquals("ERROR_SAVING", status(nn));

            // a cancelled expand is reported once
            pm.onStartCommand(new Intent(pre + "action.CANCEL", null, app, cls), 0, 1);
            // One ERROR broadcast and neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expand));
            assertEquals("CANCELLED_EXPANDING", status(nn));
        }
    }

    @Test
    public void expanderBuildsRemoteUrisAndStopsWhenCancelled() {
        String[] files = {"a.ogg", "b.mp3", "live"};
        // One title fewer than files, so the third item gets no title.
        String[] titles = {"A", "B"};
        String[] types = {"asset", "url", "stream"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        expander.urlPrefix = "http://media.test/m/";
        // Types "url" and "stream" get urlPrefix in front of the file name; "asset" keeps the name
        // alone.
        Playlist p = expander.expand(files, titles, titles, types).getPlaylist();
        assertEquals(Arrays.asList("a.ogg", "http://media.test/m/b.mp3", "http://media.test/m/live"),
                Arrays.asList(p.getUri(0), p.getUri(1), p.getUri(2)));
        assertNull(p.getItem(2).title);
        assertEquals(true, p.getItem(2).source.isLive());

        expander.cancel();
        // After cancel, expand still returns the expander, but it holds no playlist.
        assertNull(expander.expand(files, titles, titles, types).getPlaylist());
        assertEquals(true, expander.isCancelled());
    }
}
