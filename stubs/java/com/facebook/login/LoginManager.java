/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): a login request is only recorded; a run answers it by setting the token and the profile.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    public final List<Collection<String>> loginRequests = new ArrayList<Collection<String>>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        loginRequests.add(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.clear();
    }
}
