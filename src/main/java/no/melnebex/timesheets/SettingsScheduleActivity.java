/*
 * Builds a 3-by-3 grid of number fields in code: rows for regular hours, overtime and lunch, and
 * columns for the three day groups, each filled from SharedPreferencesHelper. KEYS, ROWS and DAYS
 * share indexes, so fields[r][d] always belongs to KEYS[r][d]. Pressing OK writes all nine values
 * back in one commit and finishes.
 */
package no.melnebex.timesheets;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The weekly timesheet schedule: regular hours, 50% overtime and lunch, in minutes, for
 * Monday-Friday, Saturday and Sunday. OK stores them and closes the screen.
 */
public class SettingsScheduleActivity extends Activity {

    /**
     * Indexed as KEYS[row][day], in the same order as ROWS and DAYS. The loops and the fields
     * array hard-code 3, so adding a row or a day means changing them as well.
     */
    private static final String[][] KEYS = {
            {SharedPreferencesHelper.SETTING_REGULAR_MONFRI, SharedPreferencesHelper.SETTING_REGULAR_SAT, SharedPreferencesHelper.SETTING_REGULAR_SUN},
            {SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, SharedPreferencesHelper.SETTING_OVERTIME50_SAT, SharedPreferencesHelper.SETTING_OVERTIME50_SUN},
            {SharedPreferencesHelper.SETTING_LUNCH_MONFRI, SharedPreferencesHelper.SETTING_LUNCH_SAT, SharedPreferencesHelper.SETTING_LUNCH_SUN}};
    private static final int[] ROWS = {R.string.schedule_regular, R.string.schedule_overtime50, R.string.schedule_lunch};
    private static final int[] DAYS = {R.string.schedule_monfri, R.string.schedule_sat, R.string.schedule_sun};

    private EditText[][] fields = new EditText[3][3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int r = 0; r < 3; r++) {
            TextView title = new TextView(this);
            title.setText(ROWS[r]);
            root.addView(title);
            LinearLayout row = new LinearLayout(this);
            for (int d = 0; d < 3; d++) {
                EditText et = new EditText(this);
                et.setHint(DAYS[d]);
                // TYPE_CLASS_NUMBER without signed or decimal flags gives a digits-only keyboard,
                // so the parse on OK normally sees a non-negative whole number.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The field shows the stored value; DAYS supplies only the hint, which appears
                // once the field is emptied.
                et.setText(String.valueOf(sph.getInt(KEYS[r][d])));
                row.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                fields[r][d] = et;
            }
            root.addView(row);
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int r = 0; r < 3; r++) {
                    for (int d = 0; d < 3; d++) {
                        String text = fields[r][d].getText().toString().trim();
                        // Input is trimmed and an empty field is stored as 0; for example, "  90 "
                        // becomes "90" and is saved as 90.
                        sph.putInt(KEYS[r][d], text.length() > 0 ? Integer.parseInt(text) : 0);
                    }
                }
                // A single commit after all nine puts writes them together before the screen
                // closes.
                sph.commit();
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
