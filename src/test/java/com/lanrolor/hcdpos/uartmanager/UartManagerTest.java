/*
 * Robolectric tests that drive UartManager against a SerialDevice node. One sends bytes and reads
 * them on the device side, then writes back and polls them in, and checks that sends fail and
 * reads give null after deinit. The other covers calls before any init, a path that does not
 * exist, and a second init while a port is already open.
 */
package com.lanrolor.hcdpos.uartmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lanrolor.hcdpos.testing.SerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UartManagerTest {

    /**
     * Polls up to 100 times at 10 ms, about one second, because receiveUartData gives null while
     * nothing has arrived. Returning null here means no data came within that time.
     */
    private static byte[] receive(UartManager uart) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] data = uart.receiveUartData();
            if (data != null) {
                return data;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void sendsAndReceivesThroughThePort() throws Exception {
        try (SerialDevice device = new SerialDevice()) {
            UartManager uart = new UartManager(RuntimeEnvironment.getApplication());
            assertTrue(uart.initUart(device.node, 115200));

            assertTrue(uart.sendUartData(new byte[] {1, 2, 3}));
            assertArrayEquals(new byte[] {1, 2, 3}, device.read(3, 2000));

            device.write(new byte[] {9, 8});
            assertArrayEquals(new byte[] {9, 8}, receive(uart));

            uart.deinitUart();
            assertFalse(uart.sendUartData(new byte[] {1}));
            assertNull(uart.receiveUartData());
        }
    }

    @Test
    public void errorPaths() throws Exception {
        UartManager uart = new UartManager(RuntimeEnvironment.getApplication());
        assertFalse(uart.sendUartData(new byte[] {1}));
        assertNull(uart.receiveUartData());
        assertFalse(uart.initUart("/nonexistent/tty", 9600, 0, 1, 8));

        try (SerialDevice first = new SerialDevice(); SerialDevice second = new SerialDevice()) {
            assertTrue(uart.initUart(first.node, 9600, 0, 1, 8, 0));
            assertNull(uart.receiveUartData());
            // a second init keeps the first port
            assertTrue(uart.initUart(second.node, 9600));
            // The result is not checked here. Only which device the byte reaches matters.
            uart.sendUartData(new byte[] {7});
            assertArrayEquals(new byte[] {7}, first.read(1, 2000));
            uart.releaseSerialPort();
        }
    }
}
