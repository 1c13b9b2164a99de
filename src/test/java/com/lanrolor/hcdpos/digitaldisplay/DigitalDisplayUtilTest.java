package com.lanrolor.hcdpos.digitaldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.lanrolor.hcdpos.testing.StandInSysfs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitalDisplayUtilTest {
    private static final String XML = "/sdcard/etc/machine_elecscale.xml";

    @Before
    @After
    public void clear() throws Exception {
        StandInSysfs.clear();
    }

    /**
     * The list has two groups for the same ids, one written with a 0x prefix; the tests assert
     * only that ids 1a86 and 7523 match, not which group matched.
     */
    private static void layXml() throws Exception {
        StandInSysfs.write(XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Devices>\n"
                + "  <XmlVersion version=\"V1.3\"/>\n"
                + "  <IdGroup VendorId=\"0x1A86\" ProductId=\"7523\" Description=\"bad\"/>\n"
                + "  <IdGroup VendorId=\"1A86\" ProductId=\"7523\" Description=\"Dewo\"></IdGroup>\n"
                + "</Devices>\n");
    }

    @Test
    public void findsTheDisplayThroughTheXmlList() throws Exception {
        layXml();
        // The fourth argument is the bcdDevice, 0263 here, which is not skipped.
        StandInSysfs.usbTty("ttyACM0", "1a86", "7523", "0263");
        assertEquals("/dev/ttyACM0", DigitalDisplayUtil.getDeviceNode());
        assertEquals("/dev/ttyACM0", DigitalDisplayUtil.getDeviceNodeAddressTimes());
        DigitalDisplayUtil.NodesInfo info = DigitalDisplayUtil.getDeviceNodeInfo();
        assertEquals("/dev/ttyACM0", info.devicenode);
        // The ids come back as numbers read as hex: "7523" gives 0x7523.
        assertEquals(0x1a86, info.idvendor);
        assertEquals(0x7523, info.idproduct);
        assertTrue(DigitalDisplayUtil.isDeviceConnected());
        assertTrue(DigitalDisplayUtil.isDigitalDisplayDevice(StandInSysfs.usbDevice(0x1a86, 0x7523)));
        // A product id that is not listed is rejected, even with a listed vendor id.
        assertFalse(DigitalDisplayUtil.isDigitalDisplayDevice(StandInSysfs.usbDevice(0x1a86, 0x7524)));
        assertEquals(XML, DigitalDisplayUtil.getXmlFilePath());
        assertEquals("V1.3", DigitalDisplayUtil.getXmlVersion());
    }

    @Test
    public void skipsBcd0254AndAnswersEmptyWithoutXml() throws Exception {
        layXml();
        StandInSysfs.usbTty("ttyACM0", "1a86", "7523", "0254");
        assertNull(DigitalDisplayUtil.getDeviceNode());
        assertNull(DigitalDisplayUtil.getDeviceNodeAddressTimes());
        assertNull(DigitalDisplayUtil.getDeviceNodeInfo());
        assertFalse(DigitalDisplayUtil.isDeviceConnected());

        // Clearing removes the XML file too, so the second half runs with an accepted node but no
        // list.
        StandInSysfs.clear();
        StandInSysfs.usbTty("ttyACM0", "1a86", "7523", "0263");
        assertNull(DigitalDisplayUtil.getDeviceNode());
        assertNull(DigitalDisplayUtil.getDeviceNodeAddressTimes());
        assertNull(DigitalDisplayUtil.getDeviceNodeInfo());
        assertFalse(DigitalDisplayUtil.isDeviceConnected());
        assertFalse(DigitalDisplayUtil.isDigitalDisplayDevice(StandInSysfs.usbDevice(0x1a86, 0x7523)));
        // Without the XML file, the path and version are empty strings, not null.
        assertEquals("", DigitalDisplayUtil.getXmlFilePath());
        assertEquals("", DigitalDisplayUtil.getXmlVersion());
    }
}
