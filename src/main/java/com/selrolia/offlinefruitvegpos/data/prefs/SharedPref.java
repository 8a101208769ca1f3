/*
 * Keeps string settings in a private preferences file named by MY_PREFS_NAME, apart from the
 * default preferences PrefManager uses. The public constants are the keys callers pass in. Writes
 * use apply, so the new value is readable in memory at once and reaches disk later. clearPrefs
 * empties only this file.
 */
package com.selrolia.offlinefruitvegpos.data.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private static final String MY_PREFS_NAME = "FRUITANDVEGCLOUD";
    /**
     * Both statics are reassigned on every call and carry no state between calls.
     */
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;
    public static String USBPRINTER="usbprinter";
    public static String BLUETOOTH="bluetooth";
    public static String PRINTER="printer";
    public static String STYLE="style";
    public static String SORTBY="sortby";
    public static String USBVALUEPRINTING = "usbvalueprinting";
    public static String VALUEPRINTING = "valueprinting";
    public static String WEIGHT_READING_UNIT="weightreadingunit";
    public static String LAYOUT="layout";

    public static void setString(Context context, String Key, String Value) {
        sharedPref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString(Key, Value);
        editor.apply();

    }

    public static String getString(Context con, String key) {
        sharedPref = con.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys read as an empty string rather than null.
        return sharedPref.getString(key,"");
    }

    public static void clearPrefs(Activity activity) {
        // activity.MODE_PRIVATE resolves to the static Context constant, so this opens the same
        // file as setString and getString.
        sharedPref = activity.getSharedPreferences(MY_PREFS_NAME, activity.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear().apply();
    }

}
