/*
 * Shows an alert with an OK button and a "never again" button for new checks only. The "never
 * again" choice is stored as a boolean preference that stops every later call.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Help on checking in and out, shown for a new check until "never show again" is tapped.
 */
public class CheckHelpDialog {

    private static final String NEVERSHOWAGAIN = "CHECK_HELPDIALOG_NEVERSHOWAGAIN";

    public static void showIfNeeded(Context context, boolean newCheck) {
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // Existing checks never show it, whatever the preference holds.
        if (!newCheck || sph.getBoolean(NEVERSHOWAGAIN, false)) {
            return;
        }
        new AlertDialog.Builder(context).setTitle(R.string.check_help_title).setMessage(R.string.check_help_content)
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.check_help_never_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button stores the flag; OK leaves the help to appear on the
                        // next new check.
                        sph.putBoolean(NEVERSHOWAGAIN, true);
                    }
                }).show();
    }
}
