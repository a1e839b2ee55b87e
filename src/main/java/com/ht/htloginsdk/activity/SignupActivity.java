package com.ht.htloginsdk.activity;

import android.os.Bundle;

import com.ht.htloginsdk.utils.LoginUtils;

import ht.gg.lod.en.R;

/**
 * Sign-up with an email and a password; the email becomes the account's name.
 */
public class SignupActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        username.setHint(R.string.email);
        button.setText(R.string.signup);
    }

    @Override
    protected void send(String name, String pass, String userInfo) {
        LoginUtils.requestLogin(this, dialog, LoginUtils.passportUrl(this, "register", userInfo), name, pass, 2, 1, name, "");
    }
}
