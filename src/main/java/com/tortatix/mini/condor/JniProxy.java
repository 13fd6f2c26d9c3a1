/*
 * A static bridge between native game code and a channel platform implementation. initialize
 * stores an Activity and a ChannelPlatformInterface, and most methods here then use those fields
 * with no null check, so initialize must run first. Calls that open platform screens are posted to
 * the activity's UI thread, while queries run on the caller's thread, and the String queries turn
 * null into an empty string. Login and logout callbacks are queued onto GameApp.mGLView's GL
 * thread before native code is called. The autoLogin flag is shared state: a status-0 login sets
 * it, and autoLogin consumes it once.
 */
package com.tortatix.mini.condor;

import android.app.Activity;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * jni代理类
 */
public class JniProxy {

    /**
     * Used only to reach the UI thread through runOnUiThread; set by initialize.
     */
    private static Activity activity;
    /**
     * The platform that nearly every method forwards to; it stays null until initialize runs, and
     * only release checks for that.
     */
    private static ChannelPlatformInterface channelPlatformInterface;

    public static Activity currentActivity = null;

    /**
     * Written by setAutoLogin, which the GL-thread tasks in onLogined and autoLogin call; not
     * reset by onLogout.
     */
    private static boolean autoLogin = false;

    public static boolean usePlatformExit = false;

    /**
     * A second call replaces both references, and later forwards go to the new platform.
     */
    public static void initialize(Activity context, ChannelPlatformInterface cpi) {
        activity = context;
        channelPlatformInterface = cpi;
    }

    /**
     * The event is sent even when no platform is set; the platform release and the stopping of
     * effects and background music happen only when one is.
     */
    public static void release() {
        StatisticUtil.flurryEvent("exit_by_jniproxyRelease");
        if (channelPlatformInterface != null) {
            channelPlatformInterface.release();
            Cocos2dxActivity.stopAllEffects();
            Cocos2dxActivity.stopBackgroundMusic();
        }
    }

    public static boolean isLogined() {
        return channelPlatformInterface.isLogined();
    }

    public static boolean isGuest() {
        return channelPlatformInterface.isGuest();
    }

