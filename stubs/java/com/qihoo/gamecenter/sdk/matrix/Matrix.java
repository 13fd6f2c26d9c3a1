/*
 * Stand-in for the 360 game centre SDK's entry point (sign-in, billing, the platform's pages). It is
 * plain: each call is logged under the tag "Matrix", sign-in answers a new local account, and
 * billing always answers unpaid. Calls after destroy answer STATUS_NOT_INITIALIZED.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Matrix {
	public static final int STATUS_OK = 0;
	public static final int STATUS_NOT_INITIALIZED = 1;
	public static final int STATUS_UNPAID = 2;

	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String ACCESS_TOKEN = "access_token";

	public interface Callback {
		void onFinished(int status, Bundle data);
	}

	private static Context context = null;

	public static void init(Context c) {
		Log.i("Matrix", "init " + c);
		context = c;
	}

	public static void login(boolean guest, Callback callback) {
		Log.i("Matrix", "login guest=" + guest);
		if (context == null) {
			callback.onFinished(STATUS_NOT_INITIALIZED, null);
			return;
		}
		String token = UUID.randomUUID().toString();
		Bundle account = new Bundle();
		account.putString(USER_ID, token.substring(0, 8));
		account.putString(USER_NAME, (guest ? "guest_" : "player_") + token.substring(0, 8));
		account.putString(ACCESS_TOKEN, token);
		callback.onFinished(STATUS_OK, account);
	}

	public static void logout(Callback callback) {
		Log.i("Matrix", "logout");
		callback.onFinished(context == null ? STATUS_NOT_INITIALIZED : STATUS_OK, null);
	}

	public static void pay(Bundle order, Callback callback) {
		int status = context == null ? STATUS_NOT_INITIALIZED : STATUS_UNPAID;
		Log.i("Matrix", "pay " + order + " status=" + status);
		callback.onFinished(status, order);
	}

	public static void invokeActivity(String page) {
		Log.i("Matrix", "invokeActivity " + page);
	}

	public static void setGameInfo(String values) {
		Log.i("Matrix", "setGameInfo " + values);
	}

	public static void destroy(Context c) {
		Log.i("Matrix", "destroy " + c);
		context = null;
	}
}
