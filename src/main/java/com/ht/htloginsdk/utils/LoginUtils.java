/*
 * Supports the login screens: it checks the network, builds an encrypted passport request and runs
 * it. passportUrl reads the appId that HTSDK.Initialize stores in the "login" preferences and puts
 * the RSA-encrypted user text in the data parameter. requestLogin sends that url through MyApp's
 * request params and tells HtLoginManager's login listener the result. On success it saves the
 * account with DaoUtils and records it in the same preferences that HTSDK.Login reads next time.
 */
package com.ht.htloginsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ht.htloginsdk.MyApp;
import com.ht.htloginsdk.bean.LoginBean;

import ht.gg.lod.en.R;

import java.net.URLEncoder;

import org.xutils.common.Callback;
import org.xutils.x;

public class LoginUtils {
    /** The passport's RSA public key (X.509, Base64). */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsSWHL/+YKODUbinMkMUHLaIv+/b2r7aTbCdXBPH3zwkaCBSrbdmHwkqk+VP+Q1dxjFNlzLyFlYkgk3272RpGWU64nWcktjKPGPEYcPk6YFLk8YkISCEzv2RFMMsnKITiJLBcmSGyEZdDE1M4IUs1ae91Ks3pQT/akjXNLuFD0Mu42DPKjpsdSwPjSgUyP+tsawO6y/HM8NoLhr6vbL3dOzuTTA2BF1UO0cT0usSHEvdsILMwFaeZ1joFe7IzOcYjQSQkr3T7L29K4ia1EOzBjTLkwbYlfjTus4tfsqeJl3hFQhT/TUww1T2KynQrBViAZp95Izd4qj8OQE+hrH1lFwIDAQAB";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and getActiveNetworkInfo is null when no network is
        // active; both cases read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmail(String text) {
        return text != null && text.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    public static byte[] base64Dec(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * userInfo encrypted with the passport's public key, in Base64, URL-encoded for the query.
     * Null when it cannot be encrypted.
     */
    public static String backData(String userInfo) {
        try {
            // Any failure in encoding the text, loading the key or encrypting is caught below and
            // gives null.
            byte[] encrypted = RSAUtils.encryptData(userInfo.getBytes("UTF-8"), RSAUtils.loadPublicKey(PUBLIC_KEY));
            // NO_WRAP keeps the Base64 on one line. URL-encoding then escapes its '+', '/' and '='
            // so the value survives in the query string.
            return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The passport request for action with userInfo, for the app id that HTSDK saved.
     */
    public static String passportUrl(Context context, String action, String userInfo) {
        // An empty appId is sent when HTSDK.Initialize has not stored one.
        String appId = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("appId", "");
        // %s turns a null data value into the text "null". MyApp.getRequestParams may later
        // replace the scheme and host of this url.
        return String.format("https://passport.example/passport/%s?app=%s&data=%s", action, appId, backData(userInfo)) + "&format=json";
    }

    /**
     * Sends a passport request for a login screen as AgainLoginActivity does: on code 0 it tells
     * the login listener, saves the account and the login preferences and finishes the screen.
     */
    public static void requestLogin(final Activity activity, final LoadingDialog dialog, String url, final String username,
                                    final String password, final int stats, final int isBind, final String email,
                                    final String emailPassword) {
        final HtLoginManager htLoginManager = HtLoginManager.getInstance();
        // Shown before the request and dismissed in onSuccess and onError. No caller makes it
        // cancelable, so the user waits for one of those two callbacks.
        dialog.show();
        x.http().get(MyApp.getInstance().getRequestParams(url), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Gson maps the JSON onto LoginBean; getData() and getBind() are read only when
                // the code is 0.
                LoginBean loginBean = new Gson().fromJson(result, LoginBean.class);
                dialog.dismiss();
                // Code 0 is success and 40106 shows the user-exists tip. Any other code shows the
                // generic failure. In both failure cases the screen stays open for another try.
                if (loginBean.getCode() == 0) {
                    // HTSDK.Initialize registers this listener, and it tells the game about the
                    // login before anything is saved locally.
                    htLoginManager.getLoginListener().onSuccess(loginBean);
                    SharedPreferences.Editor edit = activity.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
                    // A non-null email means the passport already has an email on this account.
                    // Its auth_id then replaces the email passed in, and isBind is forced to 2.
                    LoginBean.EmailBean bound = loginBean.getData().getBind().getEmail();
                    if (bound != null) {
                        DaoUtils.saveData(username, password, stats, 2, loginBean, bound.getAuth_id(), emailPassword,
                                x.getDb(MyApp.getInstance().getDaoConfig()));
                        edit.putInt("bindStats", 2);
                        Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show();
                    } else {
                        DaoUtils.saveData(username, password, stats, isBind, loginBean, email, emailPassword,
                                x.getDb(MyApp.getInstance().getDaoConfig()));
                        edit.putInt("bindStats", 1);
                        Toast.makeText(activity, R.string.login_success_orher, Toast.LENGTH_SHORT).show();
                    }
                    // HTSDK.Login checks "username" and opens AgainLoginActivity when it is
                    // non-empty.
                    edit.putString("username", username).putInt("loginStats", stats)
                            .putString("loginUid", loginBean.getData().getUid()).apply();
                    activity.finish();
                } else if (loginBean.getCode() == 40106) {
                    Toast.makeText(activity, R.string.user_exist_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.login_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport failure reaches the login listener, unlike a non-zero code, which
                // only shows a toast.
                htLoginManager.getLoginListener().onFailure(ex, isOnCallback);
                dialog.dismiss();
                Toast.makeText(activity, R.string.network, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
