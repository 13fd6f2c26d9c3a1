package com.tortatix.mini.condor;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.tortatix.mini.updateengine.UpdateEngineActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's activity: each channel's launcher activity extends it with its own SDK and R class.
 */
public abstract class GameApp extends UpdateEngineActivity {
	private static GameApp app = null;

	public static Cocos2dxGLSurfaceView mGLView = null;

	public static GameApp getApp() {
		return app;
	}

	protected void onCreate(Bundle savedInstanceState) {
		app = this;
		super.onCreate(savedInstanceState);
		System.loadLibrary("game");
		mGLView = new Cocos2dxGLSurfaceView(this);
		setContentView(mGLView);
		initializeSDK();

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		JniProxy.nativeSetMAC(wifi.getConnectionInfo().getMacAddress());
	}

	/**
	 * Resolves a name such as "R.string.update_url" or "R.drawable.icon" against the channel's R
	 * class; 0 when it has no such resource.
	 */
	public int getUpdateResourceId(String name) {
		String[] parts = name.split("\\.");
		try {
			return Class.forName(getUpdateResourceClass().getName() + "$" + parts[1]).getField(parts[2]).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	protected abstract Class<?> getUpdateResourceClass();

	protected abstract GameAppInitType initializeSDK();
}
