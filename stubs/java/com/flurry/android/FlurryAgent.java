/*
 * Stand-in for the Flurry analytics SDK: plain and offline, each call is logged with its values
 * under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Sends nothing and keeps no session, unlike the Flurry SDK, which records sessions and events for
 * upload.
 */
public class FlurryAgent {
	private static void report(String call) {
		Log.i("FlurryAgent", call);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		report("setCaptureUncaughtExceptions " + capture);
	}

	public static void setLogEnabled(boolean enabled) {
		report("setLogEnabled " + enabled);
	}

	public static void setVersionName(String versionName) {
		report("setVersionName " + versionName);
	}

	public static void setContinueSessionMillis(long millis) {
		report("setContinueSessionMillis " + millis);
	}

	public static void onStartSession(Context context, String apiKey) {
		report("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		report("onEndSession");
	}

	public static void logEvent(String eventId) {
		report("logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		report("logEvent " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, Throwable throwable) {
		report("onError " + errorId + " " + message + " " + throwable);
	}
}
