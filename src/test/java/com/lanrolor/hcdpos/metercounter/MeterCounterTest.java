/*
 * Runs MeterCounter against a serial node that the test plays through SerialDevice, and against
 * USB attach and detach broadcasts, collecting listener callbacks in two lists. Reports come from
 * a reader thread, so awaitReports sleeps and runs the main looper until the expected count
 * arrives. broadcast advances the looper so that receivers, and anything they post, have run
 * before the caller asserts. StandInSysfs is cleared before and after every test, so node
 * descriptions never carry over, and deinit runs after every test that built a counter.
 */
package com.lanrolor.hcdpos.metercounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lanrolor.hcdpos.testing.SerialDevice;
import com.lanrolor.hcdpos.testing.StandInSysfs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterCounterTest {
    /**
     * FRAME is one complete frame, and its expected report is asserted in
     * readsFramesAndSendsRequest; REQUEST is the six bytes doTriggerData must write to the node.
     */
    private static final byte[] FRAME = {0x55, (byte) 0xAA, 0x20, 0x0C, 0x32, 1, 2, 3, 0x04, (byte) 0xD2, 7, 0};
    private static final byte[] REQUEST = {0x55, (byte) 0xAA, 2, 0, 0, 1};

    /**
     * Copy-on-write lists, because callbacks may be added from another thread while the test
     * thread reads their sizes.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final List<Integer> connects = new CopyOnWriteArrayList<>();
    private final MeterCounter.MeterCounterListener listener = new MeterCounter.MeterCounterListener() {
        public void onDataReport(String value) { reports.add(value); }
        public void onDeviceConnect(int status) { connects.add(status); }
    };
    private MeterCounter counter;

    /**
     * Runs on both sides of each test, so descriptions left by a failing test cannot reach the
     * next one.
     */
    @Before
    @After
    public void clear() throws Exception {
        StandInSysfs.clear();
    }

    @After
    public void deinit() {
        // JUnit makes a new instance per test, so counter is still null when a test fails before
        // constructing one.
        if (counter != null) {
            counter.deinitMeterCounter();
        }
    }

    private static void idle() {
        // Runs every task posted to the main looper so far; Robolectric's paused looper runs
        // nothing on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until count reports have arrived (up to 5 s). */
    private void awaitReports(int count) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s bound. The assert also fails if more than count reports
        // arrived, so it catches duplicate deliveries.
        for (int i = 0; i < 250 && reports.size() < count; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, reports.size());
    }

    private static void broadcast(String action, int vid, int pid) {
        // The device goes out as EXTRA_DEVICE, and 200 ms of looper time lets the receiver run and
        // finish whatever it posts.
        UsbDevice device = StandInSysfs.usbDevice(vid, pid);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void readsFramesAndSendsRequest() throws Exception {
        // The node must be described before initMeterCounter so that init finds it; these ids are
        // the ones the broadcast test treats as the meter.
        StandInSysfs.usbTty("ttyUSB0", "10c4", "ea60", "0100");
        try (SerialDevice device = new SerialDevice("/dev/ttyUSB0")) {
            counter = new MeterCounter(RuntimeEnvironment.getApplication());
            // Before init there is no open node, so a trigger reports false.
            assertFalse(counter.doTriggerData());
            assertTrue(counter.initMeterCounter(listener));
            // The connect callback is posted to the main looper, so the looper must run before
            // connects is checked.
            idle();
            assertEquals(List.of(MeterCounter.CONNECT_STATUS_CONNECT), connects);
            assertTrue(counter.isDeviceConnection());

            assertTrue(counter.doTriggerData());
            // Waits up to 5 s for the six request bytes the counter writes to the node.
            assertArrayEquals(REQUEST, device.read(6, 5000));

            device.write(FRAME);
            awaitReports(1);
            String report = reports.get(0);
            // The report is five fields joined by "&&"; each getter returns one field by position:
            // status, count type, class id, count value, speed.
            assertEquals("32&&3&&7&&66051&&1234", report);
            assertEquals("32", counter.getStatusCodeFromReportString(report));
            assertEquals("3", counter.getCountTypeFromReportString(report));
            assertEquals("7", counter.getClassIdFromReportString(report));
            assertEquals("66051", counter.getCountValueFromReportString(report));
            assertEquals("1234", counter.getSpeedValueFromReportString(report));

            // a frame split over two writes
            device.write(java.util.Arrays.copyOf(FRAME, 5));
            // The pause lets the reader take the first five bytes on their own, so the parser has
            // to keep them until the other seven arrive.
            Thread.sleep(300);
            device.write(java.util.Arrays.copyOfRange(FRAME, 5, 12));
            awaitReports(2);

            // bytes without a frame report nothing; a frame after them still does
            device.write(new byte[] {0x55, (byte) 0xAA, 0x21, 0x0C, 1, 2, 3, 4, 5, 6, 7, 8, 9});
            // No report is expected here, so the test sleeps and then runs the looper once; any
            // report would have been delivered before the size check.
            Thread.sleep(600);
            idle();
            assertEquals(2, reports.size());
            device.write(FRAME);
            awaitReports(3);

            // unmatched bytes past 2048 are dropped, so a frame still fits after 5000 of them
            device.write(new byte[5000]);
            // Gives the reader time to consume the 5000 zero bytes before the frame is written.
            Thread.sleep(600);
            device.write(FRAME);
            awaitReports(4);
        }
        // a read failure resets the task, which reopens the node
        try (SerialDevice device = new SerialDevice("/dev/ttyUSB0")) {
            // Closing the first pair destroys socat and deletes the link, so the counter's reads
            // fail; this second pair relinks /dev/ttyUSB0. The reset and reopen are asynchronous,
            // so each of up to 50 rounds advances the looper 100 ms, triggers and reads for 100
            // ms. The trigger's result is ignored because it fails until the node is open again.
            byte[] got = {};
            for (int i = 0; i < 50 && got.length == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                counter.doTriggerData();
                got = device.read(6, 100);
            }
            assertArrayEquals(REQUEST, got);
            // After deinit the trigger reports false again, even though the node exists.
            counter.deinitMeterCounter();
            assertFalse(counter.doTriggerData());
        }
    }

    @Test
    public void noDeviceAndUsbBroadcasts() throws Exception {
        counter = new MeterCounter(RuntimeEnvironment.getApplication());
        // With no node described, init returns false and reports CONNECT_STATUS_DISCONNECT.
        assertFalse(counter.initMeterCounter(listener));
        idle();
        assertEquals(List.of(MeterCounter.CONNECT_STATUS_DISCONNECT), connects);
        assertFalse(counter.isDeviceConnection());
        StandInSysfs.usbTty("ttyUSB0", "10c4", "ea60", "0100");
        // isDeviceConnection looks at the node as it is now: it turns true as soon as the node is
        // described, with no init or broadcast in between.
        assertTrue(counter.isDeviceConnection());

        try (SerialDevice device = new SerialDevice("/dev/ttyUSB0")) {
            // An attach for other ids adds no callback and opens nothing, so the trigger still
            // fails.
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, 0x1a86, 0x7523);
            assertEquals(1, connects.size());
            assertFalse(counter.doTriggerData());

            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, 0x10c4, 0xea60);
            // The matching attach adds two callbacks with status 0 after the earlier 1, and opens
            // the node so the trigger writes REQUEST.
            assertEquals(List.of(1, 0, 0), connects);
            assertTrue(counter.doTriggerData());
            assertArrayEquals(REQUEST, device.read(6, 5000));

            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, 0x1a86, 0x7523);
            // A detach for other ids leaves the node open; only the matching detach reports status
            // 1 and closes it.
            assertTrue(counter.doTriggerData());
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, 0x10c4, 0xea60);
            assertEquals(List.of(1, 0, 0, 1), connects);
            assertFalse(counter.doTriggerData());

            counter.deinitMeterCounter();
            // After deinit, broadcasts are ignored: no callback is added and the node is not
            // reopened.
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, 0x10c4, 0xea60);
            assertEquals(4, connects.size());
            assertFalse(counter.doTriggerData());
        }
    }
}
