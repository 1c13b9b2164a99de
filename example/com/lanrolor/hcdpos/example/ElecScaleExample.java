/*
 * Reads a single weight report from a scale on the DB9 serial port, with a pty pair standing in
 * for the port and the scale. The port path goes into the elecscale_tty property, and ElecScale is
 * started with a listener that queues each report. The test then writes a frame, idles the main
 * looper and polls the queue until a report arrives or the tries run out. Last, it prints the
 * weight and stops the scale before the device closes.
 */
package com.lanrolor.hcdpos.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrolor.hcdpos.elecscale.ElecScale;
import com.lanrolor.hcdpos.testing.SerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An app's part, played under Robolectric: reads one weight from a scale on the DB9 node, here a
 * socat pty whose other end plays the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class ElecScaleExample {

    @Test
    public void readOneWeight() throws Exception {
        try (SerialDevice scale = new SerialDevice()) {
            // Set before startGetElecScaleData, because the DB9 port is found through this
            // property.
            android.os.SystemProperties.set("ro.rk.hw.elecscale_tty", scale.node);

            BlockingQueue<String> reports = new LinkedBlockingQueue<>();
            ElecScale elecScale = new ElecScale(RuntimeEnvironment.getApplication());
            elecScale.startGetElecScaleData(new ElecScale.ElecScaleListener() {
                public void onDataReport(String result) {
                    reports.add(result);
                }

                public void onDeviceConnect(int status) {
                    System.out.println("scale connect status: " + status);
                }

                public void onDeviceElecScaleType(String elecscaleType) {
                    System.out.println("scale type: " + elecscaleType);
                }
            });

            // weight 00123, unit price 00045, total price 000678, then 0x0A 0x0D
            byte[] frame = "  123  00045  000678\n\r".getBytes(StandardCharsets.US_ASCII);
            String report = null;
            // Up to 100 tries of 50 ms, about 5 s in all; the same 22-byte frame is written again
            // on every try.
            for (int i = 0; i < 100 && report == null; i++) {
                scale.write(frame);
                Thread.sleep(50);
                // Runs the callbacks queued on the main looper, so the listener can add the report
                // before the poll.
                shadowOf(Looper.getMainLooper()).idle();
                report = reports.poll();
            }
            System.out.println("report: " + report);
            System.out.println("weight: " + elecScale.getWeightFromReportString(report));
            // Stopped inside the try so the scale releases the port before the SerialDevice
            // closes.
            elecScale.stopGetElecScaleData();
        }
    }
}
