/*
 * Shows the first login choices. The account button opens LoginActivity and closes this screen.
 * The guest button logs in at once with the Wi-Fi MAC address as both name and password. The
 * Facebook button starts a web-only Facebook login, and the ProfileTracker created in onCreate
 * calls loginFacebook when Facebook's current profile changes. Guest and Facebook logins go
 * through LoginUtils.requestLogin with loginStats 1 and 3 and isBind 1.
 */
package com.ht.htloginsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.ht.htloginsdk.utils.LoadingDialog;
import com.ht.htloginsdk.utils.LoginUtils;
import com.ht.htloginsdk.utils.MacAddress;

import ht.gg.lod.en.R;

import java.util.Arrays;

/**
 * The login home: guest, account or Facebook login.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private LoadingDialog dialog;
    private ProfileTracker profileTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run before the ProfileTracker below is constructed, because the tracker relies on
        // an initialized Facebook SDK.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_btn_guest).setOnClickListener(this);
        findViewById(R.id.main_btn_account).setOnClickListener(this);
        findViewById(R.id.main_btn_facebook).setOnClickListener(this);
        dialog = new LoadingDialog(this);
        dialog.setCancelable(false);
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Runs for any profile change, including a change to no profile; loginFacebook
                // ignores a null current profile.
                loginFacebook();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The account choice needs no network check; the guest and Facebook choices are only tried
        // while a network is connected.
        if (v.getId() == R.id.main_btn_account) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (!LoginUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.main_btn_guest) {
            String id = new MacAddress(this).getMacAddressAndroid();
            String userInfo = "username=" + id + "#device" + "&" + "name=" + id + "&" + "uuid=" + id;
            // For a guest, username and password both hold the MAC id, so BindActivity later sends
            // it as that id followed by "#device".
            LoginUtils.requestLogin(this, dialog, LoginUtils.passportUrl(this, "login", userInfo), id, id, 1, 1, "", "");
        } else if (v.getId() == R.id.main_btn_facebook) {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Logs in with the Facebook profile once Facebook has answered.
     */
    private void loginFacebook() {
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            // The account is saved with the profile name as username and the Facebook id as
            // password, which is what BindActivity expects for loginStats 3.
            String userInfo = "username=" + profile.getId() + "#facebook" + "&" + "name=" + profile.getName() + "&" + "uuid="
                    + new MacAddress(this).getMacAddressAndroid();
            LoginUtils.requestLogin(this, dialog, LoginUtils.passportUrl(this, "login", userInfo), profile.getName(),
                    profile.getId(), 3, 1, "", "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker so it no longer calls loginFacebook for this destroyed activity.
        profileTracker.stopTracking();
    }
}
