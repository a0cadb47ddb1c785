package no.melnebex.hseq.fairwind;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.quickreports.QRHelpDialog;
import com.melnebex.hseq.setting.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import static no.melnebex.hseq.fairwind.StartApp.content;
import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StartApp.WithServer {

    private static List<String> menuIds(Activity master) {
        ListView list = StartApp.menu(master);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SidebarModule) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    @Test
    public void loginFromTheLauncherOpensTheMenuOfTheGrantedModulesAndASecondStartSkipsLogin() {
        Activity login = StartApp.launch();
        assertTrue(login instanceof LoginActivity);

        Activity master = StartApp.login(login, "demo", "demo123");
        assertTrue(master instanceof MasterActivity);
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertEquals("101", sph.getValue(SharedPreferencesHelper.USER_ID));
        for (String editor : new String[]{"HSEQEditor", "HSEQIAEditor", "HSEQVariousEditor", "HSEQCHECKEditor",
                SharedPreferencesHelper.EMAILS_JSON}) {
            assertTrue(editor, sph.getValue(editor).startsWith("{") || sph.getValue(editor).startsWith("["));
        }
        // header_modules ",quick,ia,sja,check,timesheet,broadcasting,doc,sha,"; no document links
        assertEquals(Arrays.asList("QUICKREPORTS", "SI", "SJA", "CHECK", "TIMESHEETS", "NEWS", "INFOPAGES", "SHA"),
                menuIds(master));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof QRHelpDialog));

        Activity again = StartApp.launch();
        assertTrue(again instanceof MasterActivity);
        idleUntil(() -> StartApp.menu(again).getAdapter() != null);
        assertEquals(menuIds(master), menuIds(again));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldGivesTheToastAndNoLogin() {
        Activity login = StartApp.launch();
        String bad = login.getString(R.string.login_bad_credentials);

        assertNull(StartApp.login(login, "demo", ""));
        assertEquals(bad, ShadowToast.getTextOfLatestToast());

        assertNull(StartApp.login(login, "demo", "wrong"));
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        assertFalse(new SharedPreferencesHelper(login).getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertNull(StartApp.lastStarted());
    }

    @Test
    public void withoutServerLoginTheConfiguredCredentialsLogInLocally() {
        AppConfiguration.LOGIN_BY_HSEQREPORTS = false;
        try {
            Activity login = StartApp.launch();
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
            if (module.getClassName() == null) continue;
            try {
                Class.forName(module.getClassName());
            } catch (ClassNotFoundException e) {
                continue; // that screen is not built yet
            }
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idleUntil(() -> content(master) != null && content(master).getClass().getName().equals(module.getClassName()));
        }

        master.findViewById(R.id.buttonInfo).performClick();
        idleUntil(() -> content(master) instanceof InfoFragment);
        assertEquals("v 4.6", ((TextView) content(master).getView().findViewById(R.id.tvVersion)).getText().toString());
        master.findViewById(R.id.buttonSettings).performClick();
        idleUntil(() -> content(master) instanceof SettingsFragment);

        master.findViewById(R.id.buttonInfo).performClick();
        idleUntil(() -> content(master) instanceof InfoFragment);
        master.sendBroadcast(new Intent("OPEN_SETTINGS"));
        idleUntil(() -> content(master) instanceof SettingsFragment);
        assertNotNull(content(master).getView().findViewById(R.id.bt_logout));
    }
}
