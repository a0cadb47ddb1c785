/*
 * Robolectric end-to-end tests for the SJA and QRA report screens, run against the test server
 * from StartApp.WithServer. Each test logs in as the demo user, opens the module list, and builds
 * a report by clicking real views. Screens that return a result are run through forResult, and
 * their result is handed back with giveBack. addSubtask and sign are built on that pair, and
 * newReport builds on them. After sending, the tests check the JSON and uploads the server stored,
 * the PDF attached to the mail chooser, and the local ORM rows and files.
 */
package no.melnebex.hseq.fairwind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.sja.QRAActivity;
import com.melnebex.hseq.sja.SJAActivity;
import com.melnebex.hseq.sja.SJAMainFragment;
import com.melnebex.hseq.sja.SJARiskSelectorActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import static no.melnebex.hseq.fairwind.StartApp.content;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes views really draw, rather than record stub calls, which the signature
 * pad strokes and the generated PDFs go through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SJATest extends StartApp.WithServer {

    /**
     * The activity from the demo login; used as the context for opening the module, for file
     * paths, for strings and for the connectivity service.
     */
    private Activity master;

    @Before
    public void setUp() throws Exception {
        // A fresh demo login before every test, so each test starts from the module's create tab.
        master = StartApp.loginDemo();
    }

    /** Opens the SJA module from the side menu; returns its list. */
    private DragSortListView openModule() {
        // The same list view shows the create, drafts and sent tabs in turn, so a reference kept
        // from here still sees the new rows after a tab button is clicked.
        return (DragSortListView) StartApp.openModule(master, "SJA", SJAMainFragment.class).getView().findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh row for position i with no recycled view; tests click these detached rows, so
     * they depend on the listeners the adapter attaches in getView.
     */
    private static View row(DragSortListView list, int i) {
        return list.getInputAdapter().getView(i, null, list);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a button that starts a screen for a result, runs that screen and hands its result back. */
    private static Activity forResult(Activity a, int button) {
        // The click only records the intent; the peeked intent is then started through
        // StartApp.open so the child screen really runs.
        a.findViewById(button).performClick();
        return StartApp.open(shadowOf(a).peekNextStartedActivityForResult().intent);
    }

    private static void giveBack(Activity from, Activity to) {
        // Mimics the framework returning a result: the request intent that started from, plus the
        // code and data from set as its result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * which is a DialogInterface button constant; idling the main looper runs the work posted by
     * the click before the caller asserts.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Draws a stroke on SignActivity's pad, confirms, and gives the result to the report. */
    private static void sign(Activity report, int button) {
        // A signature is needed for the sign1/sign2 uploads the tests check later.
        Activity sign = forResult(report, button);
        View pad = sign.findViewById(no.melnebex.mellorautils.R.id.signature);
        long now = SystemClock.uptimeMillis();
        // A three-point stroke: down at (20,20), move to (120,60), up at (200,30), all with the
        // same timestamp, so the pad holds a non-empty drawing before confirm.
        for (int[] p : new int[][]{{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 120, 60}, {MotionEvent.ACTION_UP, 200, 30}}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, p[0], p[1], p[2], 0));
        }
        sign.findViewById(no.melnebex.mellorautils.R.id.buttonConfirm).performClick();
        giveBack(sign, report);
    }

    /** Adds a subtask; a yellow risk is picked through SJARiskSelectorActivity and needs actions. */
    private static void addSubtask(Activity report, boolean qra, String title, boolean yellow) {
        // QRA subtasks use different field ids from SJA ones, hence the qra switch on each typed
        // field.
        Activity sub = forResult(report, R.id.buttonAddSubTask);
        type(sub, qra ? R.id.etProcessSteps : R.id.editTextSubtask, title);
        type(sub, qra ? R.id.etDesc : R.id.editTextDesc, title + " hazard");
        if (yellow) {
            // buttonThink2 picks the yellow level; once its result returns, the actions block must
            // become visible before actions and a responsible person can be filled in.
            Activity selector = forResult(sub, R.id.buttonHelp1);
            assertTrue(selector instanceof SJARiskSelectorActivity);
            selector.findViewById(R.id.buttonThink2).performClick();
            giveBack(selector, sub);
            assertEquals(View.VISIBLE, sub.findViewById(R.id.layoutActions).getVisibility());
            type(sub, qra ? R.id.etPreentiveActions : R.id.editTextwhichActions, "Fence the area");
            type(sub, R.id.editTextResponsible, "Ola");
        }
        // Save opens a dialog, answered with the negative button; only after that must the back
        // button close the screen.
        sub.findViewById(R.id.buttonSave).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        sub.findViewById(R.id.buttonBack).performClick();
        assertTrue(sub.isFinishing());
        giveBack(sub, report);
    }

    /** Header, one yellow subtask and signature 1 of a new report from the create tab. */
    private Activity newReport(DragSortListView list, boolean qra) {
        // In the create tab, row 0 starts an SJA and row 1 starts a QRA.
        row(list, qra ? 1 : 0).performClick();
        Activity report = StartApp.open(StartApp.lastStarted());
        assertTrue(qra ? report instanceof QRAActivity : report instanceof SJAActivity);
        type(report, R.id.editTextProjectName, qra ? "Tank cleaning" : "Roof work");
        // Two participants, one per line.
        type(report, R.id.editTextPartiSJA, "Kari\nPer");
        type(report, qra ? R.id.etComments : R.id.editTextMainTask, "Replace the roof");
        type(report, R.id.editTextConclusion, "Go ahead");
        // Later checked on the server as risk_acceptable "Yes".
        report.findViewById(R.id.YesRadioButton).performClick();
        // Only the SJA screen has a location spinner; position 1 is chosen.
        if (!qra) {
            ((Spinner) report.findViewById(R.id.sp_location)).setSelection(1);
        }
        addSubtask(report, qra, "Scaffold", true);
        // Signature 1 is what the server later holds as the "_sign1.jpg" upload.
        sign(report, R.id.buttonAdd1);
        return report;
    }

    /** The user sends to HSEQ Reports and by e-mail: send offers both. */
    private static void tapSend(Activity report) {
        // With this stored send type, the send button offers both the HSEQ Reports and the e-mail
        // targets in its dialog.
        new SharedPreferencesHelper(report).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "Send to HSEQ Reports and e-mail");
        ShadowToast.reset();
        report.findViewById(R.id.buttonSend).performClick();
        // No toast after the tap means send did not stop on a message and went on to its dialog.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** Taps send and picks "HSEQ Reports and e-mail"; returns the mail chooser. */
    private static Intent send(Activity report) {
        // The result is discarded; this is done so that the next started activity read after
        // sending is the one caused by sending.
        StartApp.lastStarted();
        tapSend(report);
        // ll_webmail picks upload plus e-mail; the report finishes once that work is done, and the
        // mail chooser is left as the next started activity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        idleUntil(report::isFinishing);
        return shadowOf(report).getNextStartedActivity();
    }

    private File checkMail(Intent chooser, String pdfName) {
        // The chooser wraps the real send intent, which must carry several attachments.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment's URI ends with the encoded name, e.g. "Roof work sja.pdf" becomes
        // "Roof%20work%20sja.pdf".
        assertTrue(files.get(0).toString().endsWith(Uri.encode(pdfName)));
        // The PDF is expected under the files path in "HSEQ Report/"; callers check that its size
        // is over 1000 bytes.
        return new File(CommonUtil.getFilesPath(master) + "HSEQ Report/" + pdfName);
    }

    @Test
    public void sjaWithSortedSubtasksAndSignaturesIsSavedSentMailedAndDeleted() throws Exception {
        DragSortListView list = openModule();
        Activity report = newReport(list, false);
        addSubtask(report, false, "Tools", false);
        addSubtask(report, false, "Ladder", false);
        sign(report, R.id.buttonAdd2);

        // drop the first subtask below the third
        DragSortListView risks = (DragSortListView) report.findViewById(android.R.id.list);
        // Scaffold from newReport, then Tools and Ladder.
        assertEquals(3, risks.getInputAdapter().getCount());
        ((DragSortListView.DropListener) risks.getInputAdapter()).drop(0, 2);
        assertEquals("Tools", ((TextView) row(risks, 0).findViewById(R.id.title)).getText().toString());
        // Leaving the report keeps it, so it then appears in the drafts tab.
        report.findViewById(R.id.buttonBack).performClick();

        // listed in drafts, opened again and sent
        content(master).getView().findViewById(R.id.buttonIndex2).performClick();
        assertEquals("Roof work", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        // Discards the last start so that the lastStarted call below returns the reopened report.
        StartApp.lastStarted();
        row(list, 0).performClick();
        report = StartApp.open(StartApp.lastStarted());
        assertEquals("Replace the roof", ((EditText) report.findViewById(R.id.editTextMainTask)).getText().toString());
        File pdf = checkMail(send(report), "Roof work sja.pdf");
        assertTrue(pdf.length() > 1000);

        // The server holds what it received per report kind; "sja" gets this report.
        JsonObject stored = server.getStored("sja").get(0).getAsJsonObject();
        assertEquals("Roof work", stored.get("project_name").getAsString());
        assertEquals("Yes", stored.get("risk_acceptable").getAsString());
        JsonArray subtasks = stored.getAsJsonArray("subtasks");
        assertEquals("Tools", subtasks.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Ladder", subtasks.get(1).getAsJsonObject().get("title").getAsString());
        // Index 2 is Scaffold, the only yellow subtask, so it alone has an action.
        assertEquals("Fence the area", subtasks.get(2).getAsJsonObject().get("action_need").getAsString());
        // Upload names use the id the server returned, not the local id.
        String id = stored.get("id").getAsString();
        assertNotNull(server.getUpload("sja_" + id + "_sign1.jpg"));
        assertNotNull(server.getUpload("sja_" + id + "_sign2.jpg"));

        // in the sent tab, deleted in edit mode with its subtasks and signature files
        content(master).getView().findViewById(R.id.buttonIndex3).performClick();
        content(master).getView().findViewById(R.id.buttonEdit).performClick();
        // Kept before the delete, because afterwards no row is left to read it from.
        int sjaId = Entity.query(SJA.class).executeMulti().get(0).getId();
        row(list, 0).findViewById(R.id.click_remove).performClick();
        // In this delete dialog, the negative button is the one that confirms.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Entity.query(SJA.class).executeMulti().isEmpty());
        // No subtasks remain for the deleted report, and its signature image file is gone from
        // disk.
        assertTrue(Entity.query(Risk.class).executeOrderBySort(sjaId).isEmpty());
        assertFalse(new File(CommonUtil.getFilesPath(master) + "sja1_" + sjaId + ".jpg").exists());
    }

    @Test
    public void aSubtasksQuickReportIsSentWithItsDescriptionAndActions() {
        row(openModule(), 0).performClick();
        Activity sub = forResult(StartApp.open(StartApp.lastStarted()), R.id.buttonAddSubTask);
        type(sub, R.id.editTextSubtask, "Climb to platform");
        type(sub, R.id.editTextDesc, "Ice on the rungs");
        type(sub, R.id.editTextwhichActions, "Harness and two-man rule");
        // A quick report is started from an unsaved subtask; the dialog lists report types and
        // item 1 is picked.
        sub.findViewById(R.id.buttonQuickReports).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        Activity form = StartApp.open(shadowOf(sub).getNextStartedActivity());
        QuickReportsTest.fill(form);
        // An empty send type makes the form ask for a target, answered with ll_webmail.
        new SharedPreferencesHelper(form).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "");
        form.findViewById(R.id.buttonSent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        idleUntil(() -> server.getStored("quick").size() == 1);
        JsonObject sent = server.getStored("quick").get(0).getAsJsonObject().getAsJsonObject("HrReport");
        // The subtask's title and description arrive as the last two lines of t7, and its actions
        // arrive in t8.
        assertTrue(sent.get("t7").getAsString().endsWith("\nClimb to platform\nIce on the rungs"));
        assertEquals("Harness and two-man rule", sent.get("t8").getAsString());
    }

    @Test
    public void qraIsSentToAddQraAndMailed() throws Exception {
        Activity report = newReport(openModule(), true);
        addSubtask(report, true, "Tools", false);
        addSubtask(report, true, "Ladder", false);
        DragSortListView risks = (DragSortListView) report.findViewById(android.R.id.list);
        ((DragSortListView.DropListener) risks.getInputAdapter()).drop(0, 2);
        File pdf = checkMail(send(report), "Tank cleaning qra.pdf");
        assertTrue(pdf.length() > 1000);
        JsonObject stored = server.getStored("qra").get(0).getAsJsonObject();
        // For a QRA, the text typed into etComments in newReport is stored as comments.
        assertEquals("Replace the roof", stored.get("comments").getAsString());
        JsonArray steps = stored.getAsJsonArray("subtasks");
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Tools", "Ladder", "Scaffold"}[i], steps.get(i).getAsJsonObject().get("process_step").getAsString());
        }
        assertNotNull(server.getUpload("qra_" + stored.get("id").getAsString() + "_sign1.jpg"));
    }

    @Test
    public void aReportSavedOfflineIsUploadedWhenTheModuleIsShownOnline() throws Exception {
        Activity report = newReport(openModule(), false);
        ConnectivityManager cm = (ConnectivityManager) master.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, send still makes the PDF and the mail, but nothing reaches the
        // server; the positive button answers the dialog shown for being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapSend(report);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(report::isFinishing);
        assertEquals(0, server.getStored("sja").size());
        checkMail(shadowOf(report).getNextStartedActivity(), "Roof work sja.pdf");

        // online, but the server cannot be reached: the report stays to be uploaded
        shadowOf(cm).setActiveNetworkInfo(online);
        // The port is kept so the server can be restarted on the same address the app uses.
        int port = server.getPort();
        server.stop();
        ShadowToast.reset();
        // Showing the module again starts an upload of reports not yet sent; with the server down
        // it fails with a toast and the upload flag stays 0.
        openModule();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(master.getString(R.string.failToDatabase), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Entity.query(SJA.class).executeMulti().get(0).getUpload());

        // Once the server is back, the same step succeeds and sets the flag to 1.
        server.start(port);
        ShadowToast.reset();
        openModule();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(master.getString(R.string.successToDatabase), ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.getStored("sja").get(0).getAsJsonObject();
        assertEquals("Roof work", stored.get("project_name").getAsString());
        assertNotNull(server.getUpload("sja_" + stored.get("id").getAsString() + "_sign1.jpg"));
        assertEquals(1, Entity.query(SJA.class).executeMulti().get(0).getUpload());
    }

    @Test
    public void anSjaSentToHseqReportsOnlyShowsSuccessAndIsNotMailed() throws Exception {
        Activity report = newReport(openModule(), false);
        StartApp.lastStarted();
        tapSend(report);
        // ll_web picks HSEQ Reports only.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_web).performClick();
        String sent = master.getString(R.string.successToDatabase);
        // Waits for either end state: the report closing, or a success dialog being shown.
        idleUntil(() -> report.isFinishing() || sent.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Nothing was started, so no mail was made.
        assertEquals(null, shadowOf(report).getNextStartedActivity());
        assertEquals(1, server.getStored("sja").size());
        // The report closes only after the success dialog is confirmed.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isFinishing());
    }

    @Test
    public void aQraSavedOfflineIsMailed() throws Exception {
        Activity report = newReport(openModule(), true);
        ConnectivityManager cm = (ConnectivityManager) master.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, a QRA is still turned into a PDF and mailed.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapSend(report);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(report::isFinishing);
        assertTrue(checkMail(shadowOf(report).getNextStartedActivity(), "Tank cleaning qra.pdf").length() > 1000);
    }

    /** A level picked in the selector, or an edit left with the back key, asks before the subtask closes. */
    @Test
    public void aSubtaskAsksBeforeALevelOrAnEditIsLeft() {
        DragSortListView list = openModule();
        // Both report kinds run the same two checks: row 0 gives an SJA, row 1 a QRA.
        for (boolean qra : new boolean[] {false, true}) {
            // Clears the previous start so that the report opened below is the one started by this
            // click.
            StartApp.lastStarted();
            row(list, qra ? 1 : 0).performClick();
            Activity report = StartApp.open(StartApp.lastStarted());
            Activity sub = forResult(report, R.id.buttonAddSubTask);
            Activity selector = forResult(sub, R.id.buttonHelp1);
            selector.findViewById(R.id.buttonThink2).performClick();
            giveBack(selector, sub);
            // After a level is picked, back asks first; the positive answer closes the subtask.
            sub.findViewById(R.id.buttonBack).performClick();
            assertFalse(sub.isFinishing());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(sub.isFinishing());

            sub = forResult(report, R.id.buttonAddSubTask);
            type(sub, qra ? R.id.etProcessSteps : R.id.editTextSubtask, "Scaffold");
            // A typed title plus the back key also asks first; the negative answer closes the
            // subtask and keeps it as a saved Risk.
            sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(sub.isFinishing());
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(sub.isFinishing());
            assertEquals("Scaffold", Entity.query(Risk.class).executeMulti().get(0).getSubtask());
            // Deleted so that get(0) in the next loop pass refers to that pass's subtask.
            Entity.query(Risk.class).executeMulti().get(0).delete();
        }
    }
}
