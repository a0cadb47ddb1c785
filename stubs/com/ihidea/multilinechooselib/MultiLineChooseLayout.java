// Stand-in for com.ihidea.multilinechooselib.MultiLineChooseLayout: text items laid out in
// wrapping lines that the user taps to select; several at once, or one with app:singleChoose.
package com.ihidea.multilinechooselib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.melnebex.hseq.fairwind.R;

public class MultiLineChooseLayout extends ViewGroup {

    public interface onItemClickListener {
        void onItemClick(int index, String string);
    }

    private final boolean singleChoose;
    private final int gap;
    private final List<Integer> selected = new ArrayList<Integer>();
    private onItemClickListener listener;

    public MultiLineChooseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiLineChooseLayout);
        singleChoose = a.getBoolean(R.styleable.MultiLineChooseLayout_singleChoose, false);
        a.recycle();
        gap = (int) (8 * getResources().getDisplayMetrics().density);
    }

    /** Shows one item per string, none selected. */
    public void setList(List<String> list) {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < list.size(); i++) {
            final int index = i;
            final TextView item = new TextView(getContext());
            item.setText(list.get(i));
            item.setPadding(gap, gap / 2, gap, gap / 2);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected.contains(index) && !singleChoose) {
                        selected.remove(Integer.valueOf(index));
                        paint();
                    } else {
                        setIndexItemSelected(index);
                    }
                    if (listener != null) {
                        listener.onItemClick(index, item.getText().toString());
                    }
                }
            });
            addView(item);
        }
        paint();
    }

    public void setIndexItemSelected(int index) {
        if (singleChoose) {
            selected.clear();
        }
        if (!selected.contains(index)) {
            selected.add(index);
            Collections.sort(selected);
        }
        paint();
    }

    /** The selected indexes in ascending order. */
    public List<Integer> getAllItemSelectedIndex() {
        return new ArrayList<Integer>(selected);
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    /** Selected items are filled, the others outlined. */
    private void paint() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            boolean on = selected.contains(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(gap / 2f);
            bg.setStroke(Math.max(1, gap / 8), Color.DKGRAY);
            bg.setColor(on ? Color.DKGRAY : Color.TRANSPARENT);
            item.setBackground(bg);
            item.setTextColor(on ? Color.WHITE : Color.DKGRAY);
            item.setSelected(on);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            x += gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
