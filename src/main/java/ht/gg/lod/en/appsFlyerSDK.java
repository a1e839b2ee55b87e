/*
 * Static wrapper around AppsFlyerLib. Every call is skipped when AppsFlyerEnableFlag is false.
 * Initialize starts tracking and stores the Context that both sendTrackingWithEvent overloads
 * later pass to trackEvent. onResume and onPause do nothing.
 */
package ht.gg.lod.en;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;

public class appsFlyerSDK {
    static public String TAG ="<Dark>";
    static public Context mContext;

    /**
     * Checked by each method at call time, so turning it off later stops further events.
     */
    static public boolean AppsFlyerEnableFlag = true;

    static void Initialize(Application application, String key, Context context) {
        mContext = context;
        if (AppsFlyerEnableFlag) {
            AppsFlyerLib.getInstance().startTracking(application, key);
            Log.e(TAG, "---AppsFlyerLib Initialize");
        }
    }

    /**
     * Uses mContext from Initialize, so Initialize must run first. eventValues must be non-null
     * for the log line.
     */
    static void sendTrackingWithEvent(String evt, HashMap<String, Object> eventValues) {
        if (AppsFlyerEnableFlag) {
            AppsFlyerLib.getInstance().trackEvent(mContext, evt, eventValues);
            Log.e(TAG, "---AppsFlyerLib sendTrackingWithEvent  event=" + evt + "str=" + eventValues.toString());
        }
    }

    /**
     * Builds a single-entry map whose key and value are both str; for example, ("level", "5")
     * sends {5=5} under event "level".
     */
    static void sendTrackingWithEvent(String evt, String str) {
        if (AppsFlyerEnableFlag) {
            HashMap<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(str, str);
            AppsFlyerLib.getInstance().trackEvent(mContext, evt, eventValue);
            Log.e(TAG, "---AppsFlyerLib sendTrackingWithEvent  event=" + evt + "str=" + str);
        }
    }

    /**
     * Empty hooks; calling them has no effect.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
