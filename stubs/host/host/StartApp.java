/*
 * The start: launches ht.gg.lod.en.MainActivity on the stand-in device (see Device) and prints
 * what the screen shows until the game's view is up or the screen stays put. -Dhost.files names
 * the folder the update server serves (ver_android.json, loadingtext.json, patches) and
 * -Dhost.apk the installed APK (default: the built resource apk, small enough to skip updating).
 */
package host;

import com.unity3d.player.UnityPlayer;

import ht.gg.lod.en.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String last = "";

    private MainActivity activity;

    /** Prints the screen when it changed; always true. */
    private boolean changed() {
        String screen = Device.screen(activity);
        if (!screen.equals(last)) {
            System.out.println("screen: " + screen);
            last = screen;
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        String served = System.getProperty("host.files");
        Device.prepare(served != null ? new File(served) : Files.createTempDirectory("served").toFile(),
                System.getProperty("host.apk", new File("target/robolectric/resources.ap_").getAbsolutePath()));
        System.out.println("update server " + Device.files.url() + ", passport " + Device.passport.url());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        Device.runUntil(this::changed, 0);
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        Device.runUntil(() -> changed() && Device.screen(activity).contains("game view"), Long.getLong("host.seconds", 30) * 1000);
        for (String[] message : UnityPlayer.messages) {
            System.out.println("sent to the game: " + String.join(" ", message));
        }
        System.out.println("hardware reports: " + Device.files.hardwareReports);
        Device.stop();
    }
}
