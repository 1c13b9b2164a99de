/*
 * Owns one android.hardware.Camera for the software scanner. openDriver picks a camera by facing,
 * opens it and starts a preview on a texture or a surface. requestPreviewFrame then hands one
 * frame per call to a Handler as a message, which is how CaptureActivityHandler drives decoding.
 * stopPreview and closeDriver end frame delivery and release the camera. A null mCamera is what
 * isOpen reports, and it makes the other methods do nothing.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

import static com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecodeValues.SoftwareShowType.SHOW_NULL;

/**
 * Opens the scanner camera, previews it and hands preview frames to the decoder.
 */
public class CameraManager {
    private static final String TAG = "HCDPOSJAR.CameraManager";

    private final Context mContext;
    private Camera mCamera;

    public CameraManager(Context context) {
        mContext = context;
    }

    public boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Opens the camera whose facing equals facingType (the first camera for -1) and starts its
     * preview, to the texture for SHOW_NULL or to the holder for SHOW_PREVIEW.
     */
    public boolean openDriver(int showType, SurfaceTexture surfaceTexture, SurfaceHolder surfaceHolder,
                              int facingType) throws IOException {
        // A facingType of -1 means the first camera; any other value is compared with
        // CameraInfo.facing, and the lowest matching id wins.
        int cameraId = findCameraId(facingType);
        if (cameraId < 0) {
            Log.w(TAG, "openDriver no camera for facingType: " + facingType);
            return false;
        }
        // mCamera is assigned before the preview target is set; if setting the target throws
        // IOException, the camera stays open and assigned, so closeDriver is still needed to
        // release it.
        mCamera = Camera.open(cameraId);
        if (mCamera == null) {
            return false;
        }
        if (SHOW_NULL == showType) {
            mCamera.setPreviewTexture(surfaceTexture);
        } else {
            // Any showType other than SHOW_NULL uses the holder.
            mCamera.setPreviewDisplay(surfaceHolder);
        }
        mCamera.startPreview();
        return true;
    }

    private static int findCameraId(int facingType) {
        int count = Camera.getNumberOfCameras();
        if (-1 == facingType) {
            // With no cameras the count is 0, so -1 is returned and openDriver fails.
            return count > 0 ? 0 : -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facingType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the next preview frame to the handler as message what, with the frame's width and
     * height as arg1 and arg2.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null) {
            // One-shot: each call yields at most one frame, so the caller must ask again for the
            // next; with no camera open, nothing is ever sent.
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the camera's parameters when the frame arrives; it
                    // becomes arg1 width and arg2 height for the decoder.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            // Clearing the callback before stopping keeps a requested frame from being delivered
            // afterwards.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            // Nulling makes isOpen false and turns the other methods into no-ops until openDriver
            // runs again.
            mCamera = null;
        }
    }
}
