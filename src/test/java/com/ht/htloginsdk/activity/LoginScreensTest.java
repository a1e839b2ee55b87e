/*
 * Covers the other login screens and the passport's refusals. The first test logs in with Facebook
 * from home, binds that account to an email and password, signs up a new account, and logs in with
 * it from the account screen and then from the re-login screen. The second test saves an account
 * the passport rejects, signs up its name twice so that the second attempt is refused as existing,
 * and tries an empty name and a wrong password on the account login screen.
 */
package com.ht.htloginsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.ht.htloginsdk.LoginRunner;
import com.ht.htloginsdk.bean.UserLogin;
import com.ht.htloginsdk.utils.DaoUtils;

import host.Device;

import ht.gg.lod.en.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The login home, bind, sign-up and account login, and the passport's refusals. */
public class LoginScreensTest extends LoginRunner {

    @Test
    public void facebookFromHomeThenBindSignUpAndAccountLogin() throws Exception {
        Activity home = launch();
        home.findViewById(R.id.main_btn_facebook).performClick();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token"));
        Profile.setCurrentProfile(new Profile("fb200", "Fb User"));
        assertTrue(Device.runUntil(home::isFinishing, 5000));
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10001\""));

        Activity again = launch();
        // On a Facebook account the bind button opens the bind screen, which shows the profile
        // name.
        again.findViewById(R.id.bindlogin_btn_bind).performClick();
        Activity bind = next(again);
        assertEquals("Fb User", text(bind, R.id.bind_name));
        type(bind, R.id.bind_email, "fb@mail.test");
        type(bind, R.id.bind_password, "pw1");
        send(bind, R.id.bind_btn_bind);
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10001\""));
        UserLogin saved = DaoUtils.findOne("Fb User", db());
        // Binding sets the bind flag to 2 and saves the email on the same account.
        assertEquals(2, saved.getIsBind());
        assertEquals("fb@mail.test", saved.getEmail());

        again = launch();
        assertEquals("fb@mail.test", text(again, R.id.bindlogin_account));
        // Once bound, the account is shown by its email and the same button reads "Sign up".
        assertEquals("Sign up", text(again, R.id.bindlogin_btn_bind));
        again.findViewById(R.id.bindlogin_btn_bind).performClick();
        Activity signup = next(again);
        type(signup, R.id.login_username, "new@mail.test");
        type(signup, R.id.login_password, "pw2");
        send(signup, R.id.login_btn_login);
        assertTrue(signup.isFinishing());
        // The new account gets the next uid, 10002.
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10002\""));

        // Without a current "username" launch opens home, even though accounts remain saved.
        prefs().edit().remove("username").commit();
        home = launch();
        home.findViewById(R.id.main_btn_account).performClick();
        Activity login = next(home);
        type(login, R.id.login_username, "new@mail.test");
        type(login, R.id.login_password, "pw2");
        send(login, R.id.login_btn_login);
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10002\""));
        again = launch();
        assertEquals("new@mail.test", text(again, R.id.bindlogin_account));
        send(again, R.id.bindlogin_btn_login);
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10002\""));
    }

    @Test
    public void passportRefusals() throws Exception {
        // Saved with login stats 2, but the passport has no such account, so the first login is
        // refused with login_fail.
        DaoUtils.saveData("old@mail.test", "pw", 2, 1, null, "old@mail.test", "", db());
        prefs().edit().putString("username", "old@mail.test").commit();
        Activity again = launch();
        send(again, R.id.bindlogin_btn_login);
        assertEquals(again.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) {
            again = i == 0 ? again : launch();
            again.findViewById(R.id.bindlogin_btn_bind).performClick();
            Activity signup = next(again);
            type(signup, R.id.login_username, "old@mail.test");
            type(signup, R.id.login_password, "pw");
            send(signup, R.id.login_btn_login);
            assertEquals(i == 0, signup.isFinishing());
        }
        assertEquals(again.getString(R.string.user_exist_tip), ShadowToast.getTextOfLatestToast());

        again = launch();
        ListView list = dropDown(again);
        // The last row, "Other account", opens the account login screen.
        list.performItemClick(null, list.getCount() - 1, 0);
        Activity login = next(again);
        login.findViewById(R.id.login_btn_login).performClick();
        // An empty name is rejected with login_name_empty before any request is made.
        assertEquals(again.getString(R.string.login_name_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_username, "old@mail.test");
        type(login, R.id.login_password, "wrong");
        send(login, R.id.login_btn_login);
        assertFalse(login.isFinishing());
        assertEquals(again.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        // Exactly one message arrived since the game started, the first sign-up's success; the
        // refusals sent the game nothing.
        assertTrue(gameGot().matches("OnLoginSuccess [^\n]*\n"));
    }
}
