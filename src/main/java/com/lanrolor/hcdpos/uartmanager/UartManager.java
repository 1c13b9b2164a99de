/*
 * Wraps one serial port for a caller. An initUart overload opens the port through SerialPortBase
 * and keeps its input and output streams in fields. sendUartData writes to the output stream, and
 * receiveUartData polls the input stream. An initUart call must succeed before sending or
 * receiving; until then those methods return false or null. deinitUart closes the streams and the
 * port so that a later initUart can open it again.
 */
package com.lanrolor.hcdpos.uartmanager;

import android.content.Context;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds at most one open port per instance. A second init while a port is open keeps the first
 * port and its settings.
 */
public class UartManager {
    private final static String TAG = "HCDPOSJAR.UartManager";
    private final static boolean DEBUG = false;
    private Context mContext;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private SerialPortBase mSerialPortBase = null;
    private SerialPort mSerialPort = null;
    /**
     * receiveBuffer is reused by every receiveUartData call, so one read returns at most 16 * 1024
     * = 16384 bytes. Any further bytes stay in the stream for the next call.
     */
    private int READ_BUFFER_SIZE = 16 * 1024;
    private byte[] receiveBuffer = new byte[READ_BUFFER_SIZE];

    public UartManager(Context cContext) {
        mContext = cContext;
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
    }

    public boolean initUart(String sPath, int iBaudrate) {
        Log.d(TAG , "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate);

        // no parity, 1 stop bit, 8 data bits, no flow control
        if (!openSerialPort(sPath, iBaudrate, 0, 1, 8, 0))
            return false;

        return true;
    }

    public boolean initUart(String sPath, int iBaudrate, int iParity, int iStop, int iBits) {
        Log.d(TAG , "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate + " iParity: " +
                iParity + " iParity: " + iParity + " iBits: " + iBits);

        // no flow control
        if (!openSerialPort(sPath, iBaudrate, iParity, iStop, iBits, 0))
            return false;

        return true;
    }

    public boolean initUart(String sPath, int iBaudrate, int iParity, int iStop, int iBits,
                            int iFlowCon) {
        Log.d(TAG
                , "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate + " iParity: "
                        + iParity + " iParity: " + iParity + " iBits: " + iBits + " iFlowCon: "
                        + iFlowCon);

        // The flow control value is passed through unchanged here; the two shorter overloads fix
        // it at 0.
        if (!openSerialPort(sPath, iBaudrate, iParity, iStop, iBits, iFlowCon))
            return false;

        return true;
    }

    public void deinitUart() {
        releaseSerialPort();
    }

    private boolean openSerialPort(String sPath, int iBaudrate, int iParity, int iStop, int iBits,
                                   int iFlowCon) {
        // With a port already open, this returns true without applying the new path or line
        // settings.
        if (mSerialPort != null) {
            Log.d(TAG  , "openSerialPort mSerialPort exist yet.");

            return true;
        }

        try {
            mSerialPortBase = new SerialPortBase();
            // If getSerialPort returns null without throwing, the streams are not set and the
            // method reports false.
            mSerialPort = mSerialPortBase.getSerialPort(sPath, iBaudrate, iParity, iStop, iBits,
                    iFlowCon);
            if (mSerialPort != null) {
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
            }
        } catch (SecurityException e) {
            Log.e(TAG , " openSerialPort SecurityException ", e);
        } catch (IOException e) {
            Log.e(TAG , " openSerialPort IOException ", e);
        }
        return mSerialPort != null;
    }

    public void releaseSerialPort() {
        try {
            // Each stream is set to null after closing, so send and receive then treat the port as
            // uninitialized.
            if (null != mInputStream) {
                mInputStream.close();
                mInputStream = null;
            }
            if (null != mOutputStream) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            Log.d(TAG  , "releaseSerialPort IO error.");
        }

        if (null != mSerialPortBase)
            mSerialPortBase.closeSerialPort();
        // Clearing mSerialPort lets the next openSerialPort create a new port instead of returning
        // early.
        mSerialPort = null;
    }

    public boolean sendUartData(byte[] sendData) {
        if (null != mOutputStream) {
            Log.d(TAG , "sendUartData data length: " + sendData.length);

            try {
                mOutputStream.write(sendData);
                // True means only that write returned without an IOException.
                return true;
            } catch (IOException e) {
                Log.e(TAG  , "sendUartData IOException");
                return false;
            }
        } else {
            Log.w(TAG , "sendUartData mOutputStream is null, please do init first.");
            return false;
        }
    }

    public byte[] receiveUartData() {
        int size;

        if (null != mInputStream) {
            try {
                // The input is polled without waiting. read runs only when available reports
                // waiting bytes, so an idle line gives null at once.
                if (mInputStream.available() > 0) {
                    size = mInputStream.read(receiveBuffer);
                    Log.d(TAG  , "receiveUartData data size: " + size);

                    // Copies only the bytes just read. For example, a 5-byte read returns a
                    // 5-element array, while the rest of receiveBuffer still holds older data.
                    byte[] receiveData = new byte[size];
                    for (int i = 0; i < size; i++)
                        receiveData[i] = receiveBuffer[i];
                    return receiveData;
                } else {
                    Log.w(TAG , "receiveUartData mInputStream is null, please do init first.");
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG , "sendUartData IOException");
                return null;
            }
        } else {
            Log.w(TAG , "receiveUartData mInputStream is null, please do init first.");
            return null;
        }
    }
}
