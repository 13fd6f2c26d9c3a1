/*
 * Tests StatisticUtil's Flurry wrappers by reading what the FlurryAgent tag logged: session setup
 * around each event, the name prefixes for first-run and log-first events, exception and error
 * reports, the file of event names under artres, and the flurryEnable switch that silences them
 * all.
 */
package com.tortatix.mini.condor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.qh.R;
import com.tortatix.mini.condor.qh.condor;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatisticUtilTest {
	/** condor whose flurryEnable resource reads "360". */
	public static class FlurryOff extends condor {
		/**
		 * getUpdateResourceId resolves "R.string.flurryEnable" as class FlurryOff$string, field
		 * flurryEnable, so this nested class replaces the channel's resource with channel_id.
		 */
		public static class string {
			public static final int flurryEnable = R.string.channel_id;
		}

		protected Class<?> getUpdateResourceClass() {
			return FlurryOff.class;
		}
	}

	@Test
	public void eventsReachFlurryInsideASession() throws Exception {
		Launch.condor();
		// Clears what startup logged so only this event's entries are compared.
		ShadowLog.reset();
		StatisticUtil.flurryEvent("evA");
		// Each event opens and closes its own session.
		assertEquals(List.of("setCaptureUncaughtExceptions true", "setLogEnabled false",
				"setVersionName mini.condor.qh_1", "setContinueSessionMillis 300000", "onStartSession condor-flurry",
				"logEvent firstInstall_evA", "onEndSession"), Launch.logs("FlurryAgent"));

		ShadowLog.reset();
		// The logFirst prefix shows only on the first of two identical calls; the second logs
		// plain firstInstall_evB.
		StatisticUtil.flurryEvent("evB", true);
		StatisticUtil.flurryEvent("evB", true);
		StatisticUtil.flurryEvent("evC", Map.of("k", "v"));
		StatisticUtil.flurryEvent("evD", "k", "v", true);
		RuntimeException boom = new RuntimeException("boom");
		StatisticUtil.flurryEventException("desc", boom);
		StatisticUtil.flurryError("E1", "msg", boom);
		List<String> logs = Launch.logs("FlurryAgent");
		logs.removeIf(l -> !l.startsWith("logEvent") && !l.startsWith("onError"));
		// Map events without the flag get no prefix.
		assertEquals(List.of("logEvent firstInstall_logFirst_evB", "logEvent firstInstall_evB", "logEvent evC {k=v}",
				"logEvent firstInstall_logFirst_evD {k=v}"), logs.subList(0, 4));
		// The exception event names the calling test method as method.
		assertTrue(logs.get(4), logs.get(4).startsWith("logEvent JAVA_EXCEPTION {")
				&& logs.get(4).contains("method=eventsReachFlurryInsideASession")
				&& logs.get(4).contains("detail=boom") && logs.get(4).contains("description=desc"));
		assertEquals("onError E1 msg java.lang.RuntimeException: boom", logs.get(5));
	}

	@Test
	public void eventFileListsEachNameOnce() throws Exception {
		Launch.condor();
		StatisticUtil.flurryEvent("file1");
		StatisticUtil.flurryEvent("file2", true);
		StatisticUtil.flurryEvent("file1");
		StatisticUtil.flurryEvent("fileMap", Map.of("k", "v"));
		// A second start reuses the file; file1 and file2 still appear once each, and the map
		// event never.
		Launch.condor();
		StatisticUtil.flurryEvent("file2");
		StatisticUtil.flurryEvent("file3", "k", "v", false);
		List<String> lines = Files.readAllLines(
				new File(UpdateEngineActivity.getAssetsOutDir(), "artres/flurryEventFile.log").toPath());
		assertTrue(lines.containsAll(List.of("file1", "file2", "file3")));
		assertEquals(0, Collections.frequency(lines, "fileMap"));
		assertEquals(new HashSet<String>(lines).size(), lines.size());
	}

	@Test
	public void flurryEnableOffSilencesEveryCall() throws Exception {
		Launch.start(FlurryOff.class);
		ShadowLog.reset();
		StatisticUtil.flurryEvent("off1");
		StatisticUtil.flurryEvent("off2", true);
		StatisticUtil.flurryEventException("off3", new RuntimeException());
		StatisticUtil.flurryError("off4", "msg", null);
		assertEquals(List.of(), Launch.logs("FlurryAgent"));
		assertTrue(!new File(UpdateEngineActivity.getAssetsOutDir(), "artres").exists());
	}
}
