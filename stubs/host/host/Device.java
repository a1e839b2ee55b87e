/*
 * Stand-in for the device the app is installed on, over Robolectric: mounted external storage with
 * free space, 4 GB of RAM, an installed, signed APK that is a real zip, and the verfile.ini and debug.json overrides
 * in the app's private files folder that point the app at the stand-in servers on 127.0.0.1.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class Device {
    public static UpdateServer files;
    public static PassportServer passport;

    /**
     * Prepares the device and starts the servers: files served from the folder served, the APK at
     * apk installed, and verfile.ini keys replaced by settings (key, value, key, value...).
     */
    public static void prepare(File served, String apk, String... settings) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(external, 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        context.getApplicationInfo().sourceDir = apk;
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.applicationInfo.sourceDir = apk;
        installed.signatures = new Signature[]{new Signature("0123456789abcdef")};

        files = new UpdateServer(served);
        passport = new PassportServer();
        JSONObject verfile;
        try (InputStream in = context.getAssets().open("verfile.ini")) {
            verfile = new JSONObject(new String(UpdateServer.readAll(in), StandardCharsets.UTF_8));
        }
        verfile.put("serverurl", files.url());
        verfile.put("reporturl", files.url() + "api/info");
        verfile.put("reportuncaughtexceptionurl", files.url() + "api/exception");
        verfile.put("enableshowlog", "1");
        for (int i = 0; i < settings.length; i += 2) {
            verfile.put(settings[i], settings[i + 1]);
        }
        File data = new File(context.getFilesDir(), "Android/Data");
        data.mkdirs();
        write(new File(data, "verfile.ini"), verfile.toString());
        write(new File(data, "debug.json"), new JSONObject().put("PassportAddress", passport.url()).toString());
    }

    public static void stop() {
        files.stop();
        passport.stop();
    }

    public static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until done holds, or timeoutMs passes; true when done. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** The dialog shown last, while it still shows. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen of activity shows: its dialog, the labels, or the game's view. */
    public static String screen(Activity activity) {
        List<String> parts = new ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog instanceof ProgressDialog) {
            parts.add("progress dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
        } else if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            parts.add("dialog: " + alert.getTitle() + " | " + alert.getMessage());
        }
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildAt(0) instanceof UnityPlayer) {
            parts.add("game view");
        }
        for (String label : new String[]{"label", "label1"}) {
            View view = activity.findViewById(activity.getResources().getIdentifier(label, "id", activity.getPackageName()));
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                parts.add(label + ": " + ((TextView) view).getText());
            }
        }
        return String.join("; ", parts);
    }
}
