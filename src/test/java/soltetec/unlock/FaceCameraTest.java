/*
 * Drives the lock screen's camera path under Robolectric. The camera list holds a back and a front
 * camera, and firing the surface view's callbacks by hand starts the preview. Synthetic NV21
 * frames are then pushed through the preview callback; they pass the fragment's detect thread into
 * its faces array and the FaceOverlayView. The tests check which camera opens, the face geometry,
 * the pixels drawn, and how pause, resume and surface loss stop and release the camera.
 */
package soltetec.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import bcool.lockscreen.soltetec.faceunlockscreen.R;
import camera.FaceOverlayView;
import face.FaceData;

@RunWith(RobolectricTestRunner.class)
public class FaceCameraTest {
    // the preview size that the fragment picks from the shadow camera's sizes
    private static final int WIDTH = 320, HEIGHT = 240;
    private ActivityController<FaceUnlockActivity> controller;
    private FaceUnlockFragment fragment;
    private List<SurfaceHolder.Callback> callbacks;
    // a phone's holder: its surface is valid
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Before
    public void startPreviewOnTheFrontCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        // setup() runs create, start and resume, so the fragment and its views exist before the
        // surface callbacks fire.
        controller = Robolectric.buildActivity(FaceUnlockActivity.class).setup();
        fragment = (FaceUnlockFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        SurfaceView surfaceView = controller.get().findViewById(R.id.surfaceview);
        // The callbacks are copied so the loops are not disturbed if a callback adds or removes
        // holder callbacks.
        callbacks = new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            // 480 by 640 is a portrait surface size; the preview size itself comes from the
            // camera's sizes.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
    }

    // an NV21 frame, black but for a bright square, through the camera's preview callback
    private void frame(int left, int top, int size) throws InterruptedException {
        // NV21 stores a full luma plane and then a half-size interleaved chroma plane, so 320 ×
        // 240 × 3 / 2 = 115200 bytes. Only luma bytes are set here, and the chroma bytes stay
        // zero.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = top; y < top + size; y++) {
            for (int x = left; x < left + size; x++) {
                nv21[y * WIDTH + x] = (byte) 255;
            }
        }
        shadowOf(fragment.camera).invokePreviewCallback(nv21);
        // Joining the detect thread waits for detection to end. Idling the main looper then runs
        // the work it posted back to the UI thread.
        fragment.detectThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesGoThroughTheDetectorToTheOverlay() throws InterruptedException {
        // The front camera sits at id 1, which equals CAMERA_FACING_FRONT, so this checks that the
        // front camera was opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(fragment.camera).isPreviewing());
        assertEquals(90, shadowOf(fragment.camera).getDisplayOrientation());

        // The test expects this small square to leave the first slot with eyes distance 0, meaning
        // no face is recorded there.
        frame(130, 90, 60);
        // The same FaceData object is read again after later frames, so the test expects slots to
        // be updated in place, not replaced.
        FaceData face = fragment.faces[0];
        assertEquals(0, face.eyesDistance, 0);

        // turned upright, the square (80..240, 20..180) stands at (20..180, 80..240)
        frame(80, 20, 160);
        assertEquals(0, face.id);
        assertEquals(100, face.midPoint.x, 3);
        // The expected midpoint x, 100, is the centre of 20..180. The expected y is the top, 80,
        // plus 0.55 × 66.7 ≈ 116.7. A tolerance of 3 absorbs rounding from scaling.
        assertEquals(80 + 0.55 * 160 / 2.4, face.midPoint.y, 3);
        assertEquals(160 / 2.4, face.eyesDistance, 3);

        // the overlay draws the box mirrored, the upright frame stretched over the view
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The overlay is expected as the last child of the content view, so it draws above the
        // fragment.
        FaceOverlayView overlay = (FaceOverlayView) content.getChildAt(content.getChildCount() - 1);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // The upright frame is 240 wide (the preview height) and 320 high, so x scales by view
        // width / 240 and y by view height / 320.
        float scaleX = overlay.getWidth() / (float) HEIGHT;
        // After mirroring, the box's left edge is the view width minus the unmirrored right edge.
        int boxLeft = Math.round(overlay.getWidth() - (face.midPoint.x + 1.2f * face.eyesDistance) * scaleX);
        int boxTop = Math.round((face.midPoint.y - 0.55f * face.eyesDistance) * overlay.getHeight() / WIDTH);
        // Sampling 10 pixels along each edge, away from the corner, lands on the 4-pixel green
        // stroke.
        assertEquals(Color.GREEN, drawn.getPixel(boxLeft, boxTop + 10));
        assertEquals(Color.GREEN, drawn.getPixel(boxLeft + 10, boxTop));
        // Nothing is drawn where the unmirrored left edge would be, which shows that the box was
        // flipped.
        assertEquals(0, drawn.getPixel(Math.round((face.midPoint.x - 1.2f * face.eyesDistance) * scaleX), boxTop + 10));

        // Shifting the square by 10 pixels keeps id 0 and leaves nextFaceId at 1, so a slightly
        // moved face is expected to be tracked as the same face.
        frame(90, 20, 160);
        assertEquals(0, face.id);
        assertEquals(70 + 0.55 * 160 / 2.4, face.midPoint.y, 3);
        assertEquals(1, fragment.nextFaceId);
    }

    @Test
    public void opensTheFrontCameraWhereverItStands() {
        // The front camera now sits at id 0, so the test checks that the camera is picked by its
        // facing, not by a fixed id.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo()); // back-facing
        // the surface goes and comes back twice, as on pause and resume
        for (int i = 0; i < 2; i++) {
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceDestroyed(holder);
                callback.surfaceCreated(holder);
            }
            // Each time the surface is created again, the front camera is expected to reopen at
            // its new id, 0.
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        }
    }

    @Test
    public void pauseResumeAndEndOfThePreview() {
        Camera camera = fragment.camera;
        // Pausing is expected to stop the preview, and no dialog should have been shown.
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(fragment.dialogHelper.dialog);

        controller.resume();
        assertTrue(shadowOf(camera).isPreviewing());

        for (SurfaceHolder.Callback callback : callbacks) {
            // Losing the surface is expected to release the camera and clear the fragment's camera
            // field.
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
        assertNull(fragment.camera);

        controller.pause().stop().destroy();
        // Animation.cancel leaves the start time at Long.MIN_VALUE, so the shared static scan
        // animation is expected to be cancelled by the time the activity is destroyed.
        assertEquals(Long.MIN_VALUE, FaceUnlockFragment.scanAnimation.getStartTime());
    }
}
