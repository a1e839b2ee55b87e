/*
 * Stand-in for the Facebook SDK (sign-in and sharing are not rebuilt here): starting the SDK needs nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
