/*
 * Follows a guest through the whole cycle: the home screen's guest login, which saves the account
 * and sends uid 10001, then a second login from the re-login screen. With the passport stopped, a
 * third attempt sends OnLoginFailed and shows the network toast. Logging out sends OnLogout with
 * empty text.
 */
package com.ht.htloginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ht.htloginsdk.activity.AgainLoginActivity;
import com.ht.htloginsdk.activity.MainActivity;
import com.ht.htloginsdk.bean.UserLogin;
import com.ht.htloginsdk.utils.DaoUtils;

import host.Device;
import ht.gg.lod.en.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game's login call, the passport, the result sent to the game, logout. */
public class LoginTest extends LoginRunner {

    @Test
    public void guestLogsInThenLogsInAgainAndOut() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof MainActivity);
        send(home, R.id.main_btn_guest);
        assertTrue(home.isFinishing());
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10001\""));
        // The guest account's name is whatever the login saved under "username", and the re-login
        // screen must show that same name.
        String device = prefs().getString("username", "");
        UserLogin saved = DaoUtils.findOne(device, db());
        assertEquals(1, saved.getLoginStats());
        assertEquals(1, saved.getIsBind());

        Activity again = launch();
        assertTrue(again instanceof AgainLoginActivity);
        assertEquals(device, text(again, R.id.bindlogin_account));
        send(again, R.id.bindlogin_btn_login);
        assertTrue(again.isFinishing());
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10001\""));

        again = launch();
        // From here the passport no longer answers, so this attempt must fail.
        Device.passport.stop();
        send(again, R.id.bindlogin_btn_login);
        assertTrue(gameGot().startsWith("OnLoginFailed "));
        assertEquals(again.getString(R.string.network), ShadowToast.getTextOfLatestToast());

        game.OnLogout();
        assertEquals("OnLogout \n", gameGot());
    }
}
