package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.media.FaceDetector, whose face finder is native code that Robolectric leaves
 * empty. It reports the box of bright pixels (gray above 128) in the bitmap as one face: eyes
 * distance the box's width / 2.4, the eyes' midpoint at its centre x and top + 0.55 x eyes distance.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    @RealObject
    private FaceDetector realDetector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                if ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 128) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return 0;
        }
        float eyesDistance = (right - left + 1) / 2.4f;
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, realDetector));
        ReflectionHelpers.setField(face, "mConfidence", 0.5f);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
        ReflectionHelpers.setField(face, "mMidPointX", left + (right - left + 1) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", top + 0.55f * eyesDistance);
        faces[0] = face;
        return 1;
    }
}
