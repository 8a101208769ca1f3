package com.selrolia.offlinefruitvegpos.ui;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifier of this device, used as the licence "imei".
 */
public class DeviceIdentifierUtil {

    /** The hardware serial where the platform gives it, else the Android ID; null when neither is known. */
    public static String getSerialNumber(Context context) {
        String serial = null;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            serial = null;
        }
        if (serial == null || serial.length() == 0 || Build.UNKNOWN.equalsIgnoreCase(serial)) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial;
    }
}
