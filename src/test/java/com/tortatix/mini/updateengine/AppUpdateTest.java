/*
 * Tests the APK update path: AppUpdateManager's version check against a JSON file on the stub
 * server, the start-up check that starts AppUpdateService, and the service's download with its
 * progress broadcasts, notification and signature check. Against the installed app, verCode 2
 * counts as newer and 1 does not; the server file is rewritten as each test needs.
 */
package com.tortatix.mini.updateengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.qh.condor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	static final String APK_URL = "http://127.0.0.1:18080/update/condor.apk";

	/**
	 * Writes the channel's version list, a JSON array with verCode and apkurl, in GBK.
	 */
	static void serveVersion(int verCode) throws Exception {
		Launch.server();
		Launch.file(new File(Launch.served, "update"), "plat_qh_b_cid_360.json",
				("[{\"verCode\":\"" + verCode + "\",\"apkurl\":\"" + APK_URL + "\"}]").getBytes("GBK"));
	}

	static ShadowApplication application() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void versionCheck() throws Exception {
		condor app = Launch.condor().get();
		serveVersion(2);
		// Cleared so the assertion below shows that hasNewVersion itself stored the APK URL.
		AppUpdateManager.m_APKURL = "";
		assertTrue(AppUpdateManager.hasNewVersion(app));
		assertEquals(APK_URL, AppUpdateManager.m_APKURL);
		serveVersion(1);
		// An equal version and a missing file both count as no update.
		assertFalse(AppUpdateManager.hasNewVersion(app));
		new File(Launch.served, "update/plat_qh_b_cid_360.json").delete();
		assertFalse(AppUpdateManager.hasNewVersion(app));
	}

	@Test
	public void startChecksForANewVersion() throws Exception {
		serveVersion(1);
		// Launch.condor joins the AppUpdateCheck thread, so any service that check started is
		// already recorded.
		Launch.condor();
		assertNull(application().getNextStartedService());
		serveVersion(2);
		Launch.condor();
		assertEquals(AppUpdateService.class.getName(),
				application().getNextStartedService().getComponent().getClassName());
	}

	/** Starts the service and returns the flags of its broadcasts once it sent the last one. */
	static List<Intent> download(String url, int lastFlag) throws Exception {
		AppUpdateManager.m_APKURL = url;
		// Polls until the newest UPDATE_RECEIVER broadcast carries lastFlag, idling the main
		// looper so posted broadcasts are delivered. Flag 2 marks progress, 0 success and 1
		// failure.
		Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1);
		List<Intent> sent = new ArrayList<Intent>();
		Launch.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			sent.clear();
			for (Intent i : application().getBroadcastIntents()) {
				if (i.getAction().equals("android.intent.action.UPDATE_RECEIVER")) {
					sent.add(i);
				}
			}
			return !sent.isEmpty() && sent.get(sent.size() - 1).getIntExtra("flag", -1) == lastFlag;
		});
		return sent;
	}

	static Notification notification(Context app) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Signs the app with 01 and the APK it downloads with the given signature. */
	static File signApk(Context app, String signature) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The installed package is signed 01, while the archive expected at gameapk/condor.apk
		// gets the given signature, so the service's comparison can pass or fail.
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("01")};
		PackageInfo apk = new PackageInfo();
		apk.packageName = app.getPackageName();
		apk.signatures = new Signature[] {new Signature(signature)};
		File saved = new File(app.getExternalFilesDir(null), "gameapk/condor.apk");
		pm.setPackageArchiveInfo(saved.getPath(), apk);
		return saved;
	}

	@Test
	public void downloadsTheApk() throws Exception {
		condor app = Launch.condor().get();
		byte[] apk = new byte[10000];
		// A fixed seed makes the 10000 bytes the same on every run.
		new Random(1).nextBytes(apk);
		Launch.file(new File(Launch.served, "update"), "condor.apk", apk);
		File saved = signApk(app, "01");

		List<Intent> sent = download(APK_URL, 0);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The broadcast before the final one reports 100%.
		assertEquals("100%", sent.get(sent.size() - 2).getStringExtra("progress"));
		for (Intent progress : sent.subList(0, sent.size() - 1)) {
			assertEquals(2, progress.getIntExtra("flag", -1));
		}
		Notification done = notification(app);
		assertEquals("开始下载", done.tickerText.toString());
		assertEquals("下载完成,点击安装。", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the finished notification opens the package installer on the saved file.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());

		// A file missing on the server ends with flag 1 and the failure text.
		download("http://127.0.0.1:18080/update/missing.apk", 1);
		assertEquals("下载失败，请重新开启客户端重试！",
				notification(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void offersNoApkSignedByAnother() throws Exception {
		condor app = Launch.condor().get();
		Launch.file(new File(Launch.served, "update"), "condor.apk", new byte[100]);
		// Signature 02 differs from the app's 01, so the download ends in failure.
		signApk(app, "02");
		download(APK_URL, 1);
		assertEquals("下载失败，请重新开启客户端重试！",
				notification(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
