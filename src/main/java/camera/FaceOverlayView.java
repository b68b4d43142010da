/*
 * Draws a box around each face passed to setFaces, plus an FPS label, over the camera preview. Set
 * the preview size, display orientation and front flag before faces arrive, because onDraw uses
 * them to map face coordinates from preview pixels to view pixels. setFaces and setFPS trigger a
 * redraw; the other setters don't.
 */
package camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import face.FaceData;

// Drawn over the camera preview: a box on each face found, and the frame rate
public class FaceOverlayView extends View {
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();
    private int previewWidth, previewHeight;
    private int displayOrientation;
    private boolean front;
    /**
     * Null until the first setFaces call; until then onDraw draws only the FPS text.
     */
    private FaceData[] faces;
    private double fps;

    public FaceOverlayView(Context context) {
        super(context);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32);
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public void setFaces(FaceData[] faces) {
        this.faces = faces;
        invalidate();
    }

    public void setFPS(double fps) {
        this.fps = fps;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // faces are found in the frame turned upright, so its sides swap at 90 and 270 degrees
        boolean upright = displayOrientation == 90 || displayOrientation == 270;
        int frameWidth = upright ? previewHeight : previewWidth;
        int frameHeight = upright ? previewWidth : previewHeight;
        // No boxes are drawn until the preview size is known, which also avoids dividing by zero.
        if (faces != null && frameWidth > 0 && frameHeight > 0) {
            float scaleX = (float) getWidth() / frameWidth;
            float scaleY = (float) getHeight() / frameHeight;
            for (FaceData face : faces) {
                // Entries with no eyes distance are skipped, so unfilled slots in the array draw
                // nothing.
                if (face.eyesDistance <= 0) {
                    continue;
                }
                float x = face.midPoint.x * scaleX;
                // The front camera's image is mirrored, so the box's x is flipped across the
                // view's width.
                if (front) {
                    x = getWidth() - x;
                }
                float y = face.midPoint.y * scaleY;
                float dx = face.eyesDistance * scaleX;
                float dy = face.eyesDistance * scaleY;
                // The box spans 1.2 eye distances to each side, 0.55 above the eye line and 1.85
                // below. For example, midpoint (100, 116.7) with distance 66.7 at scale 1 gives a
                // box from 20 to 180 across and 80 to 240 down.
                canvas.drawRect(x - dx * 1.2f, y - dy * 0.55f, x + dx * 1.2f, y + dy * 1.85f, boxPaint);
            }
        }
        // Putting the baseline at the text size keeps the label inside the view's top edge.
        canvas.drawText(String.format("FPS: %.1f", fps), 10, textPaint.getTextSize(), textPaint);
    }
}
