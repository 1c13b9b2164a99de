/*
 * Runs a barcode decode loop over camera preview frames, split between the main looper and a
 * decode thread. The constructor merges the hints into one MultiFormatReader, starts the decode
 * thread and asks CameraManager for a one-shot frame addressed to that thread. decode turns the
 * frame into text and posts success or failure back to this handler on the main looper. Failure
 * asks for the next frame at once, and success asks again only when the preview is continuous, so
 * only one frame is in flight at a time. quitSynchronously stops the camera, ends the decode
 * thread and drops results still queued.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareScanMessageType.MESSAGE_DECODE;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareScanMessageType.MESSAGE_DECODE_FAILED;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareScanMessageType.MESSAGE_DECODE_SUCCEEDED;
import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareScanMessageType.MESSAGE_QUIT;

/**
 * Runs on the main thread: asks the camera for preview frames, has a decode thread decode them and
 * hands each decoded text to the listener.
 */
public class CaptureActivityHandler extends Handler {
    private static final String TAG = "HCDPOSJAR.CaptureActivityHandler";

    public interface DecodeSuccessListener {
        void handleDecodeResult(String result);
    }

    private final CameraManager mCameraManager;
    private final boolean mPreviewContinuous;
    private final DecodeSuccessListener mListener;
    private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread = new HandlerThread("HCDPOSJAR.DecodeThread");
    private final Handler mDecodeHandler;

    public CaptureActivityHandler(Vector<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
                                  String characterSet, CameraManager cameraManager,
                                  boolean previewContinuous, DecodeSuccessListener listener) {
        super(Looper.getMainLooper());
        mCameraManager = cameraManager;
        mPreviewContinuous = previewContinuous;
        mListener = listener;

        // The hints are copied into a fresh EnumMap, so the caller's map is never changed; formats
        // given here (only when non-empty) and a character set override the same keys from
        // baseHints.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mMultiFormatReader.setHints(hints);

        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // QUIT ends the decode thread's looper, which lets the join in quitSynchronously
                // return; a frame message queued ahead of it is still decoded first.
                if (MESSAGE_QUIT == message.what) {
                    Looper.myLooper().quit();
                } else if (MESSAGE_DECODE == message.what) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
                return true;
            }
        });
        // The first request starts the loop; it must come after mDecodeHandler exists, because the
        // frame message is addressed to it.
        requestNextFrame();
    }

    /**
     * On the decode thread: reports the frame's text, or that it holds no code.
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        try {
            // Reads the first width*height bytes as luminance, cropped to the whole frame and not
            // mirrored.
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            rawResult = mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Reset in finally, so reader state never carries into the next decodeWithState call,
            // whether this frame decoded or threw.
            mMultiFormatReader.reset();
        }
        if (rawResult != null) {
            // Sent through this handler, so the result is handled on the main looper, not on the
            // decode thread.
            obtainMessage(MESSAGE_DECODE_SUCCEEDED, rawResult.getText()).sendToTarget();
        } else {
            obtainMessage(MESSAGE_DECODE_FAILED).sendToTarget();
        }
    }

    private void requestNextFrame() {
        mCameraManager.requestPreviewFrame(mDecodeHandler, MESSAGE_DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        if (MESSAGE_DECODE_SUCCEEDED == message.what) {
            Log.d(TAG, "decode succeeded");
            // The next frame is requested before the listener runs; a listener that calls
            // quitSynchronously then has that request cancelled, because stopPreview clears the
            // one-shot callback.
            if (mPreviewContinuous) {
                requestNextFrame();
            }
            mListener.handleDecodeResult((String) message.obj);
        } else if (MESSAGE_DECODE_FAILED == message.what) {
            // No code in the frame, so the next one is requested; if the camera is closed the
            // request does nothing and the loop ends.
            requestNextFrame();
        }
    }

    /**
     * Stops the preview and the decode thread and drops the messages still pending.
     */
    public void quitSynchronously() {
        // Stopping first clears the one-shot callback, so no new frame reaches the decode thread.
        mCameraManager.stopPreview();
        Message.obtain(mDecodeHandler, MESSAGE_QUIT).sendToTarget();
        try {
            // Waits at most 500 ms; an interrupt is swallowed and cleanup goes on.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // keep going
        }
        // Results the decode thread posted before it ended are removed, so the listener is not
        // called after quitting.
        removeMessages(MESSAGE_DECODE_SUCCEEDED);
        removeMessages(MESSAGE_DECODE_FAILED);
    }
}
