/*
 * Robolectric tests of the check-in module against the server from StartApp.WithServer. Before
 * each test the demo user logs in and the CHECK list is opened. newCheck then starts a check
 * through the add button and fills its header, tap presses a button in a list row, and back
 * returns to the list and reads its first entry. Each step compares the rows in the app with the
 * record the server stored under "check". The tests cover two in/out cycles followed by deleting
 * both entries, a refused second check-in, and a header typed by hand when
 * CHECK_CONNECTED_DROPDOWN is off.
 */
package com.melnebex.hseq.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.utils.AppConfiguration;

import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckTest extends StartApp.WithServer {

    /**
     * Both fields are set again by setUp before every test, so no test sees another's screens.
     */
    private Activity master;
    private CheckMainFragment checks;

    @Before
    public void setUp() throws Exception {
        master = StartApp.loginDemo();
        checks = StartApp.openModule(master, "CHECK", CheckMainFragment.class);
    }

    /**
     * Set when a CheckActivity is started; back hands this same request to StartApp.back so master
     * receives the result.
     */
    private ShadowActivity.IntentForResult started;

    /** A new check from the list's add button, on project P-17 Fjord, site Fjord quay, builder Nordic Build. */
    private CheckActivity newCheck() {
        checks.getView().findViewById(R.id.buttonAdd).performClick();
        // The add button starts CheckActivity for a result; taking that request here lets the test
        // build the activity with the exact intent and later answer it.
        started = shadowOf(master).getNextStartedActivityForResult();
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, started.intent).setup().get();
        ((EditText) check.findViewById(R.id.editTextOrganizationNumber)).setText("987654321");
        // The spinners are set in the order reference, site, builder, each to position 1. The
        // looper is drained after every selection, so any work a selection posts runs before the
        // next spinner changes; the server later stores "1", "11" and "111" for these picks.
        for (int id : new int[] {R.id.spinner_ref, R.id.spinner_site, R.id.spinner_builder}) {
            ((Spinner) check.findViewById(id)).setSelection(1);
            idleUntil(() -> true);
        }
        return check;
    }

    /**
     * A fresh row view comes from the adapter for that position, and the click goes to the button
     * inside it, so the adapter's handler acts on that row.
     */
    private static void tap(CheckActivity check, int row, int button) {
        ListView lv = (ListView) check.findViewById(R.id.lv_check);
        lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
    }

    private static CheckItem item(CheckActivity check, int row) {
        return (CheckItem) ((ListView) check.findViewById(R.id.lv_check)).getAdapter().getItem(row);
    }

    /**
     * After the back button, StartApp.back delivers the result to master. The list's first entry
     * is then taken to be the check just closed.
     */
    private CheckList back(CheckActivity check) {
        check.findViewById(R.id.buttonBack).performClick();
        StartApp.back(master, started, check);
        ListView list = (ListView) checks.getView().findViewById(R.id.listView);
        return (CheckList) list.getAdapter().getItem(0);
    }

    /**
     * Reads the first check saved on the server; these tests create only one, which the second
     * test asserts with a size of 1.
     */
    private JsonObject stored() {
        return server.getStored("check").get(0).getAsJsonObject();
    }

    @Test
    public void checkInAndOutOfASiteTwiceThenDeleteBothEntries() {
        CheckActivity check = newCheck();
        tap(check, 0, R.id.bt_check);
        // The first tap on row 0 checks in. Once row 0 has a check-in time, the dialog and the
        // server record are checked: uid 101, the three spinner ids, and status "in".
        idleUntil(() -> item(check, 0).getCheck_in() != null);
        assertEquals(check.getString(R.string.check_checkin_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("101", stored().get("uid").getAsString());
        assertEquals("1", stored().get("project_reference").getAsString());
        assertEquals("11", stored().get("construction_site").getAsString());
        assertEquals("111", stored().get("builder").getAsString());
        assertEquals("in", stored().get("status").getAsString());

        // The second tap checks out. The finished pair moves to row 1 as the list grows to 2, and
        // its check-out time must equal the one in the server's first inouts entry.
        tap(check, 0, R.id.bt_check);
        idleUntil(() -> ((ListView) check.findViewById(R.id.lv_check)).getAdapter().getCount() == 2);
        assertEquals("out", stored().get("status").getAsString());
        CheckItem entry = item(check, 1);
        assertEquals(stored().getAsJsonArray("inouts").get(0).getAsJsonObject().get("check_out").getAsString(), entry.getCheck_out());

        tap(check, 0, R.id.bt_check);
        idleUntil(() -> item(check, 0).getCheck_in() != null);
        tap(check, 0, R.id.bt_check);
        idleUntil(() -> ((ListView) check.findViewById(R.id.lv_check)).getAdapter().getCount() == 3);
        // After a second in/out cycle the list has 3 rows, and the first finished pair has moved
        // down to row 2; the comparison relies on CheckItem's equals.
        assertEquals(entry, item(check, 2));

        // the older entry first; each delete adds a blank row on top, so the newer one is then row 2
        check.findViewById(R.id.buttonEdit).performClick();
        // left is the number of server inouts expected after each delete: 1 after the first, 0
        // after the second. The negative button is the one that confirms the deletion, and the
        // wait also needs the dialog closed before the next tap.
        for (int left : new int[] {1, 0}) {
            tap(check, 2, R.id.bt_delete);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleUntil(() -> stored().getAsJsonArray("inouts").size() == left && !ShadowDialog.getLatestDialog().isShowing());
        }
        // Once both are deleted, none of the three rows carries a check-in time.
        for (int row = 0; row < 3; row++) {
            assertEquals(null, item(check, row).getCheck_in());
        }

        // Back on the list, the entry keeps the server's id and status "out" but has no inouts
        // left.
        CheckList kept = back(check);
        assertEquals(stored().get("id").getAsString(), kept.getCheck().getId());
        assertEquals("out", kept.getCheck().getStatus());
        assertEquals(0, kept.getInouts().size());
    }

    @Test
    public void aSecondCheckInWhileCheckedInIsRefusedWithTheSite() {
        CheckActivity first = newCheck();
        tap(first, 0, R.id.bt_check);
        idleUntil(() -> item(first, 0).getCheck_in() != null);
        assertEquals("in", back(first).getCheck().getStatus());

        CheckActivity second = newCheck();
        tap(second, 0, R.id.bt_check);
        // The refusal names the project by replacing "%@" in the string resource with "P-17
        // Fjord". Row 0 stays without a check-in, and the server still holds only the first check.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.check_cannot_checkin).replace("%@", "P-17 Fjord"), shadowOf(refused).getMessage());
        assertTrue(item(second, 0).getCheck_in() == null);
        assertEquals(1, server.getStored("check").size());
    }

    @Test
    public void withoutTheConnectedDropdownsTheTypedHeaderIsCheckedIn() {
        // The flag is static, so the finally block restores true; otherwise later tests in the
        // same JVM would run without the dropdowns.
        AppConfiguration.CHECK_CONNECTED_DROPDOWN = false;
        try {
            checks.getView().findViewById(R.id.buttonAdd).performClick();
            started = shadowOf(master).getNextStartedActivityForResult();
            CheckActivity check = Robolectric.buildActivity(CheckActivity.class, started.intent).setup().get();
            ((EditText) check.findViewById(R.id.editTextEmployer)).setText("Fjord Bygg AS");
            ((EditText) check.findViewById(R.id.editTextOrganizationNumber)).setText("987654321");
            ((EditText) check.findViewById(R.id.editTextSite)).setText("11"); // the site's number
            ((EditText) check.findViewById(R.id.editTextBuilder)).setText("Nordic Build");
            // No spinner is touched here; the server is expected to store the typed site "11" and
            // builder "Nordic Build" as they were entered.
            tap(check, 0, R.id.bt_check);
            idleUntil(() -> item(check, 0).getCheck_in() != null);
            assertEquals("11", stored().get("construction_site").getAsString());
            assertEquals("Nordic Build", stored().get("builder").getAsString());
            assertEquals("in", stored().get("status").getAsString());
        } finally {
            AppConfiguration.CHECK_CONNECTED_DROPDOWN = true;
        }
    }
}
