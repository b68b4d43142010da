package face;

import android.graphics.PointF;

// A face found in a preview frame: the midpoint between its eyes and their distance, in preview pixels
public class FaceData {
    public int id;
    public final PointF midPoint = new PointF();
    public float eyesDistance;
    public float confidence;
    public float pose;
    public long time;

    public void setFace(int id, PointF midPoint, float eyesDistance, float confidence, float pose, long time) {
        this.id = id;
        this.midPoint.set(midPoint);
        this.eyesDistance = eyesDistance;
        this.confidence = confidence;
        this.pose = pose;
        this.time = time;
    }
}
