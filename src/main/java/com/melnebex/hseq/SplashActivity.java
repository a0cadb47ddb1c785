/*
 * Applies the language and default preferences, parses the sidebar and stores it in DataManager so
 * MasterActivity finds it ready. However parsing ends, next routes by the LOGIN preference and
 * finishes this activity so Back does not return to it.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The launcher: applies the language and the default settings, parses the side menu, then opens
 * LoginActivity (no one logged in) or MasterActivity, passing on a push's "id" and "type".
 */
public class SplashActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguage();
        initSPHValues();

        new SidebarParser(this, new SidebarParser.SidebarParserListener() {
            @Override
            public void parsingCompleted(List<SidebarModule> modules) {
                DataManager.getInstance().setSidebar(new Sidebar(SplashActivity.this, modules));
                next();
            }

            @Override
            public void parsingFailed() {
                // Nothing is stored on failure, so MasterActivity parses the sidebar again itself.
                next();
            }
        }).execute();
    }

    private void next() {
        boolean login = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
        Intent intent = new Intent(this, login ? MasterActivity.class : LoginActivity.class);
        // Copied even when null; MasterActivity reads "type" to choose its first module.
        intent.putExtra("id", getIntent().getStringExtra("id"));
        intent.putExtra("type", getIntent().getStringExtra("type"));
        startActivity(intent);
        finish();
    }
}
