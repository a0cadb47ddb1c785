/*
 * Robolectric tests of the documents (INFOPAGES) and SHA lists. Each runs against its own
 * ReportServer, loaded from a temp copy of the default data with 22 extra category-2 documents.
 * Every test logs in as demo through StartApp, opens a module, and waits for the asynchronous list
 * load. pullUp scrolls to the end and drags the refresh layout upward to ask for the next page.
 * The tests cover paging from 20 rows to 25, filtering by category, opening a document or an SHA
 * entry, and a failed page load that succeeds when asked again.
 */
package com.melnebex.hseq.document;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.sha.SHAActivity;
import com.melnebex.hseq.sha.SHAMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import no.melnebex.utils.AppConfiguration;
import reportserver.ReportServer;

import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentAndSHATest {

    /**
     * One server per test: started in setUp and stopped in tearDown, so tests never share stored
     * state.
     */
    private ReportServer server;

    /** The server's data with 22 more documents of category 2: 25 in all, 2 of category 1. */
    @Before
    public void setUp() throws Exception {
        // The default data file is read as UTF-8 JSON so documents can be appended before the
        // server sees it.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(ReportServer.DEFAULT_DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray documents = data.getAsJsonArray("documents");
        // Adds ids 401 to 422 titled "Notice 1" to "Notice 22", all with category and
        // document_type "2".
        for (int i = 1; i <= 22; i++) {
            JsonObject d = new JsonObject();
            d.addProperty("id", String.valueOf(400 + i));
            d.addProperty("title", "Notice " + i);
            d.addProperty("content", "Notice text " + i);
            d.addProperty("category", "2");
            d.addProperty("document_type", "2");
            documents.add(d);
        }
        // The modified data goes to a temp file deleted when the JVM exits; the server is built
        // from that file's path.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = new ReportServer(file.getPath());
        // The port is not fixed; it is read back from the server after start(0) and used in the
        // base domain below.
        server.start(0);
        // The app takes its server address from this property, so it must be set before any test
        // logs in.
        System.setProperty("hseq.baseDomain", "http://localhost:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in as demo from the launcher and opens the side menu module with that id. */
    private static Fragment openModule(String id) {
        // Returns the plain Fragment; each test checks the concrete type itself.
        return StartApp.openModule(StartApp.loginDemo(), id, Fragment.class);
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }

    /** Scrolls the list to its end and pulls the refresh layout up, as a finger would. */
    private static void pullUp(ListView list, View refresh) {
        // Selecting the last row and waiting until the list cannot scroll further down makes sure
        // the drag starts at the list's end.
        list.setSelection(list.getAdapter().getCount() - 1);
        idleUntil(() -> !list.canScrollVertically(1));
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // One gesture: down at y 300, then moves to 250 and 0, then up at -200, 50 ms apart and
        // all sharing downTime t. That is a 500 px upward drag through the middle of the refresh
        // view.
        int[] ys = {300, 250, 0, -200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Each event is recycled after dispatch, since obtain takes it from a shared pool.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0);
            refresh.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void documentsListPagedFilteredByCategoryAndOpenADocument() {
        Fragment fragment = openModule("INFOPAGES");
        assertTrue(fragment instanceof DocumentMainFragment);
        View view = fragment.getView();
        final ListView list = (ListView) view.findViewById(R.id.lv_checks);
        // The first page holds 20 rows: the 3 original documents first, then Notices 1 to 17, so
        // row 19 is "Notice 17".
        idleUntil(() -> list.getAdapter().getCount() == 20);
        assertEquals("Safety handbook", title(list, 0));
        assertEquals("Notice 17", title(list, 19));

        pullUp(list, view.findViewById(R.id.srl_refresh));
        // The second page adds Notices 18 to 22, for 25 rows with "Notice 22" last at index 24.
        idleUntil(() -> list.getAdapter().getCount() == 25);
        assertEquals("Notice 22", title(list, 24));

        view.findViewById(R.id.ib_filter).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_filter).getVisibility());
        RadioGroup categories = (RadioGroup) view.findViewById(R.id.rg_category);
        RadioButton procedures = null;
        // The category button is found by its text; if no "Procedures" button exists, procedures
        // stays null and performClick throws.
        for (int i = 0; i < categories.getChildCount(); i++) {
            View child = categories.getChildAt(i);
            if (child instanceof RadioButton && "Procedures".equals(((RadioButton) child).getText().toString())) {
                procedures = (RadioButton) child;
            }
        }
        procedures.performClick();
        // Category 1 has 2 documents in this data, so the filtered list shrinks to 2 rows.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Fire drill procedure", title(list, 1));

        // Clicking the row opens DocumentActivity with documentId "202"; its subtitle joins the
        // category name and the type name with " - ".
        list.getAdapter().getView(1, null, list).performClick();
        Activity document = StartApp.open(StartApp.lastStarted());
        assertTrue(document instanceof DocumentActivity);
        assertEquals("202", document.getIntent().getStringExtra("documentId"));
        assertEquals("Fire drill procedure", ((TextView) document.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Procedures - Procedure", ((TextView) document.findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals("Meet at the gate.", ((TextView) document.findViewById(R.id.tv_content)).getText().toString().trim());
    }

    @Test
    public void shaListShowsTheServersEntriesAndOpensOne() {
        Fragment fragment = openModule("SHA");
        assertTrue(fragment instanceof SHAMainFragment);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.lv_checks);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // The second SHA row shows the title and date asserted here; clicking it passes shaid
        // "302", and the detail title shows only "P-18".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("P-18(Nordic Build - Bergen Crane)", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2024-04-15", ((TextView) row.findViewById(R.id.tv_subtitle)).getText().toString());

        row.performClick();
        Activity sha = StartApp.open(StartApp.lastStarted());
        assertTrue(sha instanceof SHAActivity);
        assertEquals("302", sha.getIntent().getStringExtra("shaid"));
        assertEquals("P-18", ((TextView) sha.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aLoadMoreThatFailsIsAskedForAgain() {
        View view = openModule("INFOPAGES").getView();
        final ListView list = (ListView) view.findViewById(R.id.lv_checks);
        idleUntil(() -> list.getAdapter().getCount() == 20);

        // This local name shadows the server field and holds the working base domain, so it can be
        // put back afterwards.
        String server = AppConfiguration.BASE_DOMAIN;
        AppConfiguration.BASE_DOMAIN = "http://localhost:1/"; // nothing listens there
        try {
            pullUp(list, view.findViewById(R.id.srl_refresh));
            // tv_nodata becoming visible is how the failed page load shows up in this test; the
            // finally block restores the address even if the wait fails.
            idleUntil(() -> view.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        } finally {
            AppConfiguration.BASE_DOMAIN = server;
        }
        pullUp(list, view.findViewById(R.id.srl_refresh));
        idleUntil(() -> list.getAdapter().getCount() == 25);
        // After the retry the list has 25 rows and index 20 is "Notice 18", the 21st item, so the
        // failed attempt left no gap and no duplicates.
        assertEquals("Notice 18", title(list, 20));
    }
}
