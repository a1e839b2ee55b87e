/*
 * Signs in with a typed username and password. login() checks the name and the network, builds the
 * plain query text and hands it to send(), which SignupActivity overrides to use the register
 * action. send() asks LoginUtils.requestLogin to store the account as loginStats 2 with isBind 1
 * and the username as its email, so a successful login saves it and closes the screen.
 */
package com.ht.htloginsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ht.htloginsdk.utils.LoadingDialog;
import com.ht.htloginsdk.utils.LoginUtils;
import com.ht.htloginsdk.utils.MacAddress;

import ht.gg.lod.en.R;

/**
 * Account login: username and password.
 */
public class LoginActivity extends Activity {

    /**
     * Protected so that a subclass can relabel the fields and the button after calling this
     * onCreate.
     */
    protected EditText username, password;
    protected Button button;
    protected LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        dialog = new LoadingDialog(this);
        dialog.setCancelable(false);
        button = (Button) findViewById(R.id.login_btn_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String name = username.getText().toString();
        String pass = password.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_SHORT).show();
        } else if (!LoginUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
        } else {
            // The uuid is the Wi-Fi MAC address from MacAddress, and passportUrl encrypts the
            // whole string, e.g. "username=ann&password=pw&uuid=" followed by that address.
            send(name, pass, "username=" + name + "&password=" + pass + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid());
        }
    }

    protected void send(String name, String pass, String userInfo) {
        LoginUtils.requestLogin(this, dialog, LoginUtils.passportUrl(this, "login", userInfo), name, pass, 2, 1, name, "");
    }
}
