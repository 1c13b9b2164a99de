/*
 * Library-wide constants: the not-supported sentinel and the SDK version string.
 */
package com.lanrolor.hcdpos.utils;

public class Values {
    /**
     * Answer for a node or feature the device does not have. Nodes hands out this very instance,
     * so callers may compare it by reference.
     */
    public static final String STRING_NOT_SUPPORT = "not-support";

    private static final String SDK_VERSION = "1.0.0";

    /**
     * Always the fixed SDK_VERSION constant.
     */
    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
