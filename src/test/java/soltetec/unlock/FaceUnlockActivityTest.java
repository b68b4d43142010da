/*
 * Stores a background position in the "data" preferences, starts FaceUnlockActivity, and checks
 * which image fills Image_Photo. The tests also expect a FaceOverlayView as the top child of the
 * content view and expect opening the lock screen to stop LockerService. A position outside the
 * range of images falls back to the first one.
 */
package soltetec.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bcool.lockscreen.soltetec.faceunlockscreen.R;
import bcool.lockscreen.soltetec.faceunlockscreen.appdata.serviecs.LockerService;
import camera.FaceOverlayView;

@RunWith(RobolectricTestRunner.class)
public class FaceUnlockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private FaceUnlockActivity startWithBackground(int position) {
        // Position 4 is expected to show ibg5, so positions count from 0.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("position", position).commit();
        return Robolectric.buildActivity(FaceUnlockActivity.class).setup().get();
    }

    private static int background(FaceUnlockActivity activity) {
        ImageView photo = activity.findViewById(R.id.Image_Photo);
        // Reads the resource id that the ImageView's drawable was created from; this is how each
        // test identifies the background shown.
        return shadowOf(photo.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensLockScreen() {
        FaceUnlockActivity activity = startWithBackground(4);

        assertEquals(R.drawable.ibg5, background(activity));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FaceOverlayView);
        assertEquals(LockerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void positionOutOfRangeShowsTheFirstBackground() {
        assertEquals(R.drawable.ibg1, background(startWithBackground(9)));
    }
}
