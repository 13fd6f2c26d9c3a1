/*
 * Tests condor, the 360 channel's launcher activity: that it registers itself as GameApp's
 * instance with platform "qh", keeps immersive full screen, reports the MAC to the game first,
 * asks before leaving on back, and destroys the SDK with the activity.
 */
package com.tortatix.mini.condor.qh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.JniProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CondorTest {
	/**
	 * The three flags that together mean hidden navigation in sticky immersive mode; assertions
	 * mask with them so other set bits don't matter.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void starts() throws Exception {
		condor app = Launch.condor().get();
		assertSame(app, GameApp.getApp());
		assertEquals("qh", JniProxy.getPlatformID());
		View decor = app.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
		// Clearing the flags and then regaining focus shows that focus restores them.
		decor.setSystemUiVisibility(0);
		app.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
		// GameApp.onCreate sends the MAC before any other native call.
		assertTrue(Launch.logs("game").get(0).startsWith("nativeSetMAC "));
		System.out.println("condor is up: " + app + ", platform " + JniProxy.getPlatformID());
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		condor app = Launch.condor().get();
		app.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("大侠，华山论剑近在眼前，正当勤练武功才是，莫非真要就此离去？",
				shadowOf(dialog).getMessage().toString());
		assertEquals("暂且别过", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button closes the dialog and the app keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(app.isFinishing());

		ShadowAlertDialog.reset();
		// With the flag set, back opens the platform's quit page instead of the dialog; finally
		// resets the static flag so later tests see the default.
		JniProxy.usePlatformExit = true;
		try {
			app.onBackPressed();
		} finally {
			JniProxy.usePlatformExit = false;
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Launch.logs("Matrix").contains("invokeActivity quit"));
	}

	@Test
	public void destroyReleasesTheSdk() throws Exception {
		ActivityController<condor> controller = Launch.condor();
		controller.pause().stop().destroy();
		// Matrix.destroy receives the activity itself.
		assertTrue(Launch.logs("Matrix").contains("destroy " + controller.get()));
	}
}
