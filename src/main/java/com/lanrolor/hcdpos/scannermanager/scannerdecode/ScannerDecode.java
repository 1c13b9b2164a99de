/*
 * Front end for the scanner: it chooses between a camera-based software decoder and the serial
 * HardwareScanCode reader, and forwards start, stop and trigger calls to the chosen one. start and
 * stop test the ro.rk.hw.sw_scanner system property first and the presence of a scanner TTY
 * second. getScannerCodeType detects the type by a separate check and caches it in a static field.
 * The startSoftwareScanCode overloads and the release, trigger and buzzer methods go straight to
 * the SoftwareScanCode instance made in the constructor, without checking the scanner type.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lanrolor.hcdpos.scannermanager.scannermodules.SoftwareDecodeScanner;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.SystemProperties;
import com.lanrolor.hcdpos.utils.Values;

import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SCANNERCODE_TYPE_HARDWARE;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SCANNERCODE_TYPE_SOFTWARE;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SCANNERCODE_TYPE_UNKNOWN;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareShowType.SHOW_NULL;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareShowType.SHOW_PREVIEW;
import static com.lanrolor.hcdpos.utils.Values.STRING_NOT_SUPPORT;

public class ScannerDecode {

    private static final String TAG = "HCDPOSJAR.ScannerDecode";

    private Context mContext;
    private SoftwareScanCode mSoftwareScanCode;


    /**
     * Static cache shared by all instances; UNKNOWN means detection has not run yet.
     */
    private static int mScannerType = SCANNERCODE_TYPE_UNKNOWN;

    /**
     * Called once per decoded value; on the hardware path it runs on the reader thread, not on the
     * caller's thread.
     */
    public interface ScannerValueListener {
        void onScannerValue(String value);
    }

    /**
     * Resets the shared cache, so each new instance detects the scanner again on its first query.
     */
    public ScannerDecode(Context context) {
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        mContext = context;
        mSoftwareScanCode = new SoftwareScanCode(context);

        mScannerType = SCANNERCODE_TYPE_UNKNOWN;
    }

    public boolean isSoftwareDecodeScanner() {
        return SCANNERCODE_TYPE_SOFTWARE == getScannerCodeType();
    }

    /**
     * Detects on the first call and returns the cached value after that. The software check wins,
     * and any other device is reported as hardware without looking for a TTY. It does not read the
     * property that startScanCode tests.
     */
    public int getScannerCodeType() {

        if (SCANNERCODE_TYPE_UNKNOWN != mScannerType) {
            return mScannerType;
        }

        if (SoftwareDecodeScanner.isSoftwareDecodeScanner()) {
            //软引擎优先于驱动层接口
            mScannerType = SCANNERCODE_TYPE_SOFTWARE;

        } else {
            mScannerType = SCANNERCODE_TYPE_HARDWARE;

        }

        Log.d(TAG, "getScannerCodeType mScannerType: " + mScannerType);

        return mScannerType;
    }

    /**
     * The software path is taken whenever the property is true, even if a TTY exists; with neither
     * present, the call only logs.
     */
    public void startScanCode(ScannerValueListener listener) {
        if (isSupportScanner()) {
            Log.d(TAG, "startScanCode Software Scanner");
            mSoftwareScanCode.startSoftwareScanCode(listener);
        } else if (isSupportHWScanner()) {
            Log.d(TAG, "startScanCode Hardware Scanner");
            HardwareScanCode.startHardwareScanCode(listener);
        } else {
            Log.d(TAG, "startScanCode Unknown Scanner, not support.");
        }

    }

    /**
     * Uses the same tests as startScanCode, so it reaches the same backend as long as the property
     * and the TTY path have not changed.
     */
    public void stopScanCode() {
        if (isSupportScanner()) {
            Log.d(TAG, "stopScanCode Software Scanner");
            mSoftwareScanCode.stopSoftwareScanCode();
        } else if (isSupportHWScanner()) {
            Log.d(TAG, "stopScanCode Hardware Scanner");
            HardwareScanCode.stopHardwareScanCode();
        } else {
            Log.d(TAG, "stopScanCode Unknown Scanner, not support.");
        }
    }

    /**
     * Only the software decoder is triggered here; on a hardware-only device this just logs.
     */
    public void doScanTrigger() {
        if (isSupportScanner()) {
            Log.d(TAG, "doScanTrigger Software Scanner");
            mSoftwareScanCode.doSoftwareScanTrigger();
        } else {
            Log.d(TAG, "doScanTrigger Unknown Scanner, not support.");
        }
    }

    /**
     * @param showType          预览类型
     * @param previewContinuous 是否连续扫码
     */
    public void startSoftwareScanCode(ScannerValueListener listener,
                                      int showType,
                                      SurfaceTexture surfaceTexture,
                                      SurfaceHolder surfaceholder,
                                      AssetFileDescriptor beepFileAsset,
                                      boolean previewContinuous) {
        Log.d(TAG, "startSoftwareScanCode showType " + showType + " previewContinous: " + previewContinuous);

        // Passes every option through unchanged; this overload passes no facing type.
        mSoftwareScanCode.startSoftwareScanCode(listener,
                showType,
                surfaceTexture,
                surfaceholder,
                beepFileAsset, previewContinuous);
    }

    /**
     * @param showType          预览类型
     * @param previewContinuous 是否连续扫码
     * @param facingType        摄像头方向
     */
    public void startSoftwareScanCode(ScannerValueListener listener,
                                      int showType,
                                      SurfaceTexture surfaceTexture,
                                      SurfaceHolder surfaceholder,
                                      AssetFileDescriptor beepFileAsset,
                                      boolean previewContinuous,
                                      int facingType) {
        Log.d(TAG, "startSoftwareScanCode showType " + showType + " previewContinous: " + previewContinuous + " facingType: " + facingType);

        mSoftwareScanCode.startSoftwareScanCode(listener,
                showType,
                surfaceTexture,
                surfaceholder,
                beepFileAsset, previewContinuous, facingType);
    }

    /**
     * No-preview start: SHOW_NULL with the given texture, no holder, no beep file and
     * previewContinuous false.
     */
    public void startSoftwareScanCode(ScannerValueListener listener, SurfaceTexture surfaceTexture) {

        Log.d(TAG, "startSoftwareScanCode no-preview.");

        mSoftwareScanCode.startSoftwareScanCode(listener,
                SHOW_NULL,
                surfaceTexture,
                null,
                null,
                false
        );
    }

    /**
     * Preview start: SHOW_PREVIEW drawn into the holder, with no texture, no beep file and
     * previewContinuous false.
     */
    public void startSoftwareScanCode(ScannerValueListener listener, SurfaceHolder surfaceholder) {
        Log.d(TAG, "startSoftwareScanCode preview.");

        mSoftwareScanCode.startSoftwareScanCode(listener,
                SHOW_PREVIEW,
                null,
                surfaceholder,
                null,
                false
        );
    }

    /**
     * Leaves all display options to the one-argument start of SoftwareScanCode.
     */
    public void startSoftwareScanCode(ScannerValueListener listener) {
        Log.d(TAG, "startSoftwareScanCode listener.");

        mSoftwareScanCode.startSoftwareScanCode(listener);
    }


    public void stopSoftwareScanCode() {
        Log.d(TAG, "stopSoftwareScanCode");
        mSoftwareScanCode.stopSoftwareScanCode();
    }

    public void releaseSoftwareScanCode() {
        mSoftwareScanCode.doSoftwareScanRelease();
    }

    public void doSoftwareScanTrigger() {
        mSoftwareScanCode.doSoftwareScanTrigger();
    }

    /**
     * Passes the flag to enableHardwareBuzzer on the SoftwareScanCode instance.
     */
    public void enableSoftwareScanBuzzer(boolean beep_enable) {
        mSoftwareScanCode.enableHardwareBuzzer(beep_enable);
    }

    public boolean isSupportScanner() {
        // False when the property is unset.
        return SystemProperties.getBoolean("ro.rk.hw.sw_scanner", false);
    }

    public boolean isSupportHWScanner() {
        // True unless Nodes returns the STRING_NOT_SUPPORT object itself, since != compares String
        // references, not text.
        return STRING_NOT_SUPPORT != Nodes.getScannerTTYDevice();
    }
}
