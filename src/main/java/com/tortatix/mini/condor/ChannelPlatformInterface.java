/*
 * Declares what the game asks of a sales channel's platform: sign-in, guest registration, logout
 * and account switching, payment, the platform's own pages with their display names, an exit
 * screen, feature checks and channel facts such as a platform ID and a numeric name. Methods that
 * start work return nothing, so account state is read through the getters once the matching
 * callback has arrived.
 */
package com.tortatix.mini.condor;

/**
 * A sales channel's platform as JniProxy drives it; results come back through JniProxy's on*
 * callbacks.
 */
public interface ChannelPlatformInterface {
	void release();

	boolean isLogined();

	boolean isGuest();

	void login();

	String getSessionId();

	void guestRegister();

	String getUserName();

	String getUserID();

	String getPlatformID();

	void changeAccount();

	void purchase(String orderNo, int itemId, String itemName, int itemNum, float price,
			int serviceID, String payType, String roleName, String roleID, String rate);

	void enterPlatformCenter();

	void enterPlatformForum();

	void enterPlatformFeedback();

	boolean hasPlatformCenter();

	boolean hasPlatformForum();

	boolean hasFeedback();

	String getPlatformCenterName();

	String getPlatformForumName();

	String getPlatformFeedbackName();

	void logoutPlatform();

	void loginGameCallback();

	void setValues(String jsonContent);

	String getPlatformHockeyAppID();

	void showPauseScreen();

	boolean showExitScreen();

	boolean supportFeature(int feature_type);

	void postinitializeGame();

	int getPlatformName();
}
