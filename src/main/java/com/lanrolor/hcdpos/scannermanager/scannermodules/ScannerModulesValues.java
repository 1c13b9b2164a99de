/*
 * Maps a scanner module name to its module type; the software type is the only one given.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import java.util.Arrays;
import java.util.List;

public class ScannerModulesValues {

    public static final String MODULE_TYPE_SOFTWARE = "Software Modules";

    /**
     * The module names SoftwareDecodeScanner gives: the common scanner, its USB camera table and
     * the unknown USB camera.
     */
    private static final List<String> SOFTWARE_MODULE_NAMES = Arrays.asList(
            "Common Software Scanner",
            "HeZhong USB HZV13362",
            "RuiSenSi USB",
            "HeZhong USB 500W OLD",
            "HeZhong USB 200W OLD",
            "Software USB module Unknown");

    /**
     * The module type of a module name: software for the names above and for the XML Description
     * of the attached USB camera; null for any other name.
     */
    public static String mapModuleNameToType(String moduleName) {
        // The list check runs first and short-circuits, so the XML lookup is made only for names
        // not in the list; a name matched by neither gives null, which callers must handle.
        return SOFTWARE_MODULE_NAMES.contains(moduleName)
                || SoftwareDecodeScanner.getSoftwareDecodeUsbCameraScannerNameByXmlFile().equals(moduleName)
                ? MODULE_TYPE_SOFTWARE : null;
    }
}
