package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.util.PreferenceStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps one process-wide set of whitelisted package names and persists it as a string array under
 * the "white_list" preference key. add and remove change only the in-memory set; save writes it
 * out and load replaces it with the stored copy, so changes are lost unless save runs.
 */
public class WhiteList implements Iterable<String> {

    private static WhiteList instance = null;
    private PreferenceStore prefs;
    private Set<String> items = new HashSet<>();

    private WhiteList(Context context) {
        refreshPrefs(context);
    }

    /**
     * Each call rebinds the preference store to the given context; the set itself is kept between
     * calls.
     */
    public static WhiteList getInstance(Context context) {
        if (instance == null)
            instance = new WhiteList(context);
        else
            instance.refreshPrefs(context);
        return instance;
    }

    public int size() {
        return items.size();
    }

    public boolean contains(String pkg) {
        return items.contains(pkg);
    }

    public void refreshPrefs(Context context) {
        this.prefs = PreferenceStore.getInstance(context);
    }

    public void save() {
        int i = 0;
        String[] array = new String[items.size()];
        for (String item: items) {
            array[i] = item;
            i++;
        }
        prefs.putObject("white_list", array);
    }

    public void add(String pkg) {
        items.add(pkg);
    }

    public void load() {
        items.clear();
        String[] array = prefs.getObject("white_list", String[].class);
        // With nothing stored, the set stays empty after the clear.
        if (array == null)
            return;
        for (String item: array)
            items.add(item);
    }

    public void remove(String pkg) {
        items.remove(pkg);
    }

    @Override
    public Iterator<String> iterator() {
        return items.iterator();
    }
}
