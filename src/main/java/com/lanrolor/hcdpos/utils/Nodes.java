/*
 * Looks up the board's device node paths for the MCU, the scanner, the scale and the scanner LEDs
 * through SystemProperties. Unset or empty values fold into one sentinel, which
 * isNodeAbnormalString then detects.
 */
package com.lanrolor.hcdpos.utils;

import android.text.TextUtils;

import static com.lanrolor.hcdpos.utils.Values.STRING_NOT_SUPPORT;

/**
 * Device node paths of the board, each given by a read-only board property. An unset property
 * gives the Values.STRING_NOT_SUPPORT instance itself.
 */
public class Nodes {

    private static String getNode(String key) {
        String node = SystemProperties.get(key, "");
        // An empty property value is treated like an unset one.
        return TextUtils.isEmpty(node) ? STRING_NOT_SUPPORT : node;
    }

    public static String getMCUTTYDevice() {
        return getNode("ro.rk.hw.mcu_tty");
    }

    public static String getScannerTTYDevice() {
        return getNode("ro.rk.hw.scanner_tty");
    }

    public static String getElecScaleTTYDevice() {
        return getNode("ro.rk.hw.elecscale_tty");
    }

    public static String getScannerLedTrigger() {
        return getNode("ro.rk.hw.scanner_led_trigger");
    }

    public static String getScannerLedFlicker() {
        return getNode("ro.rk.hw.scanner_led_flicker");
    }

    public static boolean isNodeAbnormalString(String node) {
        // Covers both the sentinel from getNode and an empty or null string passed in directly.
        return TextUtils.isEmpty(node) || STRING_NOT_SUPPORT.equals(node);
    }
}
