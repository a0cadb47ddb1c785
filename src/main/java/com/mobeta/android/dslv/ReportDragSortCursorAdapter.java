package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/**
 * The report lists' drag-sort adapter (archive, SJA and IA tabs): binds the "from" columns to the
 * "to" views of each row, as SimpleDragSortCursorAdapter does.
 */
public class ReportDragSortCursorAdapter extends SimpleDragSortCursorAdapter {

    public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
