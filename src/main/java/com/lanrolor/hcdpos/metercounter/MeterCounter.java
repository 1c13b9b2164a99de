/*
 * Talks to a USB-serial meter counter. It reads its 12-byte frames on a background thread and
 * passes the parsed values to a listener. initMeterCounter gets the USB service, registers an
 * attach/detach receiver and calls startTask, which opens the serial node found by
 * MeterCounterUtil and starts a ReadThread. ReadThread collects bytes and hands them to
 * dealWithData, which finds a frame and turns it into an "&&"-joined string. That string goes
 * through mHandler to the listener. USB events and read failures are queued on mUsbTaskHandler,
 * which runs startTask, stopTask or both, one at a time on that handler's thread.
 */
package com.lanrolor.hcdpos.metercounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Util;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * Holds one connection at a time: the port, its two streams and the reader thread are fields that
 * startTask fills and stopTask clears together.
 */
public class MeterCounter {
    private static final String TAG = "HCDPOSJAR.MeterCounter";
    private static final boolean DEBUG = false;

    /**
     * Codes 101 and 102 are handled by mHandler; 201 to 203 are handled by mUsbTaskHandler.
     */
    private static int METERCOUNTER_HANDLE_REPORT_DATA = 101;
    private static int METERCOUNTER_HANDLE_REPORT_CONNECT = 102;
    private static int METERCOUNTER_HANDLE_TASK_USB_ATTACHED = 201;
    private static int METERCOUNTER_HANDLE_TASK_USB_DETACHED = 202;
    private static int METERCOUNTER_HANDLE_TASK_USB_RESET = 203;
    /**
     * Delay in milliseconds before a queued attach or reset task runs, so several events inside
     * 100 ms lead to a single start.
     */
    private static int METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME = 100;

    private Context mContext = null;
    private UsbManager mUsbManager;
    /**
     * Guards registerUsbReceiver and unRegisterUsbReceiver so each runs its work once per cycle.
     */
    private boolean bUsbReceiverRegister = false;

    private UsbDeviceReceiver mUsbDeviceReceiver;
    private static final Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
    /**
     * String.split treats this as a regex, but "&&" has no special characters, so the report
     * strings split on it literally.
     */
    private static final String SEPARATOR = "&&";
    private MeterCounterListener mMeterCounterListener;
    static  private  final int DEFAULT_BAUDRATE = 19200;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private SerialPortBase mSerialPortBase = null;
    private SerialPort mSerialPort = null;

    private ReadThread mReadThread;

    public static int CONNECT_STATUS_CONNECT = 0;
    public static int CONNECT_STATUS_DISCONNECT = 1;
    /**
     * Static, so every instance shares it; it reads CONNECT_STATUS_CONNECT until a status is first
     * reported.
     */
    private static int mCurrentConnectStatus = CONNECT_STATUS_CONNECT;//connected

    /**
     * Frame layout: two header bytes at 0-1, status at 2, length at 3, count code at 4, count at
     * 5-7, speed at 8-9, class at 10 and CRC at 11; the lengths 2+1+1+1+3+2+1+1 add up to 12.
     */
    private static int METERCOUNTER_DATA_LENGTH_TOTAL = 12;
    private static int METERCOUNTER_DATA_LENGTH_SLB = 2;
    private static int METERCOUNTER_DATA_LENGTH_STATUSCODE = 1;
    private static int METERCOUNTER_DATA_LENGTH_LEN = 1;
    private static int METERCOUNTER_DATA_LENGTH_COUNTCODE = 1;
    private static int METERCOUNTER_DATA_LENGTH_COUNT = 3;
    private static int METERCOUNTER_DATA_LENGTH_SPEED = 2;
    private static int METERCOUNTER_DATA_LENGTH_CLASS = 1;
    private static int METERCOUNTER_DATA_LENGTH_CRC = 1;

    private static int METERCOUNTER_DATA_INDEX_SLB = 0;
    private static int METERCOUNTER_DATA_INDEX_STATUSCODE = 2;
    private static int METERCOUNTER_DATA_INDEX_LEN = 3;
    private static int METERCOUNTER_DATA_INDEX_COUNTCODE = 4;
    private static int METERCOUNTER_DATA_INDEX_COUNT = 5;
    private static int METERCOUNTER_DATA_INDEX_SPEED = 8;
    private static int METERCOUNTER_DATA_INDEX_CLASS = 10;
    private static int METERCOUNTER_DATA_INDEX_CRC = 11;

