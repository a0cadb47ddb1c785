package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose minutes move in steps of STEP: the picker snaps to the step (a one
 * minute move goes to the next or previous step) and the listener gets the minute floored to it.
 */
public class StepTimePickerDialog extends TimePickerDialog {

    public static final int STEP = 15;

    private int lastMinute;

    public StepTimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeSet(view, hourOfDay, minute - minute % STEP);
            }
        }, hourOfDay, minute - minute % STEP, is24HourView);
        lastMinute = minute - minute % STEP;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (minute % STEP == 0) {
            lastMinute = minute;
            return;
        }
        int next;
        if (minute == (lastMinute + 1) % 60) {
            next = lastMinute + STEP;
        } else if (minute == (lastMinute + 59) % 60) {
            next = lastMinute - STEP;
        } else {
            next = Math.round(minute / (float) STEP) * STEP;
        }
        lastMinute = (next + 60) % 60;
        view.setMinute(lastMinute);
    }
}
