/*
 * Singleton over the app's default SharedPreferences, used for settings and state. The typed
 * getters read with a caller-given default. Each put opens an editor and calls commit, which
 * writes on the calling thread before returning. putObject and getObject round-trip any object
 * through a Gson JSON string under one key.
 */
package com.fenremex.security.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * The app's settings and state, kept in its default SharedPreferences. Every write is committed
 * at once.
 */
public class PreferenceStore {

    /**
     * The single shared store. Only getInstance replaces it.
     */
    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        this.context = context;
        // The default SharedPreferences is the same file that PreferenceManager-based settings
        // screens use, so those screens and this store see the same values.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the store of the given context's application. A null context returns the store
     * already made.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        // Compares by identity with the application context, so every activity and service of the
        // app gets the same store. A null context before any store exists returns null.
        if (context != null && (instance == null || instance.context != context.getApplicationContext()))
            instance = new PreferenceStore(context.getApplicationContext());
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes synchronously, unlike apply, so a value put here can be read right back,
        // even by another component in the same process.
        prefs.edit().putBoolean(key, value).commit();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * These overloads pick a typed setter by the argument's static type. With no int overload,
     * put("x", 5) widens 5 to long and stores a long, and reading that key with getInt would then
     * throw ClassCastException.
     */
    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    // Stores the object as JSON
    public void putObject(String key, Object value) {
        // Creates a fresh Gson for each call. A null value is stored as the JSON text "null",
        // which getObject turns back into null.
        putString(key, new Gson().toJson(value));
    }

    // Returns null when nothing is stored under the key
    public <T> T getObject(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        if (json == null)
            return null;
        // If the stored string is not valid JSON for the type, Gson throws JsonSyntaxException
        // instead of returning null.
        return new Gson().fromJson(json, type);
    }
}