    /**
     * dealWithData accepts a frame only when these four values sit at offsets 0 to 3; the length
     * value 0x0c equals the 12-byte frame size.
     */
    private static int METERCOUNTER_DATA_VALUE_SLB_1 = 0x55;
    private static int METERCOUNTER_DATA_VALUE_SLB_2 = 0xaa;
    private static int METERCOUNTER_DATA_VALUE_STATUSCODE = 0x20;
    private static int METERCOUNTER_DATA_VALUE_LEN = 0x0c;

    /**
     * Both Handler fields are built during construction with the no-argument Handler constructor,
     * which binds them to this thread's Looper. The object must therefore be created on a thread
     * that has a Looper, and listener callbacks run on that thread.
     */
    public MeterCounter(Context context){
        mContext = context;
    }

    /**
     * Fixed six-byte request that sendData writes in one piece.
     */
    private byte[] getData = new byte[]{
            (byte) 0x55,
            (byte)0xAA,
            (byte)0x02,
            (byte)0x00,
            (byte)0x00,
            (byte)0x01};


   /**
    * Returns true only when the write did not throw. It returns false if the write fails, or if no
    * port is open, either before startTask succeeds or after releaseSerialPort has cleared the
    * stream.
    */
   private boolean sendData(){
        boolean result=false;
        if(null != mOutputStream){
            try {
                mOutputStream.write(getData);
                result=true;
            } catch (IOException e) {
                Log.e(TAG,"sendData IOException");
                e.printStackTrace();
            }finally {

                return result;
            }
        }else {
            Log.w(TAG,"sendData mOutputStream is null, so ignore." );
            return result;
        }
    }

    /**
     * Its result only decides whether initMeterCounter continues.
     */
    private boolean initService() {
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (null == mUsbManager) {
            Log.d(TAG, "getService USB_SERVICE Fail!");
            return false;
        }

        Log.d(TAG, "getService USB_SERVICE Success!");

        return true;
    }

    private void deinitService() {
        mUsbManager = null;
    }

    public void setCurrentConnectStatus(int status) {
        mCurrentConnectStatus = status;
    }

    public int getCurrentConnectStatus() {
        return mCurrentConnectStatus;
    }

    /**
     * Stores the status first and then posts it, so the listener gets it later on mHandler's
     * thread while getCurrentConnectStatus already returns the new value.
     */
    private void handleReportDeviceStatus(boolean connect) {
        setCurrentConnectStatus(connect ? CONNECT_STATUS_CONNECT : CONNECT_STATUS_DISCONNECT);
        handleReportConnect(getCurrentConnectStatus());
    }

    /**
     * If a port is already open, it returns true without checking the node again. Otherwise it
     * reports "connected" as soon as a node path is found, even if opening it fails later. When no
     * node is found it reports "disconnected" and returns false. Security and IO exceptions are
     * logged and lead to false. Status is only recorded when a listener is set.
     */
    private boolean openDataPort() {
        if(mSerialPort != null){
            Log.d(TAG,"openDataPort mSerialPort exist yet.");
            return true;
        }
        try{

            String deviceNodePath = null;

            MeterCounterUtil.NodesInfo nodesInfo = MeterCounterUtil.getDeviceNodeInfoTimes();
            if (null != nodesInfo) {
                Log.d(TAG, "openDataPort ttyUSB IdVendor: " + nodesInfo.idvendor + " IdVendor: " + nodesInfo.idproduct + " devicenode: " + nodesInfo.devicenode);
                if( null != nodesInfo.devicenode ) {
                    deviceNodePath = nodesInfo.devicenode;
                }
            } else {
                Log.w(TAG, "openDataPort ttyUSB nodesInfo is null.");
            }


            if(deviceNodePath==null){
                if (mMeterCounterListener != null) {
                    handleReportDeviceStatus(false);//return connect startus
                }
                return false;
            }else{
                if (mMeterCounterListener != null) {
                    handleReportDeviceStatus(true);//return connect startus
                }
            }

            mSerialPortBase = new SerialPortBase();
            mSerialPort = mSerialPortBase.getSerialPort(deviceNodePath,DEFAULT_BAUDRATE);
            if(mSerialPort != null){
                mInputStream = mSerialPort.getInputStream();
                mOutputStream=mSerialPort.getOutputStream();
            }
        }catch (SecurityException e){
            Log.e(TAG, " openDataPort SecurityException ",e);
        }catch (IOException e){
            Log.e(TAG, " openDataPort IOException ",e);
        }
        return mSerialPort != null;
    }

