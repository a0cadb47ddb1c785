/*
 * Loads one TimesheetItem by the static TimesheetActivity.entryId, fills the form from it, and
 * keeps that object as the working copy. The type-of-work spinner and the date and time dialogs
 * write to the entry as soon as they change, while the text fields, lunch choice and invoiced box
 * are copied into it only in saveEntry. Saving then runs splitHours, which picks a day group
 * (weekday, Saturday, Sunday) and reads that group's schedule minutes from the preferences to
 * divide the worked time before the entry is stored. Back finishes without calling save, so those
 * in-memory changes are not stored.
 */
package no.melnebex.timesheets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.roscopeco.ormdroid.Query;

import java.util.Calendar;
import java.util.Date;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.StepTimePickerDialog;

/**
 * Edits the entry TimesheetActivity.entryId: date, times, type of work, time type, lunch, the
 * customer work details and other details. Save splits the worked minutes by the weekly schedule
 * and stores the entry; Back leaves it unchanged.
 */
public class TimesheetEntryActivity extends BaseHSEQActivity {

    /** Schedule keys for Monday-Friday, Saturday and Sunday. */
    private static final String[] REGULAR = {SharedPreferencesHelper.SETTING_REGULAR_MONFRI,
            SharedPreferencesHelper.SETTING_REGULAR_SAT, SharedPreferencesHelper.SETTING_REGULAR_SUN};
    /**
     * Indexed like REGULAR, 0 for weekdays, 1 for Saturday and 2 for Sunday, as chosen in
     * splitHours; the values are read with sph.getInt and compared with minutes.
     */
    private static final String[] OVERTIME50 = {SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI,
            SharedPreferencesHelper.SETTING_OVERTIME50_SAT, SharedPreferencesHelper.SETTING_OVERTIME50_SUN};
    private static final String[] LUNCH = {SharedPreferencesHelper.SETTING_LUNCH_MONFRI,
            SharedPreferencesHelper.SETTING_LUNCH_SAT, SharedPreferencesHelper.SETTING_LUNCH_SUN};

