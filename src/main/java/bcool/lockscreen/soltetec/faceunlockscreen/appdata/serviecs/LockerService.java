/*
 * Registers a receiver for the screen-off broadcast in onCreate and unregisters it in onDestroy,
 * so each screen-off starts FaceUnlockActivity only while the service lives.
 */
package bcool.lockscreen.soltetec.faceunlockscreen.appdata.serviecs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import soltetec.unlock.FaceUnlockActivity;

// Brings the lock screen back when the screen turns off, while it runs
public class LockerService extends Service {
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent lockIntent = new Intent(context, FaceUnlockActivity.class);
            // A receiver's context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from such a context.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops screen-offs from starting the lock screen once the service is
        // gone.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind to the service and it can only be started.
        return null;
    }
}
