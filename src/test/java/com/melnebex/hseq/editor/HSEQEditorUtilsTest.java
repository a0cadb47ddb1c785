/*
 * Robolectric unit tests for the editor-definition helpers and timesheet lookups. The definitions
 * are JSON strings built by concatenation and saved before each test in shared preferences under
 * "HSEQEditor", "HSEQIAEditor" and "HSEQVariousEditor", with the language set to "no". The tests
 * check that labels follow the language and fall back to the first label, and that each tile
 * carries the right GDPR flag and type id. They also check field maps with a three-level dropdown,
 * fresh IA category lists, and time types filtered by kind. The timesheet lookups also read
 * columns t4 and t6 from the main editor definition.
 */
package com.melnebex.hseq.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.melnebex.editor.TimesheetUtils;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editor definitions as the server sends them, stored the way LoginActivity stores them. */
@RunWith(RobolectricTestRunner.class)
public class HSEQEditorUtilsTest {

    /**
     * Builds a two-entry label array, en_US first and nb_NO second. Values go in unescaped, so
     * they must contain no quotes or backslashes.
     */
    private static String labels(String en, String no) {
        return "[{\"language\":\"en_US\",\"value\":\"" + en + "\"},{\"language\":\"nb_NO\",\"value\":\"" + no + "\"}]";
    }

    /**
     * children is inserted inside brackets, so several children are passed as one comma-joined
     * string; null leaves the key out. For example, option("7","1","Fall","Fall",null) gives
     * {"id":"7","kind":"1","text":[...]} with no "children".
     */
    private static String option(String id, String kind, String en, String no, String children) {
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"text\":" + labels(en, no)
                + (children == null ? "" : ",\"children\":[" + children + "]") + "}";
    }

    // Tile 1 "Injury" with a plain dropdown t4 and a three-level dropdown t6 (t12, t13 below it);
    // tile 2 is GDPR-sensitive.
    static final String EDITOR = "[{\"id\":\"41\",\"gdpr\":\"0\",\"label\":" + labels("Injury", "Skade") + ",\"fields\":["
            + "{\"column\":\"t4\",\"type\":\"dropdown\",\"is_mandatory\":\"1\",\"label\":" + labels("Type", "Type") + ",\"options\":["
            + option("7", "1", "Fall", "Fall", null) + "," + option("8", "1", "Cut", "Kutt", null) + "]},"
            + "{\"column\":\"t6\",\"type\":\"dropdown3\",\"column2\":{\"column\":\"t12\"},\"column3\":{\"column\":\"t13\"},"
            + "\"label\":" + labels("Project", "Prosjekt") + ",\"label2\":" + labels("Site", "Sted") + ",\"label3\":" + labels("Area", "Omraade") + ",\"options\":["
            + option("1", "1", "North", "Nord", option("11", "1", "Harbour", "Havn", null) + ","
                    + option("12", "1", "Mill", "Molle", option("121", "1", "Roof", "Tak", null) + "," + option("122", "1", "Yard", "Gaard", null)))
            + "]}]},"
            + "{\"id\":\"42\",\"gdpr\":\"1\",\"label\":[{\"language\":\"en_US\",\"value\":\"Near miss\"}],\"fields\":[]}]";

    /**
     * One category, Safety, holds two IA types: 5 "Scaffold" (number checkpoints with value2
     * "1,2,3" and one Headline checkpoint 51) and 6 "Ladder". The top-level ia_types lists only 5,
     * and the fields hold column t8.
     */
    static final String IA_EDITOR = "{\"fields\":[{\"column\":\"t8\",\"label\":" + labels("Supervisor", "Leder") + "}],"
            + "\"categories\":[{\"label\":" + labels("Safety", "Sikkerhet") + ",\"ia_types\":["
            + "{\"id\":\"5\",\"label\":" + labels("Scaffold", "Stillas") + ",\"version_number\":\"2\","
            + "\"checkpoint_type\":{\"value\":\"number\",\"value2\":\"1,2,3\"},\"checkpoints\":["
            + "{\"id\":\"51\",\"kind\":\"Headline\",\"is_mandatory\":\"0\",\"text\":" + labels("Base", "Fot") + "}]},"
            + "{\"id\":\"6\",\"label\":" + labels("Ladder", "Stige") + ",\"checkpoint_type\":{\"value\":\"thumb\"},\"checkpoints\":[]}]}],"
            + "\"ia_types\":[{\"id\":\"5\",\"label\":" + labels("Scaffold", "Stillas") + "}]}";

    /**
     * The three time_type options have kinds "1", "4" and "2", which is what the timesheet tests
     * filter on.
     */
    static final String VARIOUS = "{\"fields\":[{\"field_mark\":\"time_type\",\"options\":["
            + option("1", "1", "Normal", "Normal", null) + "," + option("2", "4", "Travel", "Reise", null) + ","
            + option("3", "2", "Overtime", "Overtid", null) + "]}]}";

