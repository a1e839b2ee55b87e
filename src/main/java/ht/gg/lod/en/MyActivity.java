/*
 * Hosts the game as a NativeActivity in two stages, tracked by nstate. First it shows a fullscreen
 * layout with a hidden progress bar and two labels, all found by resource name at runtime.
 * StartPhoneUpdate then runs PhoneUpdate with an ActivityCallback. The callback can swap in a
 * loading layout, hands out the current views, and calls CreateUnityPlayer from OnDone.
 * CreateUnityPlayer replaces the layout with the Unity view and sets nstate to 1. Each lifecycle
 * and input override forwards to mUnityPlayer only when nstate is 1, so nothing reaches the player
 * before it exists.
 */
package ht.gg.lod.en;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import ht.update.phoneupdate.AppCallback;
import ht.update.phoneupdate.ExitApplication;
import ht.update.phoneupdate.PhoneUpdate;
import ht.update.phoneupdate.glInfos;

class MyActivity  extends NativeActivity
{

    protected UnityPlayer mUnityPlayer = null;
    /**
     * 0 while the update stage runs and mUnityPlayer is still null; 1 once CreateUnityPlayer has
     * built the player. Every override below checks for 1 before it touches mUnityPlayer.
     */
    protected int nstate = 0;

    public static boolean DebugFlag = false;
    public String glVersions,glVendor,glRender,glExtention;
    /**
     * Copies the GL strings into these instance fields and also into the static glInfos fields,
     * where other classes read them.
     */
    public void setGLRender(String _glVersion,String _glRender,String _glVendor,String _glExtention){
        glVersions = _glVersion;
        glVendor = _glVendor;
        glRender = _glRender;
        glExtention = _glExtention;
        glInfos.glVersions = _glVersion;
        glInfos.glVendor = _glVendor;
        glInfos.glRender = _glRender;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("Dark", "---------------onCreate");
        ExitApplication.getInstance().addActivity(this);
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Releases the window surface that NativeActivity claims in super.onCreate, so the
        // ordinary view layout set below can draw.
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // 16-bit format, matching the trueColor8888 = false that CreateUnityPlayer later passes to
        // the player.
        getWindow().setFormat(PixelFormat.RGB_565);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resolved by name rather than through R; getIdentifier returns 0 when no resource has
        // that name.
        int layoutID = getResources().getIdentifier("rod_fullscreen", "layout", getPackageName());
        Log.e("<Dark>", "---activity_fullscreen layoutID is :" + layoutID);
        setContentView(layoutID);

        int viewID = getResources().getIdentifier("progressBar123", "id", getPackageName());
        ProgressBar = (ProgressBar) findViewById(viewID);
        // The labels are looked up only when the progress bar exists. The bar starts hidden with a
        // 0..100 range, and both labels get fake bold text plus a shadow of radius 10 offset by
        // (1, 3).
        if (ProgressBar != null) {
            ProgressBar.setProgress(0);
            ProgressBar.setMax(100);
            ProgressBar.setVisibility(View.GONE);

            viewID = getResources().getIdentifier("label", "id", getPackageName());
            ProgressText = (TextView) findViewById(viewID);
            if (ProgressText != null) {
                TextPaint tp = ProgressText.getPaint();
                tp.setFakeBoldText(true);
                ProgressText.setShadowLayer(10, 1, 3, 0);
            }

            viewID = getResources().getIdentifier("label1", "id", getPackageName());
            ProgressText1 = (TextView) findViewById(viewID);
            if (ProgressText1 != null) {
                TextPaint tp = ProgressText1.getPaint();
                tp.setFakeBoldText(true);
                ProgressText1.setShadowLayer(10, 1, 3, 0);
            }
        }

    }

    private ProgressBar ProgressBar;
    private TextView ProgressText,ProgressText1;
    /**
     * Hands PhoneUpdate this activity and a new ActivityCallback, runs Init, then sets nstate back
     * to 0 so the back key stays blocked during the update.
     */
    public void StartPhoneUpdate(){
        MainActivity.LogError("StartPhoneUpdate");
        PhoneUpdate pu = new PhoneUpdate(this,new ActivityCallback(),this);
        pu.Init();
        nstate = 0;
    }

