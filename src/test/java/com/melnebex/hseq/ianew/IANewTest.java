/*
 * Robolectric tests for the v2 editor: IANewMainFragment lists templates, IANewActivity holds a
 * report and CheckpointNewActivity answers one checkpoint. Reports are Report rows with module
 * "ia", and the server keeps them under "ia2". The fill helper opens the first template of group 0
 * and answers it fully. It can also add a photo, open the photo editor and start a quick report.
 * photo, picture, imageMenuAt and rowId drive the image grid and feed it camera and gallery
 * results. The tests cover the full lifecycle, offline queueing with a stopped server, image
 * replacement and deletion, the list without categories, and a send that fails on missing images.
 */
package com.melnebex.hseq.ianew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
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
 * Native graphics give real pixels, which the image colour checks below read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IANewTest extends StartApp.WithServer {

    /**
     * Through the templates tab first so the target tab reloads its rows; the adapter returned is
     * the unwrapped one.
     */
    private static ListAdapter tab(IANewMainFragment f, int button) {
        f.getView().findViewById(R.id.buttonIndex1).performClick();
        f.getView().findViewById(button).performClick();
        return ((DragSortListView) f.getView().findViewById(android.R.id.list)).getInputAdapter();
    }

    /** Picks entry i of the image menu (DialogPlus) of the checkpoint screen. */
    private static void imageMenu(Activity cp, int i) {
        // One second of looper time lets posted work on the checkpoint screen run before the grid
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((no.melnebex.views.LCGridView) cp.findViewById(R.id.gv_images)).performItemClick(null, 0, 0);
        // DialogPlus puts its list in the activity's decor view, so the lookup goes through the
        // window rather than a Dialog.
        ListView menu = (ListView) cp.getWindow().getDecorView().findViewById(R.id.dialogplus_list);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
    }

    /** Taps image tile `position` of the checkpoint screen and returns its menu (DialogPlus). */
    private static ListView imageMenuAt(Activity cp, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((no.melnebex.views.LCGridView) cp.findViewById(R.id.gv_images)).performItemClick(null, position, position);
        return (ListView) cp.getWindow().getDecorView().findViewById(R.id.dialogplus_list);
    }

    /** Writes a JPEG of one colour. */
    private static void picture(File file, int colour) throws Exception {
        // A 40x30 bitmap in a single colour, compressed at quality 90. The colour checks below use
        // loose thresholds to allow for JPEG loss.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Takes a photo of one colour from the menu of image tile `position`. */
    private static void photo(CheckpointNewActivity cp, int position, int colour) throws Exception {
        // The picture is written before the capture, where the checkpoint screen reads the camera
        // result: in the file dir, named after the checkpoint id plus "_Pic.jpg".
        picture(new File(FileUtils.getFileDir(cp), rowId(cp) + "_Pic.jpg"), colour);
        ListView menu = imageMenuAt(cp, position);
        // Menu entry 1 starts the camera. In this test class entry 0 picks from the gallery, 2
        // opens the editor and 3 deletes.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        ShadowActivity.IntentForResult camera;
        // Started intents are skipped until the image-capture one, since the screen may start
        // other activities first.
        do camera = shadowOf(cp).getNextStartedActivityForResult();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        // RESULT_OK with no data: the screen takes the picture from the file written above.
        shadowOf(cp).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static int colourOf(String path) {
        // Pixel (5,5) stands for the whole image, which has one colour.
        return BitmapFactory.decodeFile(path).getPixel(5, 5);
    }

    private static List<Report> stored(int upload) {
        // The Report table holds reports of several modules, so module "ia" is filtered too. Here
        // upload 0 is a draft, 1 is sent and 2 is queued offline, as the tests show.
        return Entity.query(Report.class).where(Query.and(Query.eql("upload", upload), Query.eql("module", "ia"))).execute200OrderByIdDesc();
    }

    /** A new v2 IA answered (one checkpoint in the list, one in CheckpointNewActivity), with the conclusion, place and signature. */
    private static IANewActivity fill(IANewMainFragment f, ExpandableListView templates, ShadowActivity.IntentForResult[] request, boolean photo) throws Exception {
        // With group 0 expanded, flat position 0 is its header and 1 its first template.
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        IANewActivity ia = (IANewActivity) StartApp.open(StartApp.lastStarted());
        // A version notice may cover the report; its OK button is pressed only when it shows.
        if (ia.findViewById(R.id.rl_version).getVisibility() == View.VISIBLE) ia.findViewById(R.id.buttonOk).performClick();
        ListView rows = (ListView) ia.findViewById(R.id.ListView);
        // Four rows: row 1 is answered in the list and row 2 on its own screen.
        assertEquals(4, rows.getAdapter().getCount());
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkpoint).performClick();
        rows.getAdapter().getView(2, null, rows).performClick();
        CheckpointNewActivity cp = openForResult(ia, CheckpointNewActivity.class, request);
        cp.findViewById(R.id.checkpointNo).performClick();
        // Answering "no" reveals the cause fields; the spinner's position 1 is sent to the server
        // as "cause2".
        assertEquals(View.VISIBLE, cp.findViewById(R.id.LinearLayoutCause).getVisibility());
        ((Spinner) cp.findViewById(R.id.spinnerCause)).setSelection(1);
        if (photo) {
            // the camera's picture, then the photo editor and a quick report from this checkpoint
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF2E7D32);
            File dir = new File(FileUtils.getFileDir(cp));
            // The file dir may not exist before the first picture, so it is created.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, rowId(cp) + "_Pic.jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The camera feature is reported present so that menu entry 1 starts a capture.
            shadowOf(cp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
            imageMenu(cp, 1);
            ShadowActivity.IntentForResult camera;
            do camera = shadowOf(cp).getNextStartedActivityForResult();
            while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
            shadowOf(cp).receiveResult(camera.intent, Activity.RESULT_OK, null);
            // Entry 2 opens PhotoEditor on the image just taken.
            imageMenu(cp, 2);
            ShadowActivity.IntentForResult[] edit = new ShadowActivity.IntentForResult[1];
            PhotoEditor editor = openForResult(cp, PhotoEditor.class, edit);
            assertTrue(edit[0].intent.getStringExtra("filepath").endsWith(".jpg"));
            back(cp, edit[0], editor);
            cp.findViewById(R.id.buttonQuickReports).performClick();
            ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
            // The first quick report type is chosen from the dialog's list.
            types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
            Intent qr = shadowOf(cp).getNextStartedActivity();
            assertEquals(QuickReportActivity.class.getName(), qr.getComponent().getClassName());
            // The images extra joins paths with "###", ending with one, so a single image gives
            // "…jpg###".
            assertTrue(qr.getStringExtra("images").endsWith(".jpg###"));
            // the new quick report shows all its fields, dated as the IA
            String date = ((EditText) ia.findViewById(R.id.ll_top_content).findViewById(R.id.EditText)).getText().toString();
            assertEquals(date, qr.getStringExtra("date"));
            android.view.ViewGroup fields = (android.view.ViewGroup) StartApp.open(qr).findViewById(R.id.ll_content);
            // The quick report screen builds 11 field rows, and the first one holds the date.
            assertEquals(11, fields.getChildCount());
            assertEquals(date, ((EditText) fields.getChildAt(0).findViewById(R.id.EditText)).getText().toString());
        }
        cp.findViewById(R.id.buttonBack).performClick();
        // Back on this screen sets the checkpoints result, which back hands on to the report.
        back(ia, request[0], cp);

        ((EditText) ia.findViewById(R.id.ll_bottom_content).findViewById(R.id.EditText)).setText("Close the gate");
        // the company typed, the place and the mail receiver chosen
        android.view.ViewGroup top = (android.view.ViewGroup) ia.findViewById(R.id.ll_top_content);
        // Every top field with a spinner gets position 1 (place, mail receiver). Only empty text
        // fields get "Fjord AS", so the date already filled in stays.
        for (int i = 0; i < top.getChildCount(); i++) {
            View field = top.getChildAt(i);
            if (field.findViewById(R.id.spinner) != null) ((Spinner) field.findViewById(R.id.spinner)).setSelection(1);
            EditText text = (EditText) field.findViewById(R.id.EditText);
            if (text != null && text.getText().length() == 0) text.setText("Fjord AS");
        }
        // The bottom section's add button starts SignActivity.
        ia.findViewById(R.id.ll_bottom_content).findViewById(R.id.buttonAdd).performClick();
        SignActivity sign = openForResult(ia, SignActivity.class, request);
        View pad = sign.findViewById(no.melnebex.mellorautils.R.id.signature);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 60);
        touch(pad, MotionEvent.ACTION_UP, 200, 30);
        sign.findViewById(no.melnebex.mellorautils.R.id.buttonConfirm).performClick();
        back(ia, request[0], sign);
        return ia;
    }

    private static int rowId(CheckpointNewActivity cp) {
        // The checkpoints travel as the serializable "checkpoints" extra; index 2 is the row
        // tapped in fill, and its id names the picture file.
        return ((com.melnebex.hseq.models.Checkpoints) cp.getIntent().getSerializableExtra("checkpoints")).getCheckpoints().get(2).getId();
    }

    private static void send(IANewActivity ia) {
        // The send-type dialog is the latest AlertDialog; ll_webmail chooses upload plus e-mail.
        ia.findViewById(R.id.buttonSend).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.ll_webmail).performClick();
    }

    @Test
    public void aV2IAFromATemplateIsAnsweredWithACauseAndPhotoSignedSavedSentMailedCopiedQueuedOfflineAndDeleted() throws Exception {
        Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The v2 editor is chosen by a preference the login stores; this account gets "v2".
        assertEquals("v2", sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION));
        IANewMainFragment f = openModule(master, "SI", IANewMainFragment.class);

        // the v2 templates by category; the search keeps the matching ones
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        // Groups 0 and 1 hold one and two templates; the search "ZZZ" then empties both, and the
        // empty query restores them.
        assertEquals(1, templates.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, templates.getExpandableListAdapter().getChildrenCount(1));
        ((SearchView) f.getView().findViewById(R.id.searchview)).setQuery("ZZZ", false);
        assertEquals(0, templates.getExpandableListAdapter().getChildrenCount(0) + templates.getExpandableListAdapter().getChildrenCount(1));
        ((SearchView) f.getView().findViewById(R.id.searchview)).setQuery("", false);
        // Group 0 is expanded so that fill finds its template at flat position 1.
        templates.expandGroup(0);

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IANewActivity ia = fill(f, templates, request, true);
        ia.findViewById(R.id.buttonSave).performClick();
        assertEquals(ia.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tab(f, R.id.buttonIndex2).getCount());

        // sent: the server keeps the report with the cause and the checkpoint photo, the PDF is mailed
        send(ia);
        idleUntil(ia::isFinishing);
        JsonObject json = server.getStored("ia2").get(0).getAsJsonObject();
        // The conclusion typed in the bottom section is sent as field t7.
        assertEquals("Close the gate", json.get("t7").getAsString());
        JsonArray cps = json.getAsJsonArray("checkpoints");
        assertEquals("cause2", cps.get(2).getAsJsonObject().get("cause").getAsString());
        // The checkpoint photo is uploaded under a name that starts with the server id of the
        // report.
        assertNotNull(server.getUpload("ia_" + json.get("id").getAsString() + "_checkpoint_513.jpg"));
        Intent mail = StartApp.lastMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        Report sentReport = stored(1).get(0);
        // The v2 PDF name comes from the report type, passed through filterFileName.
        File pdf = new File(CommonUtil.getFilesPath(ia) + "/HSEQ Report/IA " + CommonUtil.filterFileName(sentReport.getType()) + ".pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        assertEquals(0, tab(f, R.id.buttonIndex2).getCount());
        ListAdapter sent = tab(f, R.id.buttonIndex3);
        assertEquals(1, sent.getCount());

        // the sent report opens read-only; Copy makes a draft
        sent.getView(0, null, null).performClick();
        ia = (IANewActivity) StartApp.open(StartApp.lastStarted());
        assertEquals(ia.getString(R.string.copy), ((TextView) ia.findViewById(R.id.buttonSend)).getText().toString());
        ia.findViewById(R.id.buttonSend).performClick();
        // The looper runs 600 ms of posted copy work before the drafts are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, tab(f, R.id.buttonIndex2).getCount());

        // deleted in edit mode
        ListAdapter drafts = tab(f, R.id.buttonIndex2);
        f.getView().findViewById(R.id.buttonEdit).performClick();
        drafts.getView(0, null, null).findViewById(R.id.click_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored(0).size());
        // The second Edit click leaves edit mode again.
        f.getView().findViewById(R.id.buttonEdit).performClick();

        // offline, a new IA is queued; back online the module sends it
        ConnectivityManager cm = (ConnectivityManager) master.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // The network info is cleared on the master activity's manager, which the module reads.
        shadowOf(cm).setActiveNetworkInfo(null);
        // fill needs the templates tab showing.
        f.getView().findViewById(R.id.buttonIndex1).performClick();
        ia = fill(f, templates, request, false);
        send(ia);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(ia::isFinishing);
        // Offline, the send stores the report with upload 2.
        assertEquals(1, stored(2).size());
        shadowOf(cm).setActiveNetworkInfo(online);
        f.onHiddenChanged(false);
        // The module's refresh sends the queued report; the server then has both and two rows are
        // marked sent.
        idleUntil(() -> server.getStored("ia2").size() == 2 && stored(1).size() == 2);
    }

    /**
     * An offline send mails the PDF and queues the report. A failed sync keeps it queued, and two
     * refreshes back to back once the server is up post it just once.
     */
    @Test
    public void aV2OfflineSaveWithMailMailsThePdfAndTheQueuedReportIsSentOnceAfterASyncThatFails() throws Exception {
        Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
        IANewMainFragment f = openModule(master, "SI", IANewMainFragment.class);
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        templates.expandGroup(0);

        // offline: queued, and the PDF is mailed as the send type asks
        ConnectivityManager cm = (ConnectivityManager) master.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        IANewActivity ia = fill(f, templates, new ShadowActivity.IntentForResult[1], false);
        send(ia);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(ia::isFinishing);
        assertNotNull(StartApp.lastMail());
        assertEquals(1, stored(2).size());

        // back online with the server down: the report stays queued
        int port = server.getPort();
        server.stop();
        shadowOf(cm).setActiveNetworkInfo(online);
        f.onHiddenChanged(false);
        idleUntil(() -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // The failed sync leaves the row queued at upload 2.
        assertEquals(1, stored(2).size());

        // the server back: a second refresh while the upload runs sends nothing twice
        server.start(port);
        f.onHiddenChanged(false);
        // Two refreshes in a row: the second starts while the first upload may still run.
        f.onHiddenChanged(false);
        idleUntil(() -> stored(1).size() == 1);
        // The wait gives a duplicate upload time to reach the server, and the idle delivers any
        // late callbacks before the count.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.getStored("ia2").size());
    }

    /**
     * Checkpoint images: a retaken photo replaces the tapped tile, a gallery picture replaces
     * another, and only the last tile offers a delete.
     */
    @Test
    public void aCheckpointPhotoReplacesTheTappedImageAndOnlyTheLastImageIsDeletedForGood() throws Exception {
        Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
        IANewMainFragment f = openModule(master, "SI", IANewMainFragment.class);
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        templates.expandGroup(0);
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        IANewActivity ia = (IANewActivity) StartApp.open(StartApp.lastStarted());
        if (ia.findViewById(R.id.rl_version).getVisibility() == View.VISIBLE) ia.findViewById(R.id.buttonOk).performClick();
        ListView rows = (ListView) ia.findViewById(R.id.ListView);
        // Row 2 is opened directly, without answering anything.
        rows.getAdapter().getView(2, null, rows).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CheckpointNewActivity cp = openForResult(ia, CheckpointNewActivity.class, request);
        shadowOf(cp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        File dir = new File(FileUtils.getFileDir(cp));
        dir.mkdirs();

        // three green photos fill the list; a red one retaken on the first replaces it
        for (int i = 0; i < 3; i++) photo(cp, i, 0xFF2E7D32);
        photo(cp, 0, 0xFFD32F2F);

        // the second of three offers no delete; a blue gallery picture replaces it
        File picked = new File(dir, "picked.jpg");
        picture(picked, 0xFF1565C0);
        Uri uri = Uri.fromFile(picked);
        // Opening the picked URI through the content resolver now streams the blue file. The
        // IOException is wrapped because the supplier cannot throw checked exceptions.
        shadowOf(cp.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picked);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        ListView menu = imageMenuAt(cp, 1);
        // The middle tile's menu has three entries: gallery, camera and edit, with no delete.
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowActivity.IntentForResult gallery;
        do gallery = shadowOf(cp).getNextStartedActivityForResult();
        while (!Intent.ACTION_PICK.equals(gallery.intent.getAction()));
        // The gallery result carries the picked URI as its data.
        shadowOf(cp).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // the last one deleted: the checkpoint keeps the red and the blue image
        menu = imageMenuAt(cp, 2);
        // Entry 3 exists only on the last tile and deletes it.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        cp.findViewById(R.id.buttonBack).performClick();
        String[] images = ((Checkpoints) shadowOf(cp).getResultIntent().getSerializableExtra("checkpoints"))
                .getCheckpoints().get(2).getImagePath().split("###");
        assertEquals(2, images.length);
        // Image 0 is the red retake and image 1 the blue pick; the green tile 2 was deleted.
        assertTrue(Color.red(colourOf(images[0])) > 150 && Color.green(colourOf(images[0])) < 100);
        assertTrue(Color.blue(colourOf(images[1])) > 150 && Color.red(colourOf(images[1])) < 100);
    }

    @Test
    public void withoutCategoriesTheTemplatesShowAfterTheDraftsAndADraftOpensWhileTheSearchHidesItsTemplate() throws Exception {
        // IA_CATEGORY is static, so the finally block restores it. With it off the templates form
        // one flat list instead of groups.
        AppConfiguration.IA_CATEGORY = false;
        try {
            Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
            IANewMainFragment f = openModule(master, "SI", IANewMainFragment.class);
            ListAdapter templates = ((DragSortListView) f.getView().findViewById(android.R.id.list)).getInputAdapter();
            // All three templates show in one list: the one from group 0 and the two from group 1.
            assertEquals(3, templates.getCount());
            templates.getView(0, null, null).performClick();
            IANewActivity ia = (IANewActivity) StartApp.open(StartApp.lastStarted());
            ia.findViewById(R.id.buttonSave).performClick();
            // Saving the opened template makes one draft.
            assertEquals(1, tab(f, R.id.buttonIndex2).getCount());

            // back on the templates, every row shows
            templates = tab(f, R.id.buttonIndex1);
            // Building each row's view is the check: a row that cannot bind throws here.
            for (int i = 0; i < templates.getCount(); i++) templates.getView(i, null, null);

            // the search hides every template; the draft still opens
            ((SearchView) f.getView().findViewById(R.id.searchview)).setQuery("ZZZ", false);
            // The draft opens from its tab even though the search hides every template.
            tab(f, R.id.buttonIndex2).getView(0, null, null).performClick();
            assertEquals(IANewActivity.class.getName(), StartApp.lastStarted().getComponent().getClassName());
        } finally {
            AppConfiguration.IA_CATEGORY = true;
        }
    }

    /**
     * Deleting the checkpoint images makes the send fail; the screen stays open instead of
     * finishing with a short PDF.
     */
    @Test
    public void aCheckpointImageThatCannotBeReadFailsTheSendInsteadOfMailingAShortPdf() throws Exception {
        Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
        IANewMainFragment f = openModule(master, "SI", IANewMainFragment.class);
        ExpandableListView templates = (ExpandableListView) f.getView().findViewById(R.id.expandablelistview);
        templates.expandGroup(0);
        IANewActivity ia = fill(f, templates, new ShadowActivity.IntentForResult[1], true);
        // The images the send reads are the "ia_" JPEGs in the files path, and all of them are
        // removed.
        for (File image : new File(CommonUtil.getFilesPath(ia)).listFiles()) {
            if (image.getName().startsWith("ia_") && image.getName().endsWith(".jpg")) image.delete();
        }
        send(ia);
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // The send's progress dialog is awaited until it closes, after which the report screen
        // must still be open.
        idleUntil(() -> !progress.isShowing());
        assertTrue(!ia.isFinishing());
    }
}
