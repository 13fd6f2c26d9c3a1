/*
 * Decides whether a newer build of the app is published. It reads the installed versionCode,
 * fetches a JSON list named after the platform and channel, and compares that list's "verCode"
 * with the installed one. The results live in static fields that the whole program shares, and
 * m_APKURL is the address the download service later uses. hasNewVersion runs the steps in order:
 * local version first, then the server request, then the comparison.
 */
package com.tortatix.mini.updateengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.JniProxy;
import com.tortatix.mini.condor.StatisticUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateManager {
	
	private static int m_LocalVersion = 0;
	/**
	 * Stays 0 until a server entry is parsed, and is set to -1 when the entry is malformed.
	 */
	private static int m_ServerVersion = 0;
	/**
	 * These defaults are replaced by resource strings each time getServerVersion runs.
	 */
	public static String UPDATE_URL = "http://203.0.113.88/mini/home/android/173/app";	
	public static String m_APKURL = "http://203.0.113.88/mini/home/android/173/app/condor.apk";
	public static String VER_NAME = "/ver.json";	
	public static String m_DownloadDir = "gameapk";
	/**
	 * Returns false on any failure, after logging a statistics event. An empty array still returns
	 * true and leaves m_ServerVersion at its previous value.
	 */
	private static boolean getServerVersion() {
		UPDATE_URL = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_url"));
		VER_NAME = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.verfile_name"));
		// This fallback download address is used unless the server entry supplies "apkurl".
		m_APKURL = UPDATE_URL+GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.apkName"));
		HttpURLConnection httpConnection = null;
		try {
			String platform = JniProxy.getPlatformID();
			String update_need_select = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_need_select"));			
			String channelidtiger = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.channel_id_tiger"));
			String channelid = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.channel_id"));
			// Example: platform "7", update_need_select "1", channel_id "100" and channel_id_tiger
			// "a" give "plat_7_s_cid_100_a.json". With an empty channel_id_tiger the name is
			// "plat_7_s_cid_100.json".
			String channel = "";
			if(!channelidtiger.equals("")){
				channel = "_"+channelidtiger;
			}
			if(update_need_select.equals("1")){
				update_need_select="s";
			}else{
				update_need_select="b";
			}
			channel = channelid + channel;
			String jsonname = "plat_"+platform+"_"+update_need_select+"_cid_"+channel+".json";
			Log.d("UPDATE_JSON",jsonname);
			// The file name is appended directly, so the configured update URL must end with a
			// path separator.
			URL url = new URL(UPDATE_URL+jsonname);			
			
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(10*1000);
			httpConnection.setReadTimeout(20*1000);
			// Integer division by 100 gives the status class, so 404 gives 4 and 503 gives 5.
			// Those classes fail, and every other status goes on to read the body.
			if( (httpConnection.getResponseCode()/100) == 4 || (httpConnection.getResponseCode()/100) == 5){
				throw new Exception("fail!");
			}
			
			InputStream is = httpConnection.getInputStream();
			// The body is decoded as GBK and built up one character at a time until read() returns
			// -1.
			InputStreamReader reader = new InputStreamReader(is,"gbk");
			int data;
			String out = "";
			while(true){
				data = reader.read();
				if(data == -1){
					break;
				}
				out = out + (char)data;
			}
			
			JSONArray array = new JSONArray(out);
			
			if(array.length() > 0){
				// Only the first element of the array is used, and any others are ignored.
				JSONObject obj = array.getJSONObject(0);
				try{
					// "verCode" is read as a string and parsed. A missing key or a non-numeric
					// value resets both fields and returns false.
					m_ServerVersion = Integer.parseInt(obj.getString("verCode"));
					m_APKURL = obj.getString("apkurl");	
				}catch(Exception e){
					StatisticUtil.flurryEventException("AppUpdateManager_getServerVision_returnFalse", e);
					e.printStackTrace();
					m_ServerVersion  = -1;
					m_APKURL = UPDATE_URL+GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.apkName"));
					return false;				
				}
				
			}
			
			
		} catch(PackageManager.NameNotFoundException e){
			StatisticUtil.flurryEventException("AppUpdateManager_getServerVision_failed_NameNotFoundException", e);
			e.printStackTrace();
			return false;
		}  catch (MalformedURLException e) {
			StatisticUtil.flurryEventException("AppUpdateManager_getServerVision_failed_MalformedURLException", e);
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			StatisticUtil.flurryEventException("AppUpdateManager_getServerVision_failed_IOException", e);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			StatisticUtil.flurryEventException("AppUpdateManager_getServerVision_failed_Exception", e);
			e.printStackTrace();
			return false;
		} finally {
			// The finally block runs on every return path, including the early returns from the
			// catch blocks, so the connection is always released.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		StatisticUtil.flurryEvent("AppUpdateManager_getServerVision_returnTrue");
		return true;	
	}
		
	
	
	/**
	 * Returns the installed versionCode, or 0 if the lookup fails. It also updates the shared
	 * field.
	 */
	public static int LocalVersion(Context context){
		try{
			m_LocalVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch( Exception e){
			m_LocalVersion = 0;
			e.printStackTrace();
		}
		
		return m_LocalVersion;
	}
	
	/**
	 * Always returns true. If the lookup fails, m_LocalVersion keeps whatever value it had before.
	 */
	public static boolean getLocalVersion(Context context) {
		try{
			m_LocalVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch( Exception e){
			StatisticUtil.flurryEventException("AppUpdateManager_getLocalVersion_exception", e);
			e.printStackTrace();
		}
		
		StatisticUtil.flurryEvent("AppUpdateManager_getLocalVersion_success");
		return true;
	}
	 
	public static boolean hasNewVersion(Context context){
		// Short-circuits, so no request is made if an earlier step returns false. Example:
		// installed 12 and server 13 give true; installed 13 and server 13 give false.
		return getLocalVersion(context) && getServerVersion() && m_ServerVersion > m_LocalVersion;
	}
	
}
