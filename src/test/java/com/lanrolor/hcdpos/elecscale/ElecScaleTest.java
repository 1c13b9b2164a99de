/*
 * Runs ElecScale end to end under Robolectric against a SerialDevice port. Each test points the
 * scale at a serial node and starts reading. It then writes raw frames and checks the reports,
 * frame types and connect statuses that come back through one listener. The waiting helpers idle
 * the main looper while they poll, and report pairs each written frame with exactly one new
 * report. The DB9 and zero/peel tests share the FRAMES table by index, and tearDown resets the
 * property, bcdDevice and StandInSysfs so each test starts with no port configured.
 */
package com.lanrolor.hcdpos.elecscale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.lanrolor.hcdpos.testing.DescriptorUsbDeviceConnection;
import com.lanrolor.hcdpos.testing.SerialDevice;
import com.lanrolor.hcdpos.testing.StandInSysfs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ElecScaleTest {
    /**
     * System property holding the DB9 serial node path; the tests set it to a SerialDevice node.
     */
    private static final String TTY = "ro.rk.hw.elecscale_tty";
    /**
     * Path of the USB id list, matching what getElecScaleXmlFilePath returns.
     */
    private static final String XML = "/sdcard/etc/machine_elecscale.xml";

    /**
     * Callback records in arrival order; tests and report index into them by sizes taken before a
     * write, so entries are only ever appended.
     */
    private final List<String> reports = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    private final ElecScale.ElecScaleListener listener = new ElecScale.ElecScaleListener() {
        public void onDataReport(String result) { reports.add(result); }
        public void onDeviceConnect(int status) { statuses.add(status); }
        public void onDeviceElecScaleType(String type) { types.add(type); }
    };
    /**
     * JUnit makes a new test instance per method, so each test gets its own ElecScale.
     */
    private final ElecScale scale = new ElecScale(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Drops sysfs files an earlier test left, so device lookups see only this test's nodes.
        StandInSysfs.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Stops reading even when a test fails midway. Emptying TTY makes isSupportTtyDB9Interface
        // false again, which the DB9 test asserts first. bcdDevice goes back to the value the USB
        // test treats as a scale.
        scale.stopGetElecScaleData();
        SystemProperties.set(TTY, "");
        DescriptorUsbDeviceConnection.bcdDevice = 0x0100;
        StandInSysfs.clear();
    }

    /**
     * Polls condition until true, failing once timeoutMs passes with it still false.
     */
    private static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Lets work posted to the main looper run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Bytes of a frame, chars as bytes; the scale end repeats it until 22 bytes are sent. */
    private static byte[] frame(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            // An Integer part becomes the single char with that code, so frame(1, 2, "S") starts
            // with bytes 0x01 0x02.
            s.append(p instanceof Integer ? String.valueOf((char) (int) (Integer) p) : p);
        }
        // ISO_8859_1 maps each char 0 to 255 to one byte of the same value, so 0xA8 stays 0xA8.
        byte[] one = s.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Never shorter than 22 bytes. "WS+ 0.430\r\n" (11 bytes) fills 22 as two copies, the
        // 22-char common row is one copy, and the 26-byte TUOLIDUO frame stays whole.
        byte[] data = new byte[Math.max(22, one.length)];
        for (int i = 0; i < data.length; i++) {
            data[i] = one[i % one.length];
        }
        return data;
    }

    /** Writes a frame and returns the report it brought, checking the reported type. */
    private String report(SerialDevice device, byte[] frame, String type) throws Exception {
        // Sizes before the write, so the wait sees only entries this frame adds.
        int r = reports.size();
        int t = types.size();
        device.write(frame);
        await(() -> reports.size() > r && types.size() > t, 5000);
        // Exactly one new report, so bytes written earlier without a report must not produce one
        // now.
        assertEquals(r + 1, reports.size());
        assertEquals(type, types.get(t));
        return reports.get(r);
    }

    /**
     * Rows of frame bytes, expected type and expected report. zeroAndPeelFollowTheLastFrame uses
     * rows 0, 1, 3 and 9 by index, so reordering breaks it.
     */
    private static final Object[][] FRAMES = {
        // common 22-byte: weight, unit price, total price
        {frame(" 1.23  00045  000678\n\r"), "COMMON", "01.23&&00045&&000678"},
        {frame("                    \n\r"), "COMMON", "00000&&00000&&000000"},
        // weight only
        {frame("\n\r 12.5\n\r"), "COMMON", "012.5&&00000&&000000"},
        // ACLAS kg below 100 kg, negative, peel flag; above 100 kg, overload flag
        {frame(1, 2, "S-12.345kg ", 3, 4, 0x20, " "), "ACLAS", "-12345&&00000&&0000000&&S&&1&&0"},
        {frame(1, 2, "U 123.456kg ", 3, 4, 0x40), "ACLAS", "123456&&00000&&0000000&&U&&0&&1"},
        {frame(1, 2, "S    500 g ", 3, 4, 0, " "), "ACLAS", "000500&&00000&&0000000&&S"},
        {frame(1, 2, "S   250g ", 3, 4, "    "), "ACLAS", "000250&&00000&&0000000&&S"},
        {frame(1, 2, "S  12.34sj  ", 3, 4, 0), "ACLAS", "006170&&00000&&0000000&&S"},
        {frame(1, 2, "S 12,34,5tj ", 3, 4, 0), "ACLAS", "008494&&00000&&0000000&&S"},
        // TSCALE: A8 FE, receive type 02, status, sign, weight, kg
        {frame(0xA8, 0xFE, 0, 2, 0, "US,GS:-  1.234kg"), "TSCALE", "-001234&&00000&&0000000&&U"},
        {frame("=012.345(kg)\r\n"), "XK3118T1", "012345"},
        {frame("WS+ 0.430\r\n"), "TX60", "00.430&&00000&&0000000&&S"},
        // ACLAS error frame with letters in the jin weight: the digits left are too few
        {frame(1, 2, "F  OL.00sj  ", 3, 4, 0), "ACLAS", "-0&&00000&&0000000&&F"},
    };

    @Test
    public void db9ReportsEveryFrameLayout() throws Exception {
        // No TTY property is set yet, so DB9 is unsupported.
        assertFalse(ElecScale.isSupportTtyDB9Interface());
        try (SerialDevice device = new SerialDevice()) {
            SystemProperties.set(TTY, device.node);
            assertTrue(ElecScale.isSupportTtyDB9Interface());
            // Started with only the listener while TTY is set, the scale picks the DB9 interface,
            // as getInterfaceType confirms.
            assertTrue(scale.startGetElecScaleData(listener));
            await(() -> statuses.contains(ElecScale.CONNECT_STATUS_CONNECT), 5000);
            assertEquals(ElecScale.ELECSCALE_INTERFACE_DB9TTY, scale.getInterfaceType());

            // bytes of no known layout report nothing: the next frame's report is the first
            device.write(frame("xxxxxxxxxxxxxxxxxxxxxx"));
            // Each row goes through report, whose size check shows the junk frame above added no
            // report.
            for (Object[] row : FRAMES) {
                String r = report(device, (byte[]) row[0], (String) row[1]);
                assertEquals(row[2], r);
                // the getters split the report; the stable status only for ACLAS, TSCALE, TX60
                assertEquals(r, String.join("&&", scale.getWeightFromReportString(r),
                        scale.getUnitPriceFromReportString(r), scale.getTotalPriceFromReportString(r),
                        scale.getStableStatusFromReportString(r), scale.getPeelStatusFromReportString(r),
                        scale.getOverflowStatusFromReportString(r)).replaceAll("(&&)+$", ""));
                // A fixed report is used, not r, so the result follows the type of the last frame
                // read rather than the string's fields.
                assertEquals(Arrays.asList("ACLAS", "TSCALE", "TX60").contains(row[1]) ? "S" : "",
                        scale.getStableStatusFromReportString("0&&0&&0&&S"));
            }
            // Stopped so the next start can name TUOLIDUO explicitly.
            scale.stopGetElecScaleData();

            // TUOLIDUO: the start writes its init command
            assertTrue(scale.startGetElecScaleData(listener, ElecScale.ELEC_TYPE_TUOLIDUO));
            // Reads the five command bytes the start writes before any frame is sent.
            assertArrayEquals(new byte[] {4, 2, 0x31, 0x30, 3}, device.read(5, 5000));
            assertEquals("01234&&05678&&000999", report(device,
                    frame(2, "0 ", 0x1b, "0", 0x1b, "01234", 0x1b, "005678", 0x1b, "00999"), "TUOLIDUO"));
            // a frame whose last 2 bytes come in a later read is reported once it is whole
            byte[] split = frame("99", 2, "0 ", 0x1b, "0", 0x1b, "01234", 0x1b, "005678", 0x1b, "00999");
            // The frame is 26 bytes: two junk bytes ahead of the 0x02 start, then the fields. The
            // first write holds back the last 2 bytes.
            device.write(Arrays.copyOf(split, 24));
            // Gives the reader time to take the partial frame; the report below still counts
            // exactly one report.
            Thread.sleep(300);
            assertEquals("01234&&05678&&000999",
                    report(device, Arrays.copyOfRange(split, 24, 26), "TUOLIDUO"));
        }
    }

    /**
     * Expected port bytes for the zero and peel commands these tests check.
     */
    private static final byte[] ACLAS_ZERO = {(byte) 0xfd};
    private static final byte[] ACLAS_PEEL = {(byte) 0xfe};
    private static final byte[] TSCALE_PEEL = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 4, 1, 0, (byte) 0x84, 0x0C};

    @Test
    public void zeroAndPeelFollowTheLastFrame() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            SystemProperties.set(TTY, device.node);
            assertTrue(scale.startGetElecScaleData(listener));
            await(() -> statuses.contains(ElecScale.CONNECT_STATUS_CONNECT), 5000);
            // before any ACLAS or TSCALE frame nothing is written; the typed forms write at once
            scale.doElecScaleZero();
            scale.doElecScalePeel();
            scale.doElecScaleZero(ElecScale.ELEC_TYPE_ACLAS);
            assertArrayEquals(ACLAS_ZERO, device.read(1, 5000));

            // Row 3 is an ACLAS frame, so the untyped commands now use the ACLAS bytes.
            report(device, (byte[]) FRAMES[3][0], "ACLAS");
            scale.doElecScaleZero();
            scale.doElecScalePeel();
            // Both bytes arrive in call order, zero then peel.
            assertArrayEquals(new byte[] {(byte) 0xfd, (byte) 0xfe}, device.read(2, 5000));
            // after a common frame (values or spaces) they write nothing again
            report(device, (byte[]) FRAMES[0][0], "COMMON");
            // If this zero wrote anything, it would come before the TSCALE bytes read next.
            scale.doElecScaleZero();

            report(device, (byte[]) FRAMES[9][0], "TSCALE");
            scale.doElecScaleZero();
            scale.doElecScalePeel();
            // Zero then peel after a TSCALE frame, 8 bytes each.
            byte[] sent = device.read(16, 5000);
            assertArrayEquals(new byte[] {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, 3, 1, 0, 1, (byte) 0x9C},
                    Arrays.copyOf(sent, 8));
            assertArrayEquals(TSCALE_PEEL, Arrays.copyOfRange(sent, 8, 16));
            // Each 8-byte command ends in the calsCheckSumTScale checksum of its first six bytes.
            for (int f = 0; f < 16; f += 8) {
                assertArrayEquals(Arrays.copyOfRange(sent, f + 6, f + 8),
                        ElecScaleUtil.calsCheckSumTScale(Arrays.copyOfRange(sent, f, f + 6)));
            }

            // After the blank common frame, the untyped zero and the COMMON-typed peel write
            // nothing; only the TSCALE-typed peel reaches the port.
            report(device, (byte[]) FRAMES[1][0], "COMMON");
            scale.doElecScaleZero();
            scale.doElecScalePeel(ElecScale.ELEC_TYPE_COMMON);
            scale.doElecScalePeel(ElecScale.ELEC_TYPE_TSCALE);
            assertArrayEquals(TSCALE_PEEL, device.read(8, 5000));

            // stopped: the port is closed and nothing more is read
            scale.stopGetElecScaleData();
            // After the stop, even a typed zero writes nothing and the frame below is not read.
            scale.doElecScaleZero(ElecScale.ELEC_TYPE_ACLAS);
            device.write((byte[]) FRAMES[0][0]);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, device.read(1, 300).length);
            // Four reports, from rows 3, 0, 9 and 1; the frame written after the stop added none.
            assertEquals(4, reports.size());
        }
    }

    private static void broadcast(String action, UsbDevice device) {
        // Sends the attach or detach intent carrying the device, then advances the main looper 150
        // ms so receivers run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void usbScaleFromTheXmlListAndHotPlug() throws Exception {
        // Two IdGroups share ProductId 7523; only the one with VendorId 1a86 matches the device
        // below.
        StandInSysfs.write(XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ElecScale>\n"
                + "<XmlVersion version=\"1.3\"/>\n<IdGroup VendorId=\" \" ProductId=\"7523\" Description=\"blank\"/>\n"
                + "<IdGroup VendorId=\"1a86\" ProductId=\"7523\" Description=\"scale\"/>\n"
                + "</ElecScale>\n");
        assertEquals(XML, scale.getElecScaleXmlFilePath());
        // Version is read from the XmlVersion element.
        assertEquals("1.3", scale.getElecScaleXmlVersion());
        UsbDevice listed = StandInSysfs.usbDevice(0x1a86, 0x7523);
        assertTrue(ElecScaleUtil.isElecScaleDevice(listed));
        // A listed vendor with an unlisted product is not a scale.
        assertFalse(ElecScaleUtil.isElecScaleDevice(StandInSysfs.usbDevice(0x1a86, 0x7524)));
        // a node with the Dewo bcdDevice 0254 is skipped
        StandInSysfs.usbTty("ttyACM3", "1a86", "7523", "0254");
        // The only tty node has bcdDevice 0254, so no scale counts as connected.
        assertFalse(ElecScaleUtil.isDeviceConnected());
        StandInSysfs.usbTty("ttyUSB3", "1a86", "7523", "0100");
        // The port opened is the node the 0100 sysfs entry names.
        try (SerialDevice device = new SerialDevice("/dev/ttyUSB3")) {
            assertTrue(scale.startGetElecScaleData(listener, ElecScale.ELEC_TYPE_COMMON,
                    ElecScale.ELECSCALE_INTERFACE_USBTTY));
            await(() -> statuses.contains(ElecScale.CONNECT_STATUS_CONNECT), 5000);
            assertEquals("01.23&&00045&&000678", report(device, (byte[]) FRAMES[0][0], "COMMON"));

            // detached with no scale node left: disconnect, port closed (the zero below is not
            // written, or it would be read before the peel after the attach)
            Files.delete(Paths.get("/sys/class/tty/ttyUSB3"));
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, listed);
            assertEquals(ElecScale.CONNECT_STATUS_DISCONNECT, (int) statuses.get(statuses.size() - 1));
            // If the port were still open this byte would be read before the peel byte below.
            scale.doElecScaleZero(ElecScale.ELEC_TYPE_ACLAS);

            // attached: a Dewo device is ignored, the scale is reported and its task started
            StandInSysfs.usbTty("ttyUSB3", "1a86", "7523", "0100");
            // Status count before the attaches, to show the first adds nothing.
            int n = statuses.size();
            // The attach path reads bcdDevice through DescriptorUsbDeviceConnection; 0254 makes it
            // ignore the device.
            DescriptorUsbDeviceConnection.bcdDevice = 0x0254;
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, listed);
            assertEquals(n, statuses.size());
            DescriptorUsbDeviceConnection.bcdDevice = 0x0100;
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, listed);
            // The first status after n is CONNECT, so the ignored attach added none.
            assertEquals(ElecScale.CONNECT_STATUS_CONNECT, (int) statuses.get(n));
            scale.doElecScalePeel(ElecScale.ELEC_TYPE_ACLAS);
            // The reopened port gets the typed peel byte.
            assertArrayEquals(ACLAS_PEEL, device.read(1, 5000));
            assertEquals("00000&&00000&&000000", report(device, (byte[]) FRAMES[1][0], "COMMON"));
        }
    }

    @Test
    public void heartbeatReportsNoDataAfterTenSilentSeconds() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            SystemProperties.set(TTY, device.node);
            // Start time, to bound how long the no-data status took.
            long start = System.nanoTime();
            assertTrue(scale.startGetElecScaleDataInterface(listener, ElecScale.ELECSCALE_INTERFACE_DB9TTY));
            // The 40 s wait leaves room for the scale's silent period before CONNECT_NO_DATA.
            await(() -> statuses.contains(ElecScale.CONNECT_STATUS_CONNECT_NO_DATA), 40000);
            // Checks only that more than 8 s passed, in nanoseconds.
            assertTrue(System.nanoTime() - start > 8_000_000_000L);
            int n = statuses.size();
            report(device, (byte[]) FRAMES[0][0], "COMMON");
            await(() -> statuses.size() > n, 5000);
            // The first status after the frame is CONNECT again.
            assertEquals(ElecScale.CONNECT_STATUS_CONNECT, (int) statuses.get(n));
        }
    }
}
