package soltetec.unlock;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import bcool.lockscreen.soltetec.faceunlockscreen.R;

// The app's start: shows the lock screen
public class FaceUnlockActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the fragment goes into a container of its own, so that the face overlay it adds stands above it
        setContentView(R.layout.activity_face_unlock);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new FaceUnlockFragment())
                    .commit();
        }
    }
}
