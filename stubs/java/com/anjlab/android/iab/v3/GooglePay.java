/*
 * Stand-in for the Google Play billing wrapper (billing is not rebuilt here). It answers unpaid:
 * nothing is bought and nothing is owned.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.util.Log;

public class GooglePay {
    static boolean paid = false;

    /** True when the product was bought. */
    public static boolean buyPurchase(Activity activity, String productId, String price) {
        Log.i("GooglePay", "buyPurchase " + productId + " " + price + " paid=" + paid);
        return paid;
    }

    /** True when an owned purchase of the product was consumed. */
    public static boolean consumePurchase(String productId) {
        Log.i("GooglePay", "consumePurchase " + productId + ": not owned");
        return false;
    }
}
