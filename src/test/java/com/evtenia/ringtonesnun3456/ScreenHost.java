package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for a screen under Robolectric: it knows the bundled tones as media, runs
 * the services the screen binds and starts, and hands each started intent to its service.
 */
final class ScreenHost {
    /**
     * Asset folders, resource arrays, cache files and preference names are all built from these
     * numbers.
     */
    static final String[] SCREENS = { "423241", "423243", "423245", "423246", "423247" };

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
    /**
     * IntentService's private worker looper is needed so run() can idle it. If the field is
     * missing, class initialisation fails.
     */
    private static final Field WORKER;

    static {
        try {
            WORKER = IntentService.class.getDeclaredField("mServiceLooper");
            WORKER.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    ScreenHost() throws Exception {
        // background work of the screens' AsyncTasks runs as soon as they are executed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A descriptor stands for the file it reads, so a screen's own openFd finds the media
        // and tags that the host gives the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
        // the cache index outlives a service instance; each test starts with none
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (String screen : SCREENS) {
            AudioCacheService.putCacheMap("Audio" + screen + "_cache.dat", null);
            String folder = "Audio" + screen + "/playlist_853466_714185_" + screen;
            int files = app.getResources().getIdentifier("Audio" + screen + "_track_files", "array", app.getPackageName());
            for (String file : app.getResources().getStringArray(files)) {
                AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file);
                // 1500 ms is shown by the screens as a total time of "0:01".
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1500, 0));
                afd.close();
            }
        }
        bind(AudioService.class, "com.evtenia.ringtonesnun3456.audio.action.START");
        bind(AudioCacheService.class, null);
        // a screen that is not bound yet binds with its PLAY intent
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Resolves the descriptor's number through /proc/self/fd to the file it is open on. On any
     * failure it falls back to the descriptor's own toString.
     */
    private static String fileOf(FileDescriptor fd) {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // There is one instance per service class, created on first use, so binds and started
        // intents reach the same object.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** The service answers a bind with the screens' intent of that action. */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // run() tells binds apart by position 0 and 1, so exactly these two binds are registered,
        // in this order.
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A started screen lists its three tracks under its title with the first
     * one in the player bar; a row tap plays that row, pause makes the time blink, next plays the
     * following track.
     */
    void playsPausesAndSkips(Activity screen, int titleRes, String first, String second, String third) throws Exception {
        ViewGroup list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals(screen.getString(titleRes), screen.getTitle().toString());
        // a fresh start plays the first track
        assertEquals(first, text(screen, R.id.track_title));

        list.getChildAt(1).performClick();
        run();
        AudioService service = service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // The time view's visibility must have changed after 600 ms of paused time.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNotEquals("the paused time blinks", before, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals(third, text(screen, R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * A row's context menu shares that track, the options menu the now-playing one; each
     * share text is given whole.
     */
    void sharesRowAndNowPlaying(Activity screen, String rowText, String nowPlayingText) throws Exception {
        chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(rowText, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(nowPlayingText, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Gives an asset two tags, which a screen's own retriever then reads from it. */
    void tagAsset(String path, int key1, String value1, int key2, String value2) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        // The key carries the descriptor's start offset, so it matches the "<path>@<offset>" form
        // a screen's own openFd produces.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, key1, value1);
        ShadowMediaMetadataRetriever.addMetadata(source, key2, value2);
        afd.close();
    }

    /** Starts the screen anew and gives its options menu as it is about to open. */
    Menu menuAfterRestart(Class<? extends Activity> type) throws Exception {
        Activity again = Robolectric.buildActivity(type).setup().get();
        run();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Called explicitly so the restarted screen can set its items' states, as it would before
        // the menu opens.
        again.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** A fresh launch of the screen while the service plays the third track leaves it playing. */
    void freshLaunchKeepsPlayback(Activity screen, String third) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        run();
        Robolectric.buildActivity(screen.getClass()).setup();
        run();
        AudioService service = service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(third, service.getTitle());
    }

    /** A launch that plays its AutoPlayTrack, then is stopped and turned, stays stopped. */
    void launchTrackIsNotReplayedAfterRotation(Activity screen, String third) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen.getClass(),
                new Intent(app, screen.getClass()).putExtra("AutoPlayTrack", 2)).setup();
        run();
        AudioService service = service(AudioService.class);
        assertEquals(third, service.getTitle());
        shadowOf(launched.get()).clickMenuItem(R.id.stop);
        run();
        launched.recreate();
        run();
        assertFalse(service.isPlaying());
    }

    /**
     * The screen turns while it fetches an asset's info and its expandable list is still loading:
     * the restored progress dialog still opens the info dialog, with the item's title.
     */
    void assetInfoSurvivesRotationWhileListLoads(ActivityController<? extends Activity> controller,
                                                 String screen, String title) throws Exception {
        // LOADING is written before the recreate so the restored screen finds its list still
        // loading.
        app.getSharedPreferences("com.evtenia.ringtonesnun3456.Audio" + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // Robolectric does not show a managed dialog again after a rotation; the framework would
        controller.get().showDialog(3);
        run();
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** Long-presses a screen's row and picks an entry of the context menu that opens, as a user would. */
    void chooseFromContextMenu(Activity screen, int position, int titleRes) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = screen.getString(titleRes);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown text, so their order in the menu does not matter.
            if (wanted.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + wanted);
    }

    /**
     * Delivers started intents, lets the started services' worker threads finish their work and
     * runs the main looper, until three quiet rounds pass.
     */
    void run() throws Exception {
        // A round with no started intent counts as quiet and a delivered start resets the count. A
        // bind counts as neither. The 200-round limit stops services that keep starting each
        // other.
        for (int quiet = 0, round = 0; quiet < 3 && round < 200; round++) {
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists binds among started services too; a bind starts nothing
            if (intent != null && !(binds.get(0).filterEquals(intent) || binds.get(1).filterEquals(intent))) {
                quiet = 0;
                // Start ids keep rising over the host's life, as they do under the system.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } else if (intent == null) {
                quiet++;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService)
                    shadowOf((Looper) WORKER.get(service)).idle();
            }
            // The main looper runs after the workers so that their broadcasts are delivered in the
            // same round.
            ShadowLooper.idleMainLooper();
        }
    }
}
