/*
 * Tests launch and the update check through what the screen shows, using UpdateRun's launch, until
 * and click. Each test serves a ver_android.json built by ver, or none, or broken text, over the
 * small or the 50 MB installed APK. It then waits for the game view or for a dialog's title and
 * message. Several launches fit in one test because launch stops the previous device and deletes
 * savepath.txt and down_android.dat first.
 */
package ht.update.phoneupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import host.Device;
import ht.gg.lod.en.HTSDK;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch and update check: each outcome of the check as the screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends UpdateRun {

	@Test
	public void launchShowsTheUpdateScreenThenTheGame() throws Exception {
		launch(served(null), smallApk());
		assertTrue(until("game view"));
		// By the time the game view is up, the latest dialog is the initialization progress
		// dialog, already dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Initialization data,Please Wait...", shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
	}

	@Test
	public void settingsAndVersionFilesOnSharedStorageAreNotRead() throws Exception {
		// Files on shared storage hold values that would stop the launch: a 99999999 needram and
		// ServiceState 0. Reaching the game view shows that neither file is read.
		external("Android/Data/ht.gg.lod.en/files").mkdirs();
		Device.write(external("Android/Data/verfile.ini"), "{\"needram\":\"99999999\"}");
		Device.write(external("Android/Data/ht.gg.lod.en/files/ver_android.json"), ver(0, 5).put("ServiceState", "0").toString());
		launch(served(ver(0, 5)), bigApk());
		assertTrue(until("game view"));
	}

	@Test
	public void launchStopsOnTooLittleRamOrNoNetwork() throws Exception {
		// The needram setting goes through Device.prepare, and the message repeats the value.
		launch(served(null), smallApk(), "needram", "99999999");
		assertTrue(until("Not enough memory. Please make sure that you have at least 99999999 M"));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the launch stops before any update check.
		shadowOf(network).setActiveNetworkInfo(null);
		launch(served(null), smallApk());
		assertTrue(until("NetworkError | Connection failure. Please try again."));
	}

	@Test
	public void theGameStartsWhenNothingIsToBeUpdated() throws Exception {
		// a small APK skips the check: no ver_android.json is served
		launch(served(null), smallApk());
		assertTrue(until("game view"));
		// Each config leaves nothing to update: IgnoreList names the installed 1.0.0,
		// IgnoreCRCList holds the whole-file CRC, mode 4 serves the installed CRC as ApkCRC, and
		// mode 0.
		Object[] configs = {ver(3, 5).put("IgnoreList", pairs("name", "1.0.0")),
				ver(3, 5).put("IgnoreCRCList", pairs("name", "" + bigFullCrc)), ver(4, bigCrc), ver(0, 5)};
		for (Object config : configs) {
			launch(served(config), bigApk());
			assertTrue(config.toString(), until("game view"));
		}
	}

	@Test
	public void maintenanceAndErrorsShowTheirDialogs() throws Exception {
		launch(served(ver(3, 5).put("ServiceState", "0")), bigApk());
		assertTrue(until("SysMessage | Server under maintenance. Please try again later."));
		// no ver_android.json: the server answers 404
		launch(served(null), bigApk());
		assertTrue(until("TIPS22 | Connection failure."));
		launch(served("{\"UpdateMode\": oops"), bigApk());
		// Malformed JSON gives TIPS11, while a missing file gives TIPS22.
		assertTrue(until("TIPS11 | Connection failure."));
	}

	@Test
	public void updateNoticeLaterStartsTheGameAndUpdateInstalls() throws Exception {
		File served = served(ver(3, 5).put("ShowNoticeList", pairs("name", "all"))
				.put("CRCPatchCRCMap", pairs(bigCrc + "-5", "patch.zip")));
		// The patch changes assets/a.txt and adds assets/c.txt, which must appear in the files
		// directory.
		zip(new File(served, "1.0.1/patch.zip"), null, "assets/a.txt", b("changed"), "assets/c.txt", b("added"));
		launch(served, bigApk());
		assertTrue(until("Software update | A new version is available"));
		// The positive button postpones the update: the game starts and no range is requested.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until("game view"));
		assertTrue(Device.files.ranges.isEmpty());

		launch(served, bigApk());
		assertTrue(until("Software update | A new version is available"));
		// The negative button runs the update: the patch is downloaded, unpacked and deleted, and
		// the saved LastApkCRCDark becomes 5, the served ApkCRC.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(until("game view"));
		assertArrayEquals(b("changed"), Files.readAllBytes(files("assets/a.txt").toPath()));
		assertArrayEquals(b("added"), Files.readAllBytes(files("assets/c.txt").toPath()));
		assertFalse(files("patch.zip").exists());
		VerifyCRC saved = new VerifyCRC();
		saved.LoadFromFile(files("down_android.dat").getPath());
		assertEquals(5, saved.GetCRC32FromPackage("LastApkCRCDark"));
	}

	@Test
	public void obbModeSendsAnOutdatedApkToThePlayStore() throws Exception {
		// Mode 5 with an ApkCRC of 5, unlike the big APK's CRC, sends the player to the Play
		// Store.
		launch(served(ver(5, 5)), bigApk());
		assertTrue(until("Go to Play Store and download it now!"));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(until(activity::isFinishing, 5000));
		assertEquals(HTSDK.PlayStoreDownloadAddress, started().getDataString());
	}
}
