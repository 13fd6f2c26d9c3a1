/*
 * Runs JniProxy calls against Platform360 and checks what the game sees: getter values, the Matrix
 * log and the native callbacks logged under "game". Auto-login is turned off after start so each
 * test decides when sign-in happens, and callbacks are read only after the GL thread has drained
 * its queue.
 */
package com.tortatix.mini.condor.qh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.JniProxy;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel platform as the C++ game drives it through JniProxy. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	@Before
	public void start() throws Exception {
		Launch.condor();
		JniProxy.setAutoLogin(false);
	}

	static List<String> game() throws InterruptedException {
		// Native callbacks are queued on the GL thread; waiting for it makes every earlier
		// callback visible in the log.
		Launch.gl();
		return Launch.logs("game");
	}

	@Test
	public void loginArmsOneAutoLogin() throws Exception {
		JniProxy.login();
		assertTrue(game().contains("nativeOnLogined 0"));
		assertTrue(JniProxy.isLogined());
		assertFalse(JniProxy.getUserID().isEmpty());
		assertFalse(JniProxy.getUserName().isEmpty());
		assertFalse(JniProxy.getSessionId().isEmpty());
		// A successful login arms a single auto-login: two calls yield one nativeOnLogined with
		// status 256.
		JniProxy.autoLogin();
		JniProxy.autoLogin();
		assertEquals(1, Collections.frequency(game(), "nativeOnLogined 256"));
	}

	@Test
	public void failedLoginArmsNoAutoLogin() throws Exception {
		// Releasing destroys Matrix first, so login fails with STATUS_NOT_INITIALIZED and
		// autoLogin has nothing to report.
		JniProxy.release();
		JniProxy.login();
		JniProxy.autoLogin();
		List<String> game = game();
		assertTrue(game.contains("nativeOnLogined " + Matrix.STATUS_NOT_INITIALIZED));
		assertFalse(game.contains("nativeOnLogined 256"));
		assertFalse(JniProxy.isLogined());
	}

	@Test
	public void guestRegister() throws Exception {
		JniProxy.guestRegister();
		assertTrue(Launch.logs("game").contains("nativeOnGuestRegistered 0"));
		assertTrue(JniProxy.isGuest());
		// Guest sign-in sets the guest flag and gives a user name starting with guest_.
		assertTrue(JniProxy.getUserName().startsWith("guest_"));
	}

	@Test
	public void logoutAndChangeAccount() throws Exception {
		JniProxy.login();
		String first = JniProxy.getUserID();
		JniProxy.logoutPlatform();
		assertTrue(game().contains("nativeOnLogout"));
		assertFalse(JniProxy.isLogined());
		// JniProxy reports "" where the platform now holds null.
		assertEquals("", JniProxy.getUserID());

		JniProxy.login();
		// changeAccount logs out and signs in again: two logouts in all, a login last, and a
		// different user ID.
		JniProxy.changeAccount();
		List<String> game = game();
		assertEquals(2, Collections.frequency(game, "nativeOnLogout"));
		assertEquals("nativeOnLogined 0", game.get(game.size() - 1));
		assertTrue(JniProxy.isLogined());
		assertNotEquals(first, JniProxy.getUserID());
	}

	@Test
	public void purchaseComesBackUnpaid() throws Exception {
		JniProxy.login();
		JniProxy.purchase("o-1", 7, "元宝", 2, 6.5f, 3, "alipay", "hero", "r-9", "10");
		// The last Matrix log line is the pay request; it carries every argument, the signed-in
		// user ID and the unpaid status.
		String pay = Launch.logs("Matrix").get(Launch.logs("Matrix").size() - 1);
		for (String value : new String[] { "orderNo=o-1", "itemId=7", "itemName=元宝", "itemNum=2", "price=6.5",
				"serviceID=3", "payType=alipay", "roleName=hero", "roleID=r-9", "rate=10",
				"userID=" + JniProxy.getUserID(), "status=" + Matrix.STATUS_UNPAID }) {
			assertTrue(pay, pay.contains(value));
		}
	}

	@Test
	public void pagesAndValues() throws Exception {
		assertTrue(JniProxy.hasPlatformCenter() && JniProxy.hasPlatformForum() && JniProxy.hasFeedback());
		assertEquals("360用户中心", JniProxy.getPlatformCenterName());
		assertEquals("360论坛", JniProxy.getPlatformForumName());
		assertEquals("360客服", JniProxy.getPlatformFeedbackName());
		JniProxy.enterPlatformCenter();
		JniProxy.enterPlatformForum();
		JniProxy.enterPlatformFeedback();
		JniProxy.setValues("{\"roleId\":\"r-9\"}");
		JniProxy.loginGameCallback();
		assertTrue(Launch.logs("Matrix").containsAll(List.of("invokeActivity usercenter", "invokeActivity bbs",
				"invokeActivity customerservice", "setGameInfo {\"roleId\":\"r-9\"}")));
		// The platform has no HockeyApp ID, and JniProxy passes that on as "".
		assertEquals("", JniProxy.getPlatformHockeyAppID());
		assertFalse(JniProxy.supportFeature(1));
		assertEquals(360, JniProxy.getPlatformName());
		assertTrue(JniProxy.showExitScreen());
	}

	@Test
	public void releaseStopsPlatformAndAudio() throws Exception {
		JniProxy.login();
		// release also stops sound effects and background music.
		JniProxy.release();
		assertTrue(Launch.logs("Cocos2dx").containsAll(List.of("stopAllEffects", "stopBackgroundMusic")));
		assertTrue(Launch.logs("Matrix").contains("destroy " + com.tortatix.mini.condor.GameApp.getApp()));
		assertFalse(JniProxy.isLogined());
	}
}
