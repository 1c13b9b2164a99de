/*
 * Scans barcodes with the camera. A start call turns on the scanner LED, opens the camera with up
 * to three attempts and attaches a CaptureActivityHandler, which reports decoded text back through
 * handleDecodeResult. handleDecode then flags the buzzer thread, releases the camera in
 * single-shot mode, plays the prepared MediaPlayer beep and passes the text to the
 * ScannerValueListener given at start. The camera, handler, surface texture, player and flags are
 * instance state shared by these paths and a background buzzer thread. Callers pair a start with
 * stopSoftwareScanCode, and in single-shot mode call doSoftwareScanTrigger to reopen the camera
 * for the next code.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.CaptureActivityHandler;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareShowType.SHOW_NULL;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareShowType.SHOW_PREVIEW;

/**
 * Registers itself as the handler's DecodeSuccessListener, so every decoded result comes back into
 * this object.
 */
public class SoftwareScanCode implements CaptureActivityHandler.DecodeSuccessListener {

    private static final String TAG = "HCDPOSJAR.SoftwareScanCode";

    private CameraManager mCameraManager;
    private CaptureActivityHandler mCaptureActivityHandler;

    private Context mContext;

    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;

    private ScannerDecode.ScannerValueListener mScannerValueListener;
    /**
     * Copied from the caller on each initCamera attempt; when false, the first decoded result
     * releases the camera, and doSoftwareScanTrigger is the way to scan again.
     */
    private boolean mPreviewContinous;

    private boolean mBuzzedEnable = true;
    /**
     * Used as a sleep in milliseconds by doHardwareScanBuzzer while the buzzer is disabled.
     */
    private final int TRIGGER_ACTIVE_TIMES = 100;
    private final int BUZZER_ACTIVE_TIMES = 100;
    /**
     * Set by handleDecode and cleared by the buzzer thread or by stopSoftwareScanCode; written and
     * read on different threads.
     */
    private boolean buzzerThreadRing = false;
    /**
     * Polling period of the buzzer thread in milliseconds.
     */
    private final int BUZZER_THREAD_INTERVAL = 60;
    private ScannerBuzzerThread mScannerBuzzerThread;

    /**
     * Tried as the beep source after any asset beep, and only while no player has been prepared
     * yet.
     */
    private String beepPathInSystem = "/system/etc/scanner_beep.mp3";

    /**
     * Handed to each new CaptureActivityHandler as they stand; this class does not set them.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private Map<DecodeHintType, ?> decodeHints;

    public static final boolean SOFTWARE_SCAN_TEST_FORCE_PREVIEW_CONTINOUS = false;

    public SoftwareScanCode(Context context) {
        this.mContext = context;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public Handler getHandler() {
        return mCaptureActivityHandler;
    }

    public boolean getPreviewContinous() {
        return mPreviewContinous;
    }

    public boolean getBuzzedEnable() {
        return mBuzzedEnable;
    }

    /**
     * Just test open and close camera only.
     * SOFTWARE_SCAN_TEST_OPEN_CLOSE_CAMERA
     */
    public static final boolean SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY = false;
    public static final String SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY_RESULT = "Just test open and close camera only.";
    private static int SOFTWARE_SCAN_TEST_OPEN_CLOSE_CAMERA = 101;

    /**
     * Just test start and stop preview only.
     * SOFTWARE_SCAN_TEST_START_STOP_PREVIEW
     */
    public static final boolean SOFTWARE_START_STOP_PREVIEW_ONLY = false;
    public static final String SOFTWARE_START_STOP_PREVIEW_ONLY_RESULT = "Just test start and stop preview only.";
    private static int SOFTWARE_SCAN_TEST_START_STOP_PREVIEW = 102;

