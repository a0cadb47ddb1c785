/*
 * Shows a help dialog with a header in the configured main colour and fixed help text, until the
 * user opts out. showIfNeeded reads a stored boolean preference and builds and shows the dialog
 * only when it is unset or false. onCreate wires two buttons: OK just closes the dialog, while the
 * never-again button first stores the preference as true and then closes it, so later showIfNeeded
 * calls return without showing anything.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class QRHelpDialog extends Dialog {

    /**
     * Kept from the constructor because onCreate and the never-again handler need it for
     * resources, the main colour and preferences.
     */
    private Context context;

    public QRHelpDialog(Context context) {
        super(context);
        this.context = context;
    }

    public static void showIfNeeded(Context context) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // The dialog is shown only while the stored never-show-again flag is unset or false.
        boolean neverShowAgain = sph.getBoolean(SharedPreferencesHelper.QR_HELPDIALOG_NEVERSHOWAGAIN, false);

        if (!neverShowAgain) {
            QRHelpDialog dialog = new QRHelpDialog(context);
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceStated) {
        super.onCreate(savedInstanceStated);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_help_dialog);

        // The colour arrives as a string from the app configuration, and Color.parseColor throws
        // IllegalArgumentException if it is not a valid colour string.
        findViewById(R.id.Top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));

        ((TextView)findViewById(R.id.header)).setText(context.getResources().getString(R.string.gdpr_help_title));
        ((TextView)findViewById(R.id.title)).setText(context.getResources().getString(R.string.gdpr_help_content));

        final Button buttonOk = (Button)findViewById(R.id.buttonOk);

        Button buttonNeverAgain = (Button)findViewById(R.id.buttonNeverAgain);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        buttonNeverAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                // Writes true under the same key that showIfNeeded reads.
                sph.putBoolean(SharedPreferencesHelper.QR_HELPDIALOG_NEVERSHOWAGAIN,true);
                sph.apply();
                dismiss();
            }
        });
    }
}
