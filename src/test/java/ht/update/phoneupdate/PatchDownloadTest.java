/*
 * Tests resuming a two-part ranged download of patch.zip. stopped serves the patch and writes a
 * half-finished local copy: part 1 up to a saved count and the first 16 KB of part 2, with the
 * counts in patch.zip1.txt and patch.zip2.txt. The tests read the Range requests the server logged
 * to check that each part resumes from its count, that a failed range is asked for once more, and
 * that a second failure shows the error dialog with the records kept. UpdateServer.failing is
 * static, so it is cleared after each test.
 */
package ht.update.phoneupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import host.Device;
import host.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Patch download: two ranged parts resumed from their saved counts, progress and loading texts, errors. */
@RunWith(RobolectricTestRunner.class)
public class PatchDownloadTest extends UpdateRun {

	@Test
	public void aDownloadResumesFromItsSavedPartsShowingProgress() throws Exception {
		byte[] payload = random(400000, 2);
		File served = stopped(payload, false);
		// 800 ms per chunk slows the download enough for loading texts and progress to appear on
		// screen.
		delayMs = 800;
		launch(served, big);
		// the loading texts take turns every 5 s
		assertTrue(until(() -> saw("label: Tip one"), 15000));
		// Dropping the delay lets the rest finish within the 10 s that until(String) waits.
		Device.files.chunkDelayMs = 0;
		assertTrue(until("game view"));
		// Part 1 resumes at 49152 and ends at half - 1, and part 2 starts at half + 16384 and ends
		// at patch.length. For a 400,100-byte patch, half is 200,050 and the second range is
		// bytes=216434-400100.
		assertTrue(Device.files.ranges.containsAll(Arrays.asList("patch.zip bytes=49152-" + (half - 1),
				"patch.zip bytes=" + (half + 16384) + "-" + patch.length)));
		// The total is shown in MB with two decimals; for example, 400,100 bytes / 1,048,576 shows
		// as 0.38MB.
		assertTrue(saw(String.format("MB/%.2fMB)", patch.length / 1024f / 1024f)));
		assertArrayEquals(payload, Files.readAllBytes(files("p.bin").toPath()));
		// The count file of a part is removed once the download completes.
		assertFalse(files("patch.zip1.txt").exists());
	}

	@Test
	public void aDownloadThatCannotConnectShowsTheErrorDialog() throws Exception {
		// A ShowNoticeList entry of "all" brings up the update notice, so the server can be
		// stopped before the download starts.
		launch(served(ver(3, 5).put("ShowNoticeList", pairs("name", "all"))), big);
		assertTrue(until("A new version is available"));
		Device.files.stop();
		// The negative button is the one that starts the update.
		click(DialogInterface.BUTTON_NEGATIVE);
		// the size request fails, so the file is taken as missing
		assertTrue(until("TIPS5 | Connection failure."));
	}

	byte[] patch;
	int half;

	@After
	public void failNoMore() {
		UpdateServer.failing.clear();
	}

	/** Serves patch.zip of p.bin, and a download of it stopped after 48 KB (or all) of part 1 and 16 KB of part 2. */
	File stopped(byte[] payload, boolean whole1) throws Exception {
		File served = served(ver(3, 5).put("CRCPatchCRCMap", pairs(bigCrc + "-5", "patch.zip")));
		patch = Files.readAllBytes(zip(new File(served, "1.0.1/patch.zip"), null, "p.bin", payload).toPath());
		half = patch.length / 2;
		int done1 = whole1 ? half : 49152;
		// The local file has the patch's full length, and the bytes not yet fetched are zero, so
		// each part is written at its own offset.
		byte[] part = new byte[patch.length];
		System.arraycopy(patch, 0, part, 0, done1);
		System.arraycopy(patch, half, part, half, 16384);
		Files.write(files("patch.zip").toPath(), part);
		Device.write(files("patch.zip1.txt"), "" + done1);
		Device.write(files("patch.zip2.txt"), "16384");
		return served;
	}

	@Test
	public void aResumedPartThatFailsOnceIsAskedAgainFromItsSavedCount() throws Exception {
		byte[] payload = random(400000, 3);
		File served = stopped(payload, false);
		String second = "patch.zip bytes=" + (half + 16384) + "-" + patch.length;
		// The server fails this exact range request once, so the resume is asked for again.
		UpdateServer.failing.add(second);
		launch(served, big);
		assertTrue(until("game view"));
		// Both requests start at the saved count, not where the failed answer stopped.
		assertEquals(2, Collections.frequency(Device.files.ranges, second));
		assertArrayEquals(payload, Files.readAllBytes(files("p.bin").toPath()));
	}

	@Test
	public void aResumeAsksNothingMoreOfAPartSavedWhole() throws Exception {
		byte[] payload = random(400000, 5);
		launch(stopped(payload, true), big);
		assertTrue(until("game view"));
		// Part 1's count equals half, so only part 2 is requested.
		assertEquals(Arrays.asList("patch.zip bytes=" + (half + 16384) + "-" + patch.length), Device.files.ranges);
		assertArrayEquals(payload, Files.readAllBytes(files("p.bin").toPath()));
	}

	@Test
	public void aPartThatFailsOnItsRetryTooShowsTheErrorDialogKeepingTheRecords() throws Exception {
		File served = stopped(random(400000, 4), false);
		String second = "patch.zip bytes=" + (half + 16384) + "-" + patch.length;
		// Two entries make both the first try and the retry fail.
		UpdateServer.failing.addAll(Arrays.asList(second, second));
		launch(served, big);
		assertTrue(until("TIPS6 | Connection failure."));
		assertFalse(saw("game view"));
		assertFalse(files("p.bin").exists());
		assertTrue(files("patch.zip1.txt").exists());
		// Part 2's count is still 16384, so a later launch resumes from the same place.
		assertEquals("16384", new String(Files.readAllBytes(files("patch.zip2.txt").toPath())));
	}
}
