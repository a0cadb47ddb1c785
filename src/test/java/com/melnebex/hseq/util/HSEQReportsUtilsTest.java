/*
 * Checks the report helper utilities against editor, receiver and check definitions that setUp
 * writes into the shared preferences before each test. The labels and option builders compose that
 * stored JSON, so each option has an id, a kind, an English and a Norwegian label and optional
 * children. With the language set to "no", the tests expect the Norwegian labels back. The tests
 * cover spinner titles and option ids for plain and cascaded dropdowns, and receiver lists
 * filtered by module. They also parse the IA and QRA request bodies with fastjson or Gson and
 * compare single fields.
 */
package com.melnebex.hseq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.models.ReportItem;

import java.util.Arrays;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editor, receiver and check definitions stored in the preferences as login stores them. */
@RunWith(RobolectricTestRunner.class)
public class HSEQReportsUtilsTest {

    /**
     * Splices both values into the JSON raw, so arguments must contain no quote or backslash. Any
     * such character would break the stored array.
     */
    private static String labels(String en, String no) {
        return "[{\"language\":\"en_US\",\"value\":\"" + en + "\"},{\"language\":\"nb_NO\",\"value\":\"" + no + "\"}]";
    }

    /**
     * Pass children as already joined option JSON, or null to leave the children key out. For
     * example, option("7", "1", "Fall", "Fall", null) yields an object with id 7, kind 1 and a
     * two-language text array.
     */
    private static String option(String id, String kind, String en, String no, String children) {
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"text\":" + labels(en, no)
                + (children == null ? "" : ",\"children\":[" + children + "]") + "}";
    }

    /**
     * A three-level dropdown in column t6 whose second and third levels are written to t12 and
     * t13. Its tree is 1 North, then 11 Harbour and 12 Mill, and under 12 the options 121 Roof and
     * 122 Yard. It is stored on its own as the check editor and again inside IA_EDITOR.
     */
    private static final String CONNECTED = "{\"column\":\"t6\",\"type\":\"dropdown3\",\"column2\":{\"column\":\"t12\"},"
            + "\"column3\":{\"column\":\"t13\"},\"label\":" + labels("Project", "Prosjekt") + ",\"options\":["
            + option("1", "1", "North", "Nord", option("11", "1", "Harbour", "Havn", null) + ","
                    + option("12", "1", "Mill", "Molle", option("121", "1", "Roof", "Tak", null) + ","
                    + option("122", "1", "Yard", "Gaard", null))) + "]}";

    // readTypes: blocks of fields matched by column
    private static final String EDITOR = "[{\"id\":\"41\",\"fields\":["
            + "{\"column\":\"t4\",\"type\":\"dropdown\",\"label\":" + labels("Type", "Type") + ",\"options\":["
            + option("7", "1", "Fall", "Fall", null) + "," + option("8", "1", "Cut", "Kutt", null) + "]},"
            + "{\"column\":\"t11\",\"type\":\"text\",\"label\":" + labels("Company", "Firma") + "}]}]";

    // getLinkFields: fields matched by field_mark
    private static final String VARIOUS = "{\"fields\":[{\"field_mark\":\"category\",\"options\":["
            + option("1", "1", "Safety", "Sikkerhet", null) + "," + option("2", "5", "Quality", "Kvalitet", null) + "]}]}";

    /**
     * A single object with a fields array, unlike EDITOR, which is an array of blocks. It adds the
     * radio column t5, whose options Ja and Nei carry ids 31 and 32.
     */
    private static final String IA_EDITOR = "{\"fields\":["
            + "{\"column\":\"t4\",\"type\":\"dropdown\",\"label\":" + labels("Type", "Type") + ",\"options\":["
            + option("7", "1", "Fall", "Fall", null) + "," + option("8", "1", "Cut", "Kutt", null) + "]},"
            + "{\"column\":\"t5\",\"type\":\"radio\",\"label\":" + labels("Safe", "Trygg") + ",\"options\":["
            + option("31", "1", "Yes", "Ja", null) + "," + option("32", "1", "No", "Nei", null) + "]},"
            + CONNECTED + "]}";

