package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog that calls its listener at most once each time it is shown, so a time is
 * never delivered twice (some platform versions called onTimeSet both on "OK" and on stop).
 */
public class FixTimePickerDialog extends TimePickerDialog {

    private final Once once;

    public FixTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        this(context, new Once(listener), hourOfDay, minute, is24HourView);
    }

    private FixTimePickerDialog(Context context, Once once, int hourOfDay, int minute, boolean is24HourView) {
        super(context, once, hourOfDay, minute, is24HourView);
        this.once = once;
    }

    @Override
    protected void onStart() {
        super.onStart();
        once.fired = false;
    }

    private static class Once implements OnTimeSetListener {
        private final OnTimeSetListener listener;
        private boolean fired;

        Once(OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!fired && listener != null) {
                fired = true;
                listener.onTimeSet(view, hourOfDay, minute);
            }
        }
    }
}