    @Override
    //重写onKeyDown方法，case物理键返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && nstate == 0)
        {
            return true;
        }
        else if (nstate != 0){
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Runs from ActivityCallback.OnDone. The settings default to a hidden status bar and gles_mode
     * 1. The Unity view then replaces whatever layout was showing and takes focus.
     */
    public void CreateUnityPlayer(){
        MainActivity.LogError("CreateUnityPlayer1");
        mUnityPlayer = new UnityPlayer(this);

        if  (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
        // Must be set before the two calls below, because onResume and onWindowFocusChanged
        // forward to mUnityPlayer only when nstate is 1; otherwise the new player would never be
        // resumed or focused.
        nstate = 1;
        MainActivity.LogError("CreateUnityPlayer2");
        onResume();
        onWindowFocusChanged(true);
        MainActivity.LogError("CreateUnityPlayer3");
    }


    @Override
    protected void onDestroy()
    {
        MainActivity.LogError("onDestroy1");
        {
            // quit is called only when the player was created; in stage 0 mUnityPlayer is null.
            if(nstate == 1)
                mUnityPlayer.quit();
        }
        MainActivity.LogError("onDestroy2");
        super.onDestroy();
        MainActivity.LogError("onDestroy3");
    }

    @Override protected void onPause()
    {
        MainActivity.LogError("onPause1");
        super.onPause();
        MainActivity.LogError("onPause2");
        // ourSurface is paused and resumed only when it is set; nothing in this class sets it.
        if(ourSurface != null)
            ourSurface.onPause();
        MainActivity.LogError("onPause3");
        if(nstate == 1)
            mUnityPlayer.pause();
        MainActivity.LogError("onPause4");
    }


    @Override protected void onResume()
    {
        MainActivity.LogError("onResume");
        super.onResume();
        if(ourSurface != null)
            ourSurface.onResume();
        if(nstate == 1)
            mUnityPlayer.resume();
    }

    @Override protected void onRestart()
    {
        MainActivity.LogError("onRestart");
        super.onRestart();
    }
    @Override
    public void finish() {
        MainActivity.LogError("finish");
        super.finish();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(nstate == 1)
            mUnityPlayer.configurationChanged(newConfig);
        MainActivity.LogError("onConfigurationChanged");
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(nstate == 1)
            mUnityPlayer.windowFocusChanged(hasFocus);
        MainActivity.LogError("onWindowFocusChanged");
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(nstate == 1)
        {
            // Only ACTION_MULTIPLE events are routed to the player; every other event, in either
            // stage, goes through normal dispatch.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
                return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Gives PhoneUpdate access to this activity's views and its completion hook. The getters
     * return whatever the outer fields hold at call time, so views fetched after OnInitLayout
     * belong to the loading layout.
     */
    public class ActivityCallback implements AppCallback{
        @Override
        public TextView OnGetTextView() { return ProgressText;}

        @Override
        public TextView OnGetTextView2() { return ProgressText;}

        @Override
        public TextView OnGetTextView1() { return ProgressText1;}

        @Override
        public void OnDone() {
            CreateUnityPlayer();
        }

        @Override
        public ProgressBar OnGetProgressBar() {
            return ProgressBar;
        }

        @Override
        public void OnInitLayout() {
            int layoutID = getResources().getIdentifier("rod_loading", "layout", getPackageName());
            Log.e("<Dark>", "---layoutID is :" + layoutID);
            setContentView(layoutID);

            int viewID = getResources().getIdentifier("progressBar123", "id", getPackageName());
            ProgressBar = (ProgressBar) findViewById(viewID);
            if (ProgressBar != null) {
                ProgressBar.setProgress(0);
                ProgressBar.setMax(100);
                ProgressBar.setVisibility(View.GONE);

                viewID = getResources().getIdentifier("label", "id", getPackageName());
                ProgressText = (TextView) findViewById(viewID);
                if (ProgressText != null) {
                    TextPaint tp = ProgressText.getPaint();
                    tp.setFakeBoldText(true);
                    ProgressText.setShadowLayer(10, 1, 3, 0);
                }

                viewID = getResources().getIdentifier("label1", "id", getPackageName());
                ProgressText1 = (TextView) findViewById(viewID);
                if (ProgressText1 != null) {
                    TextPaint tp = ProgressText1.getPaint();
                    tp.setFakeBoldText(true);
                    ProgressText1.setShadowLayer(10, 1, 3, 0);
                }
            }
        }
    }

    private GLSurfaceView ourSurface;
}
