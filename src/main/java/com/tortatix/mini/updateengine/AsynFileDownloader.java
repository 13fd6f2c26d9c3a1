/*
 * Downloads a batch of files in parallel. Keys are queued first, then StartDownload sends one GET
 * per key to m_UrlPrefix plus the key and saves the result into m_DestDir, using a shared pool of
 * ten threads. The response handlers pass results to UpdateEngineActivity. OnDownloadSuc,
 * OnDownloadFailed and OnDownloadSizeChanged count the outcomes and forward them to native code,
 * and a completion notice follows once the counts reach the batch size. All state is static, so
 * InitUrlAndDestdir must run before StartDownload.
 */
package com.tortatix.mini.updateengine;

import android.util.Log;
import android.widget.Toast;

import com.loopj.wanmei.android.http.AsyncHttpClient;
import com.loopj.wanmei.android.http.BinaryHttpResponseHandler;
import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.NativeCrashManager;
import com.tortatix.mini.condor.StatisticUtil;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AsynFileDownloader {
	static String m_UrlPrefix;
	static String m_DestDir;
	static Vector<String> m_DownloadList = new Vector<String>();
	static int  m_DownloadSucCnt = 0;
	static int  m_DownloadFailCnt = 0;
	
	static int m_TotalCnt = 0;
	static ThreadPoolExecutor m_ThreadPool = null;
	/**
	 * Only the queue is emptied; the counters are reset in StartDownload.
	 */
	static void Clear()
	{
		m_DownloadList.clear();
	}
	
	/**
	 * The pool reference is cleared so that the next StartDownload builds a new pool.
	 */
	static void ShutDown(){
		if(m_ThreadPool != null){
			m_ThreadPool.shutdown();
			m_ThreadPool = null;
		}
	}
	
	static void InitUrlAndDestdir(String urlprefix, String dst){
		m_UrlPrefix = urlprefix;
		m_DestDir = dst;
	}
	
	/**
	 * Only queues the key. Nothing is fetched until StartDownload runs.
	 */
	static void DownloadOneFileAsyn(String urlkey){
		 m_DownloadList.add(urlkey); 
	}
	
	static void OnDownloadSuc(String urlkey){
		m_DownloadSucCnt++;
		Log.d("main",Thread.currentThread().getName() + " download success m_TotalCnt:" + m_TotalCnt + urlkey +  " cnt: " + m_DownloadSucCnt);
		nativeNotifyDownFileSuc(urlkey);
		// Example: with m_TotalCnt 3, the third outcome completes the batch. Two successes and one
		// failure give the failed completion notice.
		if(  m_TotalCnt <=  m_DownloadSucCnt + m_DownloadFailCnt)
		{
			Log.d("main","download completed ! cnt:  " + m_DownloadSucCnt + "failed: " + m_DownloadFailCnt);		
			if(m_DownloadFailCnt > 0){
				nativeNotifyCompletedFailed();
			}else{
				nativeNotifyCompleted();
			}
			
		}

	}

	static void OnDownloadFailed(String urlkey){
		 m_DownloadFailCnt++;
		 Log.d("main","download failed m_TotalCnt:" + m_TotalCnt + urlkey + " cnt: " + m_DownloadFailCnt);
		 nativeNotifyDownFileFail(urlkey);
		 if(  m_TotalCnt <= m_DownloadSucCnt + m_DownloadFailCnt)
		 {
		 	 Log.d("main","download completed ! cnt:  " + m_DownloadSucCnt + "failed: " + m_DownloadFailCnt);		
			 // A completion reached through a failure is always reported as failed, because at
			 // least this file failed.
			 nativeNotifyCompletedFailed();
		 }		
	}
	
	static void OnDownloadSizeChanged(int notifysize, String urlkey){
		Log.d("main","download OnDownloadSizeChanged  notifysize:" + notifysize + " " + urlkey);
		nativeNotifyDownSizeChanged(notifysize, urlkey);
	}
			
		static	void StartDownload(){
			 m_DownloadFailCnt = 0;
			 m_DownloadSucCnt = 0;
			 // Takes a snapshot of the queue size. With an empty queue no request is sent, so no
			 // completion notice comes from here.
			 m_TotalCnt = m_DownloadList.size();
			 if(m_ThreadPool == null){
			 	m_ThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
			 }
			 // A new client is made on each call, but it shares the static pool.
			 AsyncHttpClient client = new AsyncHttpClient();
			 client.addHeader("Content-Type", "application/octet-stream");
			 client.setThreadPool(m_ThreadPool);
				 for (String urlkey : m_DownloadList) {
					Log.d("main","download file url :" + m_UrlPrefix + urlkey);	
					 client.get(m_UrlPrefix + urlkey,  new BinaryHttpResponseHandler(urlkey, m_DestDir) {
						 @Override
						 public void onSuccess(int statusCode, String urlkey)
						 {
							 UpdateEngineActivity.NotifyDownloadSuc(urlkey);
						 }
						 
						@Override
						public void onNotifySize(int notifysize, String urlkey) {
							UpdateEngineActivity.NotifyDownloadSize(notifysize, urlkey);
						}
						 
						 @Override
						 public void onFailure(Throwable error, String urlkey)
						 {	
							 //先检测是否为存储空间不足
							 if(IOException.class == error.getClass() && error.toString().indexOf("No space left on device") != -1){
								String strTips;
								try{
									strTips = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.no_space_tip"));
								 }catch(Exception e){
									 e.printStackTrace();
									 strTips = "存储空间不足！";
								}
								Toast.makeText(GameApp.getApp(), strTips, Toast.LENGTH_SHORT).show();
								StatisticUtil.flurryEvent("no_space_left_on_device");
							 }
							// When the key is null or empty, the failure is neither logged nor
							// passed on, so it is not counted.
							if (urlkey == null || urlkey.equals(""))
								return;
							NativeCrashManager.SDXLLog("StartDownload onFailure error=" + error.toString() + ",urlkey = " + urlkey);
							UpdateEngineActivity.NotifyDownloadFailed(urlkey);
						 };
					 } 
					 );
				 }
		 }

	static native void nativeNotifyDownFileSuc(String urlkey);
	static native void nativeNotifyDownFileFail(String urlkey);
	static native void nativeNotifyDownSizeChanged(int notifysize, String urlkey);
	static native void nativeNotifyCompleted();
	static native void nativeNotifyCompletedFailed();
}
