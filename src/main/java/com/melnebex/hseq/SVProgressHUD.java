/*
 * Shows one modal dialog at a time, kept in the static current. Each show first closes the current
 * dialog. showInViewWithoutIndicator also schedules closing its own dialog. close clears current
 * only when it still points at the dialog being closed.
 */
package com.melnebex.hseq;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal overlay on an activity: a spinner while work runs, or a message that goes away
 * by itself after a while.
 */
public class SVProgressHUD {

    public enum Style { PROGRESS, SUCCESS }

    /**
     * Shared by all callers across activities; it is the only handle dismiss can reach.
     */
    private static Dialog current;

    public static void showInView(Context context, Style style, String message) {
        show(context, style, message, true);
    }

    /**
     * duration is milliseconds truncated to long, e.g. 1500.7f waits 1500 ms; the timer closes
     * only this dialog, never a newer one.
     */
    public static void showInViewWithoutIndicator(Context context, Style style, String message, float duration) {
        final Dialog dialog = show(context, style, message, false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                close(dialog);
            }
        }, (long) duration);
    }

    public static void dismiss(Context context) {
        // Closes whichever dialog is current, whatever context is passed.
        if (current != null && current.getContext() != null) {
            close(current);
        }
    }

    private static Dialog show(Context context, Style style, String message, boolean indicator) {
        dismiss(context);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close it; only dismiss or the timer does.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        // SUCCESS, or a call without indicator, shows text only; a null message adds no text.
        if (indicator && style == Style.PROGRESS) {
            layout.addView(new ProgressBar(context));
        }
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            layout.addView(text);
        }
        dialog.setContentView(layout);
        dialog.show();
        current = dialog;
        return dialog;
    }

    private static void close(Dialog dialog) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
        }
        // An old dialog's timer must not forget a newer current dialog.
        if (current == dialog) {
            current = null;
        }
    }
}