    /**
     * Asks MeterCounterUtil directly, whether or not a port is open here.
     */
    public boolean isDeviceConnection() {
        return MeterCounterUtil.isDeviceConnected();
    }



    /**
     * ReadThread checks running between 10 ms sleep units, so clearing the flag is what ends it.
     * The interrupt does not shorten SystemClock.sleep. The loop polls at most 9 times, 5 ms each,
     * about 45 ms in all, then drops the reference even if the thread is still alive.
     */
    private void stopCurrentThread() {
        if (mReadThread != null && mReadThread.isRunning()) {
            mReadThread.setRunning(false);
            mReadThread.interrupt();

            int waitCount = 9;
            do {
                SystemClock.sleep(5);
                waitCount--;
            } while (mReadThread.isAlive() && 0 != waitCount);

            mReadThread = null;
        }
    }

    /**
     * Drops data and connect reports still queued from an earlier session.
     */
    private void chearCurrentHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A new Thread object is needed each time, because a finished Java thread cannot be started
     * again.
     */
    private void startNewTask() {
        mReadThread = new ReadThread();
        mReadThread.start();
    }

    /**
     * Queued reports are cleared before the port is opened, so the status that openDataPort posts
     * is kept. If the port is already open, openDataPort returns true and only the reader thread
     * is replaced on the same streams.
     */
    public boolean startTask() {
        Log.d(TAG, "startTask ......");

        chearCurrentHandler();

        if (openDataPort()) {
            stopCurrentThread();
            startNewTask();
        } else {
            Log.w(TAG, "startTask openDataPort fail!");
            return false;
        }

        return true;
    }

