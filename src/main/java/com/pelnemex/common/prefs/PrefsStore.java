package com.pelnemex.common.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Settings kept in SharedPreferences, one preferences file per section (e.g. "base_info",
 * "setting_info").
 */
public class PrefsStore {
    /**
     * init must run before any get or put, or section throws NullPointerException because context
     * is still null.
     */
    private static final PrefsStore instance = new PrefsStore();
    private Context context;

    private PrefsStore() {
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    public void init(Application application) {
        // Only the application context is kept, so no Activity is held by the singleton.
        context = application.getApplicationContext();
    }

    private SharedPreferences section(String section) {
        // Android caches each preferences file by name, so opening a section on every call reads
        // the disk only once.
        return context.getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    public boolean get(String section, String key, boolean defValue) {
        return section(section).getBoolean(key, defValue);
    }

    public int get(String section, String key, int defValue) {
        return section(section).getInt(key, defValue);
    }

    public long get(String section, String key, long defValue) {
        return section(section).getLong(key, defValue);
    }

    public String get(String section, String key, String defValue) {
        return section(section).getString(key, defValue);
    }

    public Set<String> get(String section, String key, Set<String> defValue) {
        // The returned set belongs to SharedPreferences. Change a copy and put the copy back.
        return section(section).getStringSet(key, defValue);
    }

    public void put(String section, String key, boolean value) {
        // apply() returns at once and writes in the background. A get made right after already
        // sees the new value.
        section(section).edit().putBoolean(key, value).apply();
    }

    public void put(String section, String key, int value) {
        section(section).edit().putInt(key, value).apply();
    }

    public void put(String section, String key, long value) {
        section(section).edit().putLong(key, value).apply();
    }

    public void put(String section, String key, String value) {
        section(section).edit().putString(key, value).apply();
    }

    public void put(String section, String key, Set<String> value) {
        section(section).edit().putStringSet(key, value).apply();
    }

    /**
     * For several values at once; commit(editor) writes them.
     */
    public SharedPreferences.Editor edit(String section) {
        return section(section).edit();
    }

    public boolean commit(SharedPreferences.Editor editor) {
        // Unlike the put methods, commit blocks until the file is written and returns false when
        // the write fails.
        return editor.commit();
    }
}
