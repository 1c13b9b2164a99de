/*
 * Board helpers: reading a text file, formatting a byte as hex, and writing 1 or 0 to a GPIO node.
 * The scanner LED flicker node comes from Nodes, and the write is skipped when that node is not
 * configured.
 */
package com.lanrolor.hcdpos.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Util {
    private static final String TAG = "HCDPOSJAR.Util";

    /**
     * The file's text without its trailing newline, or null when it cannot be read.
     */
    public static String readFileContent(String path) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            // readLine splits at \n, \r or \r\n and the lines are rejoined with \n, so CRLF files
            // come back with LF and the result has no final newline.
            while ((line = reader.readLine()) != null) {
                if (content.length() > 0)
                    content.append('\n');
                content.append(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "readFileContent " + path + " IOException: " + e);
            return null;
        }
        return content.toString();
    }

    /**
     * Two lowercase hex digits, for example 0x0A gives "0a".
     */
    public static String filterHexByteToString(byte data) {
        // The mask keeps the low byte and sets all bits above it, so the hex string always has
        // eight digits: (byte) 0xF3 gives 0xfffffff3, then "fffffff3", then "f3".
        return Integer.toHexString(0xffffff00 | (data & 0xFF)).substring(6);
    }

    public static boolean isSupportScannerLedTrigger() {
        return !Nodes.isNodeAbnormalString(Nodes.getScannerLedTrigger());
    }

    /**
     * Writes 1 or 0 to the GPIO node file.
     */
    public static void SetGpio(String node, boolean on) {
        try (FileWriter writer = new FileWriter(node)) {
            writer.write(on ? "1" : "0");
        } catch (IOException e) {
            // Failure is only logged; the caller is not told.
            Log.e(TAG, "SetGpio " + node + " IOException: " + e);
        }
    }

    public static void doSetScannerLedFlicker(boolean on) {
        String node = Nodes.getScannerLedFlicker();
        if (!Nodes.isNodeAbnormalString(node)) {
            SetGpio(node, on);
        }
    }
}
