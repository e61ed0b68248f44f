/*
 * Downloads an APK file into the app's external files directory and opens the system installer on
 * it. Progress, completion, failure and cancellation are reported through a single notification
 * that each update replaces. Each intent is handled on the IntentService worker thread and takes
 * one of two routes. When the RASTunnel reports a connection, the file is fetched through
 * SyncHttpTunnel, which reports back through progressUpdate; otherwise a plain HttpURLConnection
 * read loop does the work. Both routes write the shared path, inProgress and downloadFailedReason
 * fields that showNotification reads, and both end with stopSelf. Callers reach the running
 * instance through getservice to read progress or raise the cancel flag.
 */
package com.belneza.connect;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.rastunnel.SyncHttpTunnel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService implements
		DownloadServiceDelegate {

	/**
	 * Set in onCreate and cleared in onDestroy, so getservice returns null whenever no instance is
	 * alive.
	 */
	private static DownloadService mService;

	/**
	 * Tag and id stay fixed, so every notify call replaces the one download notification rather
	 * than adding another.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 0;
	private static final String DOWNLOAD_NOTIFICATION_TAG = "download_notification";

	private NotificationManager notificationMgr;

	private Notification mNotification;

	private String path;
	/**
	 * Percent downloaded, 0 to 100; showNotification copies it into the progress bar and the
	 * percent text.
	 */
	private int inProgress;
	/**
	 * Checked between chunks by download and after the tunnel call in downloadFlow; once set it is
	 * never reset on this instance.
	 */
	private boolean isCancelled;

	public static final String DOWNLOADING_KEY = "downloading";

	/**
	 * State keys for showNotification; each selects the notification text, progress and
	 * auto-cancel setting shown.
	 */
	private static final int DOWNLOADING = 0;
	private static final int DOWNLOAD_COMPLETED = 1;
	private static final int DOWNLOAD_FAILED = 2;
	private static final int DOWNLOAD_CANCELLED = 3;

	/**
	 * Shown as the status line of the failure notification, so it must be set before
	 * showNotification(DOWNLOAD_FAILED).
	 */
	private String downloadFailedReason;
	private RASTunnel tunnel;

	/**
	 * Minimum gap, in milliseconds, between two DOWNLOADING refreshes.
	 */
	private static final int DELAY_PROGRESS_BAR_UPDATION_TIME = 250;
	/**
	 * Message code whose pending presence in mHandler means the gap is still running.
	 */
	private static final int DELAY_PROGRESS_BAR_UPDATION = 0;

	public DownloadService() {
		super("DownloadService");

		path = "";

		inProgress = 0;
		isCancelled = false;
		downloadFailedReason = "";

		tunnel = new RASTunnel();
	}

	public int getInProgress() {
		return inProgress;
	}

	/**
	 * Only raises the flag; the running download notices it at its next check and shows the
	 * cancelled notification.
	 */
	public void setCancelled() {
		isCancelled = true;
	}

	/**
	 * Clears every notification this app has posted, not only the download one.
	 */
	public void removeAllNotification() {
		notificationMgr.cancelAll();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. A missing or empty "ApkUrl"
	 * extra ends with a failure notification before any config change. RA_START_PROVISIONING is
	 * set to 1 only for the span of the download and reset to 0 after either route returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String imageUrl = intent.getStringExtra("ApkUrl");
		if ((imageUrl == null) || (TextUtils.isEmpty(imageUrl))) {
			downloadFailedReason = "No image Url!";
			showNotification(DOWNLOAD_FAILED);
			stopSelf();
			return;
		}

		configMgr.setIntValue(configMgr.RAConfigGroupCommon,
				configParams.RA_START_PROVISIONING, 1);
		if(tunnel.IsTunnelConnected()){
			downloadFlow(imageUrl);
		}
		else{
			download(imageUrl);
		}
		configMgr.setIntValue(configMgr.RAConfigGroupCommon,
				configParams.RA_START_PROVISIONING, 0);
	}
	
	/**
	 * Its handleMessage does nothing; the handler serves only as a timer, since a queued
	 * DELAY_PROGRESS_BAR_UPDATION message tells showNotification that a DOWNLOADING refresh
	 * happened within the last 250 ms.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
    /**
     * Installs the crash handler, publishes this instance for getservice and fetches the
     * NotificationManager that showNotification depends on.
     */
    @Override
    public void onCreate() {
        CrashHandler.Install();

        mService = this;

        notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    public void onDestroy() {
        mService = null;
        super.onDestroy();
    }
    
    /**
     * Returning null means the service cannot be bound; it runs only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static DownloadService getservice() {
        return mService;
    }
    
    /**
     * Tunnel route. Any earlier radialer.apk is deleted and an empty file is created in its place
     * before SyncHttpTunnel.downloadImage fills it, with this service passed as the progress
     * delegate. A nonzero result or an IOException shows the failure notification. Success leads
     * to the completed notification and the installer, unless the cancel flag is set by then.
     */
    public void downloadFlow(String imageUrl) {
    	int result;
    	Boolean downloadSuccess = true;

    	// RADialer folder under the app's external files directory; mkdirs does no harm if the
    	// folder already exists.
    	path = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/RADialer/";
    	
		File filePath = new File(path);
		filePath.mkdirs();

		File imageFilePath = new File(filePath, "radialer.apk");

		if (imageFilePath.exists()) {
			imageFilePath.delete();

			try {
				imageFilePath.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				downloadFailedReason = e.getMessage();
				showNotification(DOWNLOAD_FAILED);
				downloadSuccess = false;
			}
		}

		// Replaces the folder path set above with the full APK file path.
		if (downloadSuccess)
			DownloadService.this.path = imageFilePath.getPath();
		else {
			this.stopSelf();
			return;
		}

		showNotification((int) DOWNLOADING);

		try {
			result = SyncHttpTunnel.downloadImage(imageUrl, imageFilePath,
					this);
			if (result != 0) {
				downloadSuccess = false;
				showNotification((int) DOWNLOAD_FAILED);
			} else
				downloadSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();
			downloadSuccess = false;
			downloadFailedReason = e.getMessage();
			showNotification((int) DOWNLOAD_FAILED);
		}

		if (downloadSuccess) {
			if (!isCancelled) {
				showNotification((int) DOWNLOAD_COMPLETED);
				doUpdate(imageFilePath);
			} else
				showNotification((int) DOWNLOAD_CANCELLED);
		}

		this.stopSelf();
	     
    }

    
	/**
	 * Called by the tunnel download. Turns bytes into a whole percent and refreshes the
	 * notification only when the percent changes; for example, progress 500 of totalsize 2000
	 * gives 25. A totalsize of zero falls back to a fixed divisor so the division never uses zero.
	 */
	@Override
	public void progressUpdate(int totalsize,int progress) {
		int tmpInProgress;
		int content;
		if(totalsize == 0)
			content = 4500000; // fallback when the total size is unknown
		else
			content = totalsize;
		
		// Dividing as float before the int cast matters, because integer division would give 0
		// until the download finished.
		tmpInProgress = (int) ((progress / (float) content) * 100);
		if (tmpInProgress != inProgress) {
			inProgress = tmpInProgress;
			showNotification((int) DOWNLOADING);
		}
	}//override method for update progress bar
    
	/**
	 * Direct HTTP route, used when no tunnel is connected. Reads the response in 1 KB chunks into
	 * radialer.apk, overwriting any earlier file, and recomputes the percent after each chunk. The
	 * finally block closes both streams, disconnects and calls stopSelf on every exit, including
	 * the early return for lack of space.
	 */
	public void download(String imageUrl) {
		InputStream in = null;
		FileOutputStream out = null;

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(imageUrl);
			urlConnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url
					.openConnection());
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			// This is -1 when the server sends no length; the space check then compares against
			// -1, and the percent stays 0 in the loop.
			int fileLength = urlConnection.getContentLength();

			if (!isAvailableSpaceForDownload(fileLength)) {
				downloadFailedReason = getString(R.string.alert_dialog_download_no_space);
				showNotification(DOWNLOAD_FAILED);
				return;
			}

			path = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/RADialer/";
			
			File filePath = new File(path);
			filePath.mkdirs();

			File imageFilePath = new File(filePath, "radialer.apk");

			path = imageFilePath.getPath();
			out = new FileOutputStream(imageFilePath);
			in = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int temp = 0;
			int countProgress = 0;

			showNotification((int) DOWNLOADING);
			// The cancel flag is checked before each chunk is written, so a cancel leaves a
			// partial file and skips the installer.
			while ((countProgress = in.read(buffer)) != -1) {

				if (isCancelled) {
					break;
				}

				// Keeping the old percent lets the notification refresh only when the whole-number
				// percent moves; for example, 10240 of 102400 bytes gives 10.
				int tmpInProgress = inProgress;
					
				out.write(buffer, 0, countProgress);
				temp += countProgress;
				if (fileLength > 0)
					inProgress = (int) ((temp / (float) fileLength) * 100);
				if (inProgress != tmpInProgress)
					showNotification((int) DOWNLOADING);
			}

			if (!isCancelled) {
				showNotification((int) DOWNLOAD_COMPLETED);
				doUpdate(imageFilePath);// Show update screen
			} else
				showNotification((int) DOWNLOAD_CANCELLED);
		} catch (IOException e) {
			downloadFailedReason = e.getMessage();
			showNotification((int) DOWNLOAD_FAILED);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				downloadFailedReason = e.getMessage();
				showNotification((int) DOWNLOAD_FAILED);
			}
			if (urlConnection != null)
				urlConnection.disconnect();
			this.stopSelf();
		}
	}

	/**
	 * Builds the base notification with the download_progress layout reset to 0 %. Tapping it
	 * opens RADialer, and only the downloading text adds the DOWNLOADING_KEY extra. autoCancel,
	 * used for the final states, makes the notification disappear once tapped.
	 */
	private Notification createNotification(String text, boolean autoCancel) {
		long when = System.currentTimeMillis();
		Intent intent = new Intent(this, RADialer.class);
		if (text.equals(getString(
				R.string.notification_downloading_new_version)))
			intent.putExtra(DOWNLOADING_KEY, true);

		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notification_icon).setTicker(text)
				.setWhen(when);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "NotificationChannelId";
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		Notification notification = builder.build();

		PendingIntent pi;
		// Android 12 and later require a mutability flag on every PendingIntent, so FLAG_IMMUTABLE
		// is passed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pi = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);
		} else {
			pi = PendingIntent.getActivity(this, 0, intent, 0);
		}

		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.download_progress);
		notification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.notification_icon);
		notification.contentView.setTextViewText(R.id.status_percent, "0 %");
		notification.contentView.setTextViewText(R.id.status_text, "");
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0,
				false);

		notification.contentIntent = pi;

		if (autoCancel) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		return notification;
	}

	/**
	 * Updates and posts the single download notification for one state key. Each of the three
	 * final states builds a fresh auto-cancelling notification. DOWNLOADING reuses the existing
	 * one and is skipped while a refresh from the last 250 ms is still pending, so some percent
	 * steps never reach the screen. Unknown keys are logged and nothing is posted.
	 */
	private void showNotification(int notification) {
		switch (notification) {
		case DOWNLOAD_COMPLETED: {
			String text = getString(
					R.string.notification_download_new_version_completed);
			mNotification = createNotification(text, true);

			setStatusText(text);
			setProgress(100);
			break;
		}
		case DOWNLOAD_FAILED: {
			
			mNotification = createNotification(getString(
					R.string.notification_download_new_version_failed), true);

			// Keeps the last percent reached, so the bar shows how far the download got before
			// failing.
			setProgress(inProgress);
			setStatusText(downloadFailedReason);
			break;
		}
		case DOWNLOAD_CANCELLED: {
			String text = getString(
					R.string.notification_download_new_version_cancelled);
			mNotification = createNotification(text, true);

			setProgress(inProgress);
			setStatusText(text);
			break;
		}
		case DOWNLOADING: {
			if(mHandler.hasMessages(DELAY_PROGRESS_BAR_UPDATION))
				return;
			
			String text = getString(
					R.string.notification_downloading_new_version);
			if (mNotification == null)
				mNotification = createNotification(text, false);

			setStatusText(text);
			setProgress(inProgress);
			mHandler.sendEmptyMessageDelayed(DELAY_PROGRESS_BAR_UPDATION,DELAY_PROGRESS_BAR_UPDATION_TIME);
			break;
		}
		default:
			AxLog.w(
					"DownloadService.showNotification(): Ignoring notification with unexpected key. key=%d\n",
					notification);
			return;

		}
		
        // Create a NotificationChannel for Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            String NOTIFICATION_CHANNEL_ID = "NotificationChannelId";

            // Create the NotificationChannel
            CharSequence name = (CharSequence)(NOTIFICATION_CHANNEL_ID);
            int importance = NotificationManager.IMPORTANCE_HIGH; 
            // Creating a channel that already exists changes nothing, so repeating this on each
            // update is harmless; the id matches the one set in createNotification.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            notificationMgr.createNotificationChannel(mChannel);
        }

		notificationMgr.notify(DOWNLOAD_NOTIFICATION_TAG,
				DOWNLOAD_NOTIFICATION_ID, mNotification);
	}

	/**
	 * Needs mNotification to be built already; every showNotification case assigns it before
	 * calling here.
	 */
	private void setProgress(int progress) {
		mNotification.contentView.setProgressBar(R.id.status_progress, 100,
				progress, false);
		mNotification.contentView.setTextViewText(R.id.status_percent,
				String.format("%d %%", progress));
	}

	private void setStatusText(String text) {
		mNotification.contentView.setTextViewText(R.id.status_text, text);
	}

	/**
	 * Opens the package installer for the downloaded file in a new task and grants it read access
	 * to the content URI.
	 */
	private void doUpdate(File file) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The installer reads the file through the app's FileProvider; a file URI would throw.
		intent.setDataAndType(FileProvider.getUriForFile(this, "com.belneza.connect.provider", file),
				"application/vnd.android.package-archive");

		startActivity(intent);
	}

	/**
	 * Passes only when free space is positive and larger than the size; for example, 50 MB free
	 * against a 20 MB file returns true. An unknown size of -1 passes whenever any space is free.
	 */
	private boolean isAvailableSpaceForDownload(int fileSize) {
		float fileSizeInBytes = fileSize;
		float totalFreeSpace = (float) bytesAvailable(getApplicationContext()
				.getExternalFilesDir(null));
		if ((totalFreeSpace > 0) && (totalFreeSpace > fileSizeInBytes))
			return true;
		return false;
	}

	/**
	 * Free bytes for the app, computed as block size times available blocks and returned as a
	 * float.
	 */
	private float bytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}
}
