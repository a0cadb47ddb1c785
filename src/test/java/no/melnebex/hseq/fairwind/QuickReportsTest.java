/*
 * Runs the quick reports module end to end against the test server that StartApp.WithServer
 * provides as the server field. Each test logs in from the launcher and opens the module, or opens
 * the fixed form directly. It then fills a form with fill and the helpers, and saves or sends it.
 * Results are checked in the server's stored reports and uploads, in the mail chooser intent, in
 * the files attached to it, and in the upload flag of the newest Report row. In these checks 1
 * marks a sent report and 2 marks one queued offline. The two shadow classes replace the geocoder
 * and the GPS permission rule for the position tests that name them.
 */
package no.melnebex.hseq.fairwind;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.quickreports.ContentActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.XMLUtils;

import static no.melnebex.hseq.fairwind.StartApp.content;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits the server field, whose getStored and getUpload calls read back what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickReportsTest extends StartApp.WithServer {

    /** Logs in as demo from the launcher and opens the QUICKREPORTS module from the side menu. */
    private static Fragment openModule() {
        final Activity master = StartApp.loginDemo();
        // Waits for the launcher to show a content fragment before deciding whether the module
        // must be opened.
        idleUntil(() -> content(master) != null);
        // The module can already be the first screen, so the side menu is tapped only when another
        // fragment shows.
        if (!(content(master) instanceof QuickReportsFragment)) {
            StartApp.tapModule(master, "QUICKREPORTS");
        }
        // Also waits for the fragment's view, because every caller uses getView right away.
        idleUntil(() -> content(master) instanceof QuickReportsFragment && content(master).getView() != null);
        return content(master);
    }

    /**
     * Clicks the view and opens the activity it last started, so the click must start exactly one
     * activity.
     */
    private static Activity tap(View view) {
        view.performClick();
        return StartApp.open(StartApp.lastStarted());
    }

    /** Picks the first option of every spinner and types into every empty text field. */
    static void fill(Activity form) {
        ViewGroup content = (ViewGroup) form.findViewById(R.id.ll_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Covers up to three levels of a connected dropdown in each row.
            for (int id : new int[]{R.id.spinner, R.id.spinner2, R.id.spinner3}) {
                Spinner spinner = (Spinner) content.getChildAt(i).findViewById(id);
                // Idles before each lookup, so that a selection on the previous level can refill
                // the next spinner's adapter.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Position 0 is the blank entry, so a count above 1 means there is a real option
                // to pick at position 1.
                if (spinner != null && spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1) {
                    spinner.setSelection(1);
                }
            }
            EditText text = (EditText) content.getChildAt(i).findViewById(R.id.EditText);
            // Only empty fields are typed into, so prefilled values stay. The text carries the row
            // index, which is why row 6 later reads Text 6.
            if (text != null && text.getText().length() == 0) {
                text.setText("Text " + i);
            }
        }
    }

    /** Adds a gallery photo to the first image slot. */
    private static void addPhoto(Activity form) throws Exception {
        // A small real JPEG, so the form can decode the picked image.
        File jpg = new File(form.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id.ImageButton1).performClick();
        // The negative button of the source dialog leads to a gallery pick.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(form).getNextStartedActivity();
        // Discards started intents until the ACTION_PICK one, skipping the permission requests the
        // form starts first.
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(form).getNextStartedActivity(); // permission requests
        }
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the file as the picked image; the first image slot must then become visible.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView1).getVisibility());
    }

    /** Waits for the mail chooser the form starts and returns the mail in it. */
    private static Intent mailOf(Activity form) {
        final Intent[] chooser = new Intent[1];
        // Idles and discards started intents until an ACTION_CHOOSER appears, so sending may
        // finish asynchronously.
        idleUntil(() -> {
            Intent i = shadowOf(form).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) {
                chooser[0] = i;
            }
            return chooser[0] != null;
        });
        // The mail itself travels inside the chooser under EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The next activity started for a result (plain starts and permission requests are skipped). */
    private static ShadowActivity.IntentForResult nextForResult(Activity form) {
        ShadowActivity.IntentForResult next;
        // A negative request code marks a plain start, and permission requests also come through
        // this queue; both are skipped.
        do next = shadowOf(form).getNextStartedActivityForResult();
        while (next.requestCode < 0 || "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    /** Selects the entry with that text (each spinner of the fixed form has a blank entry first). */
    private static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Position 0 is the blank entry; if several entries have the text, the last one is
            // selected.
            if (text.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
    }

    private static List<String> titles(ViewGroup content) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Titles are collected in row order, so an index in the list is also the child index
            // in the content view.
            titles.add(((TextView) content.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** The device's geocoder: one address for any position. */
    @Implements(Geocoder.class)
    public static class FjordGeocoder {
        static final String ADDRESS = "Fjordkaia 1, Bergen";

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(java.util.Locale.ENGLISH);
            address.setAddressLine(0, ADDRESS);
            return java.util.Collections.singletonList(address);
        }
    }

    /** A device before Android 11: the GPS provider needs the fine location permission. */
    @Implements(LocationManager.class)
    public static class FineGpsLocationManager extends ShadowLocationManager {
        private static void check(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider) && RuntimeEnvironment.getApplication()
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("\"gps\" location provider requires ACCESS_FINE_LOCATION permission.");
            }
        }

        @Implementation
        protected Location getLastKnownLocation(String provider) {
            check(provider);
            // Once the permission check passes, the call goes to the normal Robolectric location
            // shadow.
            return super.getLastKnownLocation(provider);
        }

        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            check(provider);
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = FjordGeocoder.class)
    public void aTileOpensTheEditorFormWhichIsSentWithItsPositionAndPhotoAndMailedAsPdf() throws Exception {
        View home = openModule().getView();
        // Form tiles 1, 4 and 8 must be visible on the module's home view.
        for (int id : new int[]{R.id.ll_form1, R.id.ll_form4, R.id.ll_form8}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The tile's first child holds its name, which must become the title of the form it opens.
        String tile = ((TextView) ((ViewGroup) home.findViewById(R.id.ll_form4)).getChildAt(0)).getText().toString();
        Activity form = tap(home.findViewById(R.id.ll_form4));
        assertTrue(form instanceof QuickReportActivity);
        assertEquals(tile, ((TextView) form.findViewById(R.id.formName)).getText().toString());
        List<String> titles = titles((ViewGroup) form.findViewById(R.id.ll_content));
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Company", "Role", "Department", "Title")));

        // A last known network fix, so the detect button can resolve an address without waiting
        // for updates.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(60.39);
        here.setLongitude(5.32);
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        form.findViewById(R.id.buttonGPSDetect).performClick();
        // Waits until the geocoded address appears in the position field.
        idleUntil(() -> FjordGeocoder.ADDRESS.equals(((EditText) form.findViewById(R.id.editTextGPS)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the map's snapshot

        addPhoto(form);
        fill(form);
        // With an empty send type, sending shows a choice dialog, and ll_webmail is picked in it.
        new SharedPreferencesHelper(form).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "");
        form.findViewById(R.id.buttonSent).performClick();
        ((View) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail)).performClick();
        Intent mail = mailOf(form);

        JsonObject sent = server.getStored("quick").get(0).getAsJsonObject();
        // Tile 4 sends type_id 4. Row 6, filled with Text 6, is column t15, and the detected
        // address is sent in t10.
        assertEquals("4", sent.getAsJsonObject("HrReport").get("type_id").getAsString());
        assertEquals("Text 6", sent.getAsJsonObject("HrReport").get("t15").getAsString());
        assertEquals(FjordGeocoder.ADDRESS, sent.getAsJsonObject("HrReport").get("t10").getAsString());
        // The photo is uploaded as the report id with _1.jpg, and the map snapshot as the id with
        // _map.jpg.
        assertNotNull(server.getUpload(sent.get("id").getAsString() + "_1.jpg"));
        assertNotNull(server.getUpload(sent.get("id").getAsString() + "_map.jpg"));

        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith(".pdf"));
        // The attachment is looked up by name under the files directory.
        File pdf = new File(form.getFilesDir(), new File(files.get(0).getPath()).getName());
        assertTrue(pdf.length() > 0);
        // Upload 1 marks the stored report as sent to the server.
        assertEquals(1, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());
    }

    @Test
    public void anAnonymousReportsXmlNamesNoReporter() throws Exception {
        Activity form = tap(openModule().getView().findViewById(R.id.ll_form3));
        fill(form);
        ViewGroup content = (ViewGroup) form.findViewById(R.id.ll_content);
        // Finds the anonymous question by its row title, because row positions differ between
        // forms.
        int anonym = titles(content).indexOf("Report as anonymous");
        assertTrue(titles(content).toString(), anonym >= 0);
        content.getChildAt(anonym).findViewById(R.id.rb_yes).performClick();
        new SharedPreferencesHelper(form).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "");
        form.findViewById(R.id.buttonSent).performClick();
        ((View) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail)).performClick();
        ArrayList<Uri> files = mailOf(form).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The second attachment of the mail is the report's XML.
        String xml = new String(java.nio.file.Files.readAllBytes(new File(form.getFilesDir(), new File(files.get(1).getPath()).getName()).toPath()), "UTF-8");
        // The element name is the camel-cased ReportBy string, and its text must be the anonym
        // string instead of a person.
        String tag = XMLUtils.toCamelCase(form.getString(R.string.ReportBy));
        assertTrue(xml, xml.contains("<" + tag + ">" + form.getString(R.string.anonym) + "</" + tag + ">"));
    }

    @Test
    @Config(shadows = {FjordGeocoder.class, FineGpsLocationManager.class})
    public void detectingThePositionEndsItsProgressAndListenersAndWorksWithCoarseLocationOnly() {
        openModule().getView().findViewById(R.id.ll_form4).performClick();
        ActivityController<QuickReportActivity> controller = Robolectric.buildActivity(QuickReportActivity.class, StartApp.lastStarted()).setup();
        Activity form = controller.get();
        View detect = form.findViewById(R.id.buttonGPSDetect);
        ShadowLocationManager locations = shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE));

        // Without any location permission the app asks for one, and no progress dialog is left
        // showing.
        detect.performClick(); // no permission yet: the app asks for it
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Only coarse permission is granted, so under the fine-GPS shadow detection must get by
        // without the GPS provider.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        detect.performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(60.39);
        here.setLongitude(5.32);
        // Delivers a fix to the registered listener; the geocoded address must then fill the
        // field.
        locations.simulateLocation(here);
        idleUntil(() -> FjordGeocoder.ADDRESS.equals(((EditText) form.findViewById(R.id.editTextGPS)).getText().toString()));

        // Clears the last known fix, so the following clicks must wait for an update.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        detect.performClick();
        // A second click before any fix arrives must not register a second listener.
        detect.performClick(); // again before a fix
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // Destroying the form must remove the pending listener.
        controller.pause().stop().destroy();
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void theBannerShowsTheUnreadBroadcastingsOneByOneAndMarksThemRead() {
        final View home = openModule().getView();
        idleUntil(() -> home.findViewById(R.id.ll_broadcasting).getVisibility() == View.VISIBLE);
        TextView title = (TextView) home.findViewById(R.id.tv_broadcasting);
        TextView next = (TextView) home.findViewById(R.id.bt_broadcasting);
        String first = title.getText().toString();
        // The counter shows the current page out of the unread total.
        assertEquals("1/2  >>", next.getText().toString());
        next.performClick();
        // The order of the two messages is not fixed, so they are compared as a set.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Site closed Friday", "New helmets")),
                new java.util.HashSet<>(java.util.Arrays.asList(first, title.getText().toString())));
        // On the last message the button reads OK, and tapping it hides the banner.
        assertEquals(home.getContext().getString(R.string.OK), next.getText().toString());
        next.performClick();
        assertEquals(View.GONE, home.findViewById(R.id.ll_broadcasting).getVisibility());
        // Polls the server until no broadcasting for uid 101 is still marked unread, since marking
        // them read happens asynchronously.
        idleUntil(() -> {
            try {
                return !new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                        + "backend.php?r=report/api/broadcastingList&uid=101", "").contains("\"has_read\":\"no\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void offlineTheReportIsQueuedAndTheModuleSendsItLater() {
        Fragment home = openModule();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity form = tap(home.getView().findViewById(R.id.ll_form2));
        fill(form);
        form.findViewById(R.id.buttonSent).performClick();
        // The positive button accepts the offline prompt, after which the form finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(form::isFinishing);
        // Upload 2 marks the report as queued, and nothing has reached the server yet.
        assertEquals(2, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());
        assertEquals(0, server.getStored("quick").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Showing the module again with the network back makes it send the queued report.
        home.onHiddenChanged(false);
        idleUntil(() -> server.getStored("quick").size() == 1);
        // Tile 2 sends type_id 2, and the row's upload flag then changes to 1.
        assertEquals("2", server.getStored("quick").get(0).getAsJsonObject().getAsJsonObject("HrReport").get("type_id").getAsString());
        idleUntil(() -> Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload() == 1);
    }

    @Test
    public void offlineWithMailChosenTheReportIsQueuedAndMailed() {
        Fragment home = openModule();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity form = tap(home.getView().findViewById(R.id.ll_form2));
        fill(form);
        new SharedPreferencesHelper(form).putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "");
        form.findViewById(R.id.buttonSent).performClick();
        ((View) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail)).performClick();
        // With mail chosen while offline, a second dialog follows. Accepting it still starts the
        // mail and leaves the report queued with upload 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mailOf(form).getAction());
        assertEquals(2, Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload());
    }

    @Test
    public void aSavedReportIsListedInTheArchiveReopenedAndDeleted() {
        View home = openModule().getView();
        Activity form = tap(home.findViewById(R.id.ll_form1));
        fill(form);
        form.findViewById(R.id.buttonSave).performClick();
        // Saving confirms with the SaveSuccess toast and writes a Report row.
        assertEquals(form.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());

        Activity archive = tap(home.findViewById(R.id.archiveButton));
        assertTrue(archive instanceof ReportsArchiveActivity);
        // The archive's drag-sort list exposes its rows through getInputAdapter.
        ListAdapter list = ((DragSortListView) archive.findViewById(android.R.id.list)).getInputAdapter();
        assertEquals(1, list.getCount());
        View row = list.getView(0, null, null);
        // Tile 1 is saved under the title Undesired incident.
        assertEquals("Undesired incident", ((TextView) row.findViewById(R.id.title)).getText().toString());

        Activity again = tap(row);
        assertTrue(again instanceof QuickReportActivity);
        assertTrue(titles((ViewGroup) again.findViewById(R.id.ll_content)).contains("Title"));
        // Row 6 is the Title field, which fill set to Text 6.
        EditText title = (EditText) ((ViewGroup) again.findViewById(R.id.ll_content)).getChildAt(6).findViewById(R.id.EditText);
        assertEquals("Text 6", title.getText().toString());

        // Edit mode reveals the remove control on each row.
        archive.findViewById(R.id.buttonEdit).performClick();
        row = list.getView(0, null, null);
        row.findViewById(R.id.click_remove).performClick();
        // The delete prompt is confirmed with its negative button, and idling lets the list and
        // the database update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(0, Entity.query(Report.class).execute200OrderByIdDesc().size());
    }

    /** The second level of the form's connected dropdown. */
    private static Spinner secondLevel(Activity form) {
        ViewGroup content = (ViewGroup) form.findViewById(R.id.ll_content);
        // Rows without a second-level spinner are skipped, and the first one found is returned.
        for (int i = 0; ; i++) {
            Spinner spinner = (Spinner) content.getChildAt(i).findViewById(R.id.spinner2);
            if (spinner != null) return spinner;
        }
    }

    @Test
    public void aReopenedReportKeepsTheSecondLevelOfItsConnectedDropdown() {
        Fragment module = openModule();
        // a second section under the first department
        SharedPreferencesHelper sph = new SharedPreferencesHelper(module.getActivity());
        // Copies the first child of the first t6 option, so the second level gets two real options
        // at positions 1 and 2. The copy carries the same id and labels as the original, so the
        // two differ only by place.
        JsonArray types = JsonParser.parseString(sph.getValue("HSEQEditor")).getAsJsonArray();
        for (JsonElement type : types) {
            for (JsonElement field : type.getAsJsonObject().getAsJsonArray("fields")) {
                if ("t6".equals(field.getAsJsonObject().get("column").getAsString())) {
                    JsonArray sections = field.getAsJsonObject().getAsJsonArray("options").get(0).getAsJsonObject().getAsJsonArray("children");
                    sections.add(sections.get(0).deepCopy());
                }
            }
        }
        // Writes the changed definitions back before the form is opened, so the form reads them.
        sph.putValue("HSEQEditor", types.toString());
        sph.commit();

        Activity form = tap(module.getView().findViewById(R.id.ll_form1));
        fill(form);
        // Picks the copy at position 2, then idles so the third level refills.
        secondLevel(form).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.buttonSave).performClick();

        Activity archive = tap(module.getView().findViewById(R.id.archiveButton));
        ListAdapter list = ((DragSortListView) archive.findViewById(android.R.id.list)).getInputAdapter();
        Activity again = tap(list.getView(0, null, null));
        // Gives the reopened form time to restore its cascade before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, secondLevel(again).getSelectedItemPosition());
    }

    @Test
    public void aSavedReportReopenedAfterANewFormOfItsKindSendsItsPhoto() throws Exception {
        View home = openModule().getView();
        Activity form = tap(home.findViewById(R.id.ll_form1));
        addPhoto(form);
        fill(form);
        form.findViewById(R.id.buttonSave).performClick();
        // Opens a fresh form of the same kind before the saved report is reopened. This checks
        // that the photo kept with the saved report still goes out.
        tap(home.findViewById(R.id.ll_form1)); // a new form of the same kind

        Activity archive = tap(home.findViewById(R.id.archiveButton));
        ListAdapter list = ((DragSortListView) archive.findViewById(android.R.id.list)).getInputAdapter();
        assertEquals(1, list.getCount());
        Activity again = tap(list.getView(0, null, null));
        again.findViewById(R.id.buttonSent).performClick(); // demo sends to HSEQ Reports only
        idleUntil(() -> Entity.query(Report.class).execute200OrderByIdDesc().get(0).getUpload() == 1);
        // The id of the stored report names its photo upload.
        String id = server.getStored("quick").get(0).getAsJsonObject().get("id").getAsString();
        assertNotNull(server.getUpload(id + "_1.jpg"));
    }

    @Test
    public void theFixedFormsXmlKeepsAmpersandsAndAngleBrackets() throws Exception {
        StartApp.loginDemo();
        // Index 1 opens the fixed incident form directly instead of an editor-defined one.
        Activity form = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("index", 1));
        select((Spinner) form.findViewById(R.id.spinner1), "Office");
        select((Spinner) form.findViewById(R.id.spinner2), "Personal injury");
        ((EditText) form.findViewById(R.id.editTextDepartment)).setText("R&D");
        ((EditText) form.findViewById(R.id.editTextDesc)).setText("Pressure <2 bar & falling");
        ((EditText) form.findViewById(R.id.editTextDoIt)).setText("Fixed it");
        form.findViewById(R.id.buttonSent).performClick();
        ArrayList<Uri> files = mailOf(form).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Parses the attached XML with the standard DOM parser and expects the typed text back
        // unchanged.
        org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(files.get(1).getPath()));
        assertEquals("R&D", xml.getElementsByTagName("Department").item(0).getTextContent());
        assertEquals("Pressure <2 bar & falling", xml.getElementsByTagName("DescribeTheIncident").item(0).getTextContent());
    }

    @Test
    public void anEditedPhotoOfASavedFixedFormReplacesItsArchivedCopy() throws Exception {
        StartApp.loginDemo();
        Activity form = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("index", 1));
        // a gallery photo, cropped, in slot 1
        form.findViewById(R.id.ImageButton1).performClick();
        // The negative button chooses the gallery; the first result request is the pick, answered
        // with a content Uri.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).receiveResult(nextForResult(form).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // Writes the image the crop step is expected to leave in Temp.jpg. The second result
        // request, the crop, then returns OK.
        File crop = new File(form.getFilesDir(), ".hseq/Temp.jpg");
        crop.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(nextForResult(form).intent, Activity.RESULT_OK, new Intent());
        form.findViewById(R.id.buttonSave).performClick();
        // The archived photo's file name comes from the saved Report's first image path.
        File archived = new File(form.getFilesDir(), ".hseq/" + Entity.query(Report.class).execute200OrderByIdDesc().get(0).getImagePath1() + ".jpg");
        assertTrue(archived.exists());

        // the photo editor's white copy, then save again
        form.findViewById(R.id.imageView1).performClick();
        // Tapping the image and the neutral button starts the photo editor for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult edit = nextForResult(form);
        Bitmap white = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        white.eraseColor(android.graphics.Color.WHITE);
        // Writes a white _edit copy next to the file handed to the editor, which is where the
        // editor saves its copy.
        try (FileOutputStream out = new FileOutputStream(edit.intent.getStringExtra("filepath").replace(".jpg", "_edit.jpg"))) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning OK must make the next save replace the archived photo with the white copy. The
        // 0x0f0f0f mask absorbs JPEG shifts when the pixel is compared with white.
        shadowOf(form).receiveResult(edit.intent, Activity.RESULT_OK, null);
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(android.graphics.Color.WHITE, android.graphics.BitmapFactory.decodeFile(archived.getPath()).getPixel(20, 20) | 0x0f0f0f);
    }

    @Test
    public void theFixedFormSavesAndMailsItsPdfAndXml() {
        StartApp.loginDemo();
        Activity form = StartApp.open(new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("index", 1));
        select((Spinner) form.findViewById(R.id.spinner1), "Office");
        select((Spinner) form.findViewById(R.id.spinner2), "Personal injury");
        ((EditText) form.findViewById(R.id.editTextDesc)).setText("Ladder slipped");
        ((EditText) form.findViewById(R.id.editTextDoIt)).setText("Fixed it");
        // Saving stores the description on the newest Report row.
        form.findViewById(R.id.buttonSave).performClick();
        Report saved = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertEquals("Ladder slipped", saved.getDesc());

        form.findViewById(R.id.buttonSent).performClick();
        Intent mail = mailOf(form);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(files.get(0).getPath()).length() > 0);
        // Besides the first attachment, the mail carries an XML file as the second, and its text
        // includes the description and the chosen location.
        assertTrue(files.get(1).getPath().endsWith(".xml"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ladder slipped"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Office"));
        // Mailing the report marks the saved row as sent.
        assertTrue(Entity.query(Report.class).execute200OrderByIdDesc().get(0).isSent());
    }
}
