/*
 * Stand-in for the Cocos2d-x engine's activity: a plain Activity whose audio calls are logged under
 * the tag "Cocos2dx".
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	public static void stopAllEffects() {
		Log.i("Cocos2dx", "stopAllEffects");
	}

	public static void stopBackgroundMusic() {
		Log.i("Cocos2dx", "stopBackgroundMusic");
	}
}