    /**
     * Returns at once because the platform login runs later on the UI thread, so its result is not
     * known when this method returns.
     */
    public static void login() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                StatisticUtil.flurryEvent("jniproxy_showlogin", true);
                channelPlatformInterface.login();
            }
        });
    }

    /**
     * The String getters map a null from the platform to "", so native callers get a non-null
     * string.
     */
    public static String getSessionId() {
        String ret = channelPlatformInterface.getSessionId();
        return ret == null ? "" : ret;
    }

    public static void guestRegister() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.guestRegister();
            }
        });
    }

    public static String getUserName() {
        String ret = channelPlatformInterface.getUserName();
        return ret == null ? "" : ret;
    }

    public static String getUserID() {
        String ret = channelPlatformInterface.getUserID();
        return ret == null ? "" : ret;
    }

    public static String getPlatformID() {

        String ret = channelPlatformInterface.getPlatformID();
        return ret == null ? "" : ret;
    }

    public static void changeAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.changeAccount();
            }
        });
    }

    /**
     * The log omits payType, roleName, roleID and rate. The Runnable captures the parameters
     * directly, which Java allows because they are effectively final.
     */
    public static void purchase(String orderNo, int itemId, String itemName, int itemNum, float price,
            int serviceID, String payType, String roleName, String roleID, String rate) {
        Log.d("91SDK", "Purchase: orderNo: " + orderNo + " itemId: " + itemId + " itemName: " + itemName
                + " itemNum: " + itemNum + " price: " + price + " serviceID: " + serviceID);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.purchase(orderNo, itemId, itemName, itemNum, price, serviceID,
                        payType, roleName, roleID, rate);
            }
        });
    }

    public static void enterPlatformCenter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.enterPlatformCenter();
            }
        });
    }

    public static void enterPlatformForum() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.enterPlatformForum();
            }
        });
    }

    public static void enterPlatformFeedback() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelPlatformInterface.enterPlatformFeedback();
            }
        });
    }

    /**
     * These capability queries run on the calling thread, unlike the enter* methods, and return
     * the platform's answer unchanged.
     */
    public static boolean hasPlatformCenter() {
        return channelPlatformInterface.hasPlatformCenter();
    }

    public static boolean hasPlatformForum() {
        return channelPlatformInterface.hasPlatformForum();
    }

    public static boolean hasFeedback() {
        return channelPlatformInterface.hasFeedback();
    }

    public static String getPlatformCenterName() {
        String ret = channelPlatformInterface.getPlatformCenterName();
        return ret == null ? "" : ret;
    }

    public static String getPlatformForumName() {
        String ret = channelPlatformInterface.getPlatformForumName();
        return ret == null ? "" : ret;
    }

    public static String getPlatformFeedbackName() {
        String ret = channelPlatformInterface.getPlatformFeedbackName();
        return ret == null ? "" : ret;
    }

    public static void logoutPlatform() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                channelPlatformInterface.logoutPlatform();
            }
        });
    }

    public static void loginGameCallback() {
        channelPlatformInterface.loginGameCallback();
    }

    public static void setValues(String jsonContent) {
        // Passes the JSON text through as it is; nothing here parses it.
        channelPlatformInterface.setValues(jsonContent);
    }


    /**
     * The status is passed to StatisticUtil.flurryEvent, and the native callback is queued onto
     * the GL thread. Example: onLogined(0) queues a task that sets the autoLogin flag and then
     * calls nativeOnLogined(0), while onLogined(3) only calls nativeOnLogined(3).
     */
    public static void onLogined(final int status) {

        StatisticUtil.flurryEvent("Jniproxy_onLogined", "status", String.valueOf(status), true);

        // 在GL线程回调native
        GameApp.mGLView.queueEvent(new Runnable() {
            public void run() {
                if (status == 0) {
                    Log.d("main", "============set autologin true=========");
                    // The flag is set before the native call inside the same GL task, so native
                    // code reacting to this login already sees isAutoLogin() as true.
                    setAutoLogin(true);
                }
                nativeOnLogined(status);
            }
        });
    }

    // 自动登录: 若已标记自动登录,则以状态256通知native一次
    public static void autoLogin() {
        // Testing and clearing the flag both happen on the GL thread, where onLogined sets it. A
        // second queued call therefore finds it false and sends nothing.
        GameApp.mGLView.queueEvent(new Runnable() {
            public void run() {

                if (isAutoLogin()) {
                    setAutoLogin(false);
                    int status = 256;
                    // 下次就不自动登录了
                    Log.d("main", "============autologin=========");
                    nativeOnLogined(status);
                }
            }
        });
    }

    /**
     * Unlike the other callbacks, this calls native code directly on the caller's thread without
     * queueing to the GL view.
     */
    public static void onGuestRegistered(final int status) {

        nativeOnGuestRegistered(status);
    }

    /**
     * Queued to the GL thread like onLogined; the autoLogin flag is left unchanged.
     */
    public static void onLogout() {
        GameApp.mGLView.queueEvent(new Runnable() {
                    public void run() {
                        nativeOnLogout();
                    }
                });
    }

    public static void onBuyFinished(int state) {
    }

    /**
     * The JNI methods are implemented in native code; the three private ones are called only from
     * the callbacks in this class.
     */
    private static native void nativeOnLogout();

    private static native void nativeOnLogined(int status);

    private static native void nativeOnGuestRegistered(int status);

    public static native void nativeSetMAC(String result);

    /**
     * Public, so the flag can also be set or cleared from outside without a login.
     */
    public static void setAutoLogin(boolean isauto) {
        autoLogin = isauto;
    }

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    public static String getPlatformHockeyAppID() {
        String ret = channelPlatformInterface.getPlatformHockeyAppID();
        return ret == null ? "" : ret;
    }

    /**
     * The remaining forwards run on the calling thread and return the platform's values unchanged.
     */
    public static void showPauseScreen() {
        channelPlatformInterface.showPauseScreen();
    }

    public static boolean showExitScreen() {
        return channelPlatformInterface.showExitScreen();
    }

    public static boolean supportFeature(int feature_type) {
        return channelPlatformInterface.supportFeature(feature_type);
    }

    public static void postinitializeGame() {
        channelPlatformInterface.postinitializeGame();
    }

    public static int getPlatformName() {
        return channelPlatformInterface.getPlatformName();
    }

}
