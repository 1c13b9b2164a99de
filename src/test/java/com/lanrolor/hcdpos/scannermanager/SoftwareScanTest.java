/*
 * Runs the camera decode path: ro.rk.hw.sw_scanner set to true makes ScannerDecode use
 * SoftwareScanCode, with Robolectric's ShadowCamera as the camera. frame() draws a ZXing-encoded
 * code into an NV21 frame, feed() passes it to the camera's preview callback, and await() runs the
 * main looper until the values arrive. Private state is reached by reflection through
 * mSoftwareScanCode, the CameraManager's mCamera and the shadow's previewCallback. Each test
 * starts with a single back camera at id 0, and tearDown stops scanning and clears the cameras.
 */
package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.ScannerDecode;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.SoftwareScanCode;
import com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScanTest {
    private final List<String> values = new ArrayList<>();
    private ScannerDecode decode;

    @Before
    public void setUp() {
        android.os.SystemProperties.set("ro.rk.hw.sw_scanner", "true");
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        decode = new ScannerDecode(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping here also releases a camera left open by a test that failed midway.
        decode.stopScanCode();
        android.os.SystemProperties.set("ro.rk.hw.sw_scanner", "");
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A 640x480 NV21 frame, grey, or carrying the code when text is given. */
    private static byte[] frame(String text, BarcodeFormat format) throws Exception {
        // 640 × 480 = 307200 luminance bytes, plus half that for the interleaved chroma, gives
        // 460800. Filling with 128 makes a flat grey frame.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, 640, 480);
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 640; x++) {
                    // Only the luminance plane is drawn, black 0 where the matrix is set and white
                    // 255 elsewhere; the chroma stays at 128.
                    nv21[y * 640 + x] = (byte) (m.get(x, y) ? 0 : 255);
                }
            }
        }
        return nv21;
    }

    private SoftwareScanCode scanCode() {
        return ReflectionHelpers.getField(decode, "mSoftwareScanCode");
    }

    private Camera camera() {
        CameraManager manager = scanCode().getCameraManager();
        return manager == null ? null : ReflectionHelpers.getField(manager, "mCamera");
    }

    /** The one-shot preview callback the decoder last asked for. */
    private Object callback() {
        // A new object is set each time the decoder asks for another frame, so a change of
        // identity shows that a request was made.
        return ReflectionHelpers.getField(shadowOf(camera()), "previewCallback");
    }

    private void feed(String text, BarcodeFormat format) throws Exception {
        shadowOf(camera()).invokePreviewCallback(frame(text, format));
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && values.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, values.size());
    }

    @Test
    public void singleShotScanReleasesCameraAndTriggerScansAgain() throws Exception {
        File led = File.createTempFile("led", "trigger");
        android.os.SystemProperties.set("ro.rk.hw.scanner_led_trigger", led.getPath());
        decode.startScanCode(values::add);
        Camera first = camera();
        assertTrue(shadowOf(first).isPreviewing());
        assertEquals("1", new String(Files.readAllBytes(led.toPath())));
        // a frame without a code reports nothing and asks for the next frame
        Object callback = callback();
        feed(null, null);
        // Waits up to 1000 × 10 ms for the decoder to request the next frame after the empty one.
        for (int i = 0; i < 1000 && callback == callback(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotSame(callback, callback());
        assertTrue(values.isEmpty());
        feed("HCDPOS-QR", BarcodeFormat.QR_CODE);
        await(1);
        assertEquals("HCDPOS-QR", values.get(0));
        // A single-shot scan ends after one code: the camera is released, the LED is set to "0"
        // and the manager is cleared.
        assertTrue(shadowOf(first).isReleased());
        assertEquals("0", new String(Files.readAllBytes(led.toPath())));
        android.os.SystemProperties.set("ro.rk.hw.scanner_led_trigger", "");
        led.delete();
        assertNull(scanCode().getCameraManager());

        // doScanTrigger opens a new camera for another single scan.
        decode.doScanTrigger();
        Camera second = camera();
        assertFalse(shadowOf(second).isReleased());
        feed("6901234567892", BarcodeFormat.CODE_128);
        await(2);
        assertEquals("6901234567892", values.get(1));
    }

    @Test
    public void continuousScanWithTextureDeliversCodesInARow() throws Exception {
        // Show type 1 with a SurfaceTexture and continuous set to true keeps the same camera after
        // a code and asks for the next frame.
        decode.startSoftwareScanCode(values::add, 1, new SurfaceTexture(0), null, null, true);
        Camera camera = camera();
        Object callback = callback();
        feed("FIRST", BarcodeFormat.QR_CODE);
        await(1);
        assertNotSame(callback, callback());
        feed("SECOND", BarcodeFormat.CODE_128);
        await(2);
        assertEquals(Arrays.asList("FIRST", "SECOND"), values);
        assertSame(camera, camera());
        decode.stopScanCode();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(scanCode().getCameraManager());
    }

    @Test
    public void continuousPreviewOnHolderOpensCameraOfTheFacing() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        // Show type 2 previews on the holder; asking for the front facing picks camera id 1, the
        // one added with that facing.
        decode.startSoftwareScanCode(values::add, 2, null, holder, null, true,
                Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSame(holder, shadowOf(camera()).getPreviewDisplay());
        feed("ONE", BarcodeFormat.QR_CODE);
        await(1);
        feed("TWO", BarcodeFormat.QR_CODE);
        await(2);
        assertEquals(Arrays.asList("ONE", "TWO"), values);
    }

    @Test
    public void unknownShowTypeOrNoCameraOpensNothing() {
        // Show type 3 is not handled, so no camera is opened.
        decode.startSoftwareScanCode(values::add, 3, new SurfaceTexture(0), null, null, false);
        assertNull(scanCode().getCameraManager());

        ShadowCamera.clearCameraInfo();
        ShadowLog.clear();
        // With no cameras, initCamera is tried three times, then logs its failure and leaves both
        // the manager and the handler null.
        decode.startScanCode(values::add);
        assertNull(scanCode().getCameraManager());
        assertNull(scanCode().getHandler());
        assertEquals(3, ShadowLog.getLogsForTag("HCDPOSJAR.SoftwareScanCode").stream()
                .filter(l -> l.msg.startsWith("initCamera try num")).count());
        assertTrue(ShadowLog.getLogsForTag("HCDPOSJAR.SoftwareScanCode").stream()
                .anyMatch(l -> l.msg.equals("initCamera() Fail!")));
    }
}
