/*
 * Connects the game's native layer to the ArcVoice voice-messaging SDK. It records, plays, uploads
 * and downloads voice clips kept as files in one directory, and reports each result back to native
 * code. initTalkRay must run first: it registers the SDK handlers and gets the shared recorder
 * that the other static methods use. Native code passes bare clip names, and each method adds the
 * directory and a .tmf or .pcm extension. Every SDK callback strips the path back to the bare name
 * and queues the matching native callback through GameApp.mGLView.queueEvent instead of calling it
 * inside the callback, with error code 0 for success, -1 for an SDK failure and -2 when no SDK
 * instance exists.
 */
package com.tortatix.mini.voice;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.talkray.arcvoice.ArcError;
import com.talkray.arcvoice.ArcMessagingEventHandler;
import com.talkray.arcvoice.ArcRegion;
import com.talkray.arcvoice.ArcVoice;
import com.talkray.arcvoice.ArcVoiceEventHandler;
import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.util.Map;

public class TalkRayManager {
    public static final String ARC_APP_CREDENTIALS = "YOUR_ARC_APP_CREDENTIALS";
    public static final String ARC_APP_ID = "YOUR_ARC_APP_ID";
    public static final int ARC_SDK_VERSION = 20150303;
    public static final String TAG = "condorvoice";
    public static final ArcRegion ARC_REGION = ArcRegion.BEIJING;
    /**
     * Stays null until initTalkRay succeeds; the other methods check ArcVoice.getInstance() and
     * then use this recorder directly.
     */
    public static ArcVoice.AudioRecorder audioRecorder = null;
    /**
     * Starts as "", so a first call to initTalkRay("") matches it and does no setup at all.
     */
    public static String myUserId = "";
    /**
     * Evaluated once, when the class loads, from the update engine's assets output directory;
     * every clip path is built beneath it.
     */
    public static String audioFileDirectory = UpdateEngineActivity.getAssetsOutDir() + "/talkray";
    /**
     * These current* fields hold the full paths most recently handed to the SDK, for example
     * ".../talkray/msg1.tmf".
     */
    public static  String currentRecordingTMFFile = "";
    public static  String currentRecordingPCMFile = "";
    public static  String currentPlayingFile = "";
    public static  String currentUploadFile = "";
    public static  String currentDownloadFile = "";
    public static  String currentConvertFile = "";

    public static String pcmFilePath = "";

    public static String currentRecordingFileName = "";

    /**
     * These on* fields record what the latest SDK callbacks reported; they are written on whatever
     * thread delivers the callback.
     */
    public static String onUploadUrl = "";
    public static String onUploadFileName = "";
    public static String onDownloadUrl = "";
    public static String onDownloadFileName = "";
    public static String onConvertFileName = "";
    public static String onPlayingFileName = "";

    public static double fSetVolume = 1.0;

