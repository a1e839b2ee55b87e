/*
 * Re-login screen: shows the last account saved in the local xUtils database, lets the user pick
 * or delete another saved account from a popup list, and logs in with the shown account or with
 * Facebook. An account login sets loginType to 1 and goes through onGetDeviceId, which waits for
 * READ_PHONE_STATE on API 23 and up. loginGame then finds the record, loginType(UserLogin) builds
 * the query string, and requestJsonData sends it. A Facebook login returns through
 * onActivityResult and the profile tracker, then reaches loginFacebook the same way with loginType
 * 3. On success the account is saved to the database and the "login" preferences and the screen
 * finishes.
 */
package com.ht.htloginsdk.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.ht.htloginsdk.MyApp;
import com.ht.htloginsdk.bean.LoginBean;
import com.ht.htloginsdk.bean.UserLogin;
import com.ht.htloginsdk.utils.DaoUtils;
import com.ht.htloginsdk.utils.HtLoginManager;
import com.ht.htloginsdk.utils.LoadingDialog;
import com.ht.htloginsdk.utils.LoginUtils;
import com.ht.htloginsdk.utils.MacAddress;

import ht.gg.lod.en.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.x;

/*********
 * 类描述:再次登录界面
 ********/
@TargetApi(23)
public class AgainLoginActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Preferences file "login" holding appId, username, loginStats, bindStats and loginUid. The
     * current account is chosen by its username key, and edit writes these keys back.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;
    /**
     * Spinner shown while a login request is in flight and dismissed in the request callbacks. It
     * is not cancelable, so the user cannot close it by hand.
     */
    private LoadingDialog dialog;
    private LinearLayout linear;
    /**
     * The bind button has two roles, chosen by its tag: 1 means sign up and 2 means bind.
     * initAccount sets the tag and onClick reads it.
     */
    private Button login, bind;

    private ImageView logo, down;
    private TextView account;

    /**
     * Sent as the app parameter of every login URL. It is assigned only when the stored value is
     * non-empty, and otherwise stays null.
     */
    private String appId;
    /**
     * data is the output of LoginUtils.backData for the current query string. token is the
     * Facebook access token taken in loginFacebook and saved to the "facebook" preferences after a
     * successful Facebook login.
     */
    private String data, loginAccount, token;

    /**
     * Request code that onRequestPermissionsResult matches to resume a login that was waiting for
     * permission.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

    /**
     * Popup entries: stored accounts, then, always last, the "other account" label. The adapter
     * and onItemClick find that label with the test position + 1 == size.
     */
    private List<String> numbers;
    private PopupWindow popupWindow;
    private NumbersAdapter numbersAdapter;
    private Button facebook;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    /**
     * 1 for an account login, 3 for Facebook. It must be set before onGetDeviceId, because a
     * permission request ends in onRequestPermissionsResult, and that method reads this field to
     * decide which login to run.
     */
    private int loginType;
    /**
     * Facebook profile id and display name, filled in by loginFacebook.
     */
    public String id, name;
    private DbManager db;
    /**
     * Every stored login record as returned by DaoUtils.init. getNumbers and the delete
     * confirmation reload it.
     */
    private List<UserLogin> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //初始化facebook sdk
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_bindlogin);
        // initView must run before getNumbers, because getNumbers reads sp, which initView
        // assigns.
        initView();
        numbers=getNumbers();
    }

    private void initView() {
        logo=(ImageView) this.findViewById(R.id.bindlogin_logo);
        account=(TextView) this.findViewById(R.id.bindlogin_account);
        down=(ImageView) this.findViewById(R.id.bindlogin_dowm);
        login=(Button) this.findViewById(R.id.bindlogin_btn_login);
        bind=(Button) this.findViewById(R.id.bindlogin_btn_bind);
        facebook=(Button) this.findViewById(R.id.bindlogin_btn_facebook);
        linear=(LinearLayout) this.findViewById(R.id.bindlogin_linear);
        facebook.setOnClickListener(this);
        down.setOnClickListener(this);
        login.setOnClickListener(this);
        bind.setOnClickListener(this);
        dialog=new LoadingDialog(this);
        dialog.setCancelable(false);
        sp=getSharedPreferences("login", MODE_PRIVATE);
        // An empty stored appId leaves the field unassigned, so it stays null rather than becoming
        // an empty string.
        if(!sp.getString("appId", "").equals("")){
            appId=sp.getString("appId", "");
        }
        edit = sp.edit();
        db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
        // Loads the record whose username matches the one saved in the preferences. With no match,
        // initAccount does nothing and the views keep their layout defaults.
        UserLogin userLogin=DaoUtils.findOne(sp.getString("username", ""),db);
        initAccount(userLogin);
        /**
         * facebook相关对象
         */
        callbackManager = CallbackManager.Factory.create();
        // Each change of the current Facebook profile starts a Facebook login through updateUI.
        // This is how a finished Facebook sign-in, passed to callbackManager in onActivityResult,
        // reaches loginFacebook.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                updateUI();
            }
        };
    }

    /**
     * 初始化logo\账号\btn事件
     */
    public void initAccount(UserLogin userLogin){
        // Sets the logo, the shown account and the bind button's role from loginStats and isBind.
        // Tourist (1) or Facebook (3) with isBind 2 shows the email and a sign-up button (tag 1).
        // With isBind 1, it shows the username and a bind button (tag 2). Account login (2) always
        // shows the username with sign up. Any other combination, or a null record, leaves the
        // views unchanged.
        if(userLogin!=null){
            if(userLogin.getLoginStats() == 1){
                logo.setImageResource(R.drawable.tourist_logo);
                if(userLogin.getIsBind()==2){
                    //已绑定邮箱 显示邮箱和注册按钮
                    bind.setText(getString(R.string.signup));
                    bind.setTextColor(Color.rgb(0, 0, 0));
                    bind.setBackgroundResource(R.drawable.btn_bg2);
                    bind.setTag(1);
                    account.setText(userLogin.getEmail());
                }else if(userLogin.getIsBind()==1){
                    //未绑定邮箱 显示用户名和绑定按钮
                    bind.setText(getString(R.string.bind));
                    bind.setBackgroundResource(R.drawable.btn_bg1);
                    bind.setTextColor(Color.rgb(255,255,255));
                    bind.setTag(2);
                    account.setText(userLogin.getUsername());
                }
            }else if(userLogin.getLoginStats() == 2){
                logo.setImageResource(R.drawable.tourist_logo);
                account.setText(userLogin.getUsername());
                //注册按钮
                bind.setText(getString(R.string.signup));
                bind.setTextColor(Color.rgb(0, 0, 0));
                bind.setBackgroundResource(R.drawable.btn_bg2);
                bind.setTag(1);
            }else if(userLogin.getLoginStats() == 3){
                if(userLogin.getIsBind()==2){
                    logo.setImageResource(R.drawable.tourist_logo);
                    bind.setText(getString(R.string.signup));
                    bind.setTextColor(Color.rgb(0,0,0));
                    bind.setBackgroundResource(R.drawable.btn_bg2);
                    bind.setTag(1);
                    account.setText(userLogin.getEmail());
                }else if(userLogin.getIsBind()==1){
                    logo.setImageResource(R.drawable.facebook_logo);
                    bind.setText(getString(R.string.bind));
                    bind.setBackgroundResource(R.drawable.btn_bg1);
                    bind.setTextColor(Color.rgb(255,255,255));
                    bind.setTag(2);
                    account.setText(userLogin.getUsername());
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        // The popup and its adapter are rebuilt on every tap of the arrow. Only then can
        // showAsDropDown run, because showSelectNumberDialog is what creates popupWindow.
        if(v.getId()==R.id.bindlogin_dowm){
            //显示账号下拉框 帮定用户名 显示到下拉框
            showSelectNumberDialog();
            popupWindow.showAsDropDown(linear);
        }else if(v.getId()== R.id.bindlogin_btn_login){
            //登录时登录类型为赋值宏，也对应传递参数
            loginType = 1;
            // Runs after loginType is set to 1, so that both the direct path and the permission
            // callback go to loginGame.
            onGetDeviceId();
        }else if(v.getId()==R.id.bindlogin_btn_bind){
            // The tag was placed by initAccount for the record now shown. 1 means sign up and 2
            // means bind.
            int tag=(Integer) bind.getTag();
            if(tag==1){
                //注册 注册当前顯示的賬號
                actionSignup();
            }else if(tag==2){
                //绑定  绑定当前用户名 用户在绑定框输入邮箱密码
                actionBind();
            }
        }else if(v.getId()== R.id.bindlogin_btn_facebook){
            // WEB_ONLY makes the Facebook SDK use its web login. The result comes back through
            // onActivityResult and then the profile tracker, not through a return value here.
            if(LoginUtils.isNetworkAvailable(this)){
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
            } else {
                Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void actionBind() {
        // The shown text is passed on as the bind name, so it can be a username or an email,
        // depending on what initAccount or the popup displayed.
        String name=account.getText().toString();
        // An empty name shows a toast and stays on this screen. Otherwise this screen is finished
        // and BindActivity replaces it.
        if(!TextUtils.isEmpty(name)){
            Intent bindIntent=new Intent(this, BindActivity.class);
            bindIntent.putExtra("name", name);
            startActivity(bindIntent);
            finish();
        }else {
            Toast.makeText(this, R.string.bind_name_empty, Toast.LENGTH_SHORT).show();
        }

    }

    private void actionSignup() {
        Intent signup=new Intent(this, SignupActivity.class);
        // SignupActivity is opened with signupType 2 and this screen is finished.
        signup.putExtra("signupType", 2);
        startActivity(signup);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs out of Facebook when the screen is destroyed, so the Facebook session ends with it.
        // The profile tracker is stopped after the logout.
        LoginManager.getInstance().logOut();
        profileTracker.stopTracking();
    }
    /**
     * 使用当前显示的账号登录
     */
    private void loginGame() {
        // The shown text chooses the lookup: an email is found with findEmail, anything else with
        // findOne as a username. An email with no stored record sends no request.
        if (LoginUtils.isNetworkAvailable(this)) {
            // 获取登录账号密码
            db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
            loginAccount = account.getText().toString();
            if (!TextUtils.isEmpty(loginAccount)) {
                dialog.show();
                if (LoginUtils.isEmail(loginAccount)) {
                    UserLogin userLogin = DaoUtils.findEmail(loginAccount, db);
                    if (userLogin != null) {
                        loginType(userLogin);
                    }
                } else {
                    UserLogin userLogin = DaoUtils.findOne(loginAccount, db);
                    loginType(userLogin);
                }
            } else {
                Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The spinner may not be showing on this path. Dismissing it first only makes sure it
            // is closed before the network toast.
            dialog.dismiss();
            Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the plain query string from the stored record. Example: account login (2) for "bob"
     * with password "pw" gives username=bob&password=pw&uuid=<value>. A tourist (1) with no email
     * password sends the username plus "#device" and puts the stored password in the name field. A
     * Facebook record (3) with no email password sends the stored password plus "#facebook" as
     * username and the stored username as name. Once an email password exists, types 1 and 3 log
     * in with the email instead.
     */
    public void loginType(UserLogin userLogin) {
        String userInfo = null;
        if (userLogin != null) {
            if (userLogin.getLoginStats() == 1) {
                if (!TextUtils.isEmpty(userLogin.getEmailPassword())) {//游客绑定邮箱之后用邮箱密码登录
                    userInfo = "username=" + userLogin.getEmail() + "&password=" + userLogin.getEmailPassword() + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid();
                } else {//游客绑定登录
                    userInfo = "username=" + userLogin.getUsername() + "#device" + "&" + "name=" + userLogin.getPassword() + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid();
                }
            } else if (userLogin.getLoginStats() == 2) {//账号登录
                userInfo = "username=" + userLogin.getUsername() + "&password=" + userLogin.getPassword() + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid();
            } else if (userLogin.getLoginStats() == 3) {//facebook绑定邮箱登录
                if (!TextUtils.isEmpty(userLogin.getEmailPassword())) {//facebook绑定邮箱之后用邮箱密码登录
                    userInfo = "username=" + userLogin.getEmail() + "&password=" + userLogin.getEmailPassword() + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid();
                } else {//facebook绑定登录
                    userInfo = "username=" + userLogin.getPassword() + "#facebook" + "&" + "name=" + userLogin.getUsername() + "&" + "uuid=" + new MacAddress(this).getMacAddressAndroid();
                }
            }
            // The plain query string goes into the URL only after LoginUtils.backData transforms
            // it into the data parameter.
            data = LoginUtils.backData(userInfo);
            // The "login" action, appId and data fill the passport endpoint, with format=json
            // appended to ask for a JSON reply.
            String url = String.format("https://passport.example/passport/%s?app=%s&data=%s", "login", appId, data) + "&format=json";
            // The record's own fields are passed along so that the success handler can save them
            // back into the database unchanged.
            requestJsonData(url, userLogin.getUsername(), userLogin.getPassword(), userLogin.getLoginStats(), userLogin.getIsBind(), userLogin.getEmail(), userLogin.getEmailPassword());

        }
    }
    /**************** 下拉框  开始*********************************************/
    /**
     * 创建选择账号的下拉列表
     */
    private void showSelectNumberDialog() {
        // Builds the account list shown under the account row. The popup is as wide as the row and
        // wraps its height.
        ListView lv = new ListView(this);
        lv.setBackgroundResource(R.drawable.whilt);
        lv.setDivider(new ColorDrawable(Color.rgb(242, 20, 20)));
        lv.setDividerHeight(1);
        lv.setOnItemClickListener(this);
        numbersAdapter = new NumbersAdapter();
        lv.setAdapter(numbersAdapter);
        popupWindow = new PopupWindow(lv, linear.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusability lets a touch outside the popup dismiss
        // it. The arrow icon is switched to "up" here and back to "down" on dismissal.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 点击外部消失
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                down.setImageResource(R.drawable.down);
            }
        });
        down.setImageResource(R.drawable.up);
    }

    /**
     * 获取本地数据库中已经保存的账号。
     */
    private List<String> getNumbers() {
        // Order of entries: the current account from the preferences first, then every other
        // record, then the "other account" label. Example: current alice (type 2) and bob (type 1,
        // isBind 2, email b@x) give ["alice", "b@x", other account].
        List<String> numbers = new ArrayList<String>();
        db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
        UserLogin userLogin = DaoUtils.findOne(sp.getString("username", ""), db);
        if (userLogin != null) {
            initNumbers(userLogin, numbers);
        }
        db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
        datas = DaoUtils.init(db);
        for (int i = 0; i < datas.size(); i++) {
            // Matches on username even when the entry shown is an email, so the current account is
            // not listed twice.
            if (!datas.get(i).getUsername().equals(sp.getString("username", ""))) {
                initNumbers(datas.get(i), numbers);
            }
        }
        numbers.add(getString(R.string.other_account));
        return numbers;
    }

    /**
     * Uses the same display rule as initAccount: the email for bound tourist and Facebook records,
     * otherwise the username. A record with any other loginStats or isBind value adds nothing.
     */
    public void initNumbers(UserLogin userLogin, List<String> numbers) {
        if (userLogin.getLoginStats() == 1) {
            if (userLogin.getIsBind() == 2) {
                numbers.add(userLogin.getEmail());
            } else if (userLogin.getIsBind() == 1) {
                numbers.add(userLogin.getUsername());
            }
        } else if (userLogin.getLoginStats() == 2) {
            numbers.add(userLogin.getUsername());
        } else if (userLogin.getLoginStats() == 3) {
            if (userLogin.getIsBind() == 2) {
                numbers.add(userLogin.getEmail());
            } else if (userLogin.getIsBind() == 1) {
                numbers.add(userLogin.getUsername());
            }
        }
    }

    /**
     * 下拉框
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row is the "other account" label. It opens LoginActivity with loginType 2 and
        // finishes this screen.
        if ((position + 1) == numbers.size()) {
            Intent bindLogin = new Intent(this, LoginActivity.class);
            bindLogin.putExtra("loginType", 2);
            startActivity(bindLogin);
            popupWindow.dismiss();
            finish();
        } else {
            // The selected entry is looked up the same way it was listed, by email or by username,
            // and its record redraws the logo and the button role.
            if (LoginUtils.isEmail(numbers.get(position))) {
                db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                UserLogin userLogins = DaoUtils.findEmail(numbers.get(position), db);
                initAccount(userLogins);
            } else {
                db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                UserLogin userLogin = DaoUtils.findOne(numbers.get(position), db);
                initAccount(userLogin);
            }
            String number = numbers.get(position);
            // The account text is set from the selected entry after initAccount, so it shows even
            // when no record matched.
            account.setText(number);
        }
        popupWindow.dismiss();
    }

    /**
     * appter 下拉框
     *
     */
    class NumbersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list gives an empty popup instead of an exception.
            return numbers != null ? numbers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return numbers != null ? numbers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through NumberViewHolder, so every visible field must be set again on
         * each call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NumberViewHolder mHolder;
            if (null == convertView) {
                mHolder = new NumberViewHolder();
                convertView = LayoutInflater.from(AgainLoginActivity.this).inflate(R.layout.item_spinner_numbers, null);
                mHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
                mHolder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_delete);
                mHolder.logo = (ImageView) convertView.findViewById(R.id.id_logo);
                convertView.setTag(mHolder);
            } else {
                //convertView不为空的时候，取出组件
                mHolder = (NumberViewHolder) convertView.getTag();
            }
            // The label row hides the logo and delete button but keeps their space, because
            // INVISIBLE is used rather than GONE.
            if (position + 1 == numbers.size()) {
                //设置“其他账号”这个文本
                mHolder.logo.setVisibility(View.INVISIBLE);
                mHolder.ibDelete.setVisibility(View.INVISIBLE);
                mHolder.tvNumber.setText(numbers.get(position));
            } else {
                mHolder.logo.setVisibility(View.VISIBLE);
                mHolder.ibDelete.setVisibility(View.VISIBLE);
                // An email entry gets the tourist logo without a lookup. A username entry is
                // looked up to pick the tourist or Facebook logo from loginStats and isBind.
                if (LoginUtils.isEmail(numbers.get(position))) {
                    mHolder.logo.setImageResource(R.drawable.tourist_logo);
                } else {
                    db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                    int isBind = DaoUtils.findOne(numbers.get(position), db).getIsBind();
                    db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                    int loginStats = DaoUtils.findOne(numbers.get(position), db).getLoginStats();
                    if (loginStats == 1) {
                        mHolder.logo.setImageResource(R.drawable.tourist_logo);
                    } else if (loginStats == 3) {
                        if (isBind == 1) {
                            mHolder.logo.setImageResource(R.drawable.facebook_logo);
                        } else if (isBind == 2) {
                            mHolder.logo.setImageResource(R.drawable.tourist_logo);
                        }
                    }
                }
                mHolder.tvNumber.setText(numbers.get(position));
                // Each delete button opens a confirmation dialog. The position is captured by the
                // listener, and the index into numbers is read again when the user confirms.
                mHolder.ibDelete.setTag(position);
                mHolder.ibDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AgainLoginActivity.this);
                        View view = LayoutInflater.from(AgainLoginActivity.this).inflate(R.layout.dialog_view, null);
                        builder.setCustomTitle(view);
                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An email entry is first turned into its username, because
                                // deleteDate removes records by username.
                                if (LoginUtils.isEmail(numbers.get(position))) {
                                    db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                                    String name = DaoUtils.findEmail(numbers.get(position), db).getUsername();
                                    db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                                    DaoUtils.deleteDate(name, db);
                                } else {
                                    db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                                    DaoUtils.deleteDate(numbers.get(position), db);
                                }
                                // After a delete, both lists are reloaded and the adapter
                                // refreshed, so the open popup shows the remaining accounts.
                                db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                                datas = DaoUtils.init(db);
                                numbers = getNumbers();
                                numbersAdapter.notifyDataSetChanged();
                                // While records remain, the first entry is shown and the first
                                // record of datas becomes the current account in the preferences.
                                if (datas.size() != 0) {
                                    account.setText(numbers.get(0));
                                    edit.putString("username", datas.get(0).getUsername()).putInt("loginStats", datas.get(0).getLoginStats()).putInt("bindStats", datas.get(0)
                                            .getIsBind()).apply();
                                }
                                // With no records left, the saved username is removed and the app
                                // returns to MainActivity, closing the popup and this screen.
                                if (datas.size() == 0) {
                                    edit.remove("username").apply();
                                    startActivity(new Intent(AgainLoginActivity.this, MainActivity.class));
                                    account.setText("");
                                    popupWindow.dismiss();
                                    finish();
                                }
                                // Here dialog is the confirmation dialog passed to this callback,
                                // not the loading spinner field of the same name.
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                });

            }
            return convertView;

        }

        /**
         * Holds the three views of one popup row, so that recycled rows skip repeated findViewById
         * calls.
         */
        public class NumberViewHolder {
            public TextView tvNumber;
            public ImageButton ibDelete;
            public ImageView logo;

        }
    }
    /**
     * facebook回调返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK finish a login started from the Facebook button. The profile
        // tracker then hears of the new profile.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * facebook资料变化后进行facebook登录
     */
    private void updateUI() {
        // Starts a Facebook login through the same permission gate as an account login. Any
        // exception is printed, not rethrown.
        try {
            loginType = 3;
            onGetDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Http请求返回json数据
     *
     * @param url        http网络路径
     * @param username   账号（facebook登录时为Facebook昵称）
     * @param password   密码（facebook登录时为FacebookId）
     * @param stats      登录类型 1 游客登录 2 账号登录 3 facebook登录
     * @param isBind    1 未绑定邮箱 2 已绑定邮箱
     * @param email     绑定的邮箱
     * @param emailPassword 绑定的邮箱密码
     */
    public void requestJsonData(String url, final String username, final String password, final int stats,
                                final int isBind, final String email, final String emailPassword) {
        // Sends the login GET through xUtils and reports the outcome to the HtLoginManager
        // listener. On success it also saves the account locally.
        final HtLoginManager htLoginManager = HtLoginManager.getInstance();
        x.http().get(MyApp.getInstance().getRequestParams(url), new Callback.CommonCallback<String>() {
            private LoginBean loginBean;

            @Override
            public void onSuccess(String result) {
                // The reply is parsed into a LoginBean. If parsing gives null, no branch below
                // runs.
                loginBean = (new Gson()).fromJson(result, LoginBean.class);
                if (loginBean != null) {
                    if (loginBean.getCode() == 0) {
                        // The listener hears of a success before anything is saved or the screen
                        // closes.
                        htLoginManager.getLoginListener().onSuccess(loginBean);
                        // If the server reports a bound email, the record is saved as bound (2)
                        // with the email taken from auth_id. The email password passed in is kept.
                        if (loginBean.getData().getBind().getEmail() != null) {
                            DbManager db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                            DaoUtils.saveData(username, password, stats, 2, loginBean, loginBean.getData().getBind()
                                    .getEmail().getAuth_id(), emailPassword, db);
                            // bindStats is only staged here. It is written by the apply after the
                            // username and loginUid are added.
                            edit.putInt("bindStats", 2);
                            Toast.makeText(AgainLoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                        } else {
                            // A Facebook login (type 3) with no bound email also stores the
                            // Facebook id, which arrives as password, the name, which arrives as
                            // username, and the token in the "facebook" preferences.
                            if (stats == 3) {
                                SharedPreferences.Editor edits = getSharedPreferences("facebook", MODE_PRIVATE).edit();
                                edits.putString("facebookuserid", password)
                                        .putString("facebookusername", username)
                                        .putString("facebookusertoken", token)
                                        .putInt("stats", stats)
                                        .apply();
                            }
                            DbManager db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                            DaoUtils.saveData(username, password, stats, isBind, loginBean, email, emailPassword, db);
                            edit.putInt("bindStats", 1);
                            Toast.makeText(AgainLoginActivity.this, R.string.login_success_orher, Toast
                                    .LENGTH_SHORT).show();
                        }
                        // Both success branches end by recording this account as the current one,
                        // then closing the screen.
                        edit.putString("username", username);
                        edit.putInt("loginStats", stats);
                        edit.putString("loginUid", loginBean.getData().getUid());
                        edit.apply();
                        finish();
                    } else if (loginBean.getCode() == 40106) {
                        Toast.makeText(AgainLoginActivity.this, R.string.user_exist_tip, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AgainLoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                    }
                    // Runs for every parsed reply, success or not, so the spinner always closes
                    // once a reply has been parsed.
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport failure is passed to the listener with the xUtils flag, then the
                // user sees the network toast.
                htLoginManager.getLoginListener().onFailure(ex, isOnCallback);
                dialog.dismiss();
                Toast.makeText(AgainLoginActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is blocked: super is not called, so the press only shows a toast and the screen
        // stays open.
        Toast.makeText(this, R.string.loginBack, Toast.LENGTH_SHORT).show();
    }
    /**
     * On API 23 and up, the login waits for READ_PHONE_STATE. If the permission is missing, it is
     * requested, and the login resumes in onRequestPermissionsResult. Otherwise, or below API 23
     * where it is granted at install, loginType picks loginGame (1) or loginFacebook (3) at once.
     */
    public void onGetDeviceId() {
        if (Build.VERSION.SDK_INT >= 23) {
            int phoneStatePermission = ContextCompat.checkSelfPermission(AgainLoginActivity.this, Manifest.permission
                    .READ_PHONE_STATE);
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                // Both branches send the same request. When the system says a reason should be
                // shown, a long toast explains it first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(AgainLoginActivity.this, Manifest.permission
                        .READ_PHONE_STATE)) {
                    Toast.makeText(AgainLoginActivity.this, R.string.permission_ask, Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(AgainLoginActivity.this, new String[]{Manifest.permission
                            .READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                } else {
                    ActivityCompat.requestPermissions(AgainLoginActivity.this, new String[]{Manifest.permission
                            .READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                }
            } else {
                //有权限
                if(loginType==1){
                    loginGame();
                }else if(loginType==3){
                    loginFacebook();
                }
            }
        } else {
            if(loginType==1){
                loginGame();
            }else if(loginType==3){
                loginFacebook();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // An empty grantResults, which Android gives when the request is interrupted, is
                // treated as a denial and shows the denied toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(loginType==1){
                        loginGame();
                    }else if(loginType==3){
                        loginFacebook();
                    }
                } else {
                    Toast.makeText(AgainLoginActivity.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                return;
            // Other request codes are handed to the framework.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * facebook登录
     */
    public void loginFacebook(){
        // Needs a current Facebook profile. Without one, nothing happens and the spinner is not
        // shown.
        if (LoginUtils.isNetworkAvailable(this)) {
            Profile profile= Profile.getCurrentProfile();
            if(profile!=null){
                dialog.show();
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                token = accessToken.getToken();
                db = x.getDb(((MyApp) getApplicationContext()).getDaoConfig());
                // The profile id is used as the key for findOne. A stored record supplies the
                // saved username and password, and its bind state and email.
                UserLogin  userLogin=DaoUtils.findOne(profile.getId(), db);
                if(userLogin!=null){
                    id=profile.getId();
                    name= profile.getName();
                    String userInfo="username="+userLogin.getPassword()+"#facebook"+"&"+"name="+userLogin.getUsername()+"&"+"uuid="+new MacAddress(this).getMacAddressAndroid();
                    data= LoginUtils.backData(userInfo);
                    String url=String.format("https://passport.example/passport/%s?app=%s&data=%s", "login", appId,data);
                    requestJsonData(url, userLogin.getUsername(), userLogin.getPassword(), 3, userLogin.getIsBind(), userLogin.getEmail(), userLogin.getEmailPassword());
                }else {
                    id=profile.getId();
                    name= profile.getName();
                    // With no stored record, the profile itself is sent. Example: id "123" and
                    // name "Ann" give username=123#facebook&name=Ann&uuid=<value>, and then
                    // requestJsonData(url, "Ann", "123", 3, 1, "", "").
                    String userInfo="username="+id+"#facebook"+"&"+"name="+name+"&"+"uuid="+new MacAddress(this).getMacAddressAndroid();
                    data= LoginUtils.backData(userInfo);
                    String url=String.format("https://passport.example/passport/%s?app=%s&data=%s", "login", appId,data);
                    requestJsonData(url, name, id, 3, 1, "","");
                }
            }
        }else {
            dialog.dismiss();
            Toast.makeText(AgainLoginActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
        }
    }
}
