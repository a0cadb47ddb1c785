/*
 * Robolectric tests drive the news and broadcasting screens against the report server that
 * StartApp.WithServer provides as `server`. The first test logs in as demo and opens the NEWS
 * list. It then opens one item's details, waits for the read mark to reach the server, and follows
 * it into the photo gallery and a full-screen image. The second test feeds the application's
 * notification handler a Broadcasting push and checks the screen it opens, the server's read
 * marks, and the app's own list. serverMarks reads the server's stored users by reflection, so
 * assertions can check what the app actually reported.
 */
package com.melnebex.hseq;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.news.NewsGalleryActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.hseq.fairwind.StartApp;
import reportserver.ReportServer;

import static no.melnebex.hseq.fairwind.StartApp.idleUntil;
import static no.melnebex.hseq.fairwind.StartApp.lastStarted;
import static no.melnebex.hseq.fairwind.StartApp.loginDemo;
import static no.melnebex.hseq.fairwind.StartApp.open;
import static no.melnebex.hseq.fairwind.StartApp.openModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends StartApp.WithServer {

    /** The ids the server has recorded under that key ("readEvents", ...) for user uid. */
    private List<String> serverMarks(String uid, String key) throws Exception {
        // Reflection reaches ReportServer's private "data" field, expected to be a JsonObject with
        // a "users" array; renaming that field or changing its type breaks every check built on
        // this helper.
        Field f = ReportServer.class.getDeclaredField("data");
        f.setAccessible(true);
        List<String> ids = new ArrayList<>();
        // The walk over the users runs while holding the server object's monitor, so it cannot
        // interleave with other code that synchronizes on that same instance.
        synchronized (server) {
            for (JsonElement e : ((JsonObject) f.get(server)).getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                // A user counts only if its uid matches and it has the key at all; a user without
                // the key adds nothing, so an empty result means "no marks", not an error. If
                // several users shared the uid, their ids would be concatenated.
                if (user.get("uid").getAsString().equals(uid) && user.has(key)) {
                    for (JsonElement id : user.getAsJsonArray(key)) ids.add(id.getAsString());
                }
            }
        }
        return ids;
    }

    /**
     * The view must be a TextView; a missing id gives null from findViewById and then a
     * NullPointerException on getText.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newsFromTheMenuOpensDetailsMarkedReadAndTheGalleryPhotoFullScreen() throws Exception {
        final Activity master = loginDemo();
        final ListView news = (ListView) openModule(master, "NEWS", NewsFragment.class).getView().findViewById(R.id.listView);
        // The list fills asynchronously, so the wait covers both the adapter being attached and
        // its reaching two rows; the Select then checks both events were also saved locally.
        idleUntil(() -> news.getAdapter() != null && news.getAdapter().getCount() == 2);
        assertEquals(2, new Select().from(Event.class).execute().size());
        // newest start date first
        View row = news.getAdapter().getView(1, null, news);
        assertEquals("New site opens", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The led view being visible marks this item as unread before it is opened.
        assertEquals(View.VISIBLE, row.findViewById(R.id.led).getVisibility());
        assertEquals("Safety week", ((TextView) news.getAdapter().getView(0, null, news).findViewById(R.id.title)).getText().toString());

        // lastStarted returns the intent this click launched; open then turns that intent into a
        // running activity.
        news.performItemClick(row, 1, 1);
        Intent toDetails = lastStarted();
        assertEquals(NewsDetailsActivity.class.getName(), toDetails.getComponent().getClassName());
        Activity details = open(toDetails);
        assertEquals("New site opens", text(details, R.id.title));
        assertEquals("<p>The Fjord site opens on Monday.</p>", text(details, R.id.content));
        // The test takes sent == 1 as the point after which the read mark is on the server;
        // checking readEvents any earlier could race the upload.
        idleUntil(() -> new Select().from(Event.class).where("eventId = ?", "401").<Event>executeSingle().sent == 1);
        assertEquals(1, new Select().from(Event.class).where("eventId = ?", "401").<Event>executeSingle().read);
        // List.of equality needs exactly one mark for user 101, so a second report of event 401
        // would also fail here.
        assertEquals(List.of("401"), serverMarks("101", "readEvents"));

        details.findViewById(R.id.buttonGallery).performClick();
        final Activity gallery = open(lastStarted());
        assertTrue(gallery instanceof NewsGalleryActivity);
        // The gallery's navbar carries the title of the news item it was opened from.
        assertEquals("New site opens", text(gallery, R.id.navbarTitle));
        final GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("The crane", ((TextView) cell.findViewById(R.id.title)).getText().toString());

        grid.performItemClick(cell, 0, 0);
        final Activity full = open(lastStarted());
        assertTrue(full instanceof ImageFullScreenActivity);
        assertEquals("The crane", text(full, R.id.formName));
        // The image arrives asynchronously; once it is visible, the progress view is expected to
        // be gone.
        idleUntil(() -> full.findViewById(R.id.image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, full.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void anOpenedBroadcastingPushShowsItAndTheServerNoLongerCountsItUnread() throws Exception {
        loginDemo();
        Application app = (Application) RuntimeEnvironment.getApplication();
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // The payload's only inputs are module "Broadcasting" and reportId "702"; the assertions
        // below expect them to route to BroadcastingActivity showing report 702.
        result.notification.payload.additionalData = new JSONObject("{\"module\":\"Broadcasting\",\"reportId\":\"702\"}");
        // The handler is an inner class, so it is created through the application instance it
        // belongs to.
        app.new NotificationOpenedHandler().notificationOpened(result);

        Intent intent = lastStarted();
        assertEquals(BroadcastingActivity.class.getName(), intent.getComponent().getClassName());
        final Activity screen = open(intent);
        // The title is filled after a load, so the test waits for any text before comparing.
        idleUntil(() -> text(screen, R.id.title).length() > 0);
        assertEquals("New helmets", text(screen, R.id.title));
        assertEquals("Pick up your new helmet at the office.", text(screen, R.id.content).trim());

        // idleUntil's lambda cannot throw checked exceptions, so a reflection failure from
        // serverMarks is rethrown as an AssertionError and fails the test.
        idleUntil(() -> {
            try {
                return serverMarks("101", "readBroadcastings").contains("702");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final List<Broadcasting> list = new ArrayList<>();
        // The service call is made directly, with the arguments 0 and 100; onError turns any
        // network failure into an assertion failure on whatever thread runs the callback.
        NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            public void onSuccess(List<Broadcasting> l) { list.addAll(l); }
            public void onError(String error) { throw new AssertionError(error); }
        }, screen, 0, 100);
        idleUntil(() -> !list.isEmpty());
        // The entry at index 1 is the one expected to be reported as read now.
        assertEquals("yes", list.get(1).getHas_read());
    }
}
