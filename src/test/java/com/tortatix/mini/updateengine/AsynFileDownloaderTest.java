/*
 * Runs AsynFileDownloader the way the native game does and checks the files it writes and the
 * notices it logs under the tag game. The native calls are InitUrlAndDestdir with a base URL and a
 * folder, then one DownloadOneFileAsyn per key, then StartDownload. Before each test, setup writes
 * a five-byte text file and a 10000-byte random file into the res folder of Launch.served. It also
 * calls Clear first, because the downloader's queue and pool are static and so outlive each test.
 */
package com.tortatix.mini.updateengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortatix.mini.Launch;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A batch download as the C++ game runs it. */
@RunWith(RobolectricTestRunner.class)
public class AsynFileDownloaderTest {
	File dest;
	byte[] big = new byte[10000];

	@Before
	public void start() throws Exception {
		Launch.condor();
		// Seed 2 gives the same 10000 bytes on every run, so the download can be compared byte for
		// byte.
		new Random(2).nextBytes(big);
		File res = new File(Launch.served, "res");
		Launch.file(res, "a.txt", "alpha".getBytes());
		Launch.file(res, "sub/b.bin", big);
		dest = new File(UpdateEngineActivity.getAssetsOutDir(), "res");
		AsynFileDownloader.Clear();
		AsynFileDownloader.InitUrlAndDestdir("http://127.0.0.1:18080/res/", dest.getPath());
	}

	/** What the game received once the batch completed. */
	static List<String> run(String... keys) throws Exception {
		ShadowLog.reset();
		for (String key : keys) {
			AsynFileDownloader.DownloadOneFileAsyn(key);
		}
		AsynFileDownloader.StartDownload();
		// StartDownload returns before the batch finishes. The wait matches on a prefix, so
		// nativeNotifyCompletedFailed also ends it when a batch fails.
		Launch.waitFor(() -> Launch.logs("game").stream().anyMatch(l -> l.startsWith("nativeNotifyCompleted")));
		Launch.gl();
		return Launch.logs("game");
	}

	/**
	 * Adds up the second space-separated field of every size notice for the key. For a.txt the
	 * total must be 5, the length of alpha, however the reads split the bytes.
	 */
	static int notified(List<String> game, String key) {
		int size = 0;
		for (String line : game) {
			if (line.startsWith("nativeNotifyDownSizeChanged ") && line.endsWith(" " + key)) {
				size += Integer.parseInt(line.split(" ")[1]);
			}
		}
		return size;
	}

	@Test
	public void downloadsABatch() throws Exception {
		List<String> game = run("a.txt", "sub/b.bin");
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(dest, "a.txt").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));
		assertTrue(game.containsAll(List.of("nativeNotifyDownFileSuc a.txt", "nativeNotifyDownFileSuc sub/b.bin")));
		assertEquals(5, notified(game, "a.txt"));
		assertEquals(10000, notified(game, "sub/b.bin"));
		// Completion is reported exactly once, and only after every per-file notice.
		assertEquals(1, Collections.frequency(game, "nativeNotifyCompleted"));
		assertEquals("nativeNotifyCompleted", game.get(game.size() - 1));
	}

	@Test
	public void aMissingFileFailsTheBatch() throws Exception {
		List<String> game = run("a.txt", "missing.txt");
		assertTrue(game.containsAll(List.of("nativeNotifyDownFileSuc a.txt", "nativeNotifyDownFileFail missing.txt")));
		// One missing key turns the final notice into nativeNotifyCompletedFailed even though
		// a.txt arrived. The failure is also written to update.log.
		assertEquals("nativeNotifyCompletedFailed", game.get(game.size() - 1));
		assertEquals(0, Collections.frequency(game, "nativeNotifyCompleted"));
		String log = new String(Files.readAllBytes(new File(UpdateEngineActivity.getAssetsOutDir(), "update.log").toPath()));
		assertTrue(log, log.contains("StartDownload onFailure") && log.contains("urlkey = missing.txt"));
	}

	@Test
	public void clearAndShutDownStartAfresh() throws Exception {
		// The failed batch leaves state behind, which Clear and ShutDown must then undo.
		run("missing.txt");
		AsynFileDownloader.DownloadOneFileAsyn("a.txt");
		AsynFileDownloader.Clear();
		assertTrue(AsynFileDownloader.m_DownloadList.isEmpty());
		ThreadPoolExecutor pool = AsynFileDownloader.m_ThreadPool;
		AsynFileDownloader.ShutDown();
		assertTrue(pool.isShutdown());
		// ShutDown stops the pool and drops the reference, yet the run below still completes, so a
		// pool is made again after ShutDown.
		assertNull(AsynFileDownloader.m_ThreadPool);

		List<String> game = run("a.txt");
		// A count of 1 shows that neither missing.txt from the failed batch nor the cleared a.txt
		// was carried into this batch.
		assertEquals(1, AsynFileDownloader.m_TotalCnt);
		assertEquals("nativeNotifyCompleted", game.get(game.size() - 1));
	}
}
