package com.evtenia.ringtonesnun3456;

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
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for a screen under Robolectric: it knows the bundled tones as media, runs
 * the services the screen binds and starts, and hands each started intent to its service.
 */
final class ScreenHost {
    static final String[] SCREENS = { "423241", "423243", "423245", "423246", "423247" };

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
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
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Long-presses a screen's row and picks an entry of the context menu that opens, as a user would. */
    void chooseFromContextMenu(Activity screen, int position, int titleRes) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = screen.getString(titleRes);
        for (int i = 0; i < entries.getCount(); i++) {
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
        for (int quiet = 0, round = 0; quiet < 3 && round < 200; round++) {
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists binds among started services too; a bind starts nothing
            if (intent != null && !(binds.get(0).filterEquals(intent) || binds.get(1).filterEquals(intent))) {
                quiet = 0;
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } else if (intent == null) {
                quiet++;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService)
                    shadowOf((Looper) WORKER.get(service)).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
