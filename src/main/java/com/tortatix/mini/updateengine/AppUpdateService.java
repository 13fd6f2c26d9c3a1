/*
 * Downloads the published APK to the app's files directory on a background thread. It reports
 * progress both in notification 0 and as "android.intent.action.UPDATE_RECEIVER" broadcasts, which
 * carry a "flag" code and a "progress" extra. After the download, the archive's package name and
 * signatures must match this app before the handler posts completion. On completion the
 * notification opens the package installer, and on failure it reports an error; either way the
 * service then stops itself.
 */
package com.tortatix.mini.updateengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.StatisticUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AppUpdateService extends Service {

	private File updateDir = null;
	private File updateFile = null;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// External app storage is used when it is available; otherwise the internal files
		// directory is used.
		if (GameApp.getApp().getExternalFilesDir(null) != null) {
			updateDir = new File(GameApp.getApp().getExternalFilesDir(null)
					.getAbsolutePath(), AppUpdateManager.m_DownloadDir);
			// The file name is fixed, and each download overwrites the same file.
			updateFile = new File(updateDir.getPath(), "condor.apk");
		} else {
			updateDir = new File(GameApp.getApp().getFilesDir()
					.getAbsolutePath(), AppUpdateManager.m_DownloadDir);
			updateFile = new File(updateDir.getPath(), "condor.apk");
		}
		updateNotificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, GameApp.getApp().getClass());
		// While the download runs, tapping the notification reopens the game activity.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);
		updateNotification.icon = GameApp.getApp().getUpdateResourceId(
				"R.drawable.icon");
		String strStartDownload;
		String strGameName;
		try {
			strStartDownload = GameApp
					.getApp()
					.getString(
							GameApp.getApp().getUpdateResourceId(
									"R.string.strinfo_start_download"));
			strGameName = GameApp.getApp().getString(
					GameApp.getApp().getUpdateResourceId(
							"R.string.strinfo_game_name"));
		} catch (Exception e) {
			e.printStackTrace();
			strStartDownload = "开始下载";
			strGameName = "神雕侠侣";
		}

		updateNotification.tickerText = strStartDownload;
		updateNotification.setLatestEventInfo(this, strGameName, "0%",
				updatePendingIntent);
		// Every update uses notification id 0, so each one replaces the previous one.
		updateNotificationManager.notify(0, updateNotification);

		// The runnable is built here on the main thread, so its Handler is bound to the main
		// looper and handleMessage runs there.
		new Thread(new updateRunnable()).start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/** Only an APK of this package, signed as this app is, may be offered for install. */
	private boolean isSignedAsThisApp(File apk) throws Exception {
		PackageManager pm = getPackageManager();
		// getPackageArchiveInfo returns null for a file it cannot parse, which makes the check
		// fail.
		PackageInfo update = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		// Arrays.equals compares the signatures in order. An empty or missing signature set for
		// this app also fails the check.
		return update != null && getPackageName().equals(update.packageName) && own != null
				&& own.length > 0 && Arrays.equals(own, update.signatures);
	}

	public class updateRunnable implements Runnable {

		/**
		 * These codes are used both as message.what and as the "flag" extra in the broadcasts.
		 */
		public final static int DOWNLOAD_COMPLETE = 0;
		public final static int DOWNLOAD_FAIL = 1;
		public final static int DOWNLOADING = 2;

		private Handler updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				String strGameName;
				String strFinishTip;
				String strFailTip;
				// Each string is looked up by resource name, and built-in fallback text is used if
				// any lookup throws.
				try {
					strGameName = GameApp
							.getApp()
							.getString(
									GameApp.getApp()
											.getUpdateResourceId(
													"R.string.strinfo_game_name"));
					strFinishTip = GameApp
							.getApp()
							.getString(
									GameApp.getApp()
											.getUpdateResourceId(
													"R.string.strinfo_download_finish_tip"));
					strFailTip = GameApp
							.getApp()
							.getString(
									GameApp.getApp()
											.getUpdateResourceId(
													"R.string.strinfo_download_fail_tip"));
				} catch (Exception e) {
					e.printStackTrace();
					strGameName = "神雕侠侣";
					strFinishTip = "下载完成,点击安装。";
					strFailTip = "下载失败，请重新开启客户端重试！";
				}

				switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					Uri uri = Uri.fromFile(updateFile); 
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent
							.setDataAndType(uri,
									"application/vnd.android.package-archive");
					// The pending intent is replaced with an install intent for the downloaded
					// file, so tapping the notification opens the installer.
					updatePendingIntent = PendingIntent.getActivity(
							AppUpdateService.this, 0, installIntent, 0);
					updateNotification.defaults = Notification.DEFAULT_SOUND;
					updateNotification.setLatestEventInfo(
							AppUpdateService.this, strGameName,
							strFinishTip, updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.UPDATE_RECEIVER");
					// Receivers get the file Uri only on completion.
					intent.putExtra("urifile", uri);
					intent.putExtra("flag", DOWNLOAD_COMPLETE);
					sendBroadcast(intent);
					StatisticUtil.flurryEvent("AppUpdateService_handleMessage_download_complete");
					stopSelf();
					break;
				case DOWNLOAD_FAIL:
					// The failure notice keeps the earlier pending intent, which reopens the game.
					updateNotification.setLatestEventInfo(
							AppUpdateService.this, strGameName, strFailTip, updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
					Intent intent1 = new Intent();
					intent1.setAction("android.intent.action.UPDATE_RECEIVER");
					intent1.putExtra("flag", DOWNLOAD_FAIL);
					StatisticUtil.flurryEvent("AppUpdateService_handleMessage_download_fail");
					sendBroadcast(intent1);
				// The DOWNLOAD_FAIL case has no break and falls through to here, so a failure also
				// stops the service.
				default:
					stopSelf();
					break;
				}
			}
		};

		/**
		 * A single message is obtained when the runnable is built. run() fills in its code and
		 * sends it at most once.
		 */
		Message message = updateHandler.obtainMessage();

		/**
		 * Returns the number of bytes written. It throws on a 4xx or 5xx status or on any I/O
		 * error, and the finally block closes the connection and both streams.
		 */
		public long downloadUpdateFile(String downloadUrl, File saveFile)
				throws Exception {

			// Starting at -1 makes sure the first chunk always posts progress, even at 0%.
			int downloadCount = -1;
			int currentSize = 0;
			int updateTotalSize = 0;
			long totalSize = 0;

			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				if (currentSize > 0)
					httpConnection.setRequestProperty("RANGE", "bytes="
							+ currentSize + "-");
				httpConnection.setConnectTimeout(10 * 1000);
				httpConnection.setReadTimeout(20 * 1000);
				// getContentLength gives -1 when the length is unknown, and then progress stays at
				// 0%.
				updateTotalSize = httpConnection.getContentLength();
				if ((httpConnection.getResponseCode() / 100) == 4
						|| (httpConnection.getResponseCode() / 100) == 5) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();

				// Opened without append, so any earlier content is truncated.
				fos = new FileOutputStream(saveFile, false);

				byte buffer[] = new byte[4096];
				int readsize = 0;
				String strIsDownloading;
				try {
					strIsDownloading = GameApp.getApp().getString(
							GameApp.getApp().getUpdateResourceId(
									"R.string.strinfo_downloading_tip"));
				} catch (Exception e) {
					e.printStackTrace();
					strIsDownloading = "正在下载";
				}
				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					totalSize += readsize;
					// The byte count is a long, so totalSize * 100 cannot overflow. Example: 2048
					// bytes of 8192 gives 25.
					int countstep = updateTotalSize > 0 ? (int) (totalSize * 100 / updateTotalSize) : 0;
					// The notification and broadcast are sent only when the percentage changes, so
					// there are at most about 101 per download.
					if (downloadCount != countstep) {
						downloadCount = countstep;
						String step = "" + downloadCount + "%";
						updateNotification.setLatestEventInfo(
								AppUpdateService.this,
								strIsDownloading, step,
								updatePendingIntent);
						updateNotificationManager.notify(0,
								updateNotification);
						Intent intent = new Intent();
						intent.setAction("android.intent.action.UPDATE_RECEIVER");
						intent.putExtra("flag", DOWNLOADING);
						intent.putExtra("progress", step);
						sendBroadcast(intent);
					}
				}
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			return totalSize;
		}

		@Override
		public void run() {
			// Completion is preset. The catch block below switches the code to failure.
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				if (downloadUpdateFile(AppUpdateManager.m_APKURL, updateFile) > 0) {
					// A mismatched archive is handled like a failed download.
					if (!isSignedAsThisApp(updateFile)) {
						throw new Exception("not signed as this app");
					}
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}
}
