package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import no.melnebex.hseq.fairwind.R;

/**
 * The subtask (risk) lists' drag-sort adapter (SJA and QRA): binds the text columns as
 * SimpleDragSortCursorAdapter does and shows the "riskValue" and "newRiskValue" columns as
 * risk colours in R.id.risk1 and R.id.risk2 (1 green, 2 yellow, 3 red, none otherwise).
 */
public class RiskDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

    private static final int[] LEVELS = {R.drawable.green_normal, R.drawable.yellow_normal, R.drawable.red_normal};

    public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        showLevel((ImageView) view.findViewById(R.id.risk1), cursor.getInt(cursor.getColumnIndexOrThrow("riskValue")));
        showLevel((ImageView) view.findViewById(R.id.risk2), cursor.getInt(cursor.getColumnIndexOrThrow("newRiskValue")));
    }

    /** The risk images are set by bindView from their own columns. */
    @Override
    public void setViewImage(ImageView v, String value) {
    }

    private static void showLevel(ImageView v, int level) {
        if (level >= 1 && level <= 3) {
            v.setImageResource(LEVELS[level - 1]);
        } else {
            v.setImageDrawable(null);
        }
    }
}