    /**
     * Setup runs again only when the user id differs, null-safely, from the stored one. It wipes
     * old clips, recreates the directory, registers both SDK handlers, and then gets the recorder
     * using a third handler.
     */
    public static void initTalkRay(String strUserId)
    {
        // Re-initialize only when the user actually changes.
        if(myUserId == null ? strUserId != null : !myUserId.equals(strUserId))
        {
            // The id is stored before register() below, because the SDK is registered under
            // myUserId.
            myUserId = strUserId;
            //clean all old audio files.
            cleanAllAudioFiles();

            // The directory is recreated right after cleanAllAudioFiles removed it; mkdir creates
            // only the last level, so the assets output directory must already exist.
            File file = new File(audioFileDirectory);
            if (!file.exists()) {
                file.mkdir();
            }

            //Set up delegate to receive SDK event notifications.
            ArcVoiceEventHandler eventHandler = new ArcVoiceEventHandler() {

                @Override
                public void onRegister() {
                    Log.d(TAG, "onRegister");
                }

                @Override
                public void onCallConnected() {
                    Log.d(TAG, "onCallConnected");
                }

                @Override
                public void onCallDisconnected() {
                    Log.d(TAG, "onCallDisconnected");
                }

                /**
                 * Invoked each time member audio status updates.
                 */
                @Override
                public void onCallStatusUpdate(Map memberStatusInfo) {
					Log.d(TAG, "onCallStatusUpdate");

                }

                /**
                 * Invoked when an error occurred during processing of a command.
                 */
                @Override
                public void onError(ArcError error) {
                    Log.d(TAG, "onError");
                    // General SDK errors are only logged, even on the queued path; no native
                    // callback is made for them.
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            Log.d(TAG, "Error " + error.name());

                        }
                    });
                }
            };

            //Set up delegate to receive AudioMessaging event notifications.
            ArcMessagingEventHandler arcMessagingEventHandler = new ArcMessagingEventHandler() {

                /**
                 * Invoked when audio file is successfully sent to file server.
                 *
                 * @param toUrl The destination URL on the server.
                 * @param fromFile The local audio file.
                 */
                @Override
                public void onAudioFileUploadSuccess(String toUrl, String fromFile) {
                    Log.d(TAG, "onAudioFileUploadSuccess toUrl: "
                            +toUrl
                            +" fromFile: "
                            +fromFile);
                    // Both fields are set before queuing, so they already hold this upload's
                    // values when native code runs.
                    onUploadUrl = toUrl;
                    onUploadFileName = getFileName(fromFile);
                    // A final local is captured by the runnable. For example, fromFile
                    // ".../talkray/msg1.tmf" gives onUploadAudio("msg1", toUrl, 0).
                    final String fileName = getFileName(fromFile);
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            onUploadAudio(fileName, toUrl, 0);
                        }
                    });
                }

                /**
                 * Invoked when an error occurs during the file upload to the file server.
                 *
                 * @param file The local audio file.
                 * @param error The error reported by the file upload.
                 */
                @Override
                public void onAudioFileUploadFailure(String file, ArcError error) {
                    Log.d(TAG, "onAudioFileUploadFailure with error: "
                            +error.name());
                    onUploadFileName = getFileName(file);
                    final String fileName = getFileName(file);
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            // On failure native code gets an empty URL and -1, and onUploadUrl
                            // keeps its earlier value.
                            onUploadAudio(fileName, "", -1);
                        }
                    });
                }

                /**
                 * Invoked when an audio file is successfully downloaded from the file server.
                 *
                 * @param url The file source.
                 * @param filePath The downloaded target file.
                 */

                @Override
                public void onAudioFileDownloadSuccess(String url, String filePath) {
                    Log.d(TAG, "onAudioFileDownloadSuccess fromUrl: "
                            +url
                            +" toFile: "
                            +filePath);
                    onDownloadUrl = url;
                    onDownloadFileName = getFileName(filePath);
                    final String fileName = getFileName(filePath);
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            onDownloadAudio(fileName, url, 0);
                        }
                    });
                }

                /**
                 * Invoked when an error occurs during the file download from the file server.
                 *
                 * @param url The file source.
                 * @param file The downloaded target file.
                 * @param error The error reported by the file download.
                 * @param e The exception that caused the file download to fail.
                 */
                @Override
                public void onAudioFileDownloadFailure(String url, String file, ArcError error, Exception e) {

                    Log.d(TAG, "onAudioMessageReceiveFailure fromUrl : "
                            +url
                            +" toFile: "
                            +file
                            +" with error: "
                            +error.name());
                    // The target path came from downloadAudio, so the stripped name matches the
                    // strFileName native code passed in.
                    onDownloadUrl = url;
                    onDownloadFileName = getFileName(file);
                    final String fileName = getFileName(file);
                    // The SDK may supply no exception, so the stack trace is printed only when one
                    // exists.
                    if(e != null)
                        e.printStackTrace();
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            onDownloadAudio(fileName, url,-1);
                        }
                    });

                }
            };

            //Register event handler and initialize SDK.
            ArcVoice.getInstance().register(GameApp.getApp(), ARC_APP_ID, ARC_APP_CREDENTIALS, ARC_REGION, myUserId, eventHandler, audioFileDirectory, arcMessagingEventHandler);
            // Handles recorder events: recording start or failure, and playback end or failure.
            ArcVoice.AudioRecorderHandler audioRecordingHandler = new ArcVoice.AudioRecorderHandler(){
                @Override
                public void onAudioPlaybackFailed(String s, ArcError arcError) {
                    Log.d(TAG, "onAudioPlaybackFailed ,File: " + s + " with error: "+arcError.name());
                    onPlayingFileName = getFileName(s);
                    final String fileName = getFileName(s);
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            onPlayAudioFinished(fileName, -1);
                        }
                    });
                }

                @Override
                public void onAudioRecordingFailed(String s, ArcError arcError) {
                    Log.d(TAG, "onAudioRecordingFailed ,File: " + s + " ,with error: " + arcError.name());
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            // Reports the bare name saved by startRecordingAudio rather than the
                            // SDK's path argument s, so native code gets the same name it asked to
                            // record.
                            onStartRecord(currentRecordingFileName, -1);
                        }
                    });
                }

                @Override
                public void onAudioRecordingStartSuccess(String s) {
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            // Success is reported only once the SDK confirms the start, not when
                            // startRecordingAudio returns.
                            onStartRecord(currentRecordingFileName, 0);
                        }
                    });
                }

                @Override
                public void onAudioPlaybackFinished(String s, boolean done) {
                    Log.d(TAG,"audioPlaybackFinished");
                    onPlayingFileName = getFileName(s);
                    final String fileName = getFileName(s);
                    GameApp.mGLView.queueEvent(new Runnable() {
                        public void run() {
                            // The done flag is not passed on; native code gets 0 in both cases.
                            onPlayAudioFinished(fileName, 0);
                        }
                    });
                }
            };
            // Requested after register(), so the recorder belongs to the SDK instance just
            // registered.
            audioRecorder = ArcVoice.getInstance().getAudioRecorder(audioRecordingHandler);
            Log.d(TAG, "initTalkRay:" + myUserId);
        }
    }

    /**
     * The bare name is saved first, so both the -2 path here and the later recorder callbacks
     * report it. For example, "msg1" records to ".../talkray/msg1.tmf" with a companion
     * ".../talkray/msg1.pcm".
     */
    public static void startRecordingAudio(String strFileName)
    {
        currentRecordingFileName = strFileName;
        // With no SDK instance, native code gets onStartRecord(name, -2) and nothing is recorded.
        if(ArcVoice.getInstance() == null){
            GameApp.mGLView.queueEvent(new Runnable() {
                public void run() {
                    onStartRecord(currentRecordingFileName, -2);
                }
            });
        }
        else {
            Log.d(TAG, "startRecordingAudio,strFileName=" + strFileName);
            currentRecordingTMFFile = audioFileDirectory + "/" + strFileName + ".tmf";
            currentRecordingPCMFile = audioFileDirectory + "/" + strFileName + ".pcm";
            audioRecorder.startRecordingAudio(currentRecordingTMFFile, currentRecordingPCMFile);
            // A 100 ms vibration follows the start request, whether or not the SDK later reports
            // success.
            Vibrator vibrator = (Vibrator) GameApp.getApp().getSystemService(
                    Context.VIBRATOR_SERVICE);

            vibrator.vibrate(100);
            Log.d(TAG,"Vibrator 100 ms");
        }
    }
    public static void stopRecordingAudio()
    {
        // onStopRecord(0) is queued straight after the stop request instead of waiting for an SDK
        // event; with no instance, native code is told nothing.
        if(ArcVoice.getInstance() != null) {
            Log.d(TAG, "stopRecordingAudio");
            audioRecorder.stopRecordingAudio();
            GameApp.mGLView.queueEvent(new Runnable() {
                public void run() {
                    onStopRecord(0);
                }
            });
        }
    }
    public static void playAudioFile(String strFileName)
    {
        if(ArcVoice.getInstance() != null) {
            Log.d(TAG, "startPlayingAudioRecording,strFileName=" + strFileName);
            // Only the .tmf file is played. The outcome arrives through onAudioPlaybackFinished or
            // onAudioPlaybackFailed as the bare name.
            currentPlayingFile = audioFileDirectory + "/" + strFileName + ".tmf";
            audioRecorder.startPlayingAudioRecording(currentPlayingFile);
        }
    }
	
    public static void uploadRecordAudio(String strFileName)
    {
        if(ArcVoice.getInstance() != null) {
            Log.d(TAG, "uploadArcAudioFile,strFileName=" + strFileName);
            // The server URL comes back later through onAudioFileUploadSuccess, which calls
            // onUploadAudio(name, url, 0).
            currentUploadFile = audioFileDirectory + "/" + strFileName + ".tmf";
            ArcVoice.getInstance().uploadArcAudioFile(currentUploadFile);

        }
    }

    public static void downloadAudio(String strUrl, String strFileName)
    {
        if(ArcVoice.getInstance() != null) {
            Log.d(TAG, "downloadAudio,url=" + strUrl + ",strFileName=" + strFileName);
            // The download is saved as name + ".tmf" in the same directory, so
            // playAudioFile(strFileName) can play it once onDownloadAudio reports 0.
            currentDownloadFile = audioFileDirectory + "/" + strFileName + ".tmf";
            ArcVoice.getInstance().downloadArcAudioFile(strUrl, currentDownloadFile);
        }
    }

  /**
   * Strips the directory and the extension, e.g. "/x/talkray/msg1.tmf" gives "msg1". With no "/",
   * slash is -1 and the name starts at 0. The last "." must come after the last "/", or substring
   * throws.
   */
  public static String getFileName(String fileName) {
        int slash = fileName.lastIndexOf("/");
        int end = fileName.lastIndexOf(".");
        return fileName.substring(slash + 1, end);
    }
  /**
   * Removes the whole clip directory, including the directory itself; initTalkRay recreates it
   * right after calling this.
   */
  public static void cleanAllAudioFiles()
  {
      Log.d(TAG, "cleanAllAudioFiles");
      UpdateEngineActivity.RemoveDir(audioFileDirectory);
  }

  public static void cleanPCMFile(String strFileName)
   {
       // Deletes only the .pcm companion of a recording and leaves the .tmf clip in place.
       String strFile = audioFileDirectory + "/" + strFileName + ".pcm";
       Log.d(TAG, "cleanPCMFile" + strFile);
       UpdateEngineActivity.RemoveDir(strFile);
   }

  public static void cleanTMFFile(String strFileName)
  {
      // Deletes the .tmf clip that recording, playback, upload and download all use.
      String strFile = audioFileDirectory + "/" + strFileName + ".tmf";
      Log.d(TAG, "cleanPCMFile" + strFile);
      UpdateEngineActivity.RemoveDir(strFile);
  }
  /**
   * Scales the recorder's current input level to the caller's range and rounds up. For example,
   * nMaxValue 10 and level 0.42 give 4.2, which ceil makes 5; with no SDK instance the result is
   * 0.
   */
  public static int getVolume(int nMaxValue)
  {
      if(ArcVoice.getInstance() == null)
          return 0;
      double volume = audioRecorder.getCurrentRecordingVolume();
      int result = (int)Math.ceil(nMaxValue * volume);
      Log.d(TAG,"volume="+volume+",result="+result+",*="+nMaxValue * volume+",ceil="+Math.ceil(nMaxValue * volume));
      return result;
  }

    /**
     * Clamps volume to 0..1 before handing it to the SDK; 1.5 becomes 1.0 and -0.2 becomes 0.0.
     * Nothing happens without an SDK instance.
     */
    public static void setPlayBackVolume(float volume)
    {
        if(ArcVoice.getInstance() != null) {
            Log.d(TAG, "setPlayBackVolume get volume="+volume);
            if(volume > 1.0f)
                volume = 1.0f;
            if(volume < 0.0f)
                volume = 0.0f;
            Log.d(TAG, "setPlayBackVolume,set volume="+volume);
            audioRecorder.setAudioPlayVolume(volume);
        }
    }
    /**
     * Returns the ARC_SDK_VERSION constant held by this class.
     */
    public static int getTalkRayVersion() {
        return ARC_SDK_VERSION;
    }

    // 从这里进入c++层。
    private static native void onStartRecord(String file, int error);
    /**
     * These native callbacks are all invoked from runnables queued on GameApp.mGLView. They carry
     * 0 for success, -1 for an SDK failure, and, for onStartRecord only, -2 when no SDK instance
     * exists.
     */
    private static native void onStopRecord(int error);
    private static native void onPlayAudioFinished(String file, int error);
    private static native void onUploadAudio(String fileName, String url, int error);
    private static native void onDownloadAudio(String fileName, String url, int error);

}
