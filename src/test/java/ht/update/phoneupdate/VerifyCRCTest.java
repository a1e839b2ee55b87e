package ht.update.phoneupdate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRC of a part of a file, its last two bytes (a zip comment length) taken as zero. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCRCTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void thePartCrcTakesPartsShorterThanABuffer() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), UpdateRun.random(40000, 3));
		for (int length : new int[] { 1000, 16384, 30000 }) {
			byte[] part = new byte[length];
			System.arraycopy(Files.readAllBytes(file.toPath()), 100, part, 0, length - 2);
			CRC32 crc = new CRC32();
			crc.update(part);
			assertEquals(crc.getValue(), VerifyCRC.GetCRC32Offsetex(file.getPath(), 100, length));
		}
	}
}
