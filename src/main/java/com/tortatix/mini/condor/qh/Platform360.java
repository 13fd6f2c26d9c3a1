/*
 * Wraps the 360 SDK's Matrix calls behind the channel interface. The constructor initialises
 * Matrix, and release clears the account before destroying it, so one instance spans one SDK
 * session. Sign-in and guest registration store the returned user ID, name and access token before
 * telling the game. Logout clears them, and changeAccount chains a fresh login onto the logout
 * callback. The kept user ID also goes into each pay request.
 */
package com.tortatix.mini.condor.qh;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.mini.condor.ChannelPlatformInterface;
import com.tortatix.mini.condor.JniProxy;

/**
 * The 360 channel's platform over the 360 SDK: it keeps the account that sign-in reports and
 * answers the game through JniProxy's callbacks.
 */
public class Platform360 implements ChannelPlatformInterface {
	private Activity activity;
	/**
	 * A non-null user ID is what marks the account as signed in; userName, sessionId and guest
	 * change together with it.
	 */
	private String userID = null;
	private String userName = null;
	private String sessionId = null;
	private boolean guest = false;
	/**
	 * JSON from setValues, held until loginGameCallback hands it to Matrix.setGameInfo; null if
	 * never set.
	 */
	private String values = null;

	public Platform360(Activity activity) {
		this.activity = activity;
		Matrix.init(activity);
	}

	public void release() {
		forgetAccount();
		Matrix.destroy(activity);
	}

	public boolean isLogined() {
		return userID != null;
	}

	public boolean isGuest() {
		return guest;
	}

	public void login() {
		Matrix.login(false, new Matrix.Callback() {
			public void onFinished(int status, Bundle data) {
				// The account is stored before the game hears the status, so a getter called from
				// the game's onLogined handling already sees it.
				keepAccount(status, data, false);
				JniProxy.onLogined(status);
			}
		});
	}

	public void guestRegister() {
		Matrix.login(true, new Matrix.Callback() {
			public void onFinished(int status, Bundle data) {
				keepAccount(status, data, true);
				JniProxy.onGuestRegistered(status);
			}
		});
	}

	private void keepAccount(int status, Bundle data, boolean asGuest) {
		// Only STATUS_OK replaces the account; a failed sign-in leaves any earlier account and
		// guest flag as they were.
		if (status == Matrix.STATUS_OK) {
			userID = data.getString(Matrix.USER_ID);
			userName = data.getString(Matrix.USER_NAME);
			sessionId = data.getString(Matrix.ACCESS_TOKEN);
			guest = asGuest;
		}
	}

	private void forgetAccount() {
		userID = null;
		userName = null;
		sessionId = null;
		guest = false;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserID() {
		return userID;
	}

	public String getPlatformID() {
		return "qh";
	}

	public void logoutPlatform() {
		logout(false);
	}

	public void changeAccount() {
		logout(true);
	}

	private void logout(final boolean loginAgain) {
		Matrix.logout(new Matrix.Callback() {
			public void onFinished(int status, Bundle data) {
				// The account is cleared whatever status the logout returned.
				forgetAccount();
				JniProxy.onLogout();
				// Login starts only inside the logout callback, so the new sign-in does not
				// overlap the old session's logout.
				if (loginAgain) {
					login();
				}
			}
		});
	}

	public void purchase(String orderNo, int itemId, String itemName, int itemNum, float price,
			int serviceID, String payType, String roleName, String roleID, String rate) {
		Bundle order = new Bundle();
		order.putString("orderNo", orderNo);
		order.putInt("itemId", itemId);
		order.putString("itemName", itemName);
		order.putInt("itemNum", itemNum);
		order.putFloat("price", price);
		order.putInt("serviceID", serviceID);
		order.putString("payType", payType);
		order.putString("roleName", roleName);
		order.putString("roleID", roleID);
		order.putString("rate", rate);
		// Null when nobody is signed in.
		order.putString("userID", userID);
		Matrix.pay(order, new Matrix.Callback() {
			public void onFinished(int status, Bundle data) {
				JniProxy.onBuyFinished(status);
			}
		});
	}

	public void enterPlatformCenter() {
		Matrix.invokeActivity("usercenter");
	}

	public void enterPlatformForum() {
		Matrix.invokeActivity("bbs");
	}

	public void enterPlatformFeedback() {
		Matrix.invokeActivity("customerservice");
	}

	public boolean hasPlatformCenter() {
		return true;
	}

	public boolean hasPlatformForum() {
		return true;
	}

	public boolean hasFeedback() {
		return true;
	}

	public String getPlatformCenterName() {
		return "360用户中心";
	}

	public String getPlatformForumName() {
		return "360论坛";
	}

	public String getPlatformFeedbackName() {
		return "360客服";
	}

	public void loginGameCallback() {
		Matrix.setGameInfo(values);
	}

	public void setValues(String jsonContent) {
		values = jsonContent;
	}

	// 360 has no HockeyApp crash reporting, no pause screen and none of the optional features.
	public String getPlatformHockeyAppID() {
		return null;
	}

	public void showPauseScreen() {
	}

	public boolean showExitScreen() {
		Matrix.invokeActivity("quit");
		// Reports the exit screen as handled by the platform in every case.
		return true;
	}

	public boolean supportFeature(int feature_type) {
		return false;
	}

	public void postinitializeGame() {
	}

	public int getPlatformName() {
		return 360;
	}
}
