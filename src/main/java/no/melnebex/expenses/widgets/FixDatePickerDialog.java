package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that calls its listener at most once each time it is shown, so a date is
 * never delivered twice (some platform versions called onDateSet both on "OK" and on stop).
 */
public class FixDatePickerDialog extends DatePickerDialog {

    private final Once once;

    public FixDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        this(context, new Once(listener), year, month, dayOfMonth);
    }

    private FixDatePickerDialog(Context context, Once once, int year, int month, int dayOfMonth) {
        super(context, once, year, month, dayOfMonth);
        this.once = once;
    }

    @Override
    protected void onStart() {
        super.onStart();
        once.fired = false;
    }

    private static class Once implements OnDateSetListener {
        private final OnDateSetListener listener;
        private boolean fired;

        Once(OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (!fired && listener != null) {
                fired = true;
                listener.onDateSet(view, year, month, dayOfMonth);
            }
        }
    }
}
