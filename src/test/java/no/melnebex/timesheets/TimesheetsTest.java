/*
 * Drives one timesheet through the whole app on Robolectric: a demo login, a new sheet with one
 * entry, the totals and recap, a drawn signature and sending with mail. Dialogs are answered
 * through their positive buttons, new screens are opened from the last started intent, and results
 * are passed back by hand with receiveResult. After sending, it checks what the report server
 * stored, the uploaded signature against the local file, the sent flag in the local database and
 * the mailed PDF's pages.
 */
package no.melnebex.timesheets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static no.melnebex.hseq.fairwind.StartApp.lastStarted;
import static no.melnebex.hseq.fairwind.StartApp.loginDemo;
import static no.melnebex.hseq.fairwind.StartApp.open;
import static no.melnebex.hseq.fairwind.StartApp.openModule;
import static no.melnebex.hseq.fairwind.StartApp.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric render views and bitmaps with real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimesheetsTest extends StartApp.WithServer {

    /**
     * Works for the date and time pickers too, as both are AlertDialog subclasses.
     */
    private static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Tapping the field is expected to open a TimePickerDialog as the latest dialog; the time is
     * set on it and accepted.
     */
    private static void setTime(Activity entry, int field, int hour, int minute) {
        entry.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        positive(picker);
    }

    @Test
    public void aTimesheetWithAnEntryIsSignedSentAsJsonAndSignatureAndMailedAsALandscapePdf() throws Exception {
        final Activity master = loginDemo();
        // This send type makes sending both post to the report server and offer mail, and the end
        // of the test checks both.
        new SharedPreferencesHelper(master).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE,
                "Send to HSEQ Reports and e-mail");
        openModule(master, "TIMESHEETS", TimesheetsFragment.class);
        master.findViewById(R.id.buttonNewTimesheet).performClick();
        // The sheet is built through a kept controller so it can later be paused and resumed to
        // redraw its entries.
        ActivityController<TimesheetActivity> controller = Robolectric.buildActivity(TimesheetActivity.class, lastStarted()).setup();
        TimesheetActivity sheet = controller.get();

        ((EditText) sheet.findViewById(R.id.editTextName)).setText("Kari Nordmann");
        ((EditText) sheet.findViewById(R.id.editTextCompany)).setText("Demo AS");
        // Each date field opens a picker whose preset date is accepted as is.
        for (int field : new int[] {R.id.editTextPeriodStart, R.id.editTextPeriodEnd, R.id.editTextDate}) {
            sheet.findViewById(field).performClick();
            positive(ShadowDialog.getLatestDialog());
        }

        // a Monday 07:00-16:00 with lunch: 7:30 normal and 1:00 at 50% by the default schedule
        sheet.findViewById(R.id.addNewEntry).performClick();
        Activity entry = open(lastStarted());
        entry.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 here is the third month.
        date.updateDate(2026, 2, 2);
        positive(date);
        setTime(entry, R.id.editTextStartingTime, 7, 0);
        setTime(entry, R.id.editTextEndingTime, 16, 0);
        ((Spinner) entry.findViewById(R.id.spinnerTypeOfWork)).setSelection(1);
        // Lets whatever the type-of-work selection posted run on the main looper before the time
        // type is set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) entry.findViewById(R.id.spinnerTimeType)).setSelection(1);
        entry.findViewById(R.id.radioLunchYes).performClick();
        entry.findViewById(R.id.buttonSave).performClick();
        // Save finishes the entry screen at once, without any wait.
        assertTrue(entry.isFinishing());

        // Pausing and resuming makes the sheet rebuild its list, so the new entry shows.
        controller.pause().resume();
        LinearLayout entries = (LinearLayout) sheet.findViewById(R.id.entriesContainer);
        assertEquals(1, entries.getChildCount());
        // 07:00 to 16:00 is 9 h; less lunch it is 8 h 30, of which 7 h 30 are normal (7.50) and 1
        // h at 50% (1.00).
        assertEquals("7.50 / 1.00 / 0.00", ((TextView) entries.getChildAt(0).findViewById(R.id.hours)).getText().toString());
        assertEquals("7:30", ((TextView) sheet.findViewById(R.id.summaryNormal)).getText().toString());
        assertEquals("1:00", ((TextView) sheet.findViewById(R.id.summaryOvertime50)).getText().toString());
        assertEquals("0:00", ((TextView) sheet.findViewById(R.id.summaryOvertime100)).getText().toString());

        sheet.findViewById(R.id.viewDetails).performClick();
        LinearLayout recap = (LinearLayout) open(lastStarted()).findViewById(R.id.recapContainer);
        // Row 1 of the recap holds the internal-work totals as hours:minutes.
        assertEquals("Internal work: 7:30 / 1:00 / 0:00", ((TextView) recap.getChildAt(1)).getText().toString());

        sheet.findViewById(R.id.buttonAddSignature).performClick();
        Intent signIntent = lastStarted();
        Activity sign = open(signIntent);
        View pad = sign.findViewById(R.id.signature);
        // Three touch events draw one stroke on the pad, so confirming has a signature to save.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 60);
        touch(pad, MotionEvent.ACTION_UP, 200, 30);
        sign.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // The sheet gets the result by hand, with the sign screen's intent and an empty data
        // intent.
        shadowOf(sheet).receiveResult(signIntent, Activity.RESULT_OK, new Intent());

        sheet.findViewById(R.id.buttonSent).performClick();
        // Choosing the webmail option starts sending; the wait drains started activities until a
        // chooser appears, keeping it in the one-element array the lambda can fill.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_webmail).performClick();
        final Intent[] mail = new Intent[1];
        idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) mail[0] = i;
            return mail[0] != null;
        });

        // The first stored timesheet record must carry the name, times, work type, time type and
        // lunch choice entered above.
        JsonObject sent = server.getStored("timesheet").get(0).getAsJsonObject();
        assertEquals("Kari Nordmann", sent.getAsJsonObject("HrTimeSheet").get("name").getAsString());
        JsonObject row = sent.getAsJsonArray("HrTimeSheetEntries").get(0).getAsJsonObject();
        assertEquals("07:00", row.get("starting_time").getAsString());
        assertEquals("16:00", row.get("ending_time").getAsString());
        assertEquals("internal", row.get("type_of_work").getAsString());
        assertEquals("1", row.get("time_type").getAsString());
        assertEquals("Yes", row.get("minus_lunch").getAsString());
        // The record's id ties the upload record and the signature file name
        // timesheet_<id>_sign1.jpg to this sheet; the uploaded bytes must equal the signature file
        // named by the local Timesheet row.
        int id = sent.get("id").getAsInt();
        JsonObject upload = server.getStored("upload").get(0).getAsJsonObject();
        assertEquals("timesheet", upload.get("report").getAsString());
        assertEquals(id + "", upload.get("id").getAsString());
        Timesheet stored = Timesheet.query(Timesheet.class).executeMulti().get(0);
        assertArrayEquals(Files.readAllBytes(new File(CommonUtil.getFilesPath(sheet) + stored.getSignature()).toPath()),
                server.getUpload("timesheet_" + id + "_sign1.jpg"));
        // The local row is marked sent.
        assertEquals(1, stored.getSent());

        // The chooser wraps an ACTION_SEND_MULTIPLE intent; its first stream URI names the PDF
        // inside the HSEQ Report folder.
        Intent send = mail[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File pdf = new File(CommonUtil.getFilesPath(sheet) + "HSEQ Report", files.get(0).getLastPathSegment());
        assertTrue(pdf.getName().startsWith("Timesheet Kari Nordmann"));
        PdfReader reader = new PdfReader(pdf.getPath());
        // The PDF has two pages and its first page is wider than tall, that is, landscape.
        assertEquals(2, reader.getNumberOfPages());
        assertTrue(reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight());
    }
}