    /**
     * Bound to the looper of the thread that builds this object, so its messages run handleDecode
     * on that thread with a fixed result string in place of a decoded one.
     */
    private Handler mSoftwareScanCodeTestHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 101 stands for the open-and-close camera test and 102 for the start-and-stop preview
            // test; any other what is only logged.
            if (msg.what == SOFTWARE_SCAN_TEST_OPEN_CLOSE_CAMERA) {
                handleDecode(SOFTWARE_SCAN_TEST_OPEN_CLOSE_ONLY_RESULT);
            } else if (msg.what == SOFTWARE_SCAN_TEST_START_STOP_PREVIEW) {
                handleDecode(SOFTWARE_START_STOP_PREVIEW_ONLY_RESULT);
            } else {
                Log.d(TAG, "SoftwareScanCodeTestHandle handleMessage unknown.");
            }
        }
    };

    // showType: SHOW_NULL uses surfaceTexture, SHOW_PREVIEW uses surfaceHolder
    public boolean initCamera(int showType, SurfaceTexture surfaceTexture, SurfaceHolder surfaceHolder, boolean previewContinous, int facingType) {

        // Any showType other than SHOW_NULL or SHOW_PREVIEW is rejected before the camera is
        // touched.
        if (SHOW_NULL != showType && SHOW_PREVIEW != showType) {
            Log.e(TAG, "initCamera showType unknown. Error return!!!");
            return false;
        }

        if (SHOW_NULL == showType && null == surfaceTexture) {
            Log.e(TAG, "initCamera Type->SHOW_NULL but surfaceTexture is null. Error return!!!");
            return false;
        }

        if (SHOW_PREVIEW == showType && null == surfaceHolder) {
            Log.e(TAG, "initCamera Type->SHOW_PREVIEW but surfaceHolder is null. Error return!!!");
            return false;
        }

        // Up to three attempts. A failed attempt releases the camera and handler, then waits 500
        // ms, so a full failure takes about 1.5 s of sleeping.
        int cameraOpenCount = 0;
        int TOTAL_OPEN = 3;
        do {
            Log.d(TAG, "initCamera try num: " + cameraOpenCount);
            try {
                mPreviewContinous = previewContinous;

                // The manager is rebuilt on each retry because the release after a failed attempt
                // sets it to null.
                if (null == mCameraManager) {
                    mCameraManager = new CameraManager(mContext);
                    if (null == mCameraManager) {
                        Log.e(TAG, "Error: initCamera mCameraManager null.");
                        return false;
                    }
                }

                if (!mCameraManager.isOpen()) {
                    if (!mCameraManager.openDriver(showType, surfaceTexture, surfaceHolder, facingType)) {
                        Log.w(TAG, "initCamera openDriver fail. Error return!!! num: " + cameraOpenCount);
                    } else {
                        Log.d(TAG, "initCamera openDriver success.");
                    }
                } else {
                    Log.w(TAG, "initCamera while camera already open.");
                }

                // Success is judged by isOpen rather than by the openDriver return value, so a
                // camera left open by an earlier start also counts as success.
                if (mCameraManager.isOpen()) {
                    Log.d(TAG, "initCamera double check camera is open");
                    // Only one handler is made per opened camera; the break leaves the loop with
                    // the count still below three, which the check after the loop reads as
                    // success.
                    if (mCaptureActivityHandler == null) {
                        mCaptureActivityHandler = new CaptureActivityHandler(decodeFormats, decodeHints, characterSet, mCameraManager, previewContinous, this);
                    }
                    break;
                } else {
                    Log.w(TAG, "initCamera double check camera is not open!");
                }
            } catch (IOException ioe) {
                Log.w(TAG, "initCamera() IOException: " + ioe);
            } catch (RuntimeException e) {
                Log.w(TAG, "initCamera() RuntimeException: " + e);
            }

            Log.w(TAG, "initCamera openDriver fail. num: " + cameraOpenCount);
            doSoftwareScanDriverRelease();
            cameraOpenCount++;
            SystemClock.sleep(500);
        } while (cameraOpenCount < TOTAL_OPEN);

        // Example: success on the second attempt leaves the count at 1, so this returns true;
        // three failures leave it at 3 and it returns false.
        if (cameraOpenCount < TOTAL_OPEN) {
            Log.d(TAG, "initCamera() Success!");
            return true;
        } else {
            Log.d(TAG, "initCamera() Fail!");
            return false;
        }
    }

    /**
     * Releases the handler before the camera so decoding stops before the driver closes. Unlike
     * doSoftwareScanRelease, it leaves the LED and the surface texture alone, so a retry can reuse
     * them.
     */
    private void doSoftwareScanDriverRelease() {
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
            mCameraManager = null;
        }
    }

    /**
     * 识别成功后 ，播放音频，返回解析结果
     *
     * @param resultString
     */
    public void handleDecode(String resultString) {
        // Raising the flag first lets the buzzer thread pick it up on its next 60 ms poll while
        // the beep and the listener run here.
        buzzerThreadRing = true;

        // In single-shot mode the camera is released before the result is delivered, so the
        // listener sees a closed camera.
        if (false == mPreviewContinous) {
            doSoftwareScanRelease();
        }
        playBeepSound();
        onResultHandler(resultString);
    }

    private void onResultHandler(String resultString) {
        // An empty or null result shows a short toast instead of reaching the listener.
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(mContext, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            mScannerValueListener.onScannerValue(resultString);
        }
    }

    /**
     * Uses the default facing value -1. The outcome of initCamera is not checked, so the LED, beep
     * and buzzer thread are set up whether or not the camera opened.
     */
    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener valueListener, int showType, SurfaceTexture surfaceTexture, SurfaceHolder surfaceholder, AssetFileDescriptor beep, boolean previewContinous) {
        mScannerValueListener = valueListener;
        if (SHOW_NULL != showType && SHOW_PREVIEW != showType) {
            Log.e(TAG, "startSoftwareScanCode showType unknown. Error return!!!");
            return;
        }
        doHardwareLed(true);
        initCamera(showType, surfaceTexture, surfaceholder, previewContinous, -1);
        // An asset beep is prepared before the system file; since both skip work once a player
        // exists, the asset wins when it loads.
        if (null != beep) {
            initBeepSound(beep);
        }
        initBeepSoundSystem(beepPathInSystem);
        if (null == mScannerBuzzerThread) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        // A stopped thread is dropped by stopSoftwareScanCode and a new one is made here, since a
        // Thread object can be started only once.
        if (null != mScannerBuzzerThread && false == mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }


    /**
     * Same steps as the overload above, but the caller's facingType reaches openDriver.
     */
    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener valueListener, int showType, SurfaceTexture surfaceTexture, SurfaceHolder surfaceholder, AssetFileDescriptor beep, boolean previewContinous, int facingType) {
        mScannerValueListener = valueListener;
        if (SHOW_NULL != showType && SHOW_PREVIEW != showType) {
            Log.e(TAG, "startSoftwareScanCode showType unknown. Error return!!!");
            return;
        }
        doHardwareLed(true);
        initCamera(showType, surfaceTexture, surfaceholder, previewContinous, facingType);
        if (null != beep) {
            initBeepSound(beep);
        }
        initBeepSoundSystem(beepPathInSystem);
        if (null == mScannerBuzzerThread) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        if (null != mScannerBuzzerThread && false == mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }

    @Override
    public void handleDecodeResult(String resultString) {
        handleDecode(resultString);
    }

    /**
     * This is a start without a visible preview. It uses SHOW_NULL with an internal
     * SurfaceTexture, single-shot decoding and the default facing value -1.
     */
    public void startSoftwareScanCode(ScannerDecode.ScannerValueListener valueListener) {

        mScannerValueListener = valueListener;

        // SHOW_NULL requires a non-null SurfaceTexture, so one is created here when none is
        // held. doSoftwareScanRelease drops it, so a later start creates another.
        if (null == mSurfaceTexture) {
            mSurfaceTexture = new SurfaceTexture(10);
        }
        doHardwareLed(true);
        initCamera(SHOW_NULL, mSurfaceTexture, null, false, -1);
        // Only the system beep file is tried here, as there is no asset descriptor in this start
        // path.
        initBeepSoundSystem(beepPathInSystem);

        if (null == mScannerBuzzerThread) {
            mScannerBuzzerThread = new ScannerBuzzerThread();
        }

        if (null != mScannerBuzzerThread && false == mScannerBuzzerThread.isAlive()) {
            mScannerBuzzerThread.start();
        }
    }

    /**
     * This always reopens in SHOW_NULL with single-shot decoding, whatever mode the scan was
     * first started with.
     */
    public void restartSoftwareScanCode() {
        // The release that comes before every restart in doSoftwareScanTrigger drops the texture,
        // so a new one is normally created here.
        if (null == mSurfaceTexture) {
            mSurfaceTexture = new SurfaceTexture(10);
        }
        doHardwareLed(true);
        initCamera(SHOW_NULL, mSurfaceTexture, null, false, -1);
    }

    /**
     * When startSoftwareScanCode, doSoftwareScanRelease must be call.
     */
    public void doSoftwareScanRelease() {
        // Turns the LED off first, then stops decoding before closing the camera, then frees the
        // texture. The beep player and the buzzer thread are kept, so a later restart can reuse
        // them.
        doHardwareLed(false);
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
            mCameraManager = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    public void stopSoftwareScanCode() {
        // Resets the buzzer to enabled so the next session starts from the default.
        mBuzzedEnable = true;
        doSoftwareScanRelease();

        // Clearing the flag stops a pending ring; interrupt ends the thread's loop at its next
        // isInterrupted check.
        buzzerThreadRing = false;
        if (null != mScannerBuzzerThread) {
            mScannerBuzzerThread.interrupt();
            mScannerBuzzerThread = null;
        }
    }

    public void doSoftwareScanTrigger() {
        // Does nothing in continuous mode. In single-shot mode it closes any camera still open,
        // waits 100 ms, then reopens it in SHOW_NULL for one more decode.
        if (false == mPreviewContinous) {
            doSoftwareScanRelease();
            SystemClock.sleep(100);
            restartSoftwareScanCode();
        }
    }

    /*************************** BEEP ***************************/
    private void initBeepSound(AssetFileDescriptor beep) {
        // Runs only when no player exists yet, so a second start keeps the first prepared beep.
        if (null != beep && mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);

            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(
                        beep.getFileDescriptor(),
                        beep.getStartOffset(),
                        beep.getLength());
                // The descriptor is closed once setDataSource has taken it, so the caller must not
                // reuse it.
                beep.close();
                mMediaPlayer.prepare();
            } catch (IOException e) {
                mMediaPlayer = null;
            }
        }
    }

    private void initBeepSoundSystem(String beepPathInSystem) {
        // If the file cannot be set or prepared, the player is released and cleared, leaving
        // playBeepSound silent.
        if (beepPathInSystem != null && mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(beepPathInSystem);
                mMediaPlayer.prepare();
            } catch (Exception e) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // When the beep has finished playing, rewind to queue up another one.
            if (mMediaPlayer != null
                    && 0 != mMediaPlayer.getCurrentPosition()) {
                mMediaPlayer.seekTo(0);
            }
        }
    };

    private void playBeepSound() {
        // With no prepared player the result is still delivered, just without sound.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /*************************** Scanner buzzer ***************************/
    private void doHardwareScanBuzzer() {
        // With the buzzer enabled this returns at once; when disabled it blocks the buzzer thread
        // for 100 ms.
        if (!mBuzzedEnable) {
            SystemClock.sleep(TRIGGER_ACTIVE_TIMES);
        }
    }

    private void doHardwareLed(boolean enable) {
        // The GPIO trigger node is set only on devices that report support for it; the flicker
        // call is made either way.
        doLedTrigger(enable);
        Util.doSetScannerLedFlicker(enable);
    }

    private static void doLedTrigger(boolean enable) {
        if (Util.isSupportScannerLedTrigger()) {
            Util.SetGpio(Nodes.getScannerLedTrigger(), enable);
        }
    }

    public void enableHardwareBuzzer(boolean enabled) {
        mBuzzedEnable = enabled;
    }

    private class ScannerBuzzerThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Polls the shared flag every 60 ms and clears it after each ring, so several results
            // within one poll give a single ring.
            while (false == isInterrupted()) {
                if (true == buzzerThreadRing) {
                    doHardwareScanBuzzer();
                    buzzerThreadRing = false;
                }
                SystemClock.sleep(BUZZER_THREAD_INTERVAL);
            }
        }
    }
}
