/*
 * Saves and reads strings in one app-private SharedPreferences file. setVal queues each write with
 * apply and logs any exception instead of throwing it. getVal returns an empty string for a key
 * that was never written.
 */
package kz.tormebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class StringSaver {
    private static final String SHARED_PREF_NAME = "kz.tormebex.SHARED_VALUES";

    public static String getVal(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void setVal(Context context, String key, String val) {
        try {
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
            prefsEditor.putString(key, val);
            prefsEditor.apply();
        } catch (Exception e) {
            Log.e(StaticValues.logTag, "StringSaver setVal error");
        }
    }
}
