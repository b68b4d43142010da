package camera;

import android.hardware.Camera;
import android.util.Log;

// Logs the errors that the camera reports
public class CameraErrorCallback implements Camera.ErrorCallback {
    private static final String TAG = "CameraErrorCallback";

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Camera error: " + error);
    }
}
