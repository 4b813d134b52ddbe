// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the device id, made once and
// kept in the app's preferences so that it stays the same for this device.
package com.u8.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GUtils {
    public static String getDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("u8_device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
