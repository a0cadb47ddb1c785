/*
 * Builds one checkbox per tab setting, each checked from SharedPreferencesHelper with true as the
 * default. Every toggle is written straight to preferences. After the dialog closes, the owner can
 * call isSomethingChanged to learn whether any box was toggled.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * Shows or hides the quick report, IA, SJA and timesheet tabs (their TAB_* settings).
 */
public class TabChoiceDialog extends Dialog {

    private boolean somethingChanged = false;

    public TabChoiceDialog(Context context) {
        super(context);
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        String editorVersion = sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);
        // The IA checkbox drives TAB_NEW_IA only when IA_EDITOR_VERSION is exactly "v2"; an empty,
        // missing or other value uses TAB_IA.
        String iaKey = !StringUtils.isEmpty(editorVersion) && editorVersion.equals("v2")
                ? SharedPreferencesHelper.TAB_NEW_IA : SharedPreferencesHelper.TAB_IA;
        // keys and titles are parallel arrays: titles[i] labels the checkbox for keys[i], so both
        // must keep the same order and length.
        String[] keys = {SharedPreferencesHelper.TAB_QUICKREPORTS, iaKey, SharedPreferencesHelper.TAB_SJA,
                SharedPreferencesHelper.TAB_TIMESHEETS};
        int[] titles = {R.string.settings_tab_choice_quickreports, R.string.Inspections_and_Audits,
                R.string.Safe_Job_Analyse, R.string.settings_timesheets_for_hseq_lowercase};

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            CheckBox box = new CheckBox(context);
            box.setText(titles[i]);
            box.setChecked(sph.getBoolean(key, true));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Commits on every toggle, so each change is stored even if the dialog is
                    // cancelled. somethingChanged stays true once set, even if a box is toggled
                    // back to its first state.
                    sph.putBoolean(key, checked);
                    sph.commit();
                    somethingChanged = true;
                }
            });
            layout.addView(box);
        }
        setContentView(layout);
    }

    public boolean isSomethingChanged() {
        return somethingChanged;
    }
}
