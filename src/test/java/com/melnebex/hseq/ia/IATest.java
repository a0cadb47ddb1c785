/*
 * Robolectric tests that drive the "SI" module end to end against the test server from
 * StartApp.WithServer. A template is listed, searched, answered in IAActivity and
 * CheckpointActivity, signed, saved, sent, mailed, copied, queued offline, synced and deleted. The
 * private helpers carry the shared steps: answer opens and fills the scaffold template, send picks
 * the web + e-mail type, tab reloads a list tab, and stored reads IA rows by upload state. Each
 * test logs in and stores the send type before opening the module. Assertions check both the local
 * ormdroid tables and what the server kept.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

import static no.melnebex.hseq.fairwind.StartApp.back;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static no.melnebex.hseq.fairwind.StartApp.openForResult;
import static no.melnebex.hseq.fairwind.StartApp.openModule;
import static no.melnebex.hseq.fairwind.StartApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes the signature pad and the PDF writer draw into real bitmaps rather
 * than shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IATest extends StartApp.WithServer {

    /** The rows of the tab, listed from the database when the tab is chosen (from the templates tab). */
    private static ListAdapter tab(IAMainFragment f, int button) {
        // Going through the templates tab first makes the second click a real tab change, so the
        // list is loaded again even when that tab was already showing.
        f.getView().findViewById(R.id.buttonIndex1).performClick();
        f.getView().findViewById(button).performClick();
        // getInputAdapter returns the adapter handed to the DragSortListView, not its wrapper, so
        // getCount counts only the report rows.
        return ((DragSortListView) f.getView().findViewById(android.R.id.list)).getInputAdapter();
    }

    /** Taps "Send", picks web + e-mail in the send type dialog and waits for the screen to close. */
    private static void send(IAActivity ia) {
        ia.findViewById(R.id.buttonSend).performClick();
        // The latest recorded AlertDialog is the send-type dialog only while no other dialog opens
        // in between, so this read must follow the Send click directly. Callers wait for the
        // screen to finish on their own.
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        types.findViewById(R.id.ll_webmail).performClick();
    }

    /** Opens the scaffold audit template and answers it (both checkpoints yes, conclusion, location). */
    private static IAActivity answer(IAMainFragment f) {
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        ((SearchView) f.getView().findViewById(R.id.searchview)).setQuery("SCAFF", false);
        // The search leaves group 0 empty and puts the scaffold template first in group 1, as the
        // first test asserts. The flat positions are therefore 0 for group 0, 1 for group 1 and 2
        // for the template.
        templates.performItemClick(templates.getAdapter().getView(2, null, templates), 2, 2);
        // The fragment only starts the intent; StartApp.open builds the IAActivity from the last
        // started one.
        IAActivity ia = (IAActivity) StartApp.open(StartApp.lastStarted());
        ListView rows = (ListView) ia.findViewById(R.id.ListView);
        // Rows 1 and 2 hold the two checkpoints. Tapping the checkpoint widget inside a row
        // answers it in place, which the server later reports as "yes".
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkpoint).performClick();
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.checkpoint).performClick();
        ((EditText) ia.findViewById(R.id.editTextConclusion)).setText("Fix the rail");
        Spinner location = (Spinner) ia.findViewById(R.id.sp_location);
        location.setSelection(1);
        // setSelection only moves the spinner. The listener is called by hand so the activity
        // takes location 1 now instead of after a layout pass.
        location.getOnItemSelectedListener().onItemSelected(location, null, 1, 1);
        return ia;
    }

    /**
     * upload marks the state of a row, as the first test shows: -1 for a saved draft, 0 for a
     * report queued offline, 1 for one sent. Rows come newest first, so get(0) is the latest of
     * that state.
     */
    private static List<IA> stored(int upload) {
        return Entity.query(IA.class).where(Query.eql("upload", upload)).execute200OrderByIdDesc();
    }

    /**
     * One report's whole life. The drafts tab goes from 1 to 0 on send; the sent tab goes from 1
     * to 2 once the offline copy syncs, then back to 1 after the delete.
     */
    @Test
    public void anIAFromATemplateIsAnsweredSignedSavedSentMailedCopiedQueuedOfflineAndDeleted() throws Exception {
        Activity master = StartApp.loginDemo();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The send type asks for both upload and e-mail; the mail and PDF assertions below rely on
        // it.
        sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "Send to HSEQ Reports and e-mail");
        IAMainFragment f = openModule(master, "SI", IAMainFragment.class);

        // the downloaded templates by category; the search keeps the matching ones
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        ExpandableListAdapter groups = templates.getExpandableListAdapter();
        // A group label is the category name followed by its template count: one template before
        // the search, zero after it.
        assertEquals("Site(1)", ((TextView) groups.getGroupView(0, false, null, templates).findViewById(R.id.tv_group)).getText());
        ((SearchView) f.getView().findViewById(R.id.searchview)).setQuery("SCAFF", false);
        // The adapter is read again so the next checks see the filtered groups.
        groups = templates.getExpandableListAdapter();
        assertEquals("Site(0)", ((TextView) groups.getGroupView(0, true, null, templates).findViewById(R.id.tv_group)).getText());
        assertEquals("Scaffold audit", ((TextView) groups.getChildView(1, 0, true, null, templates).findViewById(R.id.tv_title)).getText());
        templates.performItemClick(templates.getAdapter().getView(2, null, templates), 2, 2);
        IAActivity ia = (IAActivity) StartApp.open(StartApp.lastStarted());

        // checkpoint 1 answered in the list, checkpoint 2 "no" with a cause in CheckpointActivity
        ListView rows = (ListView) ia.findViewById(R.id.ListView);
        // Three rows: the two checkpoints sit at 1 and 2.
        assertEquals(3, rows.getAdapter().getCount());
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkpoint).performClick();
        // Tapping the row itself, not its checkpoint widget, starts CheckpointActivity for that
        // checkpoint.
        rows.getAdapter().getView(2, null, rows).performClick();
        // A one-element array receives the request that openForResult caught. back then returns
        // the result under that same request.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CheckpointActivity cp = openForResult(ia, CheckpointActivity.class, request);
        // The title counts rows from one: row 2 of 3 shows as "3/3".
        assertEquals("Scaffold audit (3/3)", ((TextView) cp.findViewById(R.id.TextViewTitle)).getText().toString());
        cp.findViewById(R.id.checkpointNo).performClick();
        ((EditText) cp.findViewById(R.id.editTextCause)).setText("Rail missing");
        // The screen's Back button sets the result that back hands on to the report.
        cp.findViewById(R.id.buttonBack).performClick();
        back(ia, request[0], cp);

        ((EditText) ia.findViewById(R.id.editTextConclusion)).setText("Fix the rail");
        Spinner location = (Spinner) ia.findViewById(R.id.sp_location);
        location.setSelection(1);
        location.getOnItemSelectedListener().onItemSelected(location, null, 1, 1);
        ((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(1);

        // signed in SignActivity, saved as a draft
        ia.findViewById(R.id.buttonAdd1).performClick();
        // buttonAdd1 starts SignActivity for the first signature.
        SignActivity sign = openForResult(ia, SignActivity.class, request);
        View pad = sign.findViewById(no.melnebex.mellorautils.R.id.signature);
        // A down, move, up stroke leaves a drawn line, so the pad has a signature to confirm.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 60);
        touch(pad, MotionEvent.ACTION_UP, 200, 30);
        sign.findViewById(no.melnebex.mellorautils.R.id.buttonConfirm).performClick();
        back(ia, request[0], sign);
        ia.findViewById(R.id.buttonSave).performClick();
        // The save is confirmed only through the toast text.
        assertEquals(ia.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tab(f, R.id.buttonIndex2).getCount());
        IA draft = stored(-1).get(0);
        // The signature file name carries the row id; a draft with id 7 gives "ai17.jpg".
        assertEquals("ai1" + draft.getId() + ".jpg", draft.getSignature1());

        // sent: the server keeps the report and the signature, the PDF is mailed
        send(ia);
        // The upload runs off the main thread; the main looper is idled until the activity
        // finishes.
        idleUntil(ia::isFinishing);
        JsonObject json = server.getStored("ia").get(0).getAsJsonObject();
        assertEquals("Fix the rail", json.get("conclusion").getAsString());
        assertEquals("In Progress", json.get("status").getAsString());
        // Checkpoint indexes in the JSON match the list rows: 1 answered in the list, 2 answered
        // "no" with its cause.
        assertEquals("yes", json.getAsJsonArray("checkpoints").get(1).getAsJsonObject().get("cp_value").getAsString());
        assertEquals("no", json.getAsJsonArray("checkpoints").get(2).getAsJsonObject().get("cp_value").getAsString());
        assertEquals("Rail missing", json.getAsJsonArray("checkpoints").get(2).getAsJsonObject().get("cause").getAsString());
        String serverId = json.get("id").getAsString();
        // The signature is uploaded under the id the server gave the report.
        assertNotNull(server.getUpload("ia_" + serverId + "_sign1.jpg"));
        Intent mail = StartApp.lastMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The PDF name is built from the report's date, read from the draft row.
        File pdf = new File(CommonUtil.getFilesPath(ia) + "/HSEQ Report/IA Scaffold audit " + draft.getDate() + ".pdf");
        // Every PDF file starts with the four bytes "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        assertEquals(0, tab(f, R.id.buttonIndex2).getCount());
        ListAdapter sent = tab(f, R.id.buttonIndex3);
        assertEquals(1, sent.getCount());

        // the sent report opens read-only; Copy makes an editable draft with the same answers
        sent.getView(0, null, null).performClick();
        ia = (IAActivity) StartApp.open(StartApp.lastStarted());
        // An opened sent report labels its Send button as Copy, and that button makes the copy.
        assertEquals(ia.getString(R.string.copy), ((TextView) ia.findViewById(R.id.buttonSend)).getText().toString());
        ia.findViewById(R.id.buttonSend).performClick();
        // The looper is advanced 600 ms so work posted by the copy runs before the drafts are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, tab(f, R.id.buttonIndex2).getCount());
        IA copy = stored(-1).get(0);
        // The copy's checkpoints are listed by their sort order, so index 2 is the one answered
        // "no". Its cause is kept in the desc field.
        List<Checkpoint> copied = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(copy.getId());
        assertEquals("Rail missing", copied.get(2).getDesc());

        // offline, the copy is kept for later; back online the module sends it
        ConnectivityManager cm = (ConnectivityManager) ia.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored. Setting it to null leaves the
        // app offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        send(ia);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(ia::isFinishing);
        // The offline send stores the report with upload 0 instead of posting it.
        assertEquals(1, stored(0).size());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Showing the fragment again starts the sync of queued reports.
        f.onHiddenChanged(false);
        // Both sides are awaited: the server holds two reports and both local rows are marked
        // sent.
        idleUntil(() -> server.getStored("ia").size() == 2 && stored(1).size() == 2);
        assertNotNull(server.getUpload("ia_" + server.getStored("ia").get(1).getAsJsonObject().get("id").getAsString() + "_sign1.jpg"));

        // deleted in edit mode: the report and its checkpoints go
        sent = tab(f, R.id.buttonIndex3);
        // Sent rows count the first report plus the synced copy.
        assertEquals(2, sent.getCount());
        f.getView().findViewById(R.id.buttonEdit).performClick();
        // Row 0 is the copy: its checkpoints are the ones found gone below.
        sent.getView(0, null, null).findViewById(R.id.click_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The delete finishes in posted work, so the looper runs before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored(1).size());
        assertEquals(0, Entity.query(Checkpoint.class).executeCheckpointOrderBySort(copy.getId()).size());
    }

    /**
     * Without automail and without a first signature, the report still sends and mails a PDF that
     * shows the location.
     */
    @Test
    public void withoutAutomailAndFirstSignatureTheReportOpensIsSentAndMailedWithItsLocation() throws Exception {
        // AUTOMAIL_ENABLED is static and shared by all tests, so the finally block sets it back to
        // true.
        AppConfiguration.AUTOMAIL_ENABLED = false;
        try {
            Activity master = StartApp.loginDemo();
            new SharedPreferencesHelper(master).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "Send to HSEQ Reports and e-mail");
            // answer does not sign the report, so it goes out without a first signature.
            IAActivity ia = answer(openModule(master, "SI", IAMainFragment.class));
            send(ia);
            idleUntil(ia::isFinishing);
            assertEquals(1, server.getStored("ia").size());
            Intent mail = StartApp.lastMail();
            // the attachment list goes through a parcel as it is
            android.os.Parcel parcel = android.os.Parcel.obtain();
            // Writing the intent to a parcel and reading it back checks that the EXTRA_STREAM list
            // survives parcelling with its one attachment.
            mail.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            assertEquals(1, Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            parcel.recycle();
            // The sent report is the only row with upload 1, and its date names the PDF.
            File pdf = new File(CommonUtil.getFilesPath(ia) + "/HSEQ Report/IA Scaffold audit " + stored(1).get(0).getDate() + ".pdf");
            String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
            // The location label followed by " :" must appear in the text of page 1; the extracted
            // text is the failure message.
            assertTrue(text, text.contains(ia.getString(R.string.location) + " :"));
        } finally {
            AppConfiguration.AUTOMAIL_ENABLED = true;
        }
    }

    /**
     * An offline send with mail still mails the PDF. A sync against a stopped server keeps the
     * report queued, and the sync ending after the fragment is detached must not crash.
     */
    @Test
    public void anOfflineSaveWithMailMailsThePdfAndASyncThatFailsKeepsTheReportUnsent() throws Exception {
        Activity master = StartApp.loginDemo();
        new SharedPreferencesHelper(master).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "Send to HSEQ Reports and e-mail");
        IAMainFragment f = openModule(master, "SI", IAMainFragment.class);
        IAActivity ia = answer(f);
        ((Spinner) ia.findViewById(R.id.spinner_receiver)).setSelection(1);
        ia.findViewById(R.id.buttonAdd1).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SignActivity sign = openForResult(ia, SignActivity.class, request);
        View pad = sign.findViewById(no.melnebex.mellorautils.R.id.signature);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_UP, 200, 30);
        sign.findViewById(no.melnebex.mellorautils.R.id.buttonConfirm).performClick();
        back(ia, request[0], sign);

        // offline: kept for later, and the PDF is mailed as the send type asks
        ConnectivityManager cm = (ConnectivityManager) ia.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        send(ia);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(ia::isFinishing);
        // The mail goes out even though the upload is only queued.
        assertNotNull(StartApp.lastMail());

        // back online, but the server is down: the report stays unsent
        server.stop();
        shadowOf(cm).setActiveNetworkInfo(online);
        f.onHiddenChanged(false);
        idleUntil(() -> ia.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // The failed sync leaves the row at upload 0.
        assertEquals(1, stored(0).size());

        // another module opened while the sync runs: its end is no crash
        f.onHiddenChanged(false);
        StartApp.tapModule(master, "SJA");
        ((android.support.v4.app.FragmentActivity) master).getSupportFragmentManager().executePendingTransactions();
        // Opening the other module detaches this fragment, so the sync ends with no activity.
        assertTrue(f.getActivity() == null);
        // The sync still closes its progress dialog after the fragment is detached.
        idleUntil(() -> !f.mProgressDialog.isShowing());
    }
}
