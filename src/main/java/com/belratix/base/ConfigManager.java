/*
 * A process-wide name-to-object registry behind synchronized get and set. setValue replaces any
 * earlier object of that name, and getValue gives null for a name never set.
 */
package com.belratix.base;

import java.util.HashMap;

/**
 * The app's registry of shared objects by name ("StormApi", "GameContext").
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public static ConfigManager instance() {
        return instance;
    }

    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, Object value) {
        values.put(name, value);
    }
}