    /**
     * modules is a comma list with a leading and a trailing comma. The third entry lists both
     * modules, so it appears in both filtered receiver lists.
     */
    private static final String EMAILS = "[{\"email\":\"ann@example.com\",\"setting_id\":\"s1\",\"full_name\":\"Ann\",\"modules\":\",ia,\"},"
            + "{\"email\":\"bob@example.com\",\"setting_id\":\"s2\",\"full_name\":\"Bob\",\"modules\":\",quick,\"},"
            + "{\"email\":\"cy@example.com\",\"setting_id\":\"s3\",\"full_name\":\"Cy\",\"modules\":\",ia,quick,\"}]";

    private Context context;
    private SharedPreferencesHelper sph;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sph = new SharedPreferencesHelper(context);
        sph.putValue(SharedPreferencesHelper.USER_ID, "5");
        // The title lookups below return the nb_NO value of each label because of this setting.
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        sph.putValue("HSEQEditor", EDITOR);
        sph.putValue("HSEQVariousEditor", VARIOUS);
        sph.putValue("HSEQIAEditor", IA_EDITOR);
        sph.putValue("HSEQCHECKEditor", CONNECTED);
        sph.putValue(SharedPreferencesHelper.EMAILS_JSON, EMAILS);
        sph.commit();
    }

    @Test
    public void editorSpinnerOptionsTitlesAndValuesShareOnePosition() {
        // Three entries for two options: position 0 is a blank placeholder and the options follow
        // in stored order. Every spinner index is therefore the option's position plus one.
        List<?> options = HSEQReportsUtils.getOptionList("t4", sph);
        assertEquals(3, options.size());
        assertEquals(Arrays.asList("", "Fall", "Kutt"), HSEQReportsUtils.getTitleList("t4", sph));
        // Option id 8 is the second stored option, so its spinner index is 1 + 1 = 2.
        assertEquals(2, HSEQReportsUtils.getIndexByDbOptionId("t4", "8", sph));
        assertEquals("Kutt", HSEQReportsUtils.getValueByDbId("t4", "8", sph));
        assertEquals("Firma", HSEQReportsUtils.getLableTitleByDbId(context, "t11", sph));
    }

    @Test
    public void variousMarksKeepEveryKindUnlessFiltered() {
        // Without a filter, options of both kinds (1 and 5) are listed.
        assertEquals(Arrays.asList("", "Sikkerhet", "Kvalitet"), HSEQReportsUtils.getTitleList("category", sph));
        // The test expects the filter "-100" to keep only the kind 1 option and "-101" to keep
        // only the kind 5 option.
        assertEquals(Arrays.asList("", "Sikkerhet"), HSEQReportsUtils.getTitleList("category", sph, "-100"));
        assertEquals(Arrays.asList("", "Kvalitet"), HSEQReportsUtils.getTitleList("category", sph, "-101"));
    }

    @Test
    public void receiversAreFilteredByModuleBehindABlankEntry() {
        // Module 1 selects entries whose modules list ia, and module 0 selects those listing
        // quick. Each list starts with a blank name.
        assertEquals(Arrays.asList("", "Ann", "Cy"), HSEQReportsUtils.getReceiverFullNameList(sph, 1));
        assertEquals(Arrays.asList("", "Bob", "Cy"), HSEQReportsUtils.getReceiverFullNameList(sph, 0));
        // The Mails list has the same blank first entry, so index 1 is the first receiver of the
        // quick module.
        List<Mails> quick = HSEQReportsUtils.getReceiverList(sph, 0);
        assertEquals("bob@example.com", quick.get(1).getEmail());
        // In the filtered list (blank, s2, s3), setting id s3 sits at position 2.
        assertEquals(2, HSEQReportsUtils.getReceiverIndexBySettingId(quick, "s3", sph));
    }

    @Test
    public void checkDropdownCascadesFromReferenceToBuilder() {
        // The reference level lists the top options of the check editor, the site level lists the
        // children of a reference id, and the builder level lists the children of a site id.
        assertEquals(Arrays.asList("", "Nord"), HSEQReportsUtils.getRefTitleList(sph));
        assertEquals(Arrays.asList("", "Havn", "Molle"), HSEQReportsUtils.getSiteTitleList("1", sph));
        // Reference 1 and site 12 select the Mill option, whose children are Tak and Gaard.
        assertEquals(Arrays.asList("", "Tak", "Gaard"), HSEQReportsUtils.getBuilderTitleList("1", "12", sph));
        assertEquals("122", HSEQReportsUtils.getBuilderOptionList("1", "12", sph).get(2).getId());
        // Site id 12 is the second child of reference 1, so it sits at index 2 behind the blank.
        assertEquals(2, HSEQReportsUtils.getSiteIndexByDbId("1", "12", sph));
        assertEquals("Gaard", HSEQReportsUtils.getBuilderByDbId("1", "12", "122", sph));
    }

    /**
     * Text and radio items carry their value, and spinner items carry their index.
     */
    private static ReportItem item(ReportItem.FieldTypeEnum type, String dbId, String value, int index) {
        ReportItem item = new ReportItem("", type, dbId, false);
        item.setValue(value);
        item.setIndex(index);
        return item;
    }

    private static Checkpoint checkpoint(String dbId, int value, int cpIndex) {
        Checkpoint cp = new Checkpoint();
        cp.setDbId(dbId);
        cp.setCheckpoint(value);
        cp.setCpIndex(cpIndex);
        return cp;
    }

    @Test
    public void iaV2BodySendsOptionIdsConnectedLevelsAndCheckpoints() {
        Report report = new Report();
        report.setDbid("5");
        report.setDate("03.02.2024");
        // The connected indexes count the blank entry at each level. Index 1 picks option 1,
        // second index 2 picks its second child 12, and third index 2 picks 122.
        ReportItem connected = item(ReportItem.FieldTypeEnum.connected_spinner, "t6", null, 1);
        connected.setIndex_second(2);
        connected.setIndex_third(2);
        // Spinner t4 at index 2 must send option id 8, and radio t5 must send id 32, the option
        // labelled Nei. Connected column t9 has no editor definition, so the test expects an empty
        // value for it.
        List<ReportItem> items = Arrays.asList(
                item(ReportItem.FieldTypeEnum.textfield, "t1", "Dock 3", 0),
                item(ReportItem.FieldTypeEnum.spinner, "t4", null, 2),
                item(ReportItem.FieldTypeEnum.radiobutton, "t5", "Nei", 1),
                connected,
                item(ReportItem.FieldTypeEnum.connected_spinner, "t9", null, 0));
        // The test expects the first checkpoint (value 1) to send cp_value yes with an empty
        // cause. It expects the second (value 2, cpIndex 1) to send the cause "cause2".
        List<Checkpoint> checkpoints = Arrays.asList(checkpoint("c1", 1, 0), checkpoint("c2", 2, 1));

        JSONObject body = JSON.parseObject(HSEQReportsUtils.getIANewJson(report, checkpoints, context, items));
        assertEquals("5", body.getString("uid"));
        assertEquals("Dock 3", body.getString("t1"));
        assertEquals("8", body.getString("t4"));
        assertEquals("32", body.getString("t5"));
        assertEquals("1", body.getString("t6"));
        assertEquals("12", body.getString("t12"));
        assertEquals("122", body.getString("t13"));
        assertEquals("", body.getString("t9"));
        // The report date in day.month.year form is sent as year-month-day: 03.02.2024 becomes
        // 2024-02-03.
        assertEquals("2024-02-03", body.getString("ia_date"));
        // With checkpoints the body carries status In Progress; the test below, without
        // checkpoints, expects Completed.
        assertEquals("In Progress", body.getString("status"));
        JSONArray cps = body.getJSONArray("checkpoints");
        assertEquals("yes", cps.getJSONObject(0).getString("cp_value"));
        assertEquals("", cps.getJSONObject(0).getString("cause"));
        assertEquals("cause2", cps.getJSONObject(1).getString("cause"));
    }

    @Test
    public void iaV2BodyWithoutCheckpointsIsJsonAndTextIsEscapedOnce() {
        Report report = new Report();
        report.setDate("03.02.2024");
        List<ReportItem> items = Arrays.asList(item(ReportItem.FieldTypeEnum.textfield, "t1", "Say \"hi\"\nC:\\tmp", 0));
        // the report server's parser
        JsonObject body = JsonParser.parseString(HSEQReportsUtils.getIANewJson(report, Arrays.<Checkpoint>asList(), context, items)).getAsJsonObject();
        // The newline becomes <Br/>, while the quote and backslash read back as typed, so each is
        // escaped exactly once.
        assertEquals("Say \"hi\"<Br/>C:\\tmp", body.get("t1").getAsString());
        assertEquals("Completed", body.get("status").getAsString());
        // An empty checkpoint list leaves the checkpoints key out rather than sending an empty
        // array.
        assertFalse(body.has("checkpoints"));
    }

    @Test
    public void iaV1BodyEscapesTypedTextWithOrWithoutCheckpoints() {
        IA ia = new IA();
        ia.setCompany("\"Nor\" AS");
        ia.setLocation("Pier \\ 4");
        ia.setParti("");
        ia.setConclusion("");
        ia.setDate("03.02.2024");
        // The company and location hold a quote and a backslash that must survive Gson parsing
        // unchanged.
        JsonObject body = JsonParser.parseString(HSEQReportsUtils.getIAJson(ia, Arrays.<Checkpoint>asList(), context)).getAsJsonObject();
        assertEquals("\"Nor\" AS", body.get("company").getAsString());
        assertEquals("Pier \\ 4", body.get("location").getAsString());
        assertFalse(body.has("checkpoints"));

        Checkpoint cp = checkpoint("c1", 2, 0);
        cp.setDesc("Rail \"loose\"\nfix");
        // Unlike text fields in the newer body, a checkpoint cause keeps its newline as a newline.
        body = JsonParser.parseString(HSEQReportsUtils.getIAJson(ia, Arrays.asList(cp), context)).getAsJsonObject();
        assertEquals("Rail \"loose\"\nfix", body.getAsJsonArray("checkpoints").get(0).getAsJsonObject().get("cause").getAsString());
    }

    @Test
    public void connectedLevelsHaveTitlesAndUnknownParentsNoChildren() {
        // Replaces the editor with one block holding only the connected field, so that t12 and t13
        // resolve through it.
        sph.putValue("HSEQEditor", "[{\"fields\":[" + CONNECTED + "]}]");
        sph.commit();
        // The second and third levels have no label of their own, and the test expects the
        // parent's label for both.
        assertEquals("Prosjekt", HSEQReportsUtils.getLableTitleByDbId(context, "t12", sph));
        assertEquals("Prosjekt", HSEQReportsUtils.getLableTitleByDbId(context, "t13", sph));
        // Given a parent option id, the list holds that option's children with no blank entry in
        // front.
        assertEquals(Arrays.asList("Havn", "Molle"), HSEQReportsUtils.getTitleList("t6", "1", sph));
        // An unknown parent id gives an empty list rather than a failure.
        assertTrue(HSEQReportsUtils.getTitleList("t6", "9", sph).isEmpty());
    }

    /**
     * Saves a risk row linked to the given SJA id. The sort value sets the order in which the body
     * lists the row.
     */
    private static void risk(int sjaId, int sort, String subtask, int riskValue) {
        Risk r = new Risk();
        r.setSja_id(sjaId);
        r.setSort(sort);
        r.setSubtask(subtask);
        r.setRiskValue(riskValue);
        r.setActionPerformed(1);
        r.save();
    }

    @Test
    public void qraBodyRenamesKeysAndListsStoredRisksInSortOrder() {
        SJA qra = new SJA();
        qra.setQRA();
        qra.setMainTask("Crane\nlift");
        qra.setIsTotal(1);
        qra.setDate("03.02.2024");
        // The SJA is saved first so that getId returns the id the risks link to.
        qra.save();
        risk(qra.getId(), 2, "Lower", 3);
        // Rows are stored out of sort order to show that the body orders them by sort.
        risk(qra.getId(), 1, "Hoist", 2);

        JSONObject body = JSON.parseObject(HSEQReportsUtils.getSJAJson(qra, context));
        // main_task is sent under the key comments, with its newline kept.
        assertEquals("Crane\nlift", body.getString("comments"));
        assertFalse(body.containsKey("main_task"));
        // isTotal 1 is sent as risk_acceptable Yes.
        assertEquals("Yes", body.getString("risk_acceptable"));
        assertEquals("2024-02-03", body.getString("qra_date"));
        JSONArray subtasks = body.getJSONArray("subtasks");
        assertEquals("Hoist", subtasks.getJSONObject(0).getString("process_step"));
        // Risk value 2 is expected as yellow, and 3 (the second row) as red.
        assertEquals("yellow", subtasks.getJSONObject(0).getString("risk_value"));
        assertEquals("Yes", subtasks.getJSONObject(0).getString("action_performed"));
        assertEquals("red", subtasks.getJSONObject(1).getString("risk_value"));
        // The row stored with sort 2 carries task_order 1, so the order follows the list position
        // rather than the sort value.
        assertEquals("1", subtasks.getJSONObject(1).getString("task_order"));
    }
}
