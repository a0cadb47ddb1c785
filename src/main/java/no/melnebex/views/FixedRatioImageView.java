package no.melnebex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import no.melnebex.hseq.fairwind.R;

/**
 * An ImageView whose height is its width times a fixed ratio (attribute "ratio", height/width;
 * 9:16 when not given), whatever image it shows.
 */
public class FixedRatioImageView extends ImageView {

    private final float ratio;

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        ratio = a.getFloat(R.styleable.FixedRatioImageView_ratio, 0.5625f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, Math.round(width * ratio));
    }
}
