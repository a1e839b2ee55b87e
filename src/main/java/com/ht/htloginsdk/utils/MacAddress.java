package com.ht.htloginsdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device id the passport gets as uuid: the Wi-Fi MAC address.
 */
public class MacAddress {
    private final Context context;

    public MacAddress(Context context) {
        this.context = context;
    }

    public String getMacAddressAndroid() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }
}
