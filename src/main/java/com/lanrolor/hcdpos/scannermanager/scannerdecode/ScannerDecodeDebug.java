/*
 * Gates debug logging on a persistent system property, read once when the class loads, so a change
 * takes effect only in a new process.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.util.Log;

import com.lanrolor.hcdpos.utils.SystemProperties;

public class ScannerDecodeDebug {

    private static boolean DEBUG_ENABLE = false;
    private static final String SCANDECODE_DEBUG = "persist.sys.keruyun.scandebug";

    static {
        // Only the exact text "true" turns logging on; an unset or different value leaves it off.
        DEBUG_ENABLE = "true".equals(SystemProperties.get(ScannerDecodeDebug.SCANDECODE_DEBUG));
    }

    public static void LOGD(String tag, String log_info) {
        if (ScannerDecodeDebug.DEBUG_ENABLE) {
            Log.d(tag, log_info);
        }
    }
}
