/*
 * Shows each given title as one row in the platform's single-line list layout, in list order.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per quick report form title.
 */
public class QuickReportsAdapter extends ArrayAdapter<String> {

    public QuickReportsAdapter(Context context, List<String> titles) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }
}
