package com.evtenia.ringtonesnun3456;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * When the audio cache may keep files and download them. The callers hold no Context, so the
 * application is taken from the running process.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The storage that holds the cache directory is there. */
    public static boolean isCacheEnabled() {
        File root = getStorageRoot();
        // The directory is created on first use. If it cannot be created, the cache counts as
        // disabled.
        return root != null && (root.isDirectory() || root.mkdirs());
    }

    /** A network connection is up. */
    public static boolean canDownload() {
        Context context = getApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The app's external files directory while external storage is mounted, else its files directory. */
    static File getStorageRoot() {
        Context context = getApplication();
        if (context == null) {
            return null;
        }
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalFilesDir(null);
        }
        // getExternalFilesDir may return null even while storage is mounted, so the internal files
        // directory serves as the fallback.
        return root != null ? root : context.getFilesDir();
    }

    static Context getApplication() {
        try {
            // The application is reached through reflection on ActivityThread. Any failure gives
            // null, and the callers then report no cache and no download.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
