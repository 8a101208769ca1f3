/*
 * Reads and writes string, int and boolean values in the app's default SharedPreferences, using
 * the public string constants as keys. Each method fetches the default preferences from the given
 * context and stores them in mPrefs before use, so no setup call is needed and any call order
 * works. Writers use commit, which writes to disk before returning. Getters return "", 0 or false
 * when a key is absent.
 */
package com.selrolia.offlinefruitvegpos.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {

    /**
     * Overwritten by every method call, so it holds whichever instance was fetched last; code
     * reading it directly sees null until some method here has run.
     */
    public static SharedPreferences mPrefs;

    public static String PREF_CONNECTION_TYPE = "pref_connection_type";
    public static String PREF_DEVICE_ADDRESS = "pref_device_address";
    public static String PREF_DEVICE_VID = "pref_device_vid";
    public static String PREF_DEVICE_PID = "pref_device_pid";
    public static String PREF_BAUD = "pref_baud";
    public static String PREF_BLE_DEVICE_ADDRESS = "pref_ble_device_address";
    public static String PREF_DEVICE = "pref_device";
    public static String PREF_PORT = "pref_port";


    public static void savePref( Context context, String key, String value){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key,value);
        // commit blocks until the value is written to disk, unlike the apply used by the other
        // preference classes.
        editor.commit();
    }

    public static void saveIntPref( Context context, String key, int value){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public static void saveBoolPref( Context context, String key, boolean value){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public static String getPref( Context context, String key){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields an empty string, never null.
        return mPrefs.getString(key, "");
    }

    /**
     * Returns the primitive from getInt boxed as an Integer, with 0 for a missing key; a key
     * holding a non-int value makes getInt throw ClassCastException.
     */
    public static Integer getINtPref( Context context, String key){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getInt(key, 0);
    }

    public static Boolean getBoolPref( Context context, String key){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean(key, false);
    }
}
