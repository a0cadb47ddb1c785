/*
 * Shows a help dialog for answering IA checkpoints unless its "never again" preference is set.
 * showIfNeeded reads that flag and then creates and shows the dialog. onCreate builds the text
 * from the general help string plus one line chosen by the checkpoint type value. OK only
 * dismisses, while "never again" stores the flag as true, so every later showIfNeeded call does
 * nothing.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melnebex.hseq.editor.model.IACheckpointType;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Help dialog for answering IA checkpoints, with a line for the checkpoint type when one is given.
 * Its "never again" button suppresses it for good.
 */
public class IAHelpDialog extends Dialog {

    /**
     * Preference key of the suppress flag; nothing here sets it back to false.
     */
    private static final String IA_HELPDIALOG_NEVERSHOWAGAIN = "IA_HELPDIALOG_NEVERSHOWAGAIN";

    private Context context;
    private IACheckpointType checkpointType;

    public IAHelpDialog(Context context, IACheckpointType checkpointType) {
        super(context);
        this.context = context;
        this.checkpointType = checkpointType;
    }

    /**
     * With no checkpoint type only the general help text is shown.
     */
    public static void showIfNeeded(Context context) {
        showIfNeeded(context, null);
    }

    public static void showIfNeeded(Context context, IACheckpointType checkpointType) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // A missing key reads as false, so the dialog keeps showing until the flag is stored.
        if (!sph.getBoolean(IA_HELPDIALOG_NEVERSHOWAGAIN, false)) {
            new IAHelpDialog(context, checkpointType).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_help_dialog);

        findViewById(R.id.Top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));

        String content = context.getString(R.string.ia_help_content);
        // A null type, or a value other than "thumb", "number" or "yesno", leaves only the general
        // text.
        String type = checkpointType == null ? null : checkpointType.getValue();
        if ("thumb".equals(type)) {
            content += "\n\n" + context.getString(R.string.ia_help_thumb);
        } else if ("number".equals(type)) {
            // value2 fills the format argument of ia_help_number, for example "1,2,3,4,5" as the
            // allowed answers.
            content += "\n\n" + context.getString(R.string.ia_help_number, checkpointType.getValue2());
        } else if ("yesno".equals(type)) {
            content += "\n\n" + context.getString(R.string.ia_help_yesno);
        }
        ((TextView) findViewById(R.id.header)).setText(R.string.ia_help_title);
        ((TextView) findViewById(R.id.title)).setText(content);

        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.buttonNeverAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written through a new helper built from the dialog's context, the
                // same store that showIfNeeded reads.
                SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                sph.putBoolean(IA_HELPDIALOG_NEVERSHOWAGAIN, true);
                sph.apply();
                dismiss();
            }
        });
    }
}
