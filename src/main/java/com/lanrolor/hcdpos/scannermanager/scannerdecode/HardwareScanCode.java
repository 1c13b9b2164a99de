/*
 * Runs a serial-port barcode reader. startHardwareScanCode opens the scanner TTY at 9600 baud,
 * turns the scanner LEDs on, stores the listener and starts one background ReadThread.
 * stopHardwareScanCode turns the LEDs off, stops that thread and closes the port. The port, its
 * stream, the thread and the listener are static, so all callers share one session, and a running
 * thread uses a port reopened by a later start. ReadThread polls the stream, joins the pieces of
 * one scan into a single buffer and hands them to the listener as a String.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

public class HardwareScanCode {
    private static final String TAG = "HCDPOSJAR.HardwareScanCode";
    /**
     * Single reader thread shared by every start; null when none has been started or after stop
     * clears it.
     */
    private static ReadThread mReadThread;
    /**
     * Set by serialPortInit and cleared by stopHardwareScanCode; ReadThread reads mInputStream and
     * mSerialPort on each pass and returns when either is null.
     */
    protected static SerialPortBase mSerialPortBase;
    protected static SerialPort mSerialPort;
    protected static InputStream mInputStream;

    /**
     * Replaced on every start, so a thread that is already running reports to the latest listener.
     */
    private static ScannerDecode.ScannerValueListener mScannerValueListener;

    /**
     * Opens the TTY path from Nodes at 9600 baud and publishes the port and its stream. Failures
     * are logged and swallowed, so the caller is not told that the port did not open.
     */
    public static void serialPortInit() {
        String path = Nodes.getScannerTTYDevice();
        int baudrate = 9600;

        Log.d(TAG, "serialPortInit.  path: " + path + " baudrate: " + baudrate);
        // If opening the new port throws, this earlier handle is not closed.
        SerialPortBase previousSerialPortBase = mSerialPortBase;
        mSerialPortBase = new SerialPortBase();
        try {
            /* Open the serial port */
            mSerialPort = mSerialPortBase.getSerialPort(path, baudrate);

            mInputStream = mSerialPort.getInputStream();
            // A port left open by an earlier start without a stop is closed once this one is open.
            if (null != previousSerialPortBase) {
                previousSerialPortBase.closeSerialPort();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "serialPortInit security error.");
        } catch (IOException e) {
            Log.e(TAG, "serialPortInit IO error.");
        } catch (InvalidParameterException e) {
            Log.e(TAG, "serialPortInit configuration error.");
        }
    }

    /**
     * Reopens the port on every call, then lights the LEDs and swaps in the listener. A start
     * while a thread exists starts no second thread; the existing thread reads the new static
     * stream on its next pass.
     */
    public static void startHardwareScanCode(ScannerDecode.ScannerValueListener listener) {
        serialPortInit();

        doLedTrigger(true);
        Util.doSetScannerLedFlicker(true);
        mScannerValueListener = listener;
        if (null == mReadThread) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    /**
     * Order matters: the thread is told to stop and is interrupted before the stream and port are
     * closed. It waits up to 9 polls of 5 ms, about 45 ms, then drops the reference whether or not
     * the thread has ended. With nothing started, only the LEDs are switched off and the null
     * stream and port are skipped.
     */
    public static void stopHardwareScanCode() {
        doLedTrigger(false);
        Util.doSetScannerLedFlicker(false);
        if (null != mReadThread && mReadThread.isRunning()) {
            mReadThread.setRunning(false);
            mReadThread.interrupt();
            int waitCount = 9;
            do {
                Log.d(TAG, "stopHardwareScanCode mReadThread still alive. waitCount: " + waitCount);
                SystemClock.sleep(5);
                waitCount--;
            } while (mReadThread.isAlive() && 0 != waitCount);

            mReadThread = null;
        }

        try {
            if (null != mInputStream) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "onDestroy IO error.");
        }
        // With mSerialPort null, a ReadThread that is still running returns at its next null
        // check.
        mSerialPort = null;
        if (null != mSerialPortBase) {
            mSerialPortBase.closeSerialPort();
            mSerialPortBase = null;
        }

    }

    /**
     * Each pass clears both buffers. If bytes are waiting, it waits 60 ms, reads, keeps appending
     * later pieces until 10 ms pass with no new data, and reports the joined bytes. It then sleeps
     * 120 ms before the next pass.
     */
    private static class ReadThread extends Thread {
        /**
         * Written by stopHardwareScanCode from another thread and read by the loops here; the
         * interrupt is a second stop signal checked in run.
         */
        private boolean running = true;
        private int READTHREAD_SLEEP_UNIT = 10;
        private int UNIT_BUFFER_SIZE = 4096;
        /**
         * buffer holds the joined scan and can grow in 4096-byte steps; bufferAppend takes each
         * later piece and stays 4096 bytes, so one append read is at most 4096 bytes.
         */
        byte[] buffer = new byte[UNIT_BUFFER_SIZE];
        byte[] bufferAppend = new byte[UNIT_BUFFER_SIZE];
        /**
         * Kept across passes, so once buffer has grown it stays large.
         */
        int currentBufferLength = UNIT_BUFFER_SIZE;
        int size = 0;
        int sizeAppend = 0;
        int calculateSize = 0;

        private void clearBufferContent() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0x00;
            }
        }

        private void clearBufferAppendContent() {
            for (int i = 0; i < bufferAppend.length; i++) {
                bufferAppend[i] = 0x00;
            }
        }

        /**
         * Zeroes both buffers before each pass, so no bytes from an earlier scan remain in them.
         */
        private void clearContents() {
            clearBufferContent();

            clearBufferAppendContent();
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean _running) {
            this.running = _running;
        }

        /**
         * Sleeps in 10 ms steps and stops early once running is false. Example: 60 ms gives 6
         * steps and 120 gives 12. SystemClock.sleep does not throw on interrupt, so the interrupt
         * from stop is picked up by isInterrupted in run.
         */
        public void doSleepCount(int sleepTimeMs) {
            int sleepCount = sleepTimeMs / READTHREAD_SLEEP_UNIT;
            do {
                SystemClock.sleep(READTHREAD_SLEEP_UNIT);
            } while (0 != --sleepCount && running);
        }


        /**
         * 丢弃开始读取前串口中残留的数据。
         */
        private boolean clearInputStream() {
            // Drains for at least 50 ms from entry and keeps going while bytes remain, reading one
            // byte at a time and logging each as hex with its index. Returns false when not
            // running or on an IO error or interrupt, and true otherwise, including when nothing
            // was waiting.
            long CONTINOUS_TIME_CLEAR_TICK = 50L /*ms*/;
            long maxTimeMillis = SystemClock.elapsedRealtime() + CONTINOUS_TIME_CLEAR_TICK;
            if (!running) {
                return false;
            }
            try {
                if (null != mInputStream && mInputStream.available() > 0) {//有数据可读
                    byte[] inputData = new byte[1];
                    String log = "";
                    int index = 0;
                    log += "clearInputStream inputData:\n";
                    while (running && null != mInputStream
                            && (SystemClock.elapsedRealtime() < (maxTimeMillis) || mInputStream.available() > 0)) {
                        int count = mInputStream.available();
                        for (int i = 0; i < count; i++)
                            if (mInputStream.read(inputData) > 0) {
                                log += ("[" +
                                        index + "] " +
                                        Util.filterHexByteToString(inputData[0]) + "\n");

                                index++;
                            }
                        // Unlike SystemClock.sleep, this throws if stop has interrupted the
                        // thread, which ends the drain.
                        Thread.sleep(1); //线程暂停1毫秒
                    }
                    Log.d(TAG, log);
                }
                return true;
            } catch (IOException e) {//发生IO异常
                Log.d(TAG, " clearInputStream  IOException.");
                return false;
            } catch (InterruptedException ex) {//从暂停状态恢复后会抛出该异常
                Log.d(TAG, " clearInputStream  InterruptedException.");
                return false;
            }
        }

        @Override
        public void run() {
            super.run();
            long startTimeMillis = SystemClock.elapsedRealtime();
            long startTimeMillisAppend = 0;
            try {
                // Runs once per thread, before the first pass, so a port reopened by a later start
                // is not drained.
                clearInputStream();

                while (!isInterrupted() && running) {
                    size = 0;
                    sizeAppend = 0;
                    calculateSize = 0;
                    clearContents();
                    // Stop sets mSerialPort to null, so this check is how the loop ends after
                    // stop.
                    if (mInputStream == null || mSerialPort == null) {
                        return;
                    }
                    if (mInputStream.available() > 0) {
                        /* Read serial port */
                        /**
                         * 一串码可能分多次上来，先等待60ms再读取，之后做append策略。
                         */
                        doSleepCount(
                                READTHREAD_SLEEP_UNIT * 6 /*60ms*/
                        );
                        // Reads what arrived during the 60 ms wait, up to the current buffer
                        // length.
                        size = mInputStream.read(buffer);

                        // Time of the last data, used by the loop below to measure silence.
                        startTimeMillisAppend = SystemClock.elapsedRealtime();
                        /**
                         * 此循环用于同一次扫描上来的一串码可能分开传输的策略。
                         */
                        do {
                            // Each round waits 10 ms and then checks for another piece. The loop
                            // exits once 10 ms have passed since the last piece, which with this
                            // sleep is usually the first round that finds no data.
                            doSleepCount(READTHREAD_SLEEP_UNIT);
                            if (mInputStream.available() > 0) {
                                sizeAppend = mInputStream.read(bufferAppend);
                                if (sizeAppend > 0) {

                                    calculateSize = size + sizeAppend;
                                    byte[] bufferTemp = null;
                                    // Grows buffer in 4096-byte steps until the total fits,
                                    // keeping the size bytes already held. Example: size 4000 plus
                                    // sizeAppend 200 gives 4200, above 4096, so the length becomes
                                    // 8192.
                                    if (calculateSize > currentBufferLength) {
                                        bufferTemp = new byte[size];
                                        for (int i = 0; i < size; i++) {
                                            bufferTemp[i] = buffer[i];
                                        }

                                        buffer = null;
                                        do {
                                            currentBufferLength += UNIT_BUFFER_SIZE;
                                        } while (currentBufferLength < calculateSize);
                                        buffer = new byte[currentBufferLength];
                                        for (int i = 0; i < size; i++) {
                                            buffer[i] = bufferTemp[i];
                                        }

                                        bufferTemp = null;
                                    }

                                    // Places the new piece right after the bytes held so far.
                                    for (int i = 0; i < sizeAppend; i++) {
                                        buffer[size + i] = bufferAppend[i];
                                    }
                                    size += sizeAppend;

                                }
                                // Reset whenever data was reported available, even if the read
                                // returned no bytes.
                                startTimeMillisAppend = SystemClock.elapsedRealtime();
                            }
                        } while (SystemClock.elapsedRealtime() - startTimeMillisAppend < (READTHREAD_SLEEP_UNIT /*超出此时长未得新的数据，认为码已上报完整*/));


                        // Only a positive byte count reaches the listener.
                        if (size > 0) {
                            startTimeMillis = SystemClock.elapsedRealtime();
                            onDataReceived(buffer, size);
                        }
                    }
                    // Pause between polls; it ends early when running goes false.
                    doSleepCount(120);
                }
            } catch (IOException e) {
                Log.e(TAG, "ReadThread IOException e: " + e);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Decodes with the platform default charset, and no bytes are trimmed, so any terminator the
     * scanner sends stays in the value.
     */
    private static void onDataReceived(final byte[] buffer, final int size) {
        mScannerValueListener.onScannerValue(new String(buffer, 0, size));
    }

    /**
     * Sets the LED trigger GPIO only on devices where Util reports support; on others it does
     * nothing.
     */
    private static void doLedTrigger(boolean enable) {
        if (Util.isSupportScannerLedTrigger()) {
            Util.SetGpio(Nodes.getScannerLedTrigger(), enable);
        }
    }

}
