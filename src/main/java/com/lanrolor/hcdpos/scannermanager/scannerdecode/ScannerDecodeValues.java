/*
 * Shared integer constants: the scanner type codes that ScannerDecode caches, the display modes
 * its software start overloads pass, and a block of message codes 1001 to 1009.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

public class ScannerDecodeValues {

    private static final String TAG = "HCDPOSJAR.ScannerDecodeValues";

    public static final int SCANNERCODE_TYPE_UNKNOWN = 0;
    public static final int SCANNERCODE_TYPE_HARDWARE = 1;
    /**
     * Evaluates to 2, distinct from UNKNOWN 0 and HARDWARE 1.
     */
    public static final int SCANNERCODE_TYPE_SOFTWARE = SCANNERCODE_TYPE_UNKNOWN + 2;

    public static class SoftwareShowType {
        /**
         * ScannerDecode pairs SHOW_NULL with a SurfaceTexture and no holder, and SHOW_PREVIEW with
         * a SurfaceHolder and no texture.
         */
        public static final int SHOW_NULL = 1;
        public static final int SHOW_PREVIEW = 2;
    }


    public static class SoftwareScanMessageType {
        public static final int MESSAGE_AUTO_FOCUS = 1001;
        public static final int MESSAGE_DECODE = 1002;
        public static final int MESSAGE_DECODE_FAILED = 1003;
        public static final int MESSAGE_DECODE_SUCCEEDED = 1004;
        public static final int MESSAGE_ENCODE = 1005;
        public static final int MESSAGE_ENCODE_FAILED = 1006;
        public static final int MESSAGE_QUIT = 1007;
        public static final int MESSAGE_RESTART_PREVIEW = 1008;
        public static final int MESSAGE_RETURN_SCAN_RESULT = 1009;
    }
}
