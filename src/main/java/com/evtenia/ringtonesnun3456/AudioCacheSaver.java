/*
 * Each start command puts the service in the foreground before IntentService queues the request.
 * The worker thread then saves the shared map under a lock held by AudioCacheMap.save, which gives
 * a consistent snapshot even while other threads change entries. The cancel flag is read once,
 * before writing. A name with no map in the table ends as ERROR. foregroundNotification is also
 * used by AudioCacheUpdater, so both workers post on one notification channel.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map stored under FILENAME (AudioCacheService's static
 * table) to the app file of that name, on its worker thread, and broadcasts SAVED, CANCELLED or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evtenia.ringtonesnun3456.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * AudioCacheUpdater uses 2, so each service posts its own notification on the shared channel.
     */
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated for every start so the service is in the foreground while each request waits in
        // the queue; the notification goes when IntentService stops the service after its queue
        // empties.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        // Read only before writing: once save has begun it runs to the end even if the service is
        // destroyed meanwhile.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (cacheMap != null) {
            try {
                // Overwrites the app file of the same name with every entry of the map, not only
                // the changed ones.
                cacheMap.save(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** The notification the cache's foreground workers show, on the cache's channel. */
    static Notification foregroundNotification(Service service) {
        // The same string names the channel and titles the notification.
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Channels exist only from API 26; creating one whose id already exists only updates its
        // name, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    title, NotificationManager.IMPORTANCE_LOW));
        }
        // Older releases ignore the channel id. setOngoing keeps the notification from being
        // swiped away while the worker runs.
        return new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
