/*
 * Holds one Matrix as the image's whole transform and a scale factor relative to the fitted size.
 * fit() resets both whenever the drawable or the view size changes. The two gesture detectors, fed
 * from onTouchEvent, post scaling and translation onto the same matrix. After each gesture step
 * keepInView() corrects the translation so that, on each axis, the image is centred or covers the
 * view.
 */
package no.melnebex.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user pinch to zoom (up to
 * MAX_SCALE times the fitted size), drag the zoomed image, and double-tap to fit it again.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted size, kept between 1 and MAX_SCALE; fit() sets it back to 1.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX scale type, the image matrix alone places the image.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamped value decides the ratio posted to the matrix: at scale 3.5 with
                // factor 1.5, newScale clamps to 4 and the matrix is scaled by 4 / 3.5 ≈ 1.14
                // around the pinch focus.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                keepInView();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances run from the current point back to the previous one, so negating them
                // moves the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fit();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the fields are ready.
        if (matrix != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size makes the old transform invalid, so any zoom is dropped when the view is
        // resized.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors get every event; returning true keeps this view receiving the rest of the
        // gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Scales the image to fit the view, centred. */
    private void fit() {
        Drawable d = getDrawable();
        scale = 1f;
        matrix.reset();
        // Before layout the width is 0 and the matrix stays identity until onSizeChanged calls fit
        // again.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
            // The smaller ratio fits the whole image: 1000x500 in a 400x400 view uses 0.4, giving
            // 400x200 moved 100 px down.
            float s = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2, (getHeight() - d.getIntrinsicHeight() * s) / 2);
        }
        setImageMatrix(matrix);
    }

    /** Centres the image on an axis where it is smaller than the view, else keeps the view covered. */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable bounds through the matrix to get the image's rectangle in view
        // coordinates.
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // Moves the image centre to the view centre: start 10, end 110, size 400 gives (400 -
            // 100) / 2 - 10 = 140.
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            // A gap before the start edge: pull the image back to 0.
            return -start;
        }
        // A gap after the end edge: push the end to the view edge; otherwise no shift.
        return end < size ? size - end : 0;
    }
}
