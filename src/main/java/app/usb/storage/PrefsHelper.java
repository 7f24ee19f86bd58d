/*
 * Reads and writes single SharedPreferences entries, choosing the typed getter or setter from the
 * runtime type of the value passed.
 */
package app.usb.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 유틸리티
 */
public class PrefsHelper {

    /**
     * 기본값 타입에 맞춰 값 조회
     */
    public static Object getPreference(Context context, String key, String name, Object defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE; key names the preferences file and name the entry in it.
        SharedPreferences pref = context.getSharedPreferences(key, 0);

        // Passing 5 autoboxes to Integer and calls getInt. A null or unlisted default returns
        // null. An entry stored under another type makes the platform getter throw
        // ClassCastException.
        if (defaultValue instanceof String) {
            return pref.getString(name, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return pref.getInt(name, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return pref.getBoolean(name, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return pref.getFloat(name, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return pref.getLong(name, (Long) defaultValue);
        }

        return null;
    }

    public static void putPreference(Context context, String key, String name, Object defaultValue) {

        SharedPreferences.Editor pref = context.getSharedPreferences(key, 0).edit();

        if (defaultValue instanceof String) {
            pref.putString(name, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            pref.putInt(name, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            pref.putBoolean(name, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            pref.putFloat(name, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            pref.putLong(name, (Long) defaultValue);
        } else {
            // Other types are stored as their toString text, so a Double 1.5 is saved as the
            // String "1.5" and must be read back with a String default. A null value reaches this
            // branch and throws NullPointerException.
            pref.putString(name, defaultValue.toString());
        }

        // apply updates memory at once and writes to disk in the background without reporting
        // failure.
        pref.apply();
    }
}
