/*
 * Base for the login tests, giving each test a game that has no saved account. Before each test it
 * deletes every stored account, clears the "login" preferences, grants READ_PHONE_STATE and starts
 * MainActivity until the Device reports the game view. Subclasses call launch to make the game's
 * login call, next to build whatever screen a screen started, and the small helpers to type, click
 * and read views. Every screen built is kept in screens so launch and stop can tear down the ones
 * still alive. gameGot reads the game's messages through the cursor sent, so each call returns
 * only what arrived since the last one.
 */
package com.ht.htloginsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ht.htloginsdk.bean.UserLogin;
import com.ht.htloginsdk.utils.DaoUtils;
import com.unity3d.player.UnityPlayer;

import host.Device;
import ht.gg.lod.en.MainActivity;
import ht.gg.lod.en.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xutils.DbManager;
import org.xutils.x;

/** Starts the game on the Device with no saved account and drives the login screens it opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginRunner {
    protected MainActivity game;
    /**
     * Every screen built by next, in build order; launch destroys the finished ones and stop
     * destroys all still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Index into UnityPlayer.messages of the first message gameGot has not yet returned.
     */
    private int sent;

    @Before
    public void startGame() throws Exception {
        // Each test gets a newly created temporary directory, so nothing written to an earlier
        // test's directory is seen here.
        Device.prepare(Files.createTempDirectory("served").toFile(), new File("target/robolectric/resources.ap_").getAbsolutePath());
        // Deleting every saved account makes the first launch open the home screen rather than the
        // re-login screen, as LoginTest expects.
        for (UserLogin saved : DaoUtils.init(db())) {
            DaoUtils.deleteDate(saved.getUsername(), db());
        }
        // commit rather than apply, so the preferences are already empty when the game starts
        // reading them.
        prefs().edit().clear().commit();
        // Granted by default; AgainLoginActivityTest denies it again to reach the permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        game = controller.get();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // Waits up to 30000 ms; a false result fails the test here, before any login step runs.
        assertTrue(Device.runUntil(() -> Device.screen(game).contains("game view"), 30000));
        // Messages sent while the game was starting are skipped, so the first gameGot shows only
        // the test's own calls.
        sent = UnityPlayer.messages.size();
    }

    @After
    public void stop() {
        // Screens that launch already destroyed are skipped.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        Device.stop();
    }

    protected static DbManager db() {
        return x.getDb(MyApp.getInstance().getDaoConfig());
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** The game's login call; the screen it opened. */
    protected Activity launch() throws Exception {
        // Finished screens from the previous round are destroyed before the new login call, so
        // each round starts without them.
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        game.OnlaunchLoginActivity();
        return next(game);
    }

    /** The screen that from started, now shown. */
    @SuppressWarnings("unchecked")
    protected Activity next(Activity from) throws Exception {
        // Takes the last intent from started and builds that class with it; if it started nothing
        // the intent is null and this throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in one call.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks id on screen and waits for the passport's answer. */
    protected static void send(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // No dialog shown is taken as the passport having answered; the test fails if one is still
        // shown after 5000 ms.
        assertTrue(Device.runUntil(() -> Device.shownDialog() == null, 5000));
    }

    /** The calls the game got since the last look, as "method message". */
    protected String gameGot() {
        StringBuilder got = new StringBuilder();
        // Advances sent as it reads: with sent at 3 and five messages, it returns two lines and
        // leaves sent at 5.
        for (; sent < UnityPlayer.messages.size(); sent++) {
            got.append(UnityPlayer.messages.get(sent)[1]).append(' ').append(UnityPlayer.messages.get(sent)[2]).append('\n');
        }
        return got.toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String logo(Activity screen, ImageView view) {
        // The name of the drawable resource the image was created from, such as "tourist_logo".
        return screen.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** Opens the re-login screen's drop-down; its list. */
    protected static ListView dropDown(Activity screen) {
        screen.findViewById(R.id.bindlogin_dowm).performClick();
        // The drop-down opens as a popup window, so its list is found through the latest popup
        // rather than the screen's views.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Deletes the drop-down's first account and confirms. */
    protected static void deleteFirst(Activity screen) {
        // Builds row 0 through the adapter and clicks that row's delete button.
        dropDown(screen).getAdapter().getView(0, null, null).findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the screen shows the result of the deletion
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
