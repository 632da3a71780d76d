/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type from the extras and passes them to setSound. setSound picks the folder
 * for the type, copies the bytes there and inserts a media store row for the copy. The default
 * sound changes, and RINGTONE_SET is sent, only when that insert returns a row URI. A missing
 * track, a null row, an IOException or a RuntimeException all end in ERROR.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm: it copies the track (an
 * asset of the playlist's folder, or a remote file) into the matching public sounds folder,
 * registers the copy in the media store and makes it the default sound of that type. It answers
 * with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.evtenia.ringtonesnun3456.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.evtenia.ringtonesnun3456.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.evtenia.ringtonesnun3456.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and switches only after the default sound is set, so every early exit
        // reports ERROR.
        String result = BROADCAST_ERROR;
        try {
            if (item != null) {
                Uri uri = setSound(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        }
        Intent broadcast = new Intent(result);
        // An intent filter matches only when it lists every category of the intent, so receivers
        // of these broadcasts must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the sounds folder of its type and returns its media store entry. */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; any other value goes
        // to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // The copy keeps the track's file name, e.g. an item whose uri is tone3.ogg becomes
        // Ringtones/tone3.ogg; FileOutputStream truncates a file already there.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);

        // Local items are read from the assets under the playlist folder, e.g. folder/tone3.ogg;
        // other items are fetched from their URL.
        InputStream in = item.isLocal() ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // The nested finally blocks close the output before the input, and they close both even
        // when the copy throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the media store volume that holds the file. The insert
        // returns the new row's URI, or null, which onHandleIntent treats as a failure.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }
}
