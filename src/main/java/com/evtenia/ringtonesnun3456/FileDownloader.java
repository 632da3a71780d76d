/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the source URI,
 * target path and options, and downloadFile resolves the target file, holds a Wi-Fi lock and hands
 * the transfer to HttpDownloader with a ProgressListener. The outcome becomes a downloaded,
 * cancelled or error broadcast. Cancel intents arrive through onStartCommand on the main thread
 * and are never queued; they set the shared cancelled flags, which the listener returns from its
 * progress callback. The fromUri and timestamp fields describe the running download so a cancel
 * can be matched against it.
 */
package com.evtenia.ringtonesnun3456;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.evtenia.ringtonesnun3456.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING_ACTION = "com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED_ACTION = "com.evtenia.ringtonesnun3456.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED_ACTION = "com.evtenia.ringtonesnun3456.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR_ACTION = "com.evtenia.ringtonesnun3456.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS_ACTION = "com.evtenia.ringtonesnun3456.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.evtenia.ringtonesnun3456.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.evtenia.ringtonesnun3456.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.evtenia.ringtonesnun3456.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.evtenia.ringtonesnun3456.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.evtenia.ringtonesnun3456.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evtenia.ringtonesnun3456.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.evtenia.ringtonesnun3456.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.evtenia.ringtonesnun3456.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.evtenia.ringtonesnun3456.extra.TOTAL_BYTES";

	/**
	 * Callback for a single download: it sends progress broadcasts with the total passed to
	 * setTotalBytes and returns a cancelled flag that onStartCommand and onDestroy set from
	 * outside.
	 */
	private final class ProgressListener implements HttpDownloader.Callback {
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;
		boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getUpdateThreshold() {
			// The interval is 5% of the total with a 2 MiB floor; 100 MiB gives 5 MiB, while 10
			// MiB gives max(524288, 2097152) = 2 MiB. Before any total is set it is 0, so the
			// floor applies.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, no more progress broadcasts are sent, and the returned true reports
			// the cancel to the caller.
			if (!cancelled) {
				sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public FileDownloader() {
		// The name passed here becomes the name of the IntentService worker thread.
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * These are written on the worker thread and read by onStartCommand on the main thread, hence
	 * volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * A new listener is made for each download, so a cancel flags only the transfer that is
	 * running.
	 */
	ProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns the downloaded file, or an existing file when overwrite is false. Returns null when
	 * an argument is missing or an IOException was reported as an error broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}
		File file = new File(toPath);
		// For a directory target, a file name is derived with URLUtil.guessFileName and the file
		// is placed inside that directory.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(toPath, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		// No download takes place here, yet onHandleIntent still sends a downloaded broadcast for
		// this file.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in finally frees the lock however
				// acquire went.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			// Broadcasts report the resolved absolute path, not the path that was requested.
			toPath = file.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, toPath, originalIntent);
			// The listener keeps its own copy of the intent, so its progress broadcasts carry the
			// same extras.
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
		} finally {
			if ((wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// This copies the extras of the given intent; when called from onStartCommand, these
			// are the cancel request's extras.
			intent.putExtras(originalIntent);
		}
		// This is set after the copy, so the running download's URI overrides the copied value.
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String error, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendProgressBroadcast(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, so every send method can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging the listener too makes an in-progress download end when the service is
		// destroyed.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stored for onStartCommand's cancel matching; a missing timestamp reads as 0.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A cancel applies to the download that was running when it came.
		cancelled = false;
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if ((fromUri != null) && (toPath != null)) {
			File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel wins even if a file came back. A null result without a cancel sends nothing
			// here, because downloadFile already reported it.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
			} else if (downloaded != null) {
				sendDownloadedBroadcast(fromUri, downloaded.getAbsolutePath(), intent);
			}
		} else {
			// The error broadcast may carry a null fromUri when that extra was missing.
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the running download is ignored
				boolean genuine = (ts == 0) || (timestamp == 0) || (ts >= timestamp);
				// A null URI cancels whatever is running; otherwise the URI must be non-empty,
				// equal the running one and pass the timestamp check.
				if ((uri == null) || ((uri.length() > 0) && (uri.equals(fromUri)) && genuine)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelledBroadcast(fromUri, intent);
					// Only a cancel of all downloads stops the service; after a single cancel
					// the queued downloads still run.
					if (uri == null) {
						stopSelf();
					}
				}
				// A cancel is never queued as a download.
				return START_NOT_STICKY;
			}
		}
		// Any other intent is queued by IntentService and later handled in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
