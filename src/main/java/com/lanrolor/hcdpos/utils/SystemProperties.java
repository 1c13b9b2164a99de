/*
 * Thin static wrappers that pass keys and defaults straight to android.os.SystemProperties, so the
 * board lookups go through one class.
 */
package com.lanrolor.hcdpos.utils;

/**
 * Reads the board's system properties through the framework's hidden android.os.SystemProperties.
 */
public class SystemProperties {

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
