// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout): a load-more footer of
// three pulsing balls, shown by SmartRefreshLayout while it loads more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class BallPulseFooter extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SpinnerStyle spinnerStyle;

    public BallPulseFooter(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public BallPulseFooter setSpinnerStyle(SpinnerStyle style) {
        spinnerStyle = style;
        return this;
    }

    public SpinnerStyle getSpinnerStyle() {
        return spinnerStyle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getHeight() / 4f, getWidth() / 12f);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each ball pulses between half and full size, a third of a period after the last.
            float pulse = 0.75f + 0.25f * (float) Math.sin((t / 750.0 - i / 3.0) * 2 * Math.PI);
            canvas.drawCircle(getWidth() / 2f + (i - 1) * 3 * r, getHeight() / 2f, r * pulse, paint);
        }
        postInvalidateOnAnimation();
    }
}
