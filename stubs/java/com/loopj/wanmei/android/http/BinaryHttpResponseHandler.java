/*
 * Replacement for the loopj fork's binary response handler: writes the body to destDir/urlkey,
 * reporting the bytes received since the last notice as they arrive, then success; an HTTP error
 * status or an I/O error (passed on as it is) ends in onFailure.
 */
package com.loopj.wanmei.android.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class BinaryHttpResponseHandler {
	final String urlkey;
	private final String destDir;

	public BinaryHttpResponseHandler(String urlkey, String destDir) {
		this.urlkey = urlkey;
		this.destDir = destDir;
	}

	public void onSuccess(int statusCode, String urlkey) {
	}

	public void onNotifySize(int notifysize, String urlkey) {
	}

	public void onFailure(Throwable error, String urlkey) {
	}

	void sendResponse(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			onFailure(new IOException("HTTP " + status + " " + connection.getResponseMessage()), urlkey);
			return;
		}
		File file = new File(destDir, urlkey);
		file.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				onNotifySize(read, urlkey);
			}
		} finally {
			in.close();
			out.close();
		}
		onSuccess(status, urlkey);
	}
}
