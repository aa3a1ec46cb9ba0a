/*
 * Keeps name/value strings in memory for the life of the process through a singleton created on
 * first use. get returns null for an unknown name. Nothing is persisted, so values are lost when
 * the process ends.
 */
package net.mirivex.printservice;

import java.util.HashMap;

public class TempSettings {
    private static TempSettings sInstance = null;
    private HashMap<String, String> mSettings = new HashMap<>();

    public static TempSettings getInstance() {
        if (sInstance == null) {
            sInstance = new TempSettings();
        }

        return sInstance;
    }

    public void put(String name, String value) {
        mSettings.put(name, value);
    }

    public String get(String name) {
        return mSettings.get(name);
    }

    public void remove(String name) {
        mSettings.remove(name);
    }

    private TempSettings() {
    }
}
