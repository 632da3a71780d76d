/*
 * Tests the audio cache end to end: downloads land in the cache directory and can be deleted, an
 * HTML reply is refused, one download is cancelled while another waits behind it, cache files are
 * saved, reloaded and merged, and a download finishes after the current cache file has changed.
 * Each test gives commands to one AudioCacheService, lets pump() or a hand-built FileDownloader
 * carry them out, and then checks cache items, files on disk and the local broadcasts recorded in
 * order. The loopback server, the broadcast list and the two latches are fields shared by setUp,
 * the server handlers and the tests.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through its intents and public calls. The services it starts are not
 * run by Robolectric, so pump() hands each started intent to a new instance of its service and
 * waits for that service's worker thread; downloads come from a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.evtenia.ringtonesnun3456.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Fixed body served at /tone.mp3; the downloaded file is compared to it byte for byte.
     */
    private static final byte[] TONE = {'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * 3 MiB body for /big.mp3, sent in two parts so the download is still in progress when the
     * test cancels it.
     */
    private static final int BIG = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down once the server gets the /big.mp3 request, so the test knows the download has
     * started.
     */
    private final CountDownLatch bigRequested = new CountDownLatch(1);
    /**
     * Holds the /big.mp3 handler after the first part of the body until the test has sent its
     * cancel.
     */
    private final CountDownLatch bigReleased = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> respond(ex, "audio/mpeg", TONE));
        server.createContext("/page", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/big.mp3", ex -> {
            bigRequested.countDown();
            try (OutputStream out = ex.getResponseBody()) {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced first, so the client expects more than it gets:
                // 1048576 bytes go out, then 2097152 more only after release.
                ex.sendResponseHeaders(200, BIG);
                out.write(new byte[BIG / 3]);
                out.flush();
                // Waits at most 10 s, so the handler finishes even if a test never releases it.
                bigReleased.await(10, TimeUnit.SECONDS);
                out.write(new byte[BIG - BIG / 3]);
            } catch (IOException | InterruptedException expected) {
                // the cancelled client hangs up
            }
        });
        // Each exchange gets its own thread, so the /big.mp3 handler blocked on the latch does not
        // hold up /tone.mp3 requests made meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        // Covers every cache broadcast the tests look for; each intent is appended in arrival
        // order for last() to search.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED",
                "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // FileDeleteTask runs inline; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String name : new String[]{"a.dat", "b.dat"}) {
            // Removes both file names from the static cache table so maps built in one test are
            // not found by the next.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body; closing the stream at the end of the try block ends
        // the exchange.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private Intent last(String name) {
        // Scans from the newest entry, so when an action was broadcast more than once the latest
        // intent is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no broadcast " + name + " in " + broadcasts);
    }

    private AudioCacheService cacheService() {
        // Only onCreate runs here; tests then call onStartCommand or the public methods
        // themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Waits until the IntentService's worker thread has handled everything queued to it. */
    private static void idle(IntentService service) {
        // The worker looper is a private IntentService field read by reflection; idling its shadow
        // runs each queued onHandleIntent on that thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /** Delivers broadcasts and runs every started service until nothing more is started. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // Broadcasts and AsyncTask results already queued are delivered first, since they may
        // start services.
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(next.getComponent().getClassName());
            ServiceController<? extends IntentService> worker =
                    Robolectric.buildService(type, next).create().startCommand(0, 1);
            idle(worker.get());
            // Destroying quits the worker looper before the next intent gets its own instance.
            worker.destroy();
            // Broadcasts sent by the worker reach the cache service here and may start another
            // service; the loop ends once none is started.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadKeepsTheFileDeleteRemovesItAndHtmlIsRefused() throws Exception {
        AudioCacheService service = cacheService();
        String uri = url("/tone.mp3");
        service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, uri), 0, 1);
        pump();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // An explicit download leaves the item pinned.
        assertTrue(item.pinned);
        File file = new File(item.filePath);
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A kept file is not fetched again, and the service does not stay in the foreground.
        service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, uri), 0, 2);
        // Only the main looper is idled: no service is expected, as the next assertion checks.
        ShadowLooper.idleMainLooper();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(action("DELETE").putExtra(FROM_URI, uri), 0, 3);
        pump();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Delete returns the item to READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));

        String page = url("/page");
        // /page replies with text/html, which the download refuses.
        service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, page), 0, 4);
        pump();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertNotNull(message);
        assertTrue(message, message.contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = cacheService();
        String uri = url("/big.mp3");
        // The downloader is built by hand instead of by pump(), so one instance keeps running
        // while later commands are queued to it.
        assertTrue(service.download(uri, false, false, null));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The server now holds the body after its first 1 MiB, so the download is in progress.
        assertTrue(bigRequested.await(10, TimeUnit.SECONDS));
        // a second download waits in the downloader's queue
        String queued = url("/tone.mp3");
        assertTrue(service.download(queued, false, false, null));
        // Delivered to the same instance, behind the big download on its worker.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Releasing the server lets its handler finish once the client has gone.
        bigReleased.countDown();
        // Waits until the worker has handled every queued intent, including the tone download.
        idle(downloader.get());
        pump();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // the queued download still runs after the cancel of another
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(queued).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // a cancel of all downloads may come with no extras
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 4);
    }

    @Test
    public void savedCacheLoadsBackAndASecondFileMergesIn() throws Exception {
        String one = url("/one.mp3");
        String two = url("/two.mp3");
        AudioCacheService service = cacheService();
        // an entry made before the first file is chosen is kept in it
        service.setStatus(one, CacheItem.CacheState.READY);
        service.setCurrentFile("a.dat");
        pump();
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(one).state);
        service.setStatus(one, CacheItem.CacheState.DOWNLOADED);
        service.setPinned(one, true);
        // Progress 7 is checked again after the reload from file.
        service.setProgress(one, 7);
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        pump();
        assertEquals("a.dat", last("SAVED").getStringExtra(FILENAME));

        // a change made while a save runs is saved again by the next save-if-changed
        service.onStartCommand(action("SAVE_CACHE"), 0, 3);
        // The short sleep puts the next change after the moment the save was requested.
        Thread.sleep(5);
        service.setStatus(url("/three.mp3"), CacheItem.CacheState.ERROR);
        pump();
        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 4);
        // A service was started, so the change was still seen as unsaved.
        assertNotNull(shadowOf(app).getNextStartedService());
        pump();

        // Switching saves a.dat again and starts b.dat empty.
        service.setCurrentFile("b.dat");
        pump();
        service.setStatus(two, CacheItem.CacheState.QUEUED);
        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        pump();
        assertEquals("b.dat", last("SAVED").getStringExtra(FILENAME));

        // A new service with an empty table loads a.dat from its file.
        AudioCacheService.putCacheMap("a.dat", null);
        AudioCacheService.putCacheMap("b.dat", null);
        AudioCacheService fresh = cacheService();
        fresh.onStartCommand(action("LOAD_CACHE").putExtra(FILENAME, "a.dat"), 0, 1);
        pump();
        fresh.setCurrentFile("a.dat");
        CacheItem item = fresh.getCacheItem(one);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(7, item.progress);
        assertFalse(fresh.hasItem(two));

        fresh.loadAndMerge("b.dat");
        pump();
        assertEquals("b.dat", last("LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(two).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(one).state);
        assertFalse(app.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = cacheService();
        service.setCurrentFile("a.dat");
        pump();
        String uri = url("/tone.mp3");
        service.download(uri, false, false, null);
        // The download intent is taken now so it can run after the switch.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("b.dat");
        pump();

        // Leftovers on the started list are dropped, so pump() below only runs what the finished
        // download starts.
        shadowOf(app).clearStartedServices();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        idle(downloader.get());
        pump();

        // Read straight from the file, not through the service, to see what was saved for a.dat.
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("a.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertFalse(service.hasItem(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(FROM_URI));
    }
}
