/*
 * Runs TalkRayManager the way the native game does and checks two logs: what reached the game
 * under the tag game, and what the voice SDK was asked under ArcVoice. Uploads and downloads go to
 * the local file server. The audio folder and user id live in static fields, so setup resets both
 * before each test. Results for the game pass through the GL view's event queue, which is why
 * tests wait on the game log or drain it with Launch.gl.
 */
package com.tortatix.mini.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.talkray.arcvoice.ArcVoice;
import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice messages as the C++ game drives them. */
@RunWith(RobolectricTestRunner.class)
public class TalkRayManagerTest {
	File dir;

	@Before
	public void start() throws Exception {
		Launch.condor();
		// Fixed when the class was first loaded, in an earlier test's folder.
		TalkRayManager.audioFileDirectory = UpdateEngineActivity.getAssetsOutDir() + "/talkray";
		// An empty id makes the first initTalkRay of each test count as a change of user, and a
		// change of user empties the folder.
		TalkRayManager.myUserId = "";
		dir = new File(TalkRayManager.audioFileDirectory);
	}

	static void gameGets(String line) throws Exception {
		Launch.waitFor(() -> Launch.logs("game").contains(line));
	}

	/** Waits until the voice SDK has reported this many upload and download results. */
	static void results(long count) throws Exception {
		// Counts the TalkRayManager log lines that start with onAudio. The wait ends only when the
		// count is exactly equal, not when it is at least this many.
		Launch.waitFor(() -> Launch.logs(TalkRayManager.TAG).stream().filter(m -> m.startsWith("onAudio")).count() == count);
	}

	@Test
	public void initStartsAfreshForANewUser() throws Exception {
		// The file survives a second init with the same user but is deleted by a switch to u2.
		File old = Launch.file(dir, "old.tmf", new byte[1]);
		TalkRayManager.initTalkRay("u1");
		assertTrue(dir.isDirectory());
		assertFalse(old.exists());
		// register receives the app id, region, user and the audio folder path.
		assertTrue(Launch.logs("ArcVoice").contains("register YOUR_ARC_APP_ID BEIJING u1 " + dir.getPath()));
		File kept = Launch.file(dir, "kept.tmf", new byte[1]);
		TalkRayManager.initTalkRay("u1");
		assertTrue(kept.exists());
		TalkRayManager.initTalkRay("u2");
		assertFalse(kept.exists());
	}

	@Test
	public void recordsAndPlays() throws Exception {
		TalkRayManager.initTalkRay("u1");
		ArcVoice.microphoneLevel = 0.31;
		TalkRayManager.startRecordingAudio("msg1");
		assertTrue(new File(dir, "msg1.tmf").isFile() && new File(dir, "msg1.pcm").isFile());
		Vibrator vibrator = (Vibrator) GameApp.getApp().getSystemService(Context.VIBRATOR_SERVICE);
		// Starting a recording vibrates for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		// A level of 0.31 at scale 10 reads as 4 while recording. It reads 0 once stopped, because
		// the recorder reports its level only while recording.
		assertEquals(4, TalkRayManager.getVolume(10));
		TalkRayManager.stopRecordingAudio();
		assertEquals(0, TalkRayManager.getVolume(10));
		TalkRayManager.playAudioFile("msg1");
		TalkRayManager.playAudioFile("nothere");
		Launch.gl();
		// Playing a missing file gives status -1 rather than an error. subList skips the first
		// game line.
		assertEquals(List.of("onStartRecord msg1 0", "onStopRecord 0", "onPlayAudioFinished msg1 0",
				"onPlayAudioFinished nothere -1"), Launch.logs("game").subList(1, 5));
	}

	@Test
	public void uploadsAndDownloads() throws Exception {
		TalkRayManager.initTalkRay("u1");
		byte[] voice = "tmf-bytes".getBytes();
		Launch.file(dir, "msg1.tmf", voice);
		String url = "http://127.0.0.1:18080/voice/u1/msg1.tmf";
		// The GL thread is held until every result is in, so each must keep its own names.
		Semaphore gl = new Semaphore(0);
		GameApp.mGLView.queueEvent(gl::acquireUninterruptibly);
		TalkRayManager.uploadRecordAudio("msg1");
		TalkRayManager.uploadRecordAudio("nothere");
		// These callbacks arrive on SDK threads while the game side is still held on the GL queue.
		results(2);
		assertArrayEquals(voice, Files.readAllBytes(new File(Launch.served, "voice/u1/msg1.tmf").toPath()));
		TalkRayManager.downloadAudio(url, "msg2");
		TalkRayManager.downloadAudio(url + "x", "msg3");
		results(4);
		gl.release();
		gameGets("onUploadAudio msg1 " + url + " 0");
		// A failed upload reaches the game with an empty URL, hence the two spaces, and status -1.
		gameGets("onUploadAudio nothere  -1");
		gameGets("onDownloadAudio msg2 " + url + " 0");
		// A failed download still passes its URL on to the game.
		gameGets("onDownloadAudio msg3 " + url + "x -1");
		assertArrayEquals(voice, Files.readAllBytes(new File(dir, "msg2.tmf").toPath()));
	}

	@Test
	public void cleansAndSetsVolume() throws Exception {
		TalkRayManager.initTalkRay("u1");
		TalkRayManager.startRecordingAudio("msg1");
		TalkRayManager.cleanPCMFile("msg1");
		assertFalse(new File(dir, "msg1.pcm").exists());
		assertTrue(new File(dir, "msg1.tmf").exists());
		TalkRayManager.cleanTMFFile("msg1");
		assertFalse(new File(dir, "msg1.tmf").exists());
		TalkRayManager.cleanAllAudioFiles();
		// cleanAllAudioFiles removes the folder itself, not just its files.
		assertFalse(dir.exists());
		TalkRayManager.setPlayBackVolume(1.5f);
		TalkRayManager.setPlayBackVolume(-0.2f);
		TalkRayManager.setPlayBackVolume(0.5f);
		// Volumes are clamped to 0..1 before reaching the SDK: 1.5 becomes 1.0 and -0.2 becomes
		// 0.0.
		assertEquals(List.of("setAudioPlayVolume 1.0", "setAudioPlayVolume 0.0", "setAudioPlayVolume 0.5"),
				Launch.logs("ArcVoice").subList(1, 4));
		assertEquals(TalkRayManager.ARC_SDK_VERSION, TalkRayManager.getTalkRayVersion());
	}
}
