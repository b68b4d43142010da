package soltetec.unlock;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

// The app's start: shows the lock screen
public class FaceUnlockActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FaceUnlockFragment())
                    .commit();
        }
    }
}
