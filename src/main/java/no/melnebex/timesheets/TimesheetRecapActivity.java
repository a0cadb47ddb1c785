/*
 * Sums the stored split of every entry of the static TimesheetActivity.timesheetId into minutes,
 * with one row per type of work and a final totals row, each holding normal, 50% and 100% columns.
 * It then adds a header row and one TextView per row to the recap container. A type's row appears
 * only when it has any minutes, while the totals row is always shown.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roscopeco.ormdroid.Query;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.Utils;

/**
 * Read-only recap of the timesheet TimesheetActivity.timesheetId: normal, 50% and 100% hours per
 * type of work that has any, then the totals.
 */
public class TimesheetRecapActivity extends BaseHSEQActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_recap);
        setTopColor();
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String[] types = getResources().getStringArray(R.array.timesheet_type_of_work);
        // One row per type of work; the last row holds the totals.
        int[][] minutes = new int[types.length + 1][3];
        // Selects the entries whose indexOfTimesheet equals the static timesheetId.
        List<TimesheetItem> entries = TimesheetItem.query(TimesheetItem.class)
                .where(Query.eql("indexOfTimesheet", TimesheetActivity.timesheetId))
                .executeMulti();
        for (TimesheetItem entry : entries) {
            // Hours and minutes are joined back into minutes, for example 7 hours 30 minutes
            // becomes 450.
            int[] m = {entry.getNormalWorkingHours() * 60 + entry.getNormalWorkingMinutes(),
                    entry.getOvertime50WorkingHours() * 60 + entry.getOvertime50lWorkingMinutes(),
                    entry.getOvertime100WorkingHours() * 60 + entry.getOvertime100WorkingMinutes()};
            for (int i = 0; i < 3; i++) {
                // The type of work is used as a row index, so it must lie below types.length; each
                // amount is added to its type row and to the totals row.
                minutes[entry.getTypeOfWork()][i] += m[i];
                minutes[types.length][i] += m[i];
            }
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.recapContainer);
        addRow(container, "", getString(R.string.timesheet_entry_normalworkinghours) + " / "
                + getString(R.string.timesheet_entry_overtime50) + " / "
                + getString(R.string.timesheet_entry_overtime100));
        for (int t = 0; t <= types.length; t++) {
            // Skips a type whose three columns sum to 0; the totals row (t == types.length) is
            // never skipped, even when every column is zero.
            if (t < types.length && minutes[t][0] + minutes[t][1] + minutes[t][2] == 0) continue;
            addRow(container, t < types.length ? types[t] : getString(R.string.timesheet_pdf_total),
                    Utils.getHoursAndMinutesString(minutes[t][0]) + " / "
                    + Utils.getHoursAndMinutesString(minutes[t][1]) + " / "
                    + Utils.getHoursAndMinutesString(minutes[t][2]));
        }
    }

    /**
     * The header row passes an empty label, so its text starts with ": ".
     */
    private void addRow(LinearLayout container, String label, String hours) {
        TextView row = new TextView(this);
        row.setText(label + ": " + hours);
        container.addView(row);
    }
}
