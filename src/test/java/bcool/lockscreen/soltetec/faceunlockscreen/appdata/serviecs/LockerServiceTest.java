/*
 * Checks under Robolectric that, while LockerService runs, a screen-off broadcast starts
 * FaceUnlockActivity with the new-task flag, and that once the service is destroyed the same
 * broadcast starts nothing.
 */
package bcool.lockscreen.soltetec.faceunlockscreen.appdata.serviecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import soltetec.unlock.FaceUnlockActivity;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertions read the started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffBringsTheLockScreenBackWhileRunning() {
        // create() runs onCreate, which registers the receiver; the flags and start id passed to
        // startCommand have no effect on the checks.
        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create().startCommand(0, 1);

        screenOff();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FaceUnlockActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.destroy();
        screenOff();
        // After destroy the receiver is unregistered, so no activity is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
