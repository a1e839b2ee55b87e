package ht.update.phoneupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Device;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First-run copy: the APK's contents go to the data path before the game starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunCopyTest extends UpdateRun {

	@Test
	public void theFirstRunCopiesTheApkIntoTheDataPath() throws Exception {
		// the update check waits on the held server, so the copy starts only while the screen is watched
		delayMs = 60000;
		launch(served(ver(3, bigCrc)), big);
		Device.files.chunkDelayMs = 0;
		assertTrue(until("game view"));
		assertTrue(screens.toString(), saw("progress dialog: Processing data("));
		assertArrayEquals(b("first"), Files.readAllBytes(files("assets/a.txt").toPath()));
		assertEquals(25000000, files("assets/c.bin").length());
		VerifyCRC saved = new VerifyCRC();
		saved.LoadFromFile(files("down_android.dat").getPath());
		assertEquals(bigCrc, saved.GetCRC32FromPackage("LastApkCRCDark"));
	}

	@Test
	public void theSavedManifestLoadsBackWhole() throws Exception {
		VerifyCRC list = new VerifyCRC();
		list.AddCRC32ToPackage("LastApkCRCDark", bigCrc);
		list.AddCRC32ToPackage("assets/a.txt", 7);
		String dat = tmp.newFile().getPath();
		assertTrue(list.SaveToFile(dat));
		VerifyCRC saved = new VerifyCRC();
		assertTrue(saved.LoadFromFile(dat));
		assertEquals(bigCrc, saved.GetCRC32FromPackage("LastApkCRCDark"));
		assertEquals(7, saved.GetCRC32FromPackage("assets/a.txt"));
	}
}
