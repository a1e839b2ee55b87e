package ht.update.phoneupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install by mode (3 CrcPackage is installed in UpdateCheckTest and PatchDownloadTest). */
@RunWith(RobolectricTestRunner.class)
public class InstallModesTest extends UpdateRun {

	static void bsdiff(File old, File neu, File patch) throws Exception {
		assertEquals(0, new ProcessBuilder("bsdiff", old.getPath(), neu.getPath(), patch.getPath()).start().waitFor());
	}

	static long crc(File file) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		return crc.getValue();
	}

	/** The APK's first MB as the old file: its patch makes the same new file from the whole APK. */
	File firstMb() throws Exception {
		File old = tmp.newFile();
		Files.write(old.toPath(), Arrays.copyOf(Files.readAllBytes(big.toPath()), 1 << 20));
		return old;
	}

	@Test
	public void bsApkPatchesTheApkKeepsItsChannelAndOpensTheInstaller() throws Exception {
		// bsdiff over all 50 MB takes most of a minute; its patch against the APK's first MB reads old
		// bytes only there, so it makes the same new file from the whole APK
		File neu = zip(tmp.newFile(), null, "assets/a.txt", b("second"), "assets/b.txt", b("new"));
		File served = served(ver(4, crc(neu)).put("CRCPatchCRCMap", pairs(bigCrc + "-" + crc(neu), "bs.patch")));
		bsdiff(firstMb(), neu, new File(served, "1.0.1/bs.patch"));
		launch(served, big);
		assertTrue(until(activity::isFinishing, 10000));
		File merged = external("Android/Data/ht.gg.lod.en/ht.gg.lod.en.apk");
		Intent installer = started();
		assertEquals(merged.getPath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// the new APK with the installed one's channel block as its zip comment
		byte[] apk = Files.readAllBytes(neu.toPath()), comment = channel(CHANNEL).getBytes(StandardCharsets.UTF_8);
		byte[] expected = Arrays.copyOf(apk, apk.length + comment.length);
		expected[apk.length - 2] = (byte) comment.length;
		System.arraycopy(comment, 0, expected, apk.length, comment.length);
		assertArrayEquals(expected, Files.readAllBytes(merged.toPath()));
	}

	@Test
	public void aPatchThatFailsOrMakesAnotherApkIsNotInstalled() throws Exception {
		File neu = zip(tmp.newFile(), null, "assets/a.txt", b("second"));
		File served = served(ver(4, crc(neu)).put("CRCPatchCRCMap", pairs(bigCrc + "-" + crc(neu), "bs.patch")));
		Device.write(new File(served, "1.0.1/bs.patch"), "not a patch");
		launch(served, big);
		assertTrue(until("Connection failure. Please try again"));
		// a patch that makes an APK of another CRC than ApkCRC
		served = served(ver(4, 6).put("CRCPatchCRCMap", pairs(bigCrc + "-6", "bs.patch")));
		bsdiff(firstMb(), neu, new File(served, "1.0.1/bs.patch"));
		launch(served, big);
		assertTrue(until("Connection failure. Please try again"));
		assertNull(started());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void apkModeDownloadsTheBaseApkAndOpensTheInstaller() throws Exception {
		File base = zip(tmp.newFile(), null, "assets/a.txt", b("base"));
		File served = served(ver(2, 5).put("BaseApkCRC", "" + crc(base)));
		Files.copy(base.toPath(), new File(served, "base.apk").toPath());
		launch(served, big);
		assertTrue(until(activity::isFinishing, 10000));
		assertEquals(files("base.apk").getPath(), started().getData().getPath());
		assertArrayEquals(Files.readAllBytes(base.toPath()), Files.readAllBytes(files("base.apk").toPath()));
	}

	@Test
	public void obbModePatchesTheObbOrTakesTheFullFileThenStartsTheGame() throws Exception {
		File obb = external("Android/obb/ht.gg.lod.en/main.1.ht.gg.lod.en.obb");
		obb.getParentFile().mkdirs();
		byte[] old = random(200000, 3), patched = old.clone(), full = random(150000, 4);
		patched[1000] ^= 1;
		File neu = tmp.newFile();
		Files.write(obb.toPath(), old);
		Files.write(neu.toPath(), patched);
		File served = served(ver(5, bigCrc).put("ObbCRC", "" + crc(neu)).put("ObbName", "full.obb")
				.put("CRCPatchCRCMap", pairs(crc(obb) + "-" + crc(neu), "obb.patch")));
		bsdiff(obb, neu, new File(served, "1.0.1/obb.patch"));
		launch(served, big);
		assertTrue(until("game view"));
		assertArrayEquals(patched, Files.readAllBytes(obb.toPath()));

		// no patch from this OBB to the next one: the full file is downloaded
		Files.write(neu.toPath(), full);
		served = served(ver(5, bigCrc).put("ObbCRC", "" + crc(neu)).put("ObbName", "full.obb"));
		Files.write(new File(served, "full.obb").toPath(), full);
		launch(served, big);
		assertTrue(until("game view"));
		assertArrayEquals(full, Files.readAllBytes(obb.toPath()));
		assertEquals(Arrays.asList(obb.getName()), Arrays.asList(obb.getParentFile().list()));

		// a patch that fails keeps the OBB there was
		served = served(ver(5, bigCrc).put("ObbCRC", "79").put("ObbName", "full.obb")
				.put("CRCPatchCRCMap", pairs(crc(obb) + "-79", "obb.patch")));
		Device.write(new File(served, "1.0.1/obb.patch"), "not a patch");
		launch(served, big);
		assertTrue(until("Connection failure. Please try again"));
		assertArrayEquals(full, Files.readAllBytes(obb.toPath()));
	}
}
