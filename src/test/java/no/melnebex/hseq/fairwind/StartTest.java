/*
 * Exercises the app's start and login end to end on Robolectric, each test against a fresh report
 * server that the inherited WithServer starts before and stops after it. Tests go through
 * StartApp's launch, login and menu helpers, then check what the login leaves behind: stored
 * preferences, the side menu's module ids and the content fragment shown. Some tests change shared
 * state first, such as a server user record reached by reflection, the static server-login switch
 * or the stored language, and the switch is set back in a finally block.
 */
package no.melnebex.hseq.fairwind;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.quickreports.QRHelpDialog;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import reportserver.ReportServer;

import static no.melnebex.hseq.fairwind.StartApp.content;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Inheriting WithServer gives each test its own server in the protected server field, which user()
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StartApp.WithServer {

    /**
     * Collects the menu's module ids in adapter order, so equality checks on the list also check
     * the order of the entries.
     */
    private static List<String> menuIds(Activity master) {
        ListView list = StartApp.menu(master);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SidebarModule) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** The server's record of the user with that name (the test may change it). */
    private JsonObject user(String name) throws Exception {
        // Reads the server's private data field by reflection and searches its users array by
        // username; the JsonObject returned is the element inside the server's data, and an
        // unknown name fails with an AssertionError carrying that name.
        Field data = ReportServer.class.getDeclaredField("data");
        data.setAccessible(true);
        for (JsonElement e : ((JsonObject) data.get(server)).getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("username").getAsString().equals(name)) return e.getAsJsonObject();
        }
        throw new AssertionError(name);
    }

    /** Runs the main looper for a while, so that replies still on their way come in. */
    private static void idleFor(long millis) {
        // The deadline is fixed before waiting; since idleUntil gives up after 20 s, millis must
        // stay well below that or the wait ends in a timed-out error.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void loginFromTheLauncherOpensTheMenuOfTheGrantedModulesAndASecondStartSkipsLogin() {
        Activity login = StartApp.launch();
        assertTrue(login instanceof LoginActivity);

        Activity master = StartApp.login(login, "demo", "demo123");
        assertTrue(master instanceof MasterActivity);
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // A completed login sets the LOGIN flag and stores the user id and, under each editor key,
        // text that starts like a JSON object or array.
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertEquals("101", sph.getValue(SharedPreferencesHelper.USER_ID));
        for (String editor : new String[]{"HSEQEditor", "HSEQIAEditor", "HSEQVariousEditor", "HSEQCHECKEditor",
                SharedPreferencesHelper.EMAILS_JSON}) {
            assertTrue(editor, sph.getValue(editor).startsWith("{") || sph.getValue(editor).startsWith("["));
        }
        // header_modules ",quick,ia,sja,check,timesheet,broadcasting,doc,sha,"; no document links
        assertEquals(Arrays.asList("QUICKREPORTS", "SI", "SJA", "CHECK", "TIMESHEETS", "NEWS", "INFOPAGES", "SHA"),
                menuIds(master));
        // The login also leaves a QRHelpDialog among the dialogs shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof QRHelpDialog));

        // With LOGIN stored, a second launch opens MasterActivity directly, which launch returns,
        // and its menu must list the same modules in the same order.
        Activity again = StartApp.launch();
        assertTrue(again instanceof MasterActivity);
        idleUntil(() -> StartApp.menu(again).getAdapter() != null);
        assertEquals(menuIds(master), menuIds(again));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldGivesTheToastAndNoLogin() {
        Activity login = StartApp.launch();
        // Both failures are expected to show this same bad-credentials text.
        String bad = login.getString(R.string.login_bad_credentials);

        // login returns null here because the toast appears while the login screen is still open;
        // it resets the toast record before each tap, so each check sees only that attempt's
        // toast.
        assertNull(StartApp.login(login, "demo", ""));
        assertEquals(bad, ShadowToast.getTextOfLatestToast());

        assertNull(StartApp.login(login, "demo", "wrong"));
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // After two failed attempts LOGIN is still false and no activity with a component was
        // started; lastStarted also empties the started list.
        assertFalse(new SharedPreferencesHelper(login).getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertNull(StartApp.lastStarted());
    }

    @Test
    public void withoutServerLoginTheConfiguredCredentialsLogInLocally() {
        // The static switch turns server login off, so the configured credentials decide; the
        // finally block sets it back to true because static state outlives this test.
        AppConfiguration.LOGIN_BY_HSEQREPORTS = false;
        try {
            Activity login = StartApp.launch();
            // A wrong password gives the same toast as with server login.
            assertNull(StartApp.login(login, AppConfiguration.LOGIN_USERNAME, "wrong"));
            assertEquals(login.getString(R.string.login_bad_credentials), ShadowToast.getTextOfLatestToast());

            Activity master = StartApp.login(login, AppConfiguration.LOGIN_USERNAME, AppConfiguration.LOGIN_PASSWORD);
            assertTrue(master instanceof MasterActivity);
            assertTrue(new SharedPreferencesHelper(master).getBoolean(SharedPreferencesHelper.LOGIN, false));
        } finally {
            AppConfiguration.LOGIN_BY_HSEQREPORTS = true;
        }
    }

    @Test
    public void eachModuleSettingsAndAboutOpenFromTheMenuAndOpenSettingsOpensSettings() throws Exception {
        final Activity master = StartApp.loginDemo();
        ListView list = StartApp.menu(master);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final SidebarModule module = (SidebarModule) list.getAdapter().getItem(i);
            // Entries without a class name have no screen to wait for and are skipped.
            if (module.getClassName() == null) continue;
            try {
                Class.forName(module.getClassName());
            } catch (ClassNotFoundException e) {
                continue; // that screen is not built yet
            }
            // Each tap waits until the content fragment's class name equals the module's, so one
            // screen has replaced the last before the next tap.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idleUntil(() -> content(master) != null && content(master).getClass().getName().equals(module.getClassName()));
        }

        // The info button shows InfoFragment, whose version text is checked; the settings button
        // then replaces it with SettingsFragment.
        master.findViewById(R.id.buttonInfo).performClick();
        idleUntil(() -> content(master) instanceof InfoFragment);
        assertEquals("v 4.6", ((TextView) content(master).getView().findViewById(R.id.tvVersion)).getText().toString());
        master.findViewById(R.id.buttonSettings).performClick();
        idleUntil(() -> content(master) instanceof SettingsFragment);

        master.findViewById(R.id.buttonInfo).performClick();
        idleUntil(() -> content(master) instanceof InfoFragment);
        // The OPEN_SETTINGS broadcast, sent while InfoFragment shows, also switches the content to
        // SettingsFragment, whose view must hold the logout button.
        master.sendBroadcast(new Intent("OPEN_SETTINGS"));
        idleUntil(() -> content(master) instanceof SettingsFragment);
        assertNotNull(content(master).getView().findViewById(R.id.bt_logout));
    }

    @Test
    public void aUserNameWithFormCharactersLogsInAndTheScreensKeepTheLogin() throws Exception {
        // Renames the demo user on the server to a name with &, = and +, characters with special
        // meaning in form-encoded request bodies; the password stays demo123.
        user("demo").addProperty("username", "kari & co=1+2");
        Activity master = StartApp.login(StartApp.launch(), "kari & co=1+2", "demo123");
        assertTrue(master instanceof MasterActivity);
        // The description the app stored for the user must equal the server's description for the
        // renamed user.
        assertEquals(LoginActivity.getDescriptionJson(master), user("kari & co=1+2").get("description").getAsString());

        // the screens log in again with the stored name
        master.findViewById(R.id.buttonSettings).performClick();
        // Waits until SettingsFragment shows and the latest dialog has closed, then idles half a
        // second more so a late reply is handled before LOGIN is checked; LOGIN still true means
        // that second login with the stored name succeeded.
        idleUntil(() -> content(master) instanceof SettingsFragment && !ShadowDialog.getLatestDialog().isShowing());
        idleFor(500);
        assertTrue(new SharedPreferencesHelper(master).getBoolean(SharedPreferencesHelper.LOGIN, false));
    }

    @Test
    public void aLoginWithNoLanguageStoredOpensTheMainScreenOnce() {
        Activity login = StartApp.launch();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(login);
        // The login is done by hand rather than through StartApp.login, which would empty the
        // started list this test needs to count.
        sph.putValue(SharedPreferencesHelper.LANGUAGE, null);
        sph.commit();
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo123");
        login.findViewById(R.id.b_next).performClick();
        idleUntil(login::isFinishing);
        int masters = 0;
        Intent started;
        // Drains every started intent and counts those aimed at MasterActivity; exactly one is
        // expected, and the login stores en as the language.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MasterActivity.class.getName())) masters++;
        }
        assertEquals(1, masters);
        assertEquals("en", sph.getValue(SharedPreferencesHelper.LANGUAGE));
    }

    @Test
    public void theScreensLoginKeepsOnlyTheNewIATabAndSwitchesToTheFirstLanguageOffered() throws Exception {
        // The language is cleared only after logging in, so the one stored later comes from the
        // login run by the news screen.
        Activity master = StartApp.login(StartApp.launch(), "ola", "ola456");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // no language stored; the server offers Norsk first
        sph.putValue(SharedPreferencesHelper.LANGUAGE, null);
        sph.commit();
        StartApp.openModule(master, "NEWS", NewsFragment.class);
        // Waits for no to be stored, then checks the locale switched to it, TAB_NEW_IA is on and
        // TAB_IA is off; TAB_IA's default of true makes a missing value fail.
        idleUntil(() -> "no".equals(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
        assertEquals("no", master.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(sph.getBoolean(SharedPreferencesHelper.TAB_NEW_IA, false));
        assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true));
    }

    @Test
    public void eachMissingPermissionIsAskedForInTurn() {
        // Builds LoginActivity directly and reads its permission requests, which Robolectric
        // records as activities started for result.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<String> asked = new ArrayList<>();
        Set<Integer> codes = new HashSet<>();
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(login).getNextStartedActivityForResult()) != null) {
            // Each request's intent carries the permission names; the reply marks every one -1,
            // the platform's denied value, and answering lets the activity make its next request
            // until none is left.
            String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            asked.addAll(Arrays.asList(names));
            codes.add(request.requestCode);
            int[] denied = new int[names.length];
            Arrays.fill(denied, -1);
            shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        }
        // All seven permissions must be asked in this order, yet only four distinct request codes
        // are used across the requests.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE), asked);
        assertEquals(4, codes.size());
    }

    @Test
    public void aSideMenuModuleWhoseIconKeyNamesNoDrawableShowsNoIcon() {
        // After a real login, the DataManager singleton's sidebar is replaced by one module whose
        // icon key names no drawable; a new SidebarAdapter built on it must give an ImageView with
        // no drawable.
        Activity master = StartApp.loginDemo();
        SidebarModule module = new SidebarModule();
        module.setId("NEWS");
        module.setTitleKey("sidebar_ia");
        module.setIconKey("no_such_icon");
        module.setVisible(true);
        DataManager.getInstance().setSidebar(new Sidebar(master, Collections.singletonList(module)));
        ListView menu = StartApp.menu(master);
        assertNull(((ImageView) new SidebarAdapter(master).getView(0, null, menu).findViewById(R.id.imageView)).getDrawable());
    }
}
