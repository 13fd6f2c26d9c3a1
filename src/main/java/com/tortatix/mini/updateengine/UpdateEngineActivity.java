package com.tortatix.mini.updateengine;

import android.content.Intent;
import android.os.Bundle;

import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.StatisticUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;

/**
 * The update engine under the game's activity: it owns the game data folder, checks for a new APK
 * and hands resource download results on to the game.
 */
public class UpdateEngineActivity extends Cocos2dxActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new File(getAssetsOutDir()).mkdirs();
		StatisticUtil.checkFirstInstall();
	}

	/**
	 * Runs once the activity, and so the channel SDK, has started: the version check runs on a
	 * thread of its own and starts AppUpdateService when the server has a newer APK.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		new Thread(new Runnable() {
			public void run() {
				if (AppUpdateManager.hasNewVersion(UpdateEngineActivity.this)) {
					startService(new Intent(UpdateEngineActivity.this, AppUpdateService.class));
				}
			}
		}, "AppUpdateCheck").start();
	}

	/**
	 * The game data folder: gamedata under the external files dir, or under the files dir when
	 * there is no external storage.
	 */
	public static String getAssetsOutDir() {
		File dir = GameApp.getApp().getExternalFilesDir(null);
		if (dir == null) {
			dir = GameApp.getApp().getFilesDir();
		}
		return dir.getAbsolutePath() + "/gamedata";
	}

	/**
	 * Deletes a folder with all it holds, or a single file.
	 */
	public static void RemoveDir(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				RemoveDir(child.getAbsolutePath());
			}
		}
		file.delete();
	}

	// Download results arrive on the client's pool threads; like every native callback they are
	// handed on on the GL thread, which alone touches the downloader's counters.
	static void NotifyDownloadSuc(final String urlkey) {
		GameApp.mGLView.queueEvent(new Runnable() {
			public void run() {
				AsynFileDownloader.OnDownloadSuc(urlkey);
			}
		});
	}

	static void NotifyDownloadSize(final int notifysize, final String urlkey) {
		GameApp.mGLView.queueEvent(new Runnable() {
			public void run() {
				AsynFileDownloader.OnDownloadSizeChanged(notifysize, urlkey);
			}
		});
	}

	static void NotifyDownloadFailed(final String urlkey) {
		GameApp.mGLView.queueEvent(new Runnable() {
			public void run() {
				AsynFileDownloader.OnDownloadFailed(urlkey);
			}
		});
	}
}
