/*
 * Stand-in for the voice SDK. Microphone and speaker are plain: recording writes silence to the
 * files it is given at the level in microphoneLevel, and playing reports a file that exists as
 * finished. Upload and download are real: upload POSTs the file to the voice file server (the
 * setting arcvoice.server, on this machine) and reports the URL it answers; download GETs a URL
 * into a file.
 */
package com.talkray.arcvoice;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * register fills one shared instance with the user id and messaging handler. Each later upload
 * names its URL with that id, and each upload or download runs on a new thread that reports to
 * that handler. Recorders answer through their own handler, on the caller's thread.
 */
public class ArcVoice {
	private static final String TAG = "ArcVoice";
	private static final ArcVoice instance = new ArcVoice();

	/** The microphone's input level, 0 to 1, while recording. */
	public static double microphoneLevel = 0;

	private final String server = System.getProperty("arcvoice.server", "http://127.0.0.1:18080/voice/");
	private String userId = "";
	private ArcMessagingEventHandler messagingHandler;

	public interface AudioRecorderHandler {
		void onAudioPlaybackFailed(String file, ArcError error);

		void onAudioRecordingFailed(String file, ArcError error);

		void onAudioRecordingStartSuccess(String file);

		void onAudioPlaybackFinished(String file, boolean done);
	}

	public class AudioRecorder {
		private final AudioRecorderHandler handler;
		private boolean recording = false;

		AudioRecorder(AudioRecorderHandler handler) {
			this.handler = handler;
		}

		public void startRecordingAudio(String tmfFile, String pcmFile) {
			try {
				// Both files get the same 3200 zero bytes and the start is reported at once. No
				// audio is captured.
				byte[] silence = new byte[3200];
				copy(new ByteArrayInputStream(silence), new FileOutputStream(tmfFile));
				copy(new ByteArrayInputStream(silence), new FileOutputStream(pcmFile));
				recording = true;
				handler.onAudioRecordingStartSuccess(tmfFile);
			} catch (IOException e) {
				handler.onAudioRecordingFailed(tmfFile, ArcError.RECORDING_FAILED);
			}
		}

		public void stopRecordingAudio() {
			recording = false;
		}

		public void startPlayingAudioRecording(String file) {
			if (new File(file).isFile()) {
				handler.onAudioPlaybackFinished(file, true);
			} else {
				handler.onAudioPlaybackFailed(file, ArcError.FILE_NOT_FOUND);
			}
		}

		public double getCurrentRecordingVolume() {
			return recording ? microphoneLevel : 0;
		}

		public void setAudioPlayVolume(float volume) {
			Log.i(TAG, "setAudioPlayVolume " + volume);
		}
	}

	public static ArcVoice getInstance() {
		return instance;
	}

	public void register(Context context, String appId, String credentials, ArcRegion region, String userId,
			ArcVoiceEventHandler eventHandler, String audioDir, ArcMessagingEventHandler messagingHandler) {
		Log.i(TAG, "register " + appId + " " + region + " " + userId + " " + audioDir);
		this.userId = userId;
		this.messagingHandler = messagingHandler;
		eventHandler.onRegister();
	}

	public AudioRecorder getAudioRecorder(AudioRecorderHandler handler) {
		return new AudioRecorder(handler);
	}

	public void uploadArcAudioFile(final String file) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(server + userId + "/"
							+ new File(file).getName()).openConnection();
					connection.setDoOutput(true);
					copy(new FileInputStream(file), connection.getOutputStream());
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					copy(connection.getInputStream(), answer);
					messagingHandler.onAudioFileUploadSuccess(answer.toString("UTF-8").trim(), file);
				} catch (IOException e) {
					messagingHandler.onAudioFileUploadFailure(file, ArcError.UPLOAD_FAILED);
				}
			}
		}.start();
	}

	public void downloadArcAudioFile(final String url, final String file) {
		new Thread() {
			public void run() {
				try {
					copy(new URL(url).openStream(), new FileOutputStream(file));
					messagingHandler.onAudioFileDownloadSuccess(url, file);
				} catch (IOException e) {
					messagingHandler.onAudioFileDownloadFailure(url, file, ArcError.DOWNLOAD_FAILED, e);
				}
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream from = in; OutputStream to = out) {
			from.transferTo(to);
		}
	}
}
