/*
 * Stand-in for the voice SDK's audio messaging delegate.
 */
package com.talkray.arcvoice;

public interface ArcMessagingEventHandler {
	void onAudioFileUploadSuccess(String toUrl, String fromFile);

	void onAudioFileUploadFailure(String file, ArcError error);

	void onAudioFileDownloadSuccess(String url, String filePath);

	void onAudioFileDownloadFailure(String url, String file, ArcError error, Exception e);
}
