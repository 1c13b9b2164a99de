/*
 * Stand-in for the native serial-port library's port: the node opened for reading and for
 * writing (line settings are left to the node).
 */
package com.android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    SerialPort(File device) throws IOException {
        mInputStream = new FileInputStream(device);
        try {
            mOutputStream = new FileOutputStream(device);
        } catch (IOException e) {
            mInputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
