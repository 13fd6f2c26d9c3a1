/*
 * Replacement for the loopj async HTTP client fork the game was built with: a working client with
 * only the members AsynFileDownloader calls. Each GET runs on the given pool with the added headers.
 */
package com.loopj.wanmei.android.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncHttpClient {
	private final Map<String, String> headers = new HashMap<String, String>();
	private ThreadPoolExecutor threadPool;

	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	public void get(final String url, final BinaryHttpResponseHandler responseHandler) {
		final Map<String, String> requestHeaders = new HashMap<String, String>(headers);
		threadPool.execute(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					responseHandler.sendResponse(connection);
				} catch (IOException error) {
					responseHandler.onFailure(error, responseHandler.urlkey);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}
}
