package ht.update.phoneupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import host.Device;
import ht.gg.lod.en.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the update tests share: an installed APK over 50 MB with a channel comment (made once), the
 * folder the update server serves, MainActivity started on the Device as StartApp starts it, and a
 * wait on its screen that keeps each screen it saw.
 */
abstract class UpdateRun {
	static final String CHANNEL = "{\"channelId\":\"gp01\"}";
	static File big;
	// CRC the app reads from the big APK (all but the comment, its length zeroed), and of the whole file
	static long bigCrc, bigFullCrc;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity activity;
	List<String> screens = new ArrayList<String>();
	int delayMs;
	boolean running;

	@Before
	public void makeBigApk() throws Exception {
		bigApk();
	}

	@After
	public void stopServers() {
		if (running)
			Device.stop();
	}

	static byte[] b(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] random(int size, int seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** The channel block ziputil reads: text, its length in 2 bytes, magic "CHNL". */
	static String channel(String text) {
		return text + (char) text.length() + "\0CHNL";
	}

	/** A zip of stored entries (name, bytes, ...) with comment, if not null. */
	static File zip(File file, String comment, Object... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry((String) entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
			if (comment != null)
				out.setComment(comment);
		}
		return file;
	}

	static File bigApk() throws Exception {
		if (big == null) {
			File apk = File.createTempFile("installed", ".apk");
			apk.deleteOnExit();
			zip(apk, channel(CHANNEL), "assets/a.txt", b("first"), "assets/b.bin", random(25000000, 1), "assets/c.bin",
					random(25000000, 2));
			byte[] all = Files.readAllBytes(apk.toPath());
			CRC32 crc = new CRC32();
			crc.update(all, 0, all.length - channel(CHANNEL).length() - 2);
			crc.update(new byte[2]);
			bigCrc = crc.getValue();
			crc.reset();
			crc.update(all);
			bigFullCrc = crc.getValue();
			big = apk;
		}
		return big;
	}

	static File smallApk() {
		return new File("target/robolectric/resources.ap_");
	}

	/** ver_android.json: mode, latest APK CRC, version 1.0.1, base APK base.apk of CRC 1. */
	static JSONObject ver(int mode, long apkCrc) throws Exception {
		return new JSONObject().put("UpdateMode", "" + mode).put("ServiceState", "1").put("BaseApkName", "base.apk")
				.put("BaseApkCRC", "1").put("ApkName", "full.apk").put("ApkCRC", "" + apkCrc).put("VerCode", "2")
				.put("VerName", "1.0.1").put("OrigCRC", new JSONArray()).put("OrigVer", new JSONArray());
	}

	/** [{key: value}], the shape of the lists and maps in ver_android.json. */
	static JSONArray pairs(String key, String value) throws Exception {
		return new JSONArray().put(new JSONObject().put(key, value));
	}

	/** A served folder: ver (none if null), loadingtext.json and the folder 1.0.1 for patches. */
	File served(Object ver) throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "1.0.1").mkdir();
		if (ver != null)
			Device.write(new File(dir, "ver_android.json"), ver.toString());
		Device.write(new File(dir, "loadingtext.json"), "{\"Count\":\"2\",\"1\":\"Tip one\",\"2\":\"Tip two\"}");
		return dir;
	}

	static File files(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** Starts MainActivity on a first run: no savepath.txt or down_android.dat yet. */
	void launch(File served, File apk, String... settings) throws Exception {
		stopServers();
		Device.prepare(served, apk.getAbsolutePath(), settings);
		Device.files.chunkDelayMs = delayMs;
		running = true;
		files("savepath.txt").delete();
		files("down_android.dat").delete();
		screens.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
	}

	/** Idles the main looper until done, keeping each screen seen; false after ms. */
	boolean until(BooleanSupplier done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(1)) {
			shadowOf(Looper.getMainLooper()).idle();
			String screen = Device.screen(activity);
			if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen))
				screens.add(screen);
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	boolean until(String text) throws Exception {
		return until(() -> Device.screen(activity).contains(text), 10000);
	}

	boolean saw(String text) {
		return screens.stream().anyMatch(s -> s.contains(text));
	}

	void click(int which) {
		((AlertDialog) Device.shownDialog()).getButton(which).performClick();
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
