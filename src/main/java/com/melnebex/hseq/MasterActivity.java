/*
 * Hosts the side menu and one content fragment at a time. On create it makes sure DataManager
 * holds a sidebar, parsing one if needed, and then buildMenu adds the menu and picks the first
 * screen. That screen is settings when the intent has forceSettings true. Otherwise it is the
 * visible module matching the intent's "type" or the saved default module. Failing that, it is the
 * first visible module with a class name. An "OPEN_SETTINGS" broadcast swaps the content to
 * settings between onCreate and onDestroy, and every content switch closes the drawer.
 */
package com.melnebex.hseq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarFragment;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The main screen: the side menu (SidebarFragment in a DrawerLayout) beside the content, which
 * shows one module screen at a time.
 */
public class MasterActivity extends BaseHSEQActivity {

    // plist module id -> token of the server's header_modules / default_module
    private static final String[][] MODULE_TOKENS = {{"QUICKREPORTS", "quick"}, {"SI", "ia"}, {"SJA", "sja"}, {"CHECK", "check"},
            {"TIMESHEETS", "timesheet"}, {"NEWS", "broadcasting"}, {"INFOPAGES", "doc"}, {"SHA", "sha"}};

    /**
     * Set in onCreate before any fragment is shown; toggle and switchToFragment both use it.
     */
    private DrawerLayout drawerLayout;

    private BroadcastReceiver openSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchToFragment(new SettingsFragment(), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguage();
        setContentView(R.layout.activity_master);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Registered after drawerLayout is found, because the receiver's switchToFragment closes
        // the drawer; it is unregistered in onDestroy.
        registerReceiver(openSettingsReceiver, new IntentFilter("OPEN_SETTINGS"));

        // SidebarAdapter reads the sidebar from DataManager, so it must be there before the menu
        if (DataManager.getInstance().getSidebar() != null) {
            buildMenu();
        } else {
            // Both callbacks store a Sidebar before buildMenu, so buildMenu can read getSidebar()
            // without a null check; on failure the Sidebar gets null modules.
            new SidebarParser(this, new SidebarParser.SidebarParserListener() {
                @Override
                public void parsingCompleted(List<SidebarModule> modules) {
                    DataManager.getInstance().setSidebar(new Sidebar(MasterActivity.this, modules));
                    buildMenu();
                }

                @Override
                public void parsingFailed() {
                    DataManager.getInstance().setSidebar(new Sidebar(MasterActivity.this, null));
                    buildMenu();
                }
            }).execute();
        }
    }

    private void buildMenu() {
        // The parse can finish after the activity has begun closing; no fragment is added then.
        if (isFinishing()) return;
        // commitAllowingStateLoss lets this run even when the parse completes after the state was
        // saved; such a transaction is not restored later.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, new SidebarFragment())
                .commitAllowingStateLoss();

        if (getIntent().getBooleanExtra("forceSettings", false)) {
            switchToFragment(new SettingsFragment(), false);
            return;
        }
        SidebarModule first = null;
        String type = getIntent().getStringExtra("type");
        // A "type" passed in the intent wins over the saved default module.
        String defaultModule = type != null ? type : sph.getValue(SharedPreferencesHelper.DEFAULT_MODULE);
        for (SidebarModule module : DataManager.getInstance().getSidebar().getVisibleSidebarModules()) {
            // A module without a class cannot be instantiated, so it is neither the fallback nor a
            // match.
            if (module.getClassName() == null) continue;
            if (first == null) first = module;
            // Example: default "timesheet" matches id "TIMESHEETS" through MODULE_TOKENS and ends
            // the loop; with no match, first stays the first module with a class.
            if (matches(module.getId(), defaultModule)) {
                first = module;
                break;
            }
        }
        if (first != null) {
            try {
                // Reflection needs a public no-argument Fragment subclass; any failure is only
                // printed and the content stays empty.
                switchToFragment((Fragment) Class.forName(first.getClassName()).newInstance(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: id "SI" and default " IA " gives trimmed "IA", which equals token "ia" ignoring
     * case, so true. The id itself must equal the table entry exactly, and a blank default never
     * matches.
     */
    private static boolean matches(String id, String defaultModule) {
        if (defaultModule == null || defaultModule.trim().length() == 0) return false;
        String d = defaultModule.trim();
        if (d.equalsIgnoreCase(id)) return true;
        for (String[] t : MODULE_TOKENS) {
            if (t[0].equals(id) && t[1].equalsIgnoreCase(d)) return true;
        }
        return false;
    }

    /** Opens or closes the side menu. */
    public void toggle() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Shows the fragment as the content and closes the menu. Every caller passes false; the flag is unused. */
    public void switchToFragment(Fragment fragment, boolean flag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(openSettingsReceiver);
        super.onDestroy();
    }
}
