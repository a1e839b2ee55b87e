/*
 * Calls the device-facing methods the game uses and checks their answers against Robolectric's
 * shadows: phone id, network operator and type, package and channel, running processes, memory,
 * APK CRCs, time, URL opening, clipboard, debug flag, controller and GL info. The start sets one
 * running process named "com.cheat.tool", so process queries have a known answer. Other tests
 * cover the zero answers, the advertising id fetched in the background, and attribution events
 * recorded by AppsFlyerLib.
 */
package ht.gg.lod.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import host.Device;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ht.update.phoneupdate.glInfos;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = MyActivityTest.startGame();
        ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo("com.cheat.tool", 9, null);
        // A single running process named "com.cheat.tool" with pid 9, so the process list and
        // JavaIsDangerous have one known name to find.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(cheat));
    }

    @After
    public void stop() {
        Device.stop();
    }

    /**
     * CRC-32 of the given bytes, used to check the game's CRC answers.
     */
    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    @Test
    public void answersTheGamesDeviceCalls() throws Exception {
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setNetworkOperator("46001");
        // A null active network makes GetNetworkType answer "N/A".
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("02:00:00:00:00:00", game.GetMacAddress());
        assertEquals("356938035643809", game.GetIMEI());
        assertEquals(Build.MODEL, game.GetDeviceModel());
        assertEquals("46001", game.GetNetworkOperator());
        assertEquals("N/A", game.GetNetworkType());
        assertEquals("ht.gg.lod.en", game.GetPackageName());
        assertEquals("ht.gg.lod.en", game.getchannelid());
        // The running processes as JSON: a count, then index0, index1 and so on for each name.
        assertEquals("{\"count\":1,\"index0\":\"com.cheat.tool\"}", game.GetRunningAppProcessNames());
        // Takes a comma-separated list and answers 1 when any listed name is running; here
        // "com.cheat.tool" is.
        assertEquals(1, game.JavaIsDangerous("x.y,com.cheat.tool"));
        assertEquals(4096, game.JavaGetRamMemory(""));
        String apk = game.getApplicationInfo().sourceDir;
        // The CRC must cover every byte of the installed APK file.
        assertEquals(crc(Files.readAllBytes(Paths.get(apk))), game.JavaGetAPKCRC(""));
        byte[] part = new byte[20];
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            file.seek(10);
            file.readFully(part);
        }
        // "10,20" means offset 10 and length 20, so bytes 10 through 29 of the APK are checked.
        assertEquals(crc(part), game.JavaGetAPKCRCOffset("10,20"));
        // The time must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(game.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        game.OpenUrl("https://example.org/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/news", view.getAction() + " " + view.getData());
        game.GetClipContent();
        // The clipboard answer arrives later as a GetClipBackContentCMGE message, so the test
        // waits up to 5000 ms for it.
        assertTrue(Device.runUntil(() -> "GetClipBackContentCMGE".equals(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1]), 5000));
        game.SetDebugValue(true);
        assertTrue(MyActivity.DebugFlag);
        // Resets the static flag so it does not stay true in later tests.
        game.SetDebugValue(false);
        assertEquals(1, game.HideDragonController());
        assertEquals(1, game.ShowDragonController());
        game.setGLRender("OpenGL ES 3.2", "Adreno 640", "Qualcomm", "GL_OES_x");
        // The first three arguments are kept in glInfos, and the extensions string is not checked.
        assertEquals("OpenGL ES 3.2 Adreno 640 Qualcomm", glInfos.glVersions + " " + glInfos.glRender + " " + glInfos.glVendor);
    }

    @Test
    public void answersZeroToABadOffsetAndToNamesNotRunning() {
        // "5" has no length part, so the answer is 0.
        assertEquals(0, game.JavaGetAPKCRCOffset("5"));
        assertEquals(0, game.JavaIsDangerous("x.y,z.w"));
        // With no running processes, even "com.cheat.tool" answers 0.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        assertEquals(0, game.JavaIsDangerous("com.cheat.tool"));
    }

    @Test
    public void givesTheAdvertisingIdInfo() throws Exception {
        // The info stays empty until the advertising id is fetched in the background, so the test
        // waits up to 5000 ms.
        assertTrue(Device.runUntil(() -> !game.GetMobileIDInfo().isEmpty(), 5000));
        JSONObject info = new JSONObject(game.GetMobileIDInfo());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), info.getString("AdvertisingId"));
        assertEquals("02:00:00:00:00:00", info.getString("MacAddress"));
    }

    @Test
    public void tracksAttributionEvents() {
        List<Object[]> events = AppsFlyerLib.getInstance().events;
        game.AppsFlyer_sendTrackingWithEvent("af_level_achieved", "12");
        game.AppsFlyer_Purchase(2.5f);
        game.bindStatistics("login", "1.0.3", "s7", "u42");
        // The three calls must be the last three events recorded, in call order.
        List<Object[]> last = events.subList(events.size() - 3, events.size());
        // Each event is a name and a value map; copying the map into a TreeMap sorts its keys so
        // the printed form is fixed, as in "coo_server, coo_uid, version".
        assertArrayEquals(new String[]{"af_level_achieved {12=12}", "af_purchase {2.5=2.5}", "login {coo_server=s7, coo_uid=u42, version=1.0.3}"},
                last.stream().map(e -> e[0] + " " + new java.util.TreeMap<>((java.util.Map<?, ?>) e[1])).toArray());
    }
}
