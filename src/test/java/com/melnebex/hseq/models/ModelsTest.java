/*
 * Checks the stored report models through the same ORM queries the list screens run, and the side
 * menu's module filtering. Each test saves entities, reads them back with upload, complete or
 * module filters, and asserts which list each row lands in and whether it stays editable. The
 * sidebar test sets visibility through shared preferences, so each getVisibleSidebarModules call
 * depends on the preference values written before it.
 */
package com.melnebex.hseq.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The stored reports as the list screens query them, and the side menu's visibility rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void iaDraftMovesToOfflineQueueOnlyWhenComplete() {
        IA ia = new IA();
        ia.setDate("01.02.2026");
        ia.setName("Kari Nordmann");
        ia.setConclusion("No findings");
        ia.save();
        // IAMainFragment's drafts tab
        List<IA> drafts = Entity.query(IA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc();
        assertEquals(1, drafts.size());
        IA draft = drafts.get(0);
        assertTrue(draft.canEdit());
        // Date, name and conclusion are set but location is not, and the report is still not
        // complete.
        assertFalse(draft.isCompleted());

        draft.setLocation("7");
        draft.setUpload(0);
        // Complete is written from isCompleted at save time, as the screen does; setting the
        // location is what makes it 1 here.
        draft.setComplete(draft.isCompleted() ? 1 : 0);
        draft.save();
        // IAMainFragment's offline upload
        List<IA> queued = Entity.query(IA.class).where(Query.and(Query.eql("upload", 0), Query.eql("complete", 1))).execute200OrderByIdDesc();
        assertEquals(1, queued.size());
        assertEquals("7", queued.get(0).getLocation());
        // Once upload leaves -1 the report can no longer be edited.
        assertFalse(queued.get(0).canEdit());
        // The move from -1 to 0 updated the same row rather than adding one, so the drafts list is
        // now empty.
        assertTrue(Entity.query(IA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc().isEmpty());
    }

    @Test
    public void qraIsCompleteOnlyWithFinishedRisksAndStaysQra() {
        SJA sja = new SJA();
        // The kind is set before any field and before the save; the final assertion checks that it
        // survives storage.
        sja.setQRA();
        sja.setDate("01.02.2026");
        sja.setName("Kari Nordmann");
        sja.setProjectName("Crane lift");
        sja.setConclusion("Safe");
        sja.setIsTotal(1);
        sja.setSignature1("sja1.jpg");
        sja.save();
        // All header fields and a signature are filled, yet with no risk the QRA is not complete.
        assertFalse(sja.isCompleted());

        Risk risk = new Risk();
        // The risk links to its SJA by id, so the SJA must be saved first to have one.
        risk.setSja_id(sja.getId());
        risk.setSubtask("Lift");
        risk.setDesc("Falling load");
        risk.setRiskValue(2);
        risk.save();
        // A risk with only subtask, description and risk value 2 is not finished, which keeps the
        // QRA incomplete.
        assertFalse(sja.isCompleted());
        risk.setWhichActions("Barrier");
        risk.setAttr1("Foreman");
        risk.save();
        // Actions and attr1 finish the risk; only the risk is saved again, not the SJA, and
        // isCompleted already reflects it.
        assertTrue(sja.isCompleted());

        sja.setUpload(0);
        sja.setComplete(sja.isCompleted() ? 1 : 0);
        sja.save();
        // SJAMainFragment's offline upload
        List<SJA> queued = Entity.query(SJA.class).where(Query.and(Query.eql("upload", 0), Query.eql("complete", 1))).execute200OrderByIdDesc();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).isQRA());
    }

    @Test
    public void iaReportListsSplitByUploadAndModule() {
        // Report uses its own upload scale here: 0 is a draft, and both 1 and 2 count as sent.
        Report draft = report("ia", 0);
        report("ia", 2);
        report("ia", 1);
        // This qr report has the same upload as a sent IA, so it shows the module filter excludes
        // it.
        report("qr", 2);
        // IANewMainFragment's drafts and sent tabs
        List<Report> drafts = Entity.query(Report.class).where(Query.and(Query.eql("upload", 0), Query.eql("module", "ia"))).execute200OrderByIdDesc();
        assertEquals(1, drafts.size());
        assertEquals(draft.getId(), drafts.get(0).getId());
        assertTrue(drafts.get(0).canEdit());
        // The sent tab takes upload 1 or 2 within the ia module.
        List<Report> sent = Entity.query(Report.class).where(Query.and(Query.or(Query.eql("upload", 1), Query.eql("upload", 2)), Query.eql("module", "ia"))).execute200OrderByIdDesc();
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).canEdit());
    }

    /**
     * Saves a Report with only module and upload set; every other field keeps its default.
     */
    private static Report report(String module, int upload) {
        Report report = new Report();
        report.setModule(module);
        report.setUpload(upload);
        report.save();
        return report;
    }

    @Test
    public void sidebarShowsVisibleModulesByPrefAndLanguage() {
        // The helper and the Sidebar read the same application preferences, so values written here
        // decide visibility.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        // TAB_SJA false hides SJA even though its visible flag is true.
        sph.putBoolean("TAB_SJA", false);
        // Under Swedish TIMESHEETS is hidden; under Norwegian below it shows again.
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "sv");
        List<SidebarModule> modules = new ArrayList<SidebarModule>(Arrays.asList(
                module("SI", true, null), module("SJA", true, "TAB_SJA"), module("CHECK", false, null),
                module("TIMESHEETS", true, null), module("NEWS", true, "TAB_NEWS")));
        DataManager.getInstance().setSidebar(new Sidebar(RuntimeEnvironment.getApplication(), modules));
        // CHECK drops on its own visible flag, while NEWS stays because TAB_NEWS was never
        // written, so an unwritten key leaves a module shown.
        assertEquals(Arrays.asList("SI", "NEWS"), ids(DataManager.getInstance().getSidebar().getVisibleSidebarModules()));

        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        // The same Sidebar object is queried again without being rebuilt, so visibility is
        // recomputed from preferences on each call.
        assertEquals(Arrays.asList("SI", "TIMESHEETS", "NEWS"), ids(DataManager.getInstance().getSidebar().getVisibleSidebarModules()));
    }

    /**
     * A null prefKey puts no preference gate on the module.
     */
    private static SidebarModule module(String id, boolean visible, String prefKey) {
        SidebarModule module = new SidebarModule();
        module.setId(id);
        module.setVisible(visible);
        module.setVisiblePrefKey(prefKey);
        return module;
    }

    /**
     * Keeps list order, so the assertions also check the sidebar's order.
     */
    private static List<String> ids(List<SidebarModule> modules) {
        List<String> ids = new ArrayList<String>();
        for (SidebarModule module : modules) {
            ids.add(module.getId());
        }
        return ids;
    }
}
