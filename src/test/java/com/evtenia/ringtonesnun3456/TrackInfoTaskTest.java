/*
 * Tests the background info tasks: StreamInfoTask reads a status page from a loopback HttpServer,
 * while AssetInfoTask and PageInfoTask read tags that Robolectric's metadata shadow holds for a
 * descriptor or URL. Calls logs listener callbacks in order, and finish waits for a task's
 * background work and then idles the main looper so its results are delivered. The server answers
 * from the volatile page field, and two latches let a test hold a reply open: requested opens when
 * a request arrives, answer gates the response.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * The status page body is expected to give six numbers in order, currentListeners, online,
     * peakListeners, maxListeners, uniqueListeners and bitrate, and then the title; the title here
     * keeps its own commas, so the parse must stop splitting after the sixth field.
     */
    private static final String STATUS_PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Read on the server's handler thread while a test may replace it, hence volatile.
     */
    private volatile String page = STATUS_PAGE;
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of zero lets the handler reply at once; a test swaps in a count of one to hold the
     * reply.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    /** Records every listener call in order. */
    private static class Calls implements StreamInfoTask.ResultListener, TrackInfoListener {
        /**
         * Holds result objects, a null result, or "url code" strings from onLoadError, in call
         * order.
         */
        final List<Object> list = Collections.synchronizedList(new ArrayList<Object>());

        @Override
        public void onLoadResult(ShoutcastInfo info) {
            list.add(info);
        }

        @Override
        public void onLoadError(String url, int code) {
            list.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            list.add(trackInfo);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free loopback port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The tasks are given a "/live" URL, yet the parse test gets its data only here, so
        // StreamInfoTask must ask the same host and port for /7.html.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    // Returns at once with the default zero latch; with a held latch it waits at
                    // most 10 seconds, then replies anyway.
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl(int port) {
        return "http://127.0.0.1:" + port + "/live";
    }

    /** Waits for an executed task, then runs its onPostExecute. */
    private List<Object> finish(AsyncTask<?, ?, ?> task, Calls calls) throws Exception {
        // get returns once doInBackground is done, but onPostExecute is posted to the main looper
        // and only runs on the idle after it.
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return calls.list;
    }

    @Test
    public void streamInfoTaskParsesTheStatusLineIntoEveryField() throws Exception {
        Calls calls = new Calls();
        List<Object> result = finish(new StreamInfoTask(calls).execute(streamUrl(server.getAddress().getPort())), calls);

        assertEquals(1, result.size());
        ShoutcastInfo info = (ShoutcastInfo) result.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song, Part 2", info.getStreamTitle());
    }

    @Test
    public void streamInfoFailuresReportTheirCodeThenEmpty() throws Exception {
        // Binding and then closing leaves a free port with no listener, so the task's connection
        // is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String nobody = streamUrl(socket.getLocalPort());
        socket.close();
        Calls calls = new Calls();
        List<Object> result = finish(new StreamInfoTask(calls).execute(nobody), calls);
        // A failure gives two calls in this order: the error with its code, then an empty info.
        assertEquals(Arrays.asList(nobody + " " + StreamInfoTask.ERROR_NO_SERVER, ShoutcastInfo.empty()), result);
        // The empty info is one shared instance, not a new object per failure.
        assertSame(ShoutcastInfo.empty(), result.get(1));

        // A page without the comma-separated status line gives ERROR_NOT_STATUS_PAGE.
        page = "<html><body>Not Found</body></html>";
        String url = streamUrl(server.getAddress().getPort());
        calls = new Calls();
        result = finish(new StreamInfoTask(calls).execute(url), calls);
        assertEquals(Arrays.asList(url + " " + StreamInfoTask.ERROR_NOT_STATUS_PAGE, ShoutcastInfo.empty()), result);
        assertSame(ShoutcastInfo.empty(), result.get(1));
    }

    @Test
    public void cancelledStreamInfoTaskCallsNothing() throws Exception {
        // Holding the reply keeps the task inside its request when it is cancelled.
        answer = new CountDownLatch(1);
        Calls calls = new Calls();
        StreamInfoTask task = new StreamInfoTask(calls);
        task.execute(streamUrl(server.getAddress().getPort()));
        // Proves the request reached the server before the cancel, so the cancel lands
        // mid-request.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        task.cancel(true);
        answer.countDown();
        long deadline = System.currentTimeMillis() + 20000;
        // The task reaches FINISHED only after its finish step runs on the main looper, so the
        // loop keeps idling it for up to 20 seconds.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled task reports neither a result nor an error.
        assertEquals(Collections.emptyList(), calls.list);
    }

    @Test
    public void metadataTasksReadTheTagsOrGiveNull() throws Exception {
        AssetFileDescriptor tagged = openAsset("tagged.ogg");
        // The shadow matches tags by data source, so this key is built from the same descriptor,
        // offset and length the task will read.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String remote = streamUrl(server.getAddress().getPort()) + ".mp3";
        // A remote URL is matched by its string, and only the artist is given.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        Calls calls = new Calls();
        finish(new AssetInfoTask(calls).execute(tagged), calls);
        // No tags are registered for this descriptor, so its task reports null.
        finish(new AssetInfoTask(calls).execute(openAsset("untagged.ogg")), calls);
        finish(new PageInfoTask(calls).execute(remote), calls);

        assertEquals(3, calls.list.size());
        TrackInfo info = (TrackInfo) calls.list.get(0);
        assertEquals("An Artist", info.artist);
        assertEquals("An Album", info.album);
        assertEquals("2001", info.year);
        assertNull(calls.list.get(1));
        info = (TrackInfo) calls.list.get(2);
        assertEquals("Remote Artist", info.artist);
        // A tag that was never registered comes back as null.
        assertNull(info.album);
    }

    /** Opens a descriptor over a new file. */
    private AssetFileDescriptor openAsset(String name) throws IOException {
        File file = temp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        // Six bytes, so each descriptor covers a nonempty file.
        out.write(new byte[] { 'O', 'g', 'g', 'S', 0, 2 });
        out.close();
        // The descriptor covers the whole file, from offset 0 to its length of six bytes.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
