/*
 * Drives the Settings screen, the documents-drive module and push notifications end to end against
 * a local ReportServer, using StartApp helpers that log in the demo user and open activities from
 * recorded intents. Each test gets a fresh server whose data file has both controlled-document
 * fields filled, and the app is pointed at it through the hseq.baseDomain system property before
 * login. Clicks that open dialogs or post work are followed by idleUntil before asserting. Results
 * are read back from shared preferences, the server's stored posts, the database, or the shadows'
 * recorded dialogs, intents and notifications.
 */
package com.melnebex.hseq.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.sha.SHAMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.SharedPreferencesHelper;
import reportserver.ReportServer;

import static no.melnebex.hseq.fairwind.StartApp.content;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Two different document links written into the server data, so each button can be matched to
     * its own link.
     */
    private static final String DOC_A = "https://docs.demo.example/a", DOC_B = "https://docs.demo.example/b";

    /**
     * Created in setUp and stopped in tearDown, one per test.
     */
    private ReportServer server;
    /**
     * The language test replaces it with the relaunched MasterActivity.
     */
    private Activity master;
    /**
     * Built on the master activity, so it reads the preferences the screens write.
     */
    private SharedPreferencesHelper sph;

    /** The server stand-in with both document links for demo; demo logged in from the launcher. */
    @Before
    public void setUp() throws Exception {
        // A temporary copy leaves the default data file untouched; the closing quote in each
        // pattern keeps the first key from matching controlled_documents2.
        File data = File.createTempFile("data", ".json");
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get(ReportServer.DEFAULT_DATA)), "UTF-8")
                .replaceFirst("\"controlled_documents\": \"\"", "\"controlled_documents\": \"" + DOC_A + "\"")
                .replaceFirst("\"controlled_documents2\": \"\"", "\"controlled_documents2\": \"" + DOC_B + "\"").getBytes("UTF-8"));
        server = new ReportServer(data.getPath());
        // The port read back after start(0) is the one the base domain uses.
        server.start(0);
        // Set before login so the demo login already talks to this server.
        System.setProperty("hseq.baseDomain", "http://localhost:" + server.getPort() + "/");
        master = StartApp.loginDemo();
        sph = new SharedPreferencesHelper(master);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Settings from the side menu and waits for its refresh from the server. */
    private View settings() {
        master.findViewById(R.id.buttonSettings).performClick();
        // Waiting for the fragment alone is not enough: the dialog shown during the server refresh
        // must also have closed.
        idleUntil(() -> content(master) instanceof SettingsFragment && !ShadowDialog.getLatestDialog().isShowing());
        return ((SettingsFragment) content(master)).getView();
    }

    private static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Runs pending main-looper work first so the dialog opened by the click exists.
        idleUntil(() -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idleUntil(() -> true);
    }

    @Test
    public void theProfileShowsATextSettingIsEditedAndTheTimesheetTimesAndScheduleAreStored() {
        View v = settings();
        // The profile fields show the demo user's data after the refresh.
        assertEquals("Kari", text(v, R.id.etFirstName));
        assertEquals("Nordmann", text(v, R.id.etLastName));
        assertEquals("kari@demo.example", text(v, R.id.etYourEmail));
        assertEquals("English", text(v, R.id.etLanguage));

        v.findViewById(R.id.etFirstName).performClick();
        // Tapping a text field opens an input dialog prefilled with the current value; the
        // negative button closes it.
        assertEquals("Kari", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        v.findViewById(R.id.etCompany).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("Fjord Bygg AS");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Fjord Bygg AS", sph.getValue(SharedPreferencesHelper.SETTING3)); // the company the reports print
        v.findViewById(R.id.etYourEmail).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("kari@fjord.example");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the positive button the new email is shown in its field.
        assertEquals("kari@fjord.example", text(v, R.id.etYourEmail));

        // Each row is field id, hour, minute; the stored value is minutes since midnight, so 7:30
        // becomes 450 and 15:45 becomes 945.
        int[][] times = {{R.id.etTimesheetsStartDay, 7, 30}, {R.id.etTimesheetsEndDay, 15, 45}};
        for (int[] t : times) {
            v.findViewById(t[0]).performClick();
            // The picker is read as the latest dialog right after the click.
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(t[1], t[2]);
            press(picker, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(7 * 60 + 30, sph.getInt(SharedPreferencesHelper.SETTING10));
        assertEquals(15 * 60 + 45, sph.getInt(SharedPreferencesHelper.SETTING11));

        v.findViewById(R.id.buttonTimesheetsSchedule).performClick();
        // The button starts SettingsScheduleActivity; open builds it from the last started intent.
        Activity schedule = StartApp.open(StartApp.lastStarted());
        assertTrue(schedule instanceof SettingsScheduleActivity);
        // The schedule fields are reached by child position: the first EditText of child 1 and the
        // third of child 5.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) schedule.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) ((LinearLayout) root.getChildAt(1)).getChildAt(0)).setText("450");
        ((EditText) ((LinearLayout) root.getChildAt(5)).getChildAt(2)).setText("30");
        // The last child saves; saving finishes the activity.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(schedule.isFinishing());
        assertEquals(450, sph.getInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI));
        assertEquals(30, sph.getInt(SharedPreferencesHelper.SETTING_LUNCH_SUN));
    }

    @Test
    public void languageCountryAndLogoChoices() {
        View v = settings();
        // An event saved before the choice shows that picking a country clears stored news.
        Event old = new Event();
        old.eventId = "7";
        old.save();
        v.findViewById(R.id.etCountry).performClick();
        // Picks the third entry, matched below against the countries array.
        shadowOf(dialog()).clickOnItem(2);
        String country = master.getResources().getStringArray(R.array.countries)[2];
        assertEquals(country, sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
        assertEquals(0, new Select().from(Event.class).execute().size());
        // The country is also posted to the server as a device record after the click, so the test
        // waits for it; it carries uid 101 and the chosen country.
        idleUntil(() -> server.getStored("device").size() > 0);
        JsonObject device = server.getStored("device").get(0).getAsJsonObject();
        assertEquals("101", device.get("uid").getAsString());
        assertEquals(country, device.get("country").getAsString());

        v.findViewById(R.id.buttonLogo).performClick();
        // With no logo stored, the button starts an activity for result whose EXTRA_INTENT holds a
        // GET_CONTENT request for any image type.
        Intent picker = shadowOf(master).getNextStartedActivityForResult().intent;
        Intent get = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // With a logo stored, the same button opens a dialog instead, and its negative button
        // clears the logo to an empty string.
        sph.putValue(SharedPreferencesHelper.SETTING_LOGO, "iVBORw0KGgo=");
        sph.commit();
        v.findViewById(R.id.buttonLogo).performClick();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", sph.getValue(SharedPreferencesHelper.SETTING_LOGO));

        v.findViewById(R.id.etLanguage).performClick();
        AlertDialog languages = dialog();
        ((Spinner) languages.findViewById(R.id.spinner)).setSelection(2);
        // Selecting the third language stores "no" at once, before any dialog button is pressed.
        idleUntil(() -> "no".equals(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
        StartApp.lastStarted();
        press(languages, DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes MasterActivity and relaunches it with forceSettings set, which opens
        // Settings again.
        assertTrue(master.isFinishing());
        Intent restart = StartApp.lastStarted();
        assertEquals(MasterActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("forceSettings", false));
        // The field is replaced so any later step uses the relaunched activity.
        master = StartApp.open(restart);
        idleUntil(() -> content(master) instanceof SettingsFragment);
    }

    @Test
    public void logoutClearsTheLoginAndOpensLogin() {
        View v = settings();
        v.findViewById(R.id.bt_logout).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Passing true as the default means the false seen here was written by logout.
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, true));
        // User id and app password are cleared to empty strings, not removed.
        assertEquals("", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertEquals("", sph.getValue(SharedPreferencesHelper.APP_PASSWORD));
        assertEquals(LoginActivity.class.getName(), StartApp.lastStarted().getComponent().getClassName());
    }

    @Test
    public void theDocumentsDriveOffersBothLinks() {
        // Tapping the module shows a dialog with one button per link rather than opening a screen.
        StartApp.tapModule(master, "DOCUMENTS_DRIVE");
        AlertDialog links = dialog();
        assertEquals(master.getString(R.string.documents_activity_title), shadowOf(links).getTitle());
        int[] buttons = {R.id.bt1, R.id.bt2};
        String[] urls = {DOC_A, DOC_B};
        // Bt1 and bt2 each start a VIEW intent for their own document link, in that order.
        for (int i = 0; i < 2; i++) {
            links.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(master).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    @Test
    public void aGcmPushPostsANotificationThatOpensTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes of different types; each notification is posted under the hash of its id, so
        // the second does not replace the first.
        for (String[] push : new String[][] {{"42", "news"}, {"26", "infopages"}}) {
            // Setting the package limits the broadcast to this app's receivers.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("id", push[0]).putExtra("type", push[1]));
            idleUntil(() -> true);
            // The receiver only starts GcmIntentService, so the test builds and runs that service
            // itself with the recorded intent.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(com.melnebex.hseq.push.GcmIntentService.class, service).create().startCommand(0, 1);
            idleUntil(() -> shadowOf(nm).getNotification(push[0].hashCode()) != null);
        }
        Notification second = shadowOf(nm).getNotification("26".hashCode());
        // The second notification keeps its push type in the saved intent.
        assertEquals("infopages", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("type"));
        Notification n = shadowOf(nm).getNotification("42".hashCode());
        // A news push uses the news notification text and opens SplashActivity with the push id.
        assertEquals(app.getString(R.string.news_notification), shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("id"));
        StartApp.lastStarted();
        // The splash finishes on its own and starts the next activity, which must come up showing
        // NewsFragment with its view built.
        Activity splash = StartApp.open(open);
        idleUntil(splash::isFinishing);
        Activity news = StartApp.open(StartApp.lastStarted());
        idleUntil(() -> content(news) instanceof NewsFragment && content(news).getView() != null);
        // Ends by switching that activity to the SHA module.
        StartApp.openModule(news, "SHA", SHAMainFragment.class);
    }
}
