/*
 * Tests NativeCrashManager's update log and crash-dump uploads end to end against the stub server
 * Launch starts, which saves each posted body under Launch.served. Files are placed in the game
 * data folder and the crashes folder, then each test checks what was posted and what was removed
 * locally.
 */
package com.tortatix.mini.condor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortatix.mini.Launch;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashManagerTest {
	File data;

	@Before
	public void start() throws Exception {
		Launch.condor();
		data = new File(UpdateEngineActivity.getAssetsOutDir());
	}

	/**
	 * Polls until the server has saved the body, then decodes it as ISO-8859-1, which maps each
	 * byte to one char, so binary zip content can be searched with contains.
	 */
	static String received(String path) throws Exception {
		File body = new File(Launch.served, path);
		Launch.waitFor(body::isFile);
		return new String(Files.readAllBytes(body.toPath()), "ISO-8859-1");
	}

	@Test
	public void updateLogAndIpAddress() throws Exception {
		File log = Launch.file(data, "update.log", "old\n".getBytes());
		// Creating the log truncates the existing one, here from four bytes to zero.
		NativeCrashManager.createUpdateLogFile();
		assertEquals(0, log.length());
		NativeCrashManager.SDXLLog("first");
		NativeCrashManager.LogUpdateIPAddress("http://127.0.0.1:18080/x");
		// This host cannot be resolved, so nothing is added and the log keeps its two lines;
		// GetIPAddress answers "" in that case.
		NativeCrashManager.LogUpdateIPAddress("http://no-such-host.invalid/x");
		assertEquals(List.of("first", "ip address = 127.0.0.1"), Files.readAllLines(log.toPath()));
		assertEquals("127.0.0.1", NativeCrashManager.GetIPAddress("http://localhost:18080/x"));
		assertEquals("", NativeCrashManager.GetIPAddress("http://no-such-host.invalid/x"));
	}

	@Test
	public void uploadsTheUpdateLog() throws Exception {
		NativeCrashManager.createUpdateLogFile();
		NativeCrashManager.SDXLLog("download failed: a.txt");
		// Deleting the old body makes received wait for this upload rather than an earlier one.
		new File(Launch.served, "upload/update").delete();
		NativeCrashManager.handleUpdateFiles();
		String body = received("upload/update");
		assertTrue(body.contains("name=\"upload\"; filename=\"com.tortatix.mini.condor.qh.1.update.log\""));
		assertTrue(body.contains("download failed: a.txt\n"));
		assertTrue(body.contains("name=\"AppVersion\""));
		// The log is deleted once uploaded.
		assertFalse(new File(data, "update.log").exists());
	}

	@Test
	public void uploadsCrashDumps() throws Exception {
		String cache = NativeCrashManager.getCacheDir();
		File zip = new File(cache, "com.tortatix.mini.condor.qh_1.zip");
		NativeCrashManager.UpLoadSDCrash();
		// With no dumps, no zip is built.
		assertFalse(zip.exists());

		Launch.file(new File(NativeCrashManager.getCrashesDir()), "a.dmp", "dump".getBytes());
		Launch.file(data, "sdxl_ct.log", "ct".getBytes());
		new File(Launch.served, "upload/crash").delete();
		NativeCrashManager.UpLoadSDCrash();
		List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		Collections.sort(entries);
		assertEquals(List.of("a.dmp", "deviceinfo.txt", "sdxl_ct.log"), entries);
		// The upload bundles the dump, a device info file and sdxl_ct.log, then empties the
		// crashes folder.
		assertEquals(0, new File(NativeCrashManager.getCrashesDir()).list().length);
		String body = received("upload/crash");
		assertTrue(body.contains("filename=\"com.tortatix.mini.condor.qh_1.zip\""));
		assertTrue(body.contains(new String(Files.readAllBytes(zip.toPath()), "ISO-8859-1")));
	}
}
