package ht.update.phoneupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The zip comment rules the APK CRC and the BSApk channel copy rest on, for APKs without a channel. */
@RunWith(RobolectricTestRunner.class)
public class ziputilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aZipWithoutAChannelCommentHasNoChannel() throws Exception {
		String plain = UpdateRun.zip(tmp.newFile(), null, "a.txt", UpdateRun.b("a")).getPath();
		assertEquals(-1, ziputil.extractZipCommentLength(plain));
		assertNull(ziputil.extractZipCommentStruct(plain));
		String noted = UpdateRun.zip(tmp.newFile(), "a note", "a.txt", UpdateRun.b("a")).getPath();
		assertEquals(6, ziputil.extractZipCommentLength(noted));
		assertNull(ziputil.extractZipCommentStruct(noted));
	}
}
