/*
 * Stand-in for the native serial-port library that the project imports (it can't be had here).
 * It opens the device node for reading and writing and hands out the port; baud rate, parity,
 * stop bits, data bits and flow control are left to the node as it is already set up.
 */
package com.android.serialport;

import java.io.File;
import java.io.IOException;

public class SerialPortBase {
    private SerialPort mSerialPort;

    public SerialPort getSerialPort(String path, int baudrate) throws IOException {
        return getSerialPort(path, baudrate, 0, 1, 8, 0);
    }

    public SerialPort getSerialPort(String path, int baudrate, int parity, int stop, int bits,
                                    int flowCon) throws IOException {
        mSerialPort = new SerialPort(new File(path));
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
