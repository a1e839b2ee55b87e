/*
 * Lets the user attach an email and a password to a saved account. onCreate looks up the UserLogin
 * row whose username equals the "name" extra. The bind button then sends a "bind" passport request
 * naming that account through LoginUtils.requestLogin, with isBind 2 and the typed email and
 * password. On success the row is saved again with them and the screen finishes.
 */
package com.ht.htloginsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ht.htloginsdk.MyApp;
import com.ht.htloginsdk.bean.UserLogin;
import com.ht.htloginsdk.utils.DaoUtils;
import com.ht.htloginsdk.utils.LoadingDialog;
import com.ht.htloginsdk.utils.LoginUtils;
import com.ht.htloginsdk.utils.MacAddress;

import ht.gg.lod.en.R;

import org.xutils.x;

/**
 * Binds an email and a password to the saved guest or Facebook account given as the name extra.
 */
public class BindActivity extends Activity {

    private EditText email, password;
    private LoadingDialog dialog;
    private UserLogin userLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind);
        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.bind_name)).setText(name);
        email = (EditText) findViewById(R.id.bind_email);
        password = (EditText) findViewById(R.id.bind_password);
        dialog = new LoadingDialog(this);
        dialog.setCancelable(false);
        // Null when no row has that username or when the database read fails; bind() then refuses
        // to send and shows the empty-name message.
        userLogin = DaoUtils.findOne(name, x.getDb(MyApp.getInstance().getDaoConfig()));
        findViewById(R.id.bind_btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
    }

    private void bind() {
        String mail = email.getText().toString();
        String pass = password.getText().toString();
        if (TextUtils.isEmpty(mail) || userLogin == null) {
            Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_SHORT).show();
        } else if (!LoginUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
        } else {
            // The passport identifies the account by its id and kind. A Facebook row (loginStats
            // 3) keeps its Facebook id in password, so it sends for example "12345#facebook"; any
            // other row sends its username followed by "#device".
            String account = userLogin.getLoginStats() == 3 ? userLogin.getPassword() + "#facebook" : userLogin.getUsername() + "#device";
            String userInfo = "username=" + account + "&email=" + mail + "&password=" + pass + "&" + "uuid="
                    + new MacAddress(this).getMacAddressAndroid();
            // The local row keeps its own username, password and loginStats; only isBind, email
            // and email password are replaced when it is saved again.
            LoginUtils.requestLogin(this, dialog, LoginUtils.passportUrl(this, "bind", userInfo), userLogin.getUsername(),
                    userLogin.getPassword(), userLogin.getLoginStats(), 2, mail, pass);
        }
    }
}
