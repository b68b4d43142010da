/*
 * Exercises the finger-hold unlock on FaceUnlockActivity. Pressing fingerButton1 shows
 * "Scanning...." and the animated scan bar, and the main looper is then advanced one second at a
 * time before release. Held for as many seconds as the stored PIN (three with none stored, one for
 * PIN "1"), release turns the bar green, plays the unlock sound, vibrates, starts LockerService
 * and finishes the activity. Released at another second, it shows a red denial, plays the denied
 * sound and resets a second later.
 */
package soltetec.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import bcool.lockscreen.soltetec.faceunlockscreen.R;
import bcool.lockscreen.soltetec.faceunlockscreen.appdata.serviecs.LockerService;

@RunWith(RobolectricTestRunner.class)
public class FingerUnlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener adds every MediaPlayer made during a test here, so tests can count and
     * inspect the sounds played.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void soundsPlay() {
        // the scan bar's endless animation would otherwise move the clock frame by frame
        ShadowChoreographer.setPaused(true);
        // the phone's part: what each raw sound plays
        for (int sound : new int[] {R.raw.unlock_sound, R.raw.denied}) {
            // Each raw sound is given a 300 ms duration and no preparation delay, so it completes
            // within the one-second idle that follows.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new MediaInfo(300, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private DataSource sound(int id) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
    }

    private FaceUnlockActivity holdFinger(int seconds) {
        FaceUnlockActivity activity = Robolectric.buildActivity(FaceUnlockActivity.class).setup().get();
        // Services started during setup are cleared so that later checks see only a service
        // started on unlock.
        shadowOf(app).clearStartedServices();
        View finger = activity.findViewById(R.id.fingerButton1);
        // A down event at time 0 and position 0,0 starts the scan; the matching up event below
        // ends it.
        finger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Scanning....", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        View scanBar = activity.findViewById(R.id.scanningbar);
        assertEquals(View.VISIBLE, scanBar.getVisibility());
        assertSame(FaceUnlockFragment.scanAnimation, scanBar.getAnimation());
        for (int second = 0; second < seconds; second++) {
            // Each step moves the clock by one second and runs whatever was posted to the main
            // looper for that time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        finger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return activity;
    }

    private static int background(View view) {
        // Returns the resource id that the view's background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void holdingForThePinsSecondsUnlocks() {
        // No PIN is stored here, so the test expects three seconds to be the default.
        FaceUnlockActivity activity = holdFinger(3);

        assertEquals(R.drawable.scan_green_new, background(activity.findViewById(R.id.scanningbar)));
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertEquals(sound(R.raw.unlock_sound), shadowOf(player).getDataSource());
        // With default settings the test expects a 100 ms vibration on unlock.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // END is a player's state after release, so the player is expected to be released once its
        // 300 ms sound has completed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void releasingOnAnotherSecondDeniesThenResets() {
        // Releasing at two seconds does not match the default of three, so access is denied.
        FaceUnlockActivity activity = holdFinger(2);
        TextView status = activity.findViewById(R.id.textView1);

        assertEquals(R.drawable.scan_new, background(activity.findViewById(R.id.scanningbar)));
        assertEquals("Access isDenied", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.scanningbar).getVisibility());
        assertEquals(sound(R.raw.denied), shadowOf(players.get(0)).getDataSource());
        // A denial starts no service and leaves the activity open.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        // One second later the status is expected back at its white prompt.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Place your finger to unlock", status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }

    @Test
    public void setPinWithSoundAndVibrationOffUnlocksQuietly() {
        // With PIN "1", a one-second hold unlocks, and SOUND_ON and VIBRATION_ON set to 0 are
        // expected to turn off both the sound and the vibration.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LOCK_PIN_CODE", "1").putInt("SOUND_ON", 0).putInt("VIBRATION_ON", 0).commit();
        FaceUnlockActivity activity = holdFinger(1);

        assertTrue(activity.isFinishing());
        // With both off, no player is created and no vibration is recorded.
        assertTrue(players.isEmpty());
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
