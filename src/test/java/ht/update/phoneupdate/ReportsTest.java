/*
 * Tests the two reports the game posts to the update server: a crash report from the installed
 * uncaught-exception handler, and a hardware report. Both launch the small APK, which reaches the
 * game view without an update check. Each test then reads what Device.files recorded.
 */
package ht.update.phoneupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import host.Device;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash report and hardware report, posted to the report endpoints verfile.ini names. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends UpdateRun {

	@Test
	public void aCrashOnAWorkerThreadIsReportedThenHandedOn() throws Exception {
		launch(served(null), smallApk());
		assertTrue(until("game view"));
		Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler's saved previous handler is swapped for a recording one through reflection.
		// This keeps the crash away from the real default, and finally puts the original back.
		Field previous = CrashHandler.class.getDeclaredField("mSystemDefaultUncaughtExceptionHandler");
		previous.setAccessible(true);
		Object saved = previous.get(crashHandler);
		List<Throwable> handedOn = new ArrayList<Throwable>();
		previous.set(crashHandler, (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("worker failed");
			});
			worker.start();
			// The uncaught handler runs on the dying thread before it ends, so after join both the
			// report and the handed-on exception exist.
			worker.join();
		} finally {
			previous.set(crashHandler, saved);
		}
		assertEquals("worker failed", handedOn.get(0).getMessage());
		JSONObject report = new JSONObject(Device.files.exceptionReports.get(0));
		assertEquals("1.0.0", report.getString("apkVer"));
		// uncaughtException holds the stack trace gzipped, then Base64-encoded.
		byte[] gzip = Base64.decode(report.getString("uncaughtException"), Base64.DEFAULT);
		String trace = new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes());
		assertTrue(trace.startsWith("java.lang.IllegalStateException: worker failed"));
	}

	@Test
	public void theHardwareReportTellsDeviceRamAndGl() throws Exception {
		launch(served(null), smallApk());
		assertTrue(until("game view"));
		// The GL strings set here are the ones the report must carry.
		activity.setGLRender("OpenGL ES 3.2", "Renderer R", "Vendor V", "");
		PhoneUpdate.ReportHardwareInfo();
		assertTrue(until(() -> Device.files.hardwareReports.stream().anyMatch(r -> r.contains("Vendor V")), 5000));
		// Filtering on "Vendor V" skips any hardware report posted before the GL strings were set.
		JSONObject report = new JSONObject(Device.files.hardwareReports.stream().filter(r -> r.contains("Vendor V")).findFirst().get());
		assertEquals("robolectric", report.getString("deviceModel"));
		assertEquals(4096, report.getLong("ram"));
		assertEquals("OpenGL ES 3.2", report.getString("glVersion"));
		assertEquals("Renderer R", report.getString("glRenderer"));
	}
}
