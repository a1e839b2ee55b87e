/*
 * Tests Downloader alone against a local UpdateServer serving two small JSON files, saving them
 * under PhoneUpdate.GlobalDataPath. The callback records only the success-with-path and failure
 * calls, in arrival order. fetch calls DownloadFileI for each name in turn on one daemon thread
 * and waits at most 10 s, so a hung download fails the assertions instead of blocking the run.
 */
package ht.update.phoneupdate;

import static org.junit.Assert.assertEquals;

import host.Device;
import host.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Update check: the queued downloader PhoneUpdate fetches files with, and what it tells the callback. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	UpdateServer server;
	Downloader downloader = new Downloader();
	/**
	 * The list is synchronized because the fetch thread writes it through the callback while the
	 * test thread reads it.
	 */
	List<String> told = Collections.synchronizedList(new ArrayList<String>());
	DownloadCallback callback = new DownloadCallback() {
		public void OnDownloadFailed(String file, String path) {
			told.add("failed " + file);
		}

		// The timing and progress callbacks are left empty, so they never show up in told.
		public void OnDownloadSucceeded(String file, long ns, int kbps, int kb) {
		}

		public void OnDownloading(String file, int len, int total) {
		}

		public void OnDownloadSucceeded(String file, String path) {
			told.add("got " + file);
		}
	};

	@Before
	public void serve() throws Exception {
		File served = tmp.newFolder();
		Device.write(new File(served, "ver_android.json"), "{\"UpdateMode\":\"3\"}");
		Device.write(new File(served, "loadingtext.json"), "{\"Count\":\"0\"}");
		server = new UpdateServer(served);
		// The trailing slash matters because saved appends the file name directly.
		PhoneUpdate.GlobalDataPath = tmp.newFolder().getPath() + "/";
		// Only the server URL is given; the other arguments are null or 0.
		downloader.Init(server.url(), null, null, null, 0);
	}

	@After
	public void stop() {
		downloader.Release();
		server.stop();
	}

	/** Downloads the files one blocking call after the other, as PhoneUpdate.DownloadFileI does; gives up after 10 s. */
	void fetch(String... names) throws Exception {
		Thread caller = new Thread(() -> {
			for (String name : names)
				downloader.DownloadFileI(name, name, callback);
		});
		// As a daemon, a thread still blocked after the 10 s join cannot keep the JVM alive.
		caller.setDaemon(true);
		caller.start();
		caller.join(10000);
	}

	static String saved(String name) throws Exception {
		return new String(Files.readAllBytes(new File(PhoneUpdate.GlobalDataPath + name).toPath()), "UTF-8");
	}

	@Test
	public void eachBlockingDownloadWaitsForItsOwnFile() throws Exception {
		// A 200 ms delay per chunk keeps each answer slow. A call that returned before its file
		// was written would then let the second download start early and break the expected order
		// or content.
		server.chunkDelayMs = 200;
		fetch("ver_android.json", "loadingtext.json");
		assertEquals("{\"Count\":\"0\"}", saved("loadingtext.json"));
		assertEquals("[got ver_android.json, got loadingtext.json]", told.toString());
	}

	@Test
	public void aChunkedAnswerIsKeptWholeAndALostServerIsAFailure() throws Exception {
		// The answer is sent chunked, with no length known up front, and must still be saved
		// whole.
		server.chunked = true;
		fetch("ver_android.json");
		assertEquals("{\"UpdateMode\":\"3\"}", saved("ver_android.json"));
		// Once the server is stopped, the next download is reported through OnDownloadFailed.
		server.stop();
		fetch("loadingtext.json");
		assertEquals("[got ver_android.json, failed loadingtext.json]", told.toString());
	}
}
