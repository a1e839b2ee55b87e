/*
 * Drives the re-login screen, which launch opens once an account is saved. One test starts from a
 * guest, logs in with Facebook and then deletes both accounts from the drop-down until the home
 * screen returns. The other denies READ_PHONE_STATE and checks that login waits for the permission
 * and proceeds once it is granted.
 */
package com.ht.htloginsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.ht.htloginsdk.LoginRunner;
import com.ht.htloginsdk.utils.DaoUtils;

import host.Device;
import ht.gg.lod.en.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The re-login screen. */
public class AgainLoginActivityTest extends LoginRunner {

    /**
     * Stores one guest account and makes it the current "username", so the next launch opens the
     * re-login screen for it.
     */
    private void saveGuest() {
        DaoUtils.saveData("guest1", "guest1", 1, 1, null, "", "", db());
        prefs().edit().putString("username", "guest1").commit();
    }

    @Test
    public void showsSavedAccountsLogsInWithFacebookAndDeletesDownToNone() throws Exception {
        saveGuest();
        Activity again = launch();
        assertEquals("guest1", text(again, R.id.bindlogin_account));
        assertEquals("tourist_logo", logo(again, again.findViewById(R.id.bindlogin_logo)));
        assertEquals("Bind", text(again, R.id.bindlogin_btn_bind));
        // Back does not close the re-login screen; it only shows the loginBack toast.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.loginBack), ShadowToast.getTextOfLatestToast());

        again.findViewById(R.id.bindlogin_btn_facebook).performClick();
        // loginRequests records each permission list Facebook login was asked for, so the last
        // entry belongs to this click.
        List<Collection<String>> asked = LoginManager.getInstance().loginRequests;
        assertEquals(Arrays.asList("public_profile", "user_friends"), asked.get(asked.size() - 1));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token"));
        Profile.setCurrentProfile(new Profile("fb100", "Fb User"));
        // Once the current token and profile are set, the screen must log in and finish within
        // 5000 ms.
        assertTrue(Device.runUntil(again::isFinishing, 5000));
        assertTrue(gameGot().startsWith("OnLoginSuccess {\"uid\":\"10001\""));
        // The Facebook account is saved under its profile name with login stats 3; guests are
        // saved with 1.
        assertEquals(3, DaoUtils.findOne("Fb User", db()).getLoginStats());

        again = launch();
        assertEquals("Fb User", text(again, R.id.bindlogin_account));
        assertEquals("facebook_logo", logo(again, again.findViewById(R.id.bindlogin_logo)));
        assertEquals("Bind", text(again, R.id.bindlogin_btn_bind));
        ListAdapter list = dropDown(again).getAdapter();
        // Three rows: the Facebook account first, the older guest second, and "Other account"
        // last.
        assertEquals(3, list.getCount());
        assertEquals("guest1", list.getItem(1));
        assertEquals("Other account", list.getItem(2));
        assertEquals("facebook_logo", logo(again, list.getView(0, null, null).findViewById(R.id.id_logo)));
        // Deleting the shown account switches the screen and the saved "username" to the next
        // account, guest1.
        deleteFirst(again);
        assertEquals("guest1", text(again, R.id.bindlogin_account));
        assertEquals("guest1", prefs().getString("username", ""));
        deleteFirst(again);
        // Deleting the last account closes the screen, opens the home screen and leaves the
        // database empty, so launch opens home again.
        assertTrue(again.isFinishing());
        assertTrue(next(again) instanceof MainActivity);
        assertTrue(DaoUtils.init(db()).isEmpty());
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void asksForThePhoneStatePermission() throws Exception {
        saveGuest();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        Activity again = launch();
        again.findViewById(R.id.bindlogin_btn_login).performClick();
        assertEquals(again.getString(R.string.permission_ask), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        // Request code 1 is passed to both results; while denied, only the toast appears and no
        // request reaches the passport.
        again.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(again.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.passport.requests.isEmpty());
        again.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Device.runUntil(again::isFinishing, 5000));
        assertTrue(gameGot().startsWith("OnLoginSuccess "));
    }
}