    /**
     * Setting the streams to null makes ReadThread leave its loop on its next check, and makes
     * sendData take its "ignore" branch.
     */
    public void releaseSerialPort() {
        try {
            if ( null != mInputStream ) {
                mInputStream.close();
                mInputStream = null;
            }
            if ( null != mOutputStream ) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (IOException e) {
            Log.d(TAG, "releaseSerialPort IO error.");
        }

        if (null != mSerialPortBase) {
            mSerialPortBase.closeSerialPort();
            mSerialPortBase = null;
        }

        if ( null != mSerialPort ) {
            mSerialPort = null;
        }
    }

    /**
     * The reader is stopped before the streams close. A read on a closed stream would throw an
     * IOException, and ReadThread answers that by queueing a reset.
     */
    private void stopTask() {
        Log.d(TAG, "stopTask ......");
        //stop current task
        stopCurrentThread();//1st step
        //clear current Thread.
        chearCurrentHandler();//2nd step
        //close Port
        releaseSerialPort();
    }

    /**
     * Cancels queued attach, detach or reset tasks, so only the most recent event's task runs.
     */
    private void chearUsbTaskHandler() {
        if (mUsbTaskHandler != null) {
            mUsbTaskHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Owns the receive buffer. Bytes accumulate across reads until a frame is parsed or the
     * 2048-byte limit is passed.
     */
    private class ReadThread extends Thread {
        /**
         * Cleared by stopCurrentThread; checked at the top of each loop pass and after each sleep
         * unit.
         */
        private boolean running = true;
        /**
         * Sleeps in 10 ms units: 60 ms after a read, 200 ms when nothing is available.
         */
        private int READTHREAD_SLEEP_UNIT = 10;
        private int READTHREAD_SLEEP_VALUE = 60;
        private int READTHREAD_SLEEP_NO_DATA_VALUE = 200;
        private int READ_BUFFER_SIZE = 1024 * 4;
        private int READ_VALID_BUFFER_MAX= 1024 * 2;

        @Override
        public void run() {
            super.run();

            boolean dealResult = false;
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            // Number of bytes collected since the last clear; each new read appends at this
            // offset.
            int validBufferSize = 0;

            try {
                while (!isInterrupted() && running) {
                    if ( null == mInputStream ) {
                        break;
                    }

                    // Reads only when available() is above zero, so read never blocks and the
                    // running flag keeps being checked.
                    if ( mInputStream.available() > 0 ) {
                        // Asks only for the free space. Because the buffer is cleared whenever it
                        // holds more than 2048 bytes, at least 2048 bytes are free at every read,
                        // so the length passed is never zero.
                        int size = mInputStream.read(buffer, validBufferSize, (READ_BUFFER_SIZE-validBufferSize));
                        if (size > 0) {
                            validBufferSize += size;
                            // The whole collected buffer is scanned each time. On a match
                            // everything is cleared, including bytes after the frame. Example: 20
                            // bytes with a frame at offset 3 report that frame and all 20 bytes
                            // are zeroed. With no match nothing is removed, so the next read can
                            // complete a partial frame.
                            dealResult = dealWithData(buffer, validBufferSize);
                            if (dealResult) {
                                //Clear all data for deal.
                                validBufferSize = 0;
                                for (int i=0; i<READ_BUFFER_SIZE; i++) {buffer[i] = 0;}
                            }
                            // A buffer that grows past 2048 bytes without a frame is thrown away
                            // whole.
                            if (validBufferSize > READ_VALID_BUFFER_MAX) {
                                Log.d(TAG, "ReadThread Clear -> validBufferSize: " + validBufferSize + " larger than " + READ_VALID_BUFFER_MAX);
                                //Clear all data as large.
                                validBufferSize = 0;
                                for (int i=0; i<READ_BUFFER_SIZE; i++) {buffer[i] = 0;}
                            }
                        }
                        doSleepCount(READTHREAD_SLEEP_VALUE);
                    } else {
                        doSleepCount(READTHREAD_SLEEP_NO_DATA_VALUE);
                    }
                }

            } catch (IOException e) {
                // The exception ends this thread. The restart, stopTask then startTask, runs 100
                // ms later on mUsbTaskHandler's thread, not here.
                handleUsbTaskReset();
                Log.e(TAG, "ReadThread IOException reset USB e: ", e);
            }
        }

        public boolean isRunning() {
            return running;
        }
        public void setRunning(boolean _running) {
            running = _running;
        }
        /**
         * With 60 ms this sleeps 6 units and with 200 ms it sleeps 20 units, stopping early once
         * running is cleared.
         */
        public void doSleepCount(int sleepTimeMs) {
            int sleepCount = (sleepTimeMs / READTHREAD_SLEEP_UNIT);
            do {
                SystemClock.sleep(READTHREAD_SLEEP_UNIT);
            } while ( 0 != (--sleepCount) && running);
        }
        /**
         * Logs the first dumpSize bytes as two-digit hex values, using the shared Util helper.
         */
        public void dumpBuffer(byte[] buffer, int dumpSize) {
            if (dumpSize > 0) {
                Log.d(TAG, "dumpBuffer dumpSize: " + dumpSize);
                String dataString = "";
                for (int i = 0; i < dumpSize; i++) {
                    dataString += ("0x" + Util.filterHexByteToString(buffer[i]) + ", ");
                }
                Log.d(TAG, "dumpBuffer buffer--> " + dataString);
            }
        }
    }

    /**
     * An empty string is logged and not posted; a non-empty one goes to mHandler as the message
     * object.
     */
    private void handleReportData(String value) {
        if (!"".equals(value)) {
            if (null != mHandler) {
                mHandler.sendMessage(mHandler.obtainMessage(METERCOUNTER_HANDLE_REPORT_DATA, value));
            } else {
                Log.w(TAG, "handleReportData mHandler is null.");
            }
        } else {
            Log.w(TAG, "handleReportData value is null.");
        }
    }

    /**
     * The status travels in arg1, which the handler reads back.
     */
    private void handleReportConnect(int value) {
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(METERCOUNTER_HANDLE_REPORT_CONNECT, value, 0));
        } else {
            Log.w(TAG, "handleReportConnect mHandler is null.");
        }
    }

    /**
     * Runs on the Looper thread bound at construction. The listener is checked when each message
     * is delivered, not when it is posted.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if ( msg.what == METERCOUNTER_HANDLE_REPORT_DATA) {
                if (mMeterCounterListener != null) {
                    mMeterCounterListener.onDataReport((String)msg.obj);
                }
            } else if ( msg.what == METERCOUNTER_HANDLE_REPORT_CONNECT ) {
                if (mMeterCounterListener != null) {
                    mMeterCounterListener.onDeviceConnect(msg.arg1);
                }
            } else {
                Log.w(TAG, "mHandler handleMessage message unknown.");
            }
        }
    };

    /**
     * Earlier queued tasks are cancelled and the start runs after 100 ms.
     */
    private void handleUsbTaskAttached() {
        chearUsbTaskHandler();
        mUsbTaskHandler.sendEmptyMessageDelayed(METERCOUNTER_HANDLE_TASK_USB_ATTACHED, METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME);
    }

    /**
     * Runs at once, and also cancels any attach or reset task that is still waiting.
     */
    private void handleUsbTaskDetached() {
        chearUsbTaskHandler();
        mUsbTaskHandler.sendEmptyMessage(METERCOUNTER_HANDLE_TASK_USB_DETACHED);
    }

    private void handleUsbTaskReset() {
        chearUsbTaskHandler();
        mUsbTaskHandler.sendEmptyMessageDelayed(METERCOUNTER_HANDLE_TASK_USB_RESET, METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME);
    }

    /**
     * All USB-driven starts and stops run here, one after another on a single thread. A reset is a
     * full stopTask followed by startTask.
     */
    private Handler mUsbTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            if ( msg.what == METERCOUNTER_HANDLE_TASK_USB_ATTACHED ) {
                startTask();
            } else if ( msg.what == METERCOUNTER_HANDLE_TASK_USB_DETACHED ) {
                stopTask();
            } else if ( msg.what == METERCOUNTER_HANDLE_TASK_USB_RESET ) {
                stopTask();
                startTask();
            } else {
                Log.w(TAG, "mUsbTaskHandler handleMessage message unknown. msg.what: " + msg.what);
            }
        }
    };

    /**
     * Transfer HEX to HEX string and filter invalid 9th bit befor 8 bit
     *
     * @param data
     *            Origin data
     * @return filteredString HEX String
     */
    private String filterHexByteToString(byte data) {
        // ORing with 0xFFFFFF00 forces eight hex digits, so substring(6) always leaves two.
        // Example: 0x05 becomes "ffffff05" and gives "05"; byte -1 masks to 0xFF and gives "ff".
        return Integer.toHexString(data & 0xFF | 0xFFFFFF00)
                .substring(6);
    }

    /**
     * The count code byte holds the type in its high nibble and the resolution in its low nibble.
     * The count is three big-endian bytes; for example 0x01, 0x02, 0x03 give 65536 + 512 + 3 =
     * 66051.
     */
    private String generateReportString(byte[] meterCounterData) {

        int statusCode = meterCounterData[METERCOUNTER_DATA_INDEX_STATUSCODE] & 0xFF;
        int countResolution  = meterCounterData[METERCOUNTER_DATA_INDEX_COUNTCODE] & 0x0F;
        int countType = (meterCounterData[METERCOUNTER_DATA_INDEX_COUNTCODE] & 0xF0) >> 4;
        int count = ((meterCounterData[METERCOUNTER_DATA_INDEX_COUNT] & 0xFF) << 16) + ((meterCounterData[METERCOUNTER_DATA_INDEX_COUNT+1] & 0xFF) << 8) + (meterCounterData[METERCOUNTER_DATA_INDEX_COUNT+2] & 0xFF);
        int speed = ((meterCounterData[METERCOUNTER_DATA_INDEX_SPEED] & 0xFF) << 8) + (meterCounterData[METERCOUNTER_DATA_INDEX_SPEED+1] & 0xFF);
        int classId = meterCounterData[METERCOUNTER_DATA_INDEX_CLASS] & 0xFF;

        // Speed is multiplied by 100 and then divided by 10 to the power of the resolution, using
        // integer division. Example: raw 123 with resolution 1 gives 12300 / 10 = 1230; with
        // resolution 3 it gives 12300 / 1000 = 12.
        speed = (speed * 100);

        if (0 != countResolution) {
            speed = (speed / ((int)Math.pow(10.0, countResolution)));
        }

        // Field order matches the SPLIT_ARRAY indices. Since dealWithData only passes frames with
        // status 0x20, the first field is always "32", as in "32&&1&&2&&66051&&1230".
        StringBuilder reportString = new StringBuilder();

        reportString.append(String.valueOf(statusCode));
        reportString.append(SEPARATOR);

        reportString.append(String.valueOf(countType));
        reportString.append(SEPARATOR);

        reportString.append(String.valueOf(classId));
        reportString.append(SEPARATOR);

        reportString.append(String.valueOf(count));
        reportString.append(SEPARATOR);

        reportString.append(String.valueOf(speed));

        Log.d(TAG, "generateReportString reportString:" + reportString.toString());

        return reportString.toString();
    }

    /**
     * dealWithData always passes a 12-byte array, so with the shown callers the length check
     * passes.
     */
    private void doMeterCounterData(byte[] meterCounterData) {
        int meterCounterLength = meterCounterData.length;

        if ( METERCOUNTER_DATA_LENGTH_TOTAL == meterCounterLength ) {
            String valueString = generateReportString(meterCounterData);
            handleReportData(valueString);
        } else {
            Log.d(TAG, "doMeterCounterData data length should be:("+METERCOUNTER_DATA_LENGTH_TOTAL+") but is: ("+meterCounterLength+")");
        }
    }

    /**
     * Checks every start offset from 0 to size minus 12 and stops at the first match; for size 15
     * that means offsets 0 to 3. Only the first frame found is reported. ReadThread then clears
     * the buffer, so later frames in the same buffer are dropped.
     */
    private boolean dealWithData(byte[] data, int size) {
        boolean isGetCorrectData = false;

        int dataLength = size;
        if (dataLength < METERCOUNTER_DATA_LENGTH_TOTAL) {
            Log.w(TAG, "dealWithData ignore the too small data size, data length: " + dataLength + ", parse at least(" + METERCOUNTER_DATA_LENGTH_TOTAL + ")");
            return false;
        }

        byte[] meterCounterData = new byte[METERCOUNTER_DATA_LENGTH_TOTAL];

        for (int i=0; i<(dataLength - METERCOUNTER_DATA_LENGTH_TOTAL + 1); i++) {
            if (( METERCOUNTER_DATA_VALUE_SLB_1 == (data[i + METERCOUNTER_DATA_INDEX_SLB] & 0xFF) )
                    && ( METERCOUNTER_DATA_VALUE_SLB_2 == (data[i + METERCOUNTER_DATA_INDEX_SLB + 1] & 0xFF) )
                    && ( METERCOUNTER_DATA_VALUE_STATUSCODE == (data[i + METERCOUNTER_DATA_INDEX_STATUSCODE] & 0xFF) )
                    && (  METERCOUNTER_DATA_VALUE_LEN == (data[i + METERCOUNTER_DATA_INDEX_LEN] & 0xFF) )
                    ) {
                for (int j=0; j<METERCOUNTER_DATA_LENGTH_TOTAL; j++) {
                    meterCounterData[j] = data[i+j];
                }

                doMeterCounterData(meterCounterData);

                isGetCorrectData = true;

                break;
            }
        }

        if (!isGetCorrectData) {
            Log.w(TAG, "dealWithData do not have correct data.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registered on the application context, the same context unRegisterUsbReceiver uses to remove
     * it.
     */
    private void registerUsbReceiver() {
        if( bUsbReceiverRegister ) {
            Log.d(TAG, "registerUsbReceiver--> The USB receiver have been register yet.");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbDeviceReceiver = new UsbDeviceReceiver();
        mContext.getApplicationContext().registerReceiver(mUsbDeviceReceiver, filter);
        bUsbReceiverRegister = true;
    }

    private void unRegisterUsbReceiver() {
        if( !bUsbReceiverRegister ) {
            Log.d(TAG, "unRegisterUsbReceiver--> The USB receiver have been unregister yet.");
            return;
        }

        if (mUsbDeviceReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mUsbDeviceReceiver);
        }
        bUsbReceiverRegister = false;
    }

    /**
     * Ignores devices that MeterCounterUtil does not recognise. For a matching device it reports
     * the status at once, then queues the start or stop task.
     */
    private class UsbDeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                UsbDevice device = (UsbDevice) intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                boolean isMeterCounterDevice = MeterCounterUtil.isMeterCounterDevice(device);

                if (isMeterCounterDevice) {
                    if (mMeterCounterListener != null) {
                        handleReportDeviceStatus(true);
                    }

                    handleUsbTaskAttached();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice device = (UsbDevice) intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                boolean isMeterCounterDevice = MeterCounterUtil.isMeterCounterDevice(device);

                if (isMeterCounterDevice) {
                    if (mMeterCounterListener != null) {
                        handleReportDeviceStatus(false);
                    }

                    handleUsbTaskDetached();
                }
            }
        }
    }




 /* Methods for outer which Meter Counter hardware is inlet.*/
    public interface MeterCounterListener {
        void onDataReport(String value);
        void onDeviceConnect(int connectStatus);
    }

    /**
     * The listener is stored first, so the status reports made inside openDataPort reach it. The
     * receiver is registered before startTask, so if no device is present yet, this returns false,
     * but a later attach event can still start reading.
     */
    public boolean initMeterCounter(MeterCounterListener meterCounterListener) {

        Log.d(TAG, "initMeterCounter hcdpos.jar Version: " + Values.getSDKVersion());

        mMeterCounterListener = meterCounterListener;

        if (!initService()) {
            return false;
        }

        registerUsbReceiver();

        if (!startTask()) {
            return false;
        }

        return true;
    }

    /**
     * Writes the fixed request; any reply comes back through the reader thread and onDataReport.
     */
    public boolean doTriggerData(){
        return sendData();
    }

    /**
     * The receiver is removed first so no new USB events queue tasks. Pending tasks are then
     * cancelled, and the reader and port are stopped last.
     */
    public void deinitMeterCounter() {
        Log.d(TAG, "deinitMeterCounter...");
        unRegisterUsbReceiver();
        deinitService();
        chearUsbTaskHandler();
        stopTask();
    }


    /**
     * Positions of the fields in the report string, in the order generateReportString appends
     * them.
     */
    private static int SPLIT_ARRAY_STATUS_CODE = 0;
    private static int SPLIT_ARRAY_COUNTTYPE = 1;
    private static int SPLIT_ARRAY_CLASS_ID = 2;
    private static int SPLIT_ARRAY_COUNT_VALUE = 3;
    private static int SPLIT_ARRAY_SPEED_VALUE = 4;

    /**
     * Splits the report and returns the field at its index, or "" when the string has fewer
     * fields; a null report makes split throw a NullPointerException.
     */
    public String getStatusCodeFromReportString(String  reportString) {
        String[] tempValue = reportString.split(SEPARATOR);
        if (tempValue.length > SPLIT_ARRAY_STATUS_CODE)
            return tempValue[SPLIT_ARRAY_STATUS_CODE];
        return "";
    }

    public String getCountTypeFromReportString(String  reportString) {
        String[] tempValue = reportString.split(SEPARATOR);
        if (tempValue.length > SPLIT_ARRAY_COUNTTYPE)
            return tempValue[SPLIT_ARRAY_COUNTTYPE];
        return "";
    }

    public String getClassIdFromReportString(String  reportString) {
        String[] tempValue = reportString.split(SEPARATOR);
        if (tempValue.length > SPLIT_ARRAY_CLASS_ID)
            return tempValue[SPLIT_ARRAY_CLASS_ID];
        return "";
    }

    public String getCountValueFromReportString(String  reportString) {
        String[] tempValue = reportString.split(SEPARATOR);
        if (tempValue.length > SPLIT_ARRAY_COUNT_VALUE)
            return tempValue[SPLIT_ARRAY_COUNT_VALUE];
        return "";
    }

    /**
     * Example: "32&&1&&2&&66051&&1230" gives "1230", and "32&&1" gives "".
     */
    public String getSpeedValueFromReportString(String  reportString) {
        String[] tempValue = reportString.split(SEPARATOR);
        if (tempValue.length > SPLIT_ARRAY_SPEED_VALUE)
            return tempValue[SPLIT_ARRAY_SPEED_VALUE];
        return "";
    }


}