    /**
     * Loaded once in onCreate; listeners and dialogs change it directly, and saveEntry writes it
     * back.
     */
    private TimesheetItem entry;
    private EditText etDate, etStart, etEnd, etCustomer, etProject, etMaterialCosts, etDriving,
            etComments, etOtherDetails;
    private Spinner spTypeOfWork, spTimeType;
    private RadioButton rbLunchYes, rbLunchNo;
    private CheckBox cbInvoiced;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_entry);
        setTopColor();
        // The schedule defaults are written once; the split below reads them.
        initSPHValues();

        // Selects the row whose id equals the static TimesheetActivity.entryId, so that field has
        // to be set before this screen starts.
        entry = TimesheetItem.query(TimesheetItem.class)
                .where(Query.eql("id", TimesheetActivity.entryId))
                .execute();

        etDate = (EditText) findViewById(R.id.editTextDate);
        etStart = (EditText) findViewById(R.id.editTextStartingTime);
        etEnd = (EditText) findViewById(R.id.editTextEndingTime);
        etCustomer = (EditText) findViewById(R.id.editTextCustomer);
        etProject = (EditText) findViewById(R.id.editTextProject);
        etMaterialCosts = (EditText) findViewById(R.id.editTextMaterialCosts);
        etDriving = (EditText) findViewById(R.id.editTextDriving);
        etComments = (EditText) findViewById(R.id.editTextComments);
        etOtherDetails = (EditText) findViewById(R.id.editTextOtherDetails);
        spTypeOfWork = (Spinner) findViewById(R.id.spinnerTypeOfWork);
        spTimeType = (Spinner) findViewById(R.id.spinnerTimeType);
        rbLunchYes = (RadioButton) findViewById(R.id.radioLunchYes);
        rbLunchNo = (RadioButton) findViewById(R.id.radioLunchNo);
        cbInvoiced = (CheckBox) findViewById(R.id.checkBoxInvoiced);

        // The date is stored as a string of epoch milliseconds, so Long.parseLong throws if it
        // holds anything else.
        etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                new Date(Long.parseLong(entry.getDate()))));
        etStart.setText(entry.getStartingTimeString());
        etEnd.setText(entry.getEndingTimeString());
        etCustomer.setText(entry.getCustomer());
        etProject.setText(entry.getProject());
        // Flags are stored as ints: invoiced is 1 for yes, and deductLunch is 1 for yes, 2 for no
        // and 0 when neither radio button is checked.
        cbInvoiced.setChecked(entry.getShouldBeInvoiced() == 1);
        // Numbers are shown through string concatenation, so a material cost of 0 appears as "0.0"
        // and driving 0 as "0".
        etMaterialCosts.setText(entry.getMaterialCosts() + "");
        etDriving.setText(entry.getDriving() + "");
        etComments.setText(entry.getComments());
        etOtherDetails.setText(entry.getOtherDetails());
        rbLunchYes.setChecked(entry.getDeductLunch() == 1);
        rbLunchNo.setChecked(entry.getDeductLunch() == 2);

        spTypeOfWork.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.timesheet_type_of_work)));
        // The selection is set before the listener is attached, and any report of this first
        // selection carries the entry's own type, which the guard below ignores.
        spTypeOfWork.setSelection(entry.getTypeOfWork());
        // The time-type list depends on the type of work, so it is built only after that type is
        // known.
        setTimeTypes();
        spTypeOfWork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Type of work 3 has its own time types, so a new type clears the time type.
                if (position != entry.getTypeOfWork()) {
                    // The new type is written to the entry first because setTimeTypes reads its
                    // list from the entry.
                    entry.setTypeOfWork(position);
                    entry.setTimeType(0);
                    setTimeTypes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        etStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog(true);
            }
        });
        etEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog(false);
            }
        });
        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
                finish();
            }
        });
    }

    /**
     * Rebuilds the time-type adapter from the entry's current list; a stored index beyond the new
     * list's size is not selected, leaving the adapter's default selection.
     */
    private void setTimeTypes() {
        spTimeType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                entry.getTimeTypes(this)));
        if (entry.getTimeType() < spTimeType.getCount()) spTimeType.setSelection(entry.getTimeType());
    }

    private void showDateDialog() {
        // Starting from the stored millis keeps the time of day, since set(year, month, day) below
        // only changes the date fields; month is zero-based in both Calendar and DatePicker, so it
        // passes straight through.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(entry.getDate()));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                entry.setDate(Long.toString(calendar.getTimeInMillis()));
                // The day of week is stored with the date so splitHours can choose the schedule
                // without parsing the date again.
                entry.setDateDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
                etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                        calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Times are minutes after midnight. */
    private void showTimeDialog(final boolean starting) {
        // Stored minutes become hour and minute for the dialog: 450 opens at 7:30, and the final
        // true asks for the 24-hour view.
        int minutes = starting ? entry.getStartingTime() : entry.getEndingTime();
        new StepTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (starting) {
                    // Hour and minute go back to minutes after midnight, for example 16:15 becomes
                    // 975.
                    entry.setStartingTime(hourOfDay * 60 + minute);
                    etStart.setText(entry.getStartingTimeString());
                } else {
                    entry.setEndingTime(hourOfDay * 60 + minute);
                    etEnd.setText(entry.getEndingTimeString());
                }
            }
        }, minutes / 60, minutes % 60, true).show();
    }

    private void saveEntry() {
        entry.setTypeOfWork(spTypeOfWork.getSelectedItemPosition());
        // getSelectedItemPosition gives -1 when no item is selected, which is stored as time type
        // 0.
        entry.setTimeType(Math.max(spTimeType.getSelectedItemPosition(), 0));
        // 1 = deduct lunch, 2 = no lunch, 0 = not answered yet (the entry stays incomplete).
        entry.setDeductLunch(rbLunchYes.isChecked() ? 1 : rbLunchNo.isChecked() ? 2 : 0);
        entry.setCustomer(etCustomer.getText().toString());
        entry.setProject(etProject.getText().toString());
        entry.setShouldBeInvoiced(cbInvoiced.isChecked() ? 1 : 0);
        String costs = etMaterialCosts.getText().toString().trim();
        // Blank text gives 0; anything else must parse as a float, otherwise parseFloat throws
        // NumberFormatException and the entry is neither saved nor closed.
        entry.setMaterialCosts(costs.length() > 0 ? Float.parseFloat(costs) : 0);
        String driving = etDriving.getText().toString().trim();
        entry.setDriving(driving.length() > 0 ? Integer.parseInt(driving) : 0);
        entry.setComments(etComments.getText().toString());
        entry.setOtherDetails(etOtherDetails.getText().toString());
        // Runs after deductLunch is set because it reads that value, and before save so the stored
        // split matches the stored times.
        splitHours();
        entry.save();
    }

    /**
     * The worked minutes (end - start, over midnight when the end is earlier, less the day's lunch
     * when deducted) fill the day's regular time first, then its 50% overtime; the rest is 100%.
     * For example 07:00-16:00 on a Monday with lunch: 510 minutes = 7:30 normal + 1:00 at 50%.
     */
    private void splitHours() {
        // Maps Calendar.SUNDAY to group 2, Calendar.SATURDAY to group 1 and every other day to
        // group 0.
        int day = entry.getDateDayOfWeek() == Calendar.SUNDAY ? 2
                : entry.getDateDayOfWeek() == Calendar.SATURDAY ? 1 : 0;
        int worked = entry.getEndingTime() - entry.getStartingTime();
        // A shift over midnight wraps: 22:00-06:00 gives 360 - 1320 = -960, plus 1440 = 480
        // minutes; equal start and end give 0, not 24 hours.
        if (worked < 0) worked += 24 * 60;
        // Only 1 means deduct; the clamp keeps a shift shorter than the lunch at 0 instead of
        // going negative.
        if (entry.getDeductLunch() == 1) worked = Math.max(0, worked - sph.getInt(LUNCH[day]));
        int normal = Math.min(worked, sph.getInt(REGULAR[day]));
        // With 600 worked, 450 regular and 120 at 50%: normal 450, overtime50 120, and the
        // remaining 30 go to 100%.
        int overtime50 = Math.min(worked - normal, sph.getInt(OVERTIME50[day]));
        int overtime100 = worked - normal - overtime50;
        // Each bucket is stored as hours and minutes, so 450 becomes 7 and 30.
        entry.setNormalWorkingHours(normal / 60);
        entry.setNormalWorkingMinutes(normal % 60);
        entry.setOvertime50WorkingHours(overtime50 / 60);
        entry.setOvertime50lWorkingMinutes(overtime50 % 60);
        entry.setOvertime100WorkingHours(overtime100 / 60);
        entry.setOvertime100WorkingMinutes(overtime100 % 60);
    }
}
