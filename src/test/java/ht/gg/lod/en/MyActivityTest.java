/*
 * Tests MainActivity under Robolectric, with host.Device serving a fresh folder and the small
 * packaged APK. launch prepares the device and only creates the activity. startGame drives the
 * rest of the lifecycle and waits for nstate to reach 1, which these tests treat as the game view
 * being up. The test checks what happens before the player exists: back is consumed without
 * finishing, and lifecycle, configuration, focus and multiple-key events are not forwarded. Once
 * the game is up, a recording UnityPlayer sees each of them in order, and back then finishes the
 * activity.
 */
package ht.gg.lod.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import host.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    static ActivityController<MainActivity> launch() throws Exception {
        // Each launch serves a new temp directory, so runs share no served files. The APK path is
        // Robolectric's packaged resources, the small APK that skips the update check.
        Device.prepare(Files.createTempDirectory("served").toFile(), new File("target/robolectric/resources.ap_").getAbsolutePath());
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Starts MainActivity as StartApp does and waits until the small APK skipped updating and the game view is up. */
    static MainActivity startGame() throws Exception {
        // Unity3dNotificationManagerTest also starts the game through this path.
        MainActivity game = launch().start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        assertTrue(Device.runUntil(() -> game.nstate == 1, 30000));
        return game;
    }

    private static void pressBack(MainActivity game) {
        // A full down and up pair is sent, because finishing is asserted only after the whole
        // press.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @After
    public void stop() {
        Device.stop();
    }

    @Test
    public void backAndEventsReachThePlayerOnlyOnceItExists() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity game = controller.get();
        // The repeat count of 3 is what the recording player later logs as "keys 3", so the count
        // must reach onKeyMultiple unchanged.
        KeyEvent multiple = new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3);
        assertEquals(0, game.nstate);
        // Back is reported handled even while the player is still null.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        pressBack(game);
        assertFalse(game.isFinishing());
        // With no player, the multiple event is left unhandled.
        assertFalse(game.dispatchKeyEvent(multiple));
        // the player is still null: any forwarding would throw
        game.onPause();
        game.onResume();
        game.onConfigurationChanged(new Configuration());
        game.onWindowFocusChanged(true);

        // Continuing the same controller completes the start-up that launch only began, on the
        // activity already under test.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        assertTrue(Device.runUntil(() -> game.nstate == 1, 30000));
        assertTrue(Device.screen(game).contains("game view"));
        List<String> calls = new ArrayList<>();
        // The real player is replaced after start-up so that each forwarded call is logged by
        // name.
        game.mUnityPlayer = new UnityPlayer(game) {
            @Override public void pause() { calls.add("pause"); }
            @Override public void resume() { calls.add("resume"); }
            @Override public void configurationChanged(Configuration c) { calls.add("config"); }
            @Override public void windowFocusChanged(boolean f) { calls.add("focus " + f); }
            @Override public boolean onKeyMultiple(int key, int n, KeyEvent e) { calls.add("keys " + n); return true; }
        };
        controller.pause().resume();
        game.onConfigurationChanged(new Configuration());
        game.onWindowFocusChanged(false);
        assertTrue(game.dispatchKeyEvent(multiple));
        // The list must match exactly: each event is forwarded once, in call order, with the focus
        // flag and repeat count passed through.
        assertEquals(Arrays.asList("pause", "resume", "config", "focus false", "keys 3"), calls);
        pressBack(game);
        assertTrue(game.isFinishing());
    }
}
