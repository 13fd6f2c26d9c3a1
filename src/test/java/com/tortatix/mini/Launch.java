package com.tortatix.mini;

import static org.junit.Assert.assertTrue;

import com.tortatix.mini.condor.GameApp;
import com.tortatix.mini.condor.qh.condor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Shared test helper: the stub server, condor's start, and waiting for the GL and other threads. */
public final class Launch {
	/** The folder the stub server on 127.0.0.1:18080 serves, as the app's resources expect. */
	public static File served;

	public static synchronized void server() throws Exception {
		if (served == null) {
			served = Files.createTempDirectory("served").toFile();
			StubServer.start(18080, served);
		}
	}

	/** Starts condor as the launcher does, and waits for its version check to end. */
	public static ActivityController<condor> condor() throws Exception {
		return start(condor.class);
	}

	public static <T extends condor> ActivityController<T> start(Class<T> activity) throws Exception {
		server();
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("AppUpdateCheck")) {
				t.join(30000);
			}
		}
		return controller;
	}

	/** Waits until the GL thread has run all that was queued before. */
	public static void gl() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		GameApp.mGLView.queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What was logged under a tag; "game" holds what the native game received. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static File file(File dir, String name, byte[] bytes) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}
}
