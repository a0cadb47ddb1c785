/*
 * Keeps finished strokes in an off-screen bitmap and the stroke in progress in a Path.
 * onTouchEvent builds the path, onDraw paints the bitmap and then the path, and lifting the finger
 * burns the path into the bitmap. onSizeChanged creates that bitmap, so strokes are stored, and
 * saveBitmap has an image to write, only once the view has been laid out. clear repaints the
 * bitmap white.
 */
package no.melnebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad: finger strokes are drawn in black on a white bitmap, which saveBitmap writes
 * as a JPEG.
 */
public class FingerView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Set only when a stroke is actually burned into the bitmap; reset by clear.
     */
    private boolean drawn;
    private float lastX, lastY;

    public FingerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // createBitmap rejects a zero or negative size, so in that case the existing bitmap is
        // kept.
        if (w <= 0 || h <= 0) return;
        // a new size keeps what was drawn so far, from the top left corner
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (old != null) canvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas c)
    {
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, null);
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds a quadratic curve that uses the previous point as control and
                // ends at the midpoint to the new point, which smooths the line. For example, last
                // (10,10) and now (20,30) curve to (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Before the first layout there is no canvas, so the stroke is dropped and drawn
                // stays false.
                if (canvas != null)
                {
                    canvas.drawPath(path, paint);
                    drawn = true;
                }
                path.reset();
                break;
            default:
                // Other actions, such as cancel, are not consumed and leave lastX and lastY
                // unchanged.
                return false;
        }
        // These become the control point for the next move's curve.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    public void clear()
    {
        path.reset();
        if (canvas != null) canvas.drawColor(Color.WHITE);
        drawn = false;
        invalidate();
    }

    /** True once a stroke has been finished since the last clear. */
    public boolean hasCustomerDraw()
    {
        return drawn;
    }

    public void saveBitmap(File file) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            // Writes at JPEG quality 100; the finally block closes the stream even when compress
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        finally
        {
            out.close();
        }
    }
}
