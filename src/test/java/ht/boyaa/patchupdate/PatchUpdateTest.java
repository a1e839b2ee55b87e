/*
 * Runs the bsdiff command, which must be on the path, to make a valid patch between two small
 * files. It then checks that PatchUpdate.bspatch returns non-zero for four inputs: that patch with
 * its first byte changed, the patch cut to its first 40 bytes, a patch file that does not exist
 * and an old file that does not exist.
 */
package ht.boyaa.patchupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bspatch library on what the install modes must not take for a patched file. */
@RunWith(RobolectricTestRunner.class)
public class PatchUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bspatchFailsOnABadPatchOrAMissingFile() throws Exception {
		File old = tmp.newFile(), neu = tmp.newFile(), patch = tmp.newFile(), out = tmp.newFile();
		Files.write(old.toPath(), "the old file, version one".getBytes());
		Files.write(neu.toPath(), "the new file, version two, a bit longer".getBytes());
		// waitFor returns the process exit status; 0 means bsdiff wrote the patch.
		assertEquals(0, new ProcessBuilder("bsdiff", old.getPath(), neu.getPath(), patch.getPath()).start().waitFor());
		byte[] good = Files.readAllBytes(patch.toPath());
		byte[] badMagic = good.clone();
		// Only the first byte differs from the good patch.
		badMagic[0] = 'X';
		File bad = tmp.newFile(), cut = tmp.newFile();
		Files.write(bad.toPath(), badMagic);
		// Keeps the first 40 bytes, so the patch ends early.
		Files.write(cut.toPath(), Arrays.copyOf(good, 40));
		assertNotEquals(0, PatchUpdate.bspatch(old.getPath(), out.getPath(), bad.getPath()));
		assertNotEquals(0, PatchUpdate.bspatch(old.getPath(), out.getPath(), cut.getPath()));
		assertNotEquals(0, PatchUpdate.bspatch(old.getPath(), out.getPath(), new File(tmp.getRoot(), "none").getPath()));
		assertNotEquals(0, PatchUpdate.bspatch(new File(tmp.getRoot(), "none").getPath(), out.getPath(), patch.getPath()));
	}
}
