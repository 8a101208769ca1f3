/*
 * Stores strings, booleans and one Bluetooth device in its own private preferences file named by
 * MY_PREFS_NAME. saveMap writes a device as a JSON object whose key and value are both its
 * address. loadMap parses that object and rebuilds each BluetoothDevice through the default
 * adapter, returning a map from address to device. The string and boolean helpers use apply, while
 * saveMap uses commit; clearPrefs wipes every key in this file.
 */
package com.selrolia.offlinefruitvegpos.data.prefs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefrenceManager {

    private static final String MY_PREFS_NAME = "BONRIX";
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;
    public static String DEVICENAME = "devicename";
    public static String PREFIX = "prefix";
    public static String ONOFF = "onoff";
    public static String WEIGHT = "weight";
    public static String IS_WEIGHT_SCALE_LAYOUT = "is_weight_scale_layout";
    public static String IS_USER_PROFILE_LAYOUT = "is_user_profile_layout";
    public static String IS_GRAPHICS_PRINT_ENABLED = "is_graphics_print_enabled";
    public static String IS_CASH_CALCULATION_ENABLED = "is_cash_calculation_enabled";
    public static String ITEM_LANGUAGE_MODE = "item_language_mode";
    public static String ITEM_LANGUAGE_DEFAULT = "Default";
    public static String ITEM_LANGUAGE_LOCAL = "Local Language";
    public static String ITEM_LANGUAGE_BOTH = "Both";

    public static void setString(Activity activity, String Key, String Value) {
        sharedPref = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString(Key, Value);
        editor.apply();
    }

    /**
     * Booleans share the file with strings; getBool returns false when the key is missing.
     */
    public static void setBool(Activity activity, String Key, boolean Value) {
        sharedPref = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean(Key, Value);
        editor.apply();
    }

    /**
     * Stores the device's address as a one-field JSON object, as a string under key.
     */
    public static void saveMap(Activity con, String key, BluetoothDevice Value) {
        sharedPref = con.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            JSONObject jsonObject = null;
            try {
                // For an address such as 00:11:22:33:44:55 this yields
                // {"00:11:22:33:44:55":"00:11:22:33:44:55"}, so loadMap can read the address from
                // either side.
                jsonObject = new JSONObject().put(Value.getAddress(), Value.getAddress());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            // The first commit removes any old value; the put and second commit then write the new
            // string, so after the call the key holds only the latest device.
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        }

    }

    public static Map<String, BluetoothDevice> loadMap(Context con, String key) {
        Map<String, BluetoothDevice> outputMap = new HashMap<String, BluetoothDevice>();
        sharedPref = con.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            try {
                // An absent key falls back to "{}", which parses to an empty object, so the loop
                // never runs and an empty map comes back.
                JSONObject jsonObject = new JSONObject(sharedPref.getString(key, (new JSONObject()).toString()));
                @SuppressWarnings("unchecked")
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    // getRemoteDevice builds a device object from the stored address string; an
                    // invalid address or a missing adapter throws, which the catch below absorbs,
                    // keeping any entries already added.
                    BluetoothDevice v = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(jsonObject.getString(k));
                    outputMap.put(k, v);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Never null: callers get an empty map when nothing is stored or parsing fails first.
        return outputMap;
    }

    public static String getString(Context con, String key) {
        sharedPref = con.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    public static boolean getBool(Context con, String key) {
        sharedPref = con.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Clears this file only; the other preference files are untouched.
     */
    public static void clearPrefs(Activity activity) {
        sharedPref = activity.getSharedPreferences(MY_PREFS_NAME, activity.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear().apply();
    }
}
