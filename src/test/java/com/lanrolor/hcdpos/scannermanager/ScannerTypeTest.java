/*
 * Checks how ScannerDecode chooses between software and hardware scanning, and which module name
 * SoftwareDecodeScanner reports. Both depend on the USB camera described through StandInSysfs and
 * on the XML written at XML. xml() writes a file with a ForceSoftwareScanner flag, two fixed
 * IdGroups and any extra groups. A ScannerDecode keeps the type it computed, so type() builds a
 * new one on each call to see the current files.
 */
package com.lanrolor.hcdpos.scannermanager;

import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SCANNERCODE_TYPE_HARDWARE;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SCANNERCODE_TYPE_SOFTWARE;
import static com.lanrolor.hcdpos.scannermanager.scannermodules.SoftwareDecodeScanner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecode;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeDebug;
import com.lanrolor.hcdpos.testing.StandInSysfs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTypeTest {
    private static final String XML = "/sdcard/etc/machine_software_scanner.xml";

    @Before
    @After
    public void clear() throws Exception {
        StandInSysfs.clear();
    }

    private static int type() {
        return new ScannerDecode(RuntimeEnvironment.getApplication()).getScannerCodeType();
    }

    /**
     * Of the fixed groups, abcd/0001 faces "scanner" but is never attached, and 1234/5678 faces
     * "back" and matches the camera used in typeAndModuleFromXml.
     */
    private static void xml(String support, String ids) throws Exception {
        StandInSysfs.write(XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Scanners>\n"
                + "<XmlVersion version=\"2.1\"/>\n<ForceSoftwareScanner support=\"" + support + "\"/>\n"
                + "<IdGroup VendorId=\"abcd\" ProductId=\"0001\" FacingType=\"scanner\" Description=\"Other\"></IdGroup>\n"
                + "<IdGroup VendorId=\"1234\" ProductId=\"5678\" FacingType=\"back\" Description=\"Back\"></IdGroup>\n"
                + ids + "</Scanners>\n");
    }

    @Test
    public void debugLogFollowsThePropertyReadAtLoad() {
        // nothing else loads ScannerDecodeDebug, so it reads the property set here
        android.os.SystemProperties.set("persist.sys.keruyun.scandebug", "true");
        ScannerDecodeDebug.LOGD("ScanDebugTest", "shown");
        // Cleared at once, yet the message is still logged, because the flag was read when the
        // class loaded.
        android.os.SystemProperties.set("persist.sys.keruyun.scandebug", "");
        assertEquals("shown", ShadowLog.getLogsForTag("ScanDebugTest").get(0).msg);
    }

    @Test
    public void typeAndModuleWithoutXml() throws Exception {
        // With no XML and no camera, the type is software, the path is empty and the module name
        // is the common default.
        assertEquals(SCANNERCODE_TYPE_SOFTWARE, type());
        assertEquals("", getXmlFilePath());
        assertEquals("Common Software Scanner", getSoftwareModuleName());
        assertTrue(isScannerModuleTypeSoftware(getSoftwareModuleName()));

        assertEquals("Software USB module Unknown", getSoftwareDecodeUsbCameraScannerName());
        // No XML is involved, so this name comes from the camera's ids alone.
        StandInSysfs.usbCamera("video0", "058f", "3841");
        assertEquals("RuiSenSi USB", getSoftwareDecodeUsbCameraScannerName());
        assertTrue(isScannerModuleTypeSoftware(getSoftwareDecodeUsbCameraScannerName()));
    }

    @Test
    public void typeAndModuleFromXml() throws Exception {
        StandInSysfs.usbCamera("video0", "1234", "5678");
        // support="true" forces the software type, even though the camera's only group faces back.
        xml("true", "");
        assertEquals(XML, getXmlFilePath());
        assertEquals("2.1", getXmlVersion());
        assertEquals(SCANNERCODE_TYPE_SOFTWARE, type());
        assertEquals("Common Software Scanner", getSoftwareModuleName());

        // the camera matches only a group that is not a scanner: hardware
        xml("false", "");
        ScannerDecode decode = new ScannerDecode(RuntimeEnvironment.getApplication());
        assertEquals(SCANNERCODE_TYPE_HARDWARE, decode.getScannerCodeType());
        assertFalse(decode.isSoftwareDecodeScanner());
        // Once the software type is not forced, the attached camera's back-facing group gives the
        // hardware type and an "unknown" module name.
        assertEquals("unknown", getSoftwareModuleName());
        assertFalse(isScannerModuleTypeSoftware(getSoftwareModuleName()));

        // Adds a scanner-facing group for the attached camera's ids, with its own Description.
        xml("false", "<IdGroup VendorId=\"1234\" ProductId=\"5678\" FacingType=\"scanner\" Description=\"Desk Scanner\"></IdGroup>\n");
        // the type is cached until a new ScannerDecode
        assertEquals(SCANNERCODE_TYPE_HARDWARE, decode.getScannerCodeType());
        assertEquals(SCANNERCODE_TYPE_SOFTWARE, type());
        assertEquals("Desk Scanner", getSoftwareModuleName());
        assertTrue(isScannerModuleTypeSoftware(getSoftwareModuleName()));
        // a Description of a group whose camera is not attached is not a module name
        assertFalse(isScannerModuleTypeSoftware("Other"));
    }

    @Test
    public void updateCallsAnswerNotSupported() {
        // Each update-related call answers "not-support" or -900, whatever the module name is.
        String name = getSoftwareModuleName();
        assertEquals("not-support", getSoftwareModuleSoftwareVersion(name));
        assertEquals("not-support", getSoftwareModuleUpdateFileName(name));
        assertEquals(-900, verifySoftwareModuleSoftwareVersion(name));
        assertEquals(-900, updateSoftwareModule(true));
        assertEquals(-900, checkSoftwareModuleUpdateFile(name));
    }
}
