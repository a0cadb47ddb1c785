/*
 * Inflates a fresh row per entry, fills both times, and sets the check button from the entry's
 * state. Clicks call back into CheckActivity's checkin, checkout or delete.
 */
package com.melnebex.hseq.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.CheckItem;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.StringUtils;

/**
 * Rows of one check's entries: the check-in and check-out times, a button that checks in (blank
 * entry) or out (open entry), and in edit mode a delete button.
 */
public class CheckItemAdapter extends BaseAdapter<CheckItem> {
    private final CheckActivity activity;

    public CheckItemAdapter(CheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckItem item = getData(position);
        // convertView is not reused; every call inflates a new row.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_check, parent, false);
        ((TextView) rowView.findViewById(R.id.tv_check_in)).setText(item.getCheck_in());
        ((TextView) rowView.findViewById(R.id.tv_check_out)).setText(item.getCheck_out());

        Button checkButton = (Button) rowView.findViewById(R.id.bt_check);
        // Blank check-in shows "in"; check-in set with blank check-out shows "out"; both set hides
        // the button.
        if (StringUtils.isEmpty(item.getCheck_in())) {
            checkButton.setText(R.string.check_button_in);
        } else if (StringUtils.isEmpty(item.getCheck_out())) {
            checkButton.setText(R.string.check_button_out);
        } else {
            checkButton.setVisibility(View.GONE);
        }
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided again at click time from the entry; a fully filled entry has no visible
                // button to reach this.
                if (StringUtils.isEmpty(item.getCheck_in())) {
                    activity.checkin(item);
                } else {
                    activity.checkout(item);
                }
            }
        });

        View deleteButton = rowView.findViewById(R.id.bt_delete);
        // Only entries flagged for editing offer delete.
        deleteButton.setVisibility(item.isEdit() ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.delete(item);
            }
        });
        return rowView;
    }
}