    private Context context;
    private SharedPreferencesHelper sph;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sph = new SharedPreferencesHelper(context);
        sph.putValue("HSEQEditor", EDITOR);
        sph.putValue("HSEQIAEditor", IA_EDITOR);
        sph.putValue("HSEQVariousEditor", VARIOUS);
        // With "no" set, the expected values below are the nb_NO labels.
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        sph.commit();
    }

    @Test
    public void titleFollowsLanguageAndFallsBackToFirstLabel() {
        // Tiles are counted from 1, so index 1 is tile 41 and gives "Skade".
        assertEquals("Skade", HSEQEditorUtils.getReportTitleByIndex(context, 1));
        // Tile 2 has no Norwegian label, tile 3 does not exist.
        assertEquals("Near miss", HSEQEditorUtils.getReportTitleByIndex(context, 2));
        assertEquals("", HSEQEditorUtils.getReportTitleByIndex(context, 3));
        // Tile 2 has gdpr "1" and tile 1 has "0", so the flags come out true and false.
        assertTrue(HSEQEditorUtils.getGDPR(context, 2));
        assertFalse(HSEQEditorUtils.getGDPR(context, 1));
    }

    @Test
    public void fieldMapGivesOptionsAndConnectedLevelsByColumn() {
        Report report = new Report();
        // Building the map for tile 1 also writes the tile's id "41" into the report. t4 then maps
        // the shown label "Kutt" back to its option id "8".
        Map<String, HSEQField> map = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), 1);
        assertEquals("41", report.getType_id());
        assertEquals("8", map.get("t4").getSelectedDBValue(context, "Kutt"));

        HSEQField t6 = map.get("t6");
        // The second level of t6 is stored in column t12 and labelled by label2s, "Sted" in
        // Norwegian.
        assertEquals("t12", t6.getColumn2().getColumn());
        assertEquals("Sted", HSEQEditorUtils.getLanguageLabelByLabels(context, t6.getLabel2s()).getValue());
        // North (index 1) > Mill (second level 2) > Yard (third level 2).
        ReportItem item = new ReportItem("", ReportItem.FieldTypeEnum.connected_spinner, "t6", true);
        item.setIndex(1);
        item.setIndex_second(2);
        item.setIndex_third(2);
        // With the three indexes set, the field definition and context turn them into Norwegian
        // labels of the chosen second- and third-level options.
        assertEquals("Molle", item.getSecondValue(t6, context));
        assertEquals("Gaard", item.getThirdValue(t6, context));
    }

    @Test
    public void iaCategoriesAreFreshEachCallAndCarryTheirTemplates() {
        // This overload reads the definition from preferences. The scaffold type also carries its
        // category's labels, its checkpoint type and its checkpoints.
        List<IACategory> categories = HSEQEditorUtils.getIACategoryList(sph);
        IAEditor scaffold = categories.get(0).getIaTypes().get(0);
        assertEquals("Sikkerhet", HSEQEditorUtils.getLanguageLabelByLabels(context, scaffold.getCategoryLabels()).getValue());
        assertEquals("1,2,3", scaffold.getCheckpointType().getValue2());
        assertEquals("Fot", HSEQEditorUtils.getLanguageLabelByLabels(context, scaffold.getCheckpoints().get(0).getTexts()).getValue());

        // The search removes templates from the list it holds; the next call starts from all.
        categories.get(0).getIaTypes().remove(0);
        // Removing a type from the returned list does not affect the next call, which parses again
        // and finds both types. The checklist helper returns 1 for this data.
        assertEquals(2, HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor")).get(0).getIaTypes().size());
        assertEquals(1, HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor")).size());
        // The fields map is keyed by column, so "t8" gives the Supervisor field and its Norwegian
        // label "Leder".
        assertEquals("Leder", HSEQEditorUtils.getLanguageLabelByLabels(context,
                HSEQEditorUtils.getIAEditorFieldsMap(sph, null).get("t8").getLabels()).getValue());
    }

    @Test
    public void timesheetTimeTypesAreFilteredByKind() {
        TimesheetItem item = new TimesheetItem();
        // A new item lists a blank first, then Normal (kind 1) and Overtid (kind 2), leaving out
        // Travel (kind 4). After setTypeOfWork(3), only the blank and "Reise" remain.
        assertEquals(Arrays.asList("", "Normal", "Overtid"), item.getTimeTypes(context));
        item.setTypeOfWork(3);
        assertEquals(Arrays.asList("", "Reise"), item.getTimeTypes(context));
    }

    @Test
    public void timesheetLookupsWithoutKindKeepEveryOptionAndChildlessParentsGiveNoTitles() {
        // Without a kind filter all three options remain; the size 4 matches the title list, which
        // puts a blank entry first.
        assertEquals(4, TimesheetUtils.getOptionList("time_type", sph).size());
        assertEquals(Arrays.asList("", "Normal", "Reise", "Overtid"), TimesheetUtils.getTitleList("time_type", sph));
        // Parent "1" in t6 is North, whose children come back in Norwegian. An unknown parent "9"
        // and the childless t4 option "7" both give empty lists.
        assertEquals(Arrays.asList("Havn", "Molle"), TimesheetUtils.getTitleList("t6", "1", sph));
        assertTrue(TimesheetUtils.getTitleList("t6", "9", sph).isEmpty());
        assertTrue(TimesheetUtils.getTitleList("t4", "7", sph).isEmpty());
    }
}
