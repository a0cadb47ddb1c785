/*
 * Reads the sidebar module definitions from the asset SidebarModules.plist on a background thread,
 * one SidebarModule per dictionary in the "modules" array. For six known ids the plist's visible
 * flag is overridden from the comma-separated MODULES preference when that preference is
 * non-empty. The result goes to the listener on the UI thread: the list on success, or
 * parsingFailed when any exception made doInBackground return null. A null context yields an empty
 * list, which is still reported as a success.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.melnebex.hseq.models.SidebarModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SidebarParser extends AsyncTask<Void, Void, List<SidebarModule>> {

    private Context context;
    private SidebarParserListener listener;

    public SidebarParser(Context context, SidebarParserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<SidebarModule> doInBackground(Void... params) {
        try {
            List<SidebarModule> sidebarModules = new ArrayList<SidebarModule>();


            long timeStarted = System.currentTimeMillis();

            // With no context nothing is read, and the empty list is returned as a successful
            // result.
            if (context != null) {
                // Parse SidebarModules.plist

                InputStream is = context.getAssets().open("SidebarModules.plist");
                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(is);
                NSArray moduleList = (NSArray) rootDict.get("modules");

                // Each entry must be a dictionary with "id", "title", "icon" and a boolean
                // "visible"; if one is missing, get returns null and the NullPointerException
                // fails the whole parse. "class" and "visiblePrefKey" are optional.
                for (NSObject object : moduleList.getArray()) {
                    NSDictionary moduleDict = (NSDictionary) object;

                    SidebarModule sidebarModule = new SidebarModule();
                    sidebarModule.setId(moduleDict.get("id").toString());
                    sidebarModule.setTitleKey(moduleDict.get("title").toString());
                    sidebarModule.setIconKey(moduleDict.get("icon").toString());

                    if (moduleDict.containsKey("class")) {
                        sidebarModule.setClassName(moduleDict.get("class").toString());
                    }
                    // A plist boolean converts to Boolean; any other type makes the cast throw and
                    // fails the parse.
                    sidebarModule.setVisible((Boolean) moduleDict.get("visible").toJavaObject());

                    // The preference is read again for every module, but it gives the same string
                    // each time.
                    SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                    String modules = sph.getValue(SharedPreferencesHelper.MODULES);
                    // Tokens are matched with a comma on each side, so the stored string must
                    // begin and end with a comma. For example, ",ia,check," shows SI and CHECK and
                    // hides SJA, TIMESHEETS, NEWS and INFOPAGES, while other ids keep their plist
                    // value.
                    if(!StringUtils.isEmpty(modules)){
                        // Module ids map to differently named tokens: SI to "ia", TIMESHEETS to
                        // "timesheet", NEWS to "broadcasting" and INFOPAGES to "doc".
                        if(sidebarModule.getId().equals("SI")){
                            sidebarModule.setVisible(modules.contains(",ia,"));
                        }
                        if(sidebarModule.getId().equals("SJA")){
                            sidebarModule.setVisible(modules.contains(",sja,"));
                        }
                        if(sidebarModule.getId().equals("CHECK")){
                            sidebarModule.setVisible(modules.contains(",check,"));
                        }
                        if(sidebarModule.getId().equals("TIMESHEETS")){
                            sidebarModule.setVisible(modules.contains(",timesheet,"));
                        }
                        if(sidebarModule.getId().equals("NEWS")){
                            sidebarModule.setVisible(modules.contains(",broadcasting,"));
                        }
                        if(sidebarModule.getId().equals("INFOPAGES")){
                            sidebarModule.setVisible(modules.contains(",doc,"));
                        }
                    }
                    if (moduleDict.containsKey("visiblePrefKey")) {
                        sidebarModule.setVisiblePrefKey(moduleDict.get("visiblePrefKey").toString());
                    }

                    sidebarModules.add(sidebarModule);
                }

                is.close();

                long timeComplete = System.currentTimeMillis();
                long timeInterval = timeComplete - timeStarted;
                // Reports how long reading and building the list took, from the start of
                // doInBackground.
                Log.i(SidebarParser.class.getSimpleName(), "Parsing time: " +  timeInterval + " ms");
            }

            return  sidebarModules;
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure, whether a missing asset, a malformed plist or a wrong entry type,
            // returns null, which onPostExecute reports as parsingFailed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<SidebarModule> result) {
        super.onPostExecute(result);

        // Runs on the UI thread; with no listener the result is dropped, otherwise exactly one of
        // the two callbacks is called.
        if (listener != null) {
            if (result != null) {
                listener.parsingCompleted(result);
            } else {
                listener.parsingFailed();
            }
        }
    }

    // Sidebar parser listener
    public static interface SidebarParserListener {
        /**
         * parsingCompleted receives the modules in plist order, possibly empty; parsingFailed is
         * called instead when the parse threw.
         */
        void parsingCompleted(List<SidebarModule> sidebar);
        void parsingFailed();
    }
}
