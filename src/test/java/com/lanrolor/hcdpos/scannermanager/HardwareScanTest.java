/*
 * Runs ScannerDecode's hardware path: HardwareScanCode reads from the tty named by
 * ro.rk.hw.scanner_tty on its own thread and writes "1" or "0" to the file named by
 * ro.rk.hw.scanner_led_trigger. The reader thread is taken from the private static mReadThread by
 * reflection, to know when it is waiting and whether stop cleared it. tearDown stops the static
 * scan code and empties both properties, so no thread or setting outlives a test.
 */
package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanrolor.hcdpos.scannermanager.scannerdecode.HardwareScanCode;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecode;
import com.lanrolor.hcdpos.testing.SerialDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareScanTest {
    private final List<String> values = new CopyOnWriteArrayList<>();
    private File led;

    @Before
    public void setUp() throws Exception {
        // led() reads back what the scanner writes into this file.
        led = File.createTempFile("led", "trigger");
        android.os.SystemProperties.set("ro.rk.hw.scanner_led_trigger", led.getPath());
    }

    @After
    public void tearDown() {
        HardwareScanCode.stopHardwareScanCode();
        android.os.SystemProperties.set("ro.rk.hw.scanner_led_trigger", "");
        android.os.SystemProperties.set("ro.rk.hw.scanner_tty", "");
        led.delete();
    }

    private String led() throws Exception {
        return new String(Files.readAllBytes(led.toPath()));
    }

    private static Thread reader() {
        return ReflectionHelpers.getStaticField(HardwareScanCode.class, "mReadThread");
    }

    @Test
    public void codeInTwoPiecesArrivesOnceWholeWithLedOn() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            android.os.SystemProperties.set("ro.rk.hw.scanner_tty", device.node);
            ScannerDecode decode = new ScannerDecode(RuntimeEnvironment.getApplication());
            decode.startScanCode(values::add);
            assertEquals("1", led());
            // past the reader's start, where it drops what is already pending
            for (int i = 0; i < 500 && reader().getState() != Thread.State.TIMED_WAITING; i++) {
                Thread.sleep(10);
            }
            device.write("69012".getBytes());
            // The 5 ms gap splits the code across reads; a single expected value shows the pieces
            // are joined before delivery.
            Thread.sleep(5);
            device.write("34567892\r\n".getBytes());
            for (int i = 0; i < 1000 && values.isEmpty(); i++) {
                Thread.sleep(10);
            }
            // The extra 500 ms gives any second delivery time to arrive, so the singleton check is
            // meaningful.
            Thread.sleep(500);
            assertEquals(Collections.singletonList("6901234567892\r\n"), values);
            decode.stopScanCode();
            assertEquals("0", led());
            // stopScanCode switches the LED off and clears mReadThread.
            assertNull(reader());
        }
    }

    @Test
    public void noScannerNodeStartsNothing() throws Exception {
        // ro.rk.hw.scanner_tty is unset, so no reader thread starts and the LED file stays empty.
        new ScannerDecode(RuntimeEnvironment.getApplication()).startScanCode(values::add);
        assertNull(reader());
        assertEquals("", led());
    }
}
