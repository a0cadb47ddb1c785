/*
 * Robolectric tests that start a local ReportServer on a free port and point
 * AppConfiguration.BASE_DOMAIN at it. They then drive NetworkService and HttpsURLConnectionHelper
 * as the user whose id is stored through SharedPreferencesHelper. Results arrive through listener
 * callbacks on the main looper: each test collects them in a list, and await() runs the looper
 * until one arrives, so results are checked in call order. Server state is read back through
 * getStored and getUpload, and local saves through ActiveAndroid Select queries.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.models.setting.HRSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import reportserver.ReportServer;

/** NetworkService's requests against the report server stand-in, as the logged-in user 101. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    private ReportServer server;
    private Context context;
    /**
     * One NetworkService instance serves all tests; each test changes only the base URL it talks
     * to.
     */
    private final NetworkService net = NetworkService.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        // Port 0 lets the server choose a free port, read back by getPort for the base URL.
        server.start(0);
        AppConfiguration.BASE_DOMAIN = "http://localhost:" + server.getPort() + "/";
        context = RuntimeEnvironment.getApplication();
        // Every test starts as user 101, the uid the server's sample data and the uid assertions
        // expect.
        login("101");
    }

    @After
    public void tearDown() {
        // Each test builds a new server in setUp, so stored data does not carry over between
        // tests.
        server.stop();
    }

    private void login(String uid) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // A null uid removes the key through putValue; the tests use this for "nobody logged in".
        sph.putValue(SharedPreferencesHelper.USER_ID, uid);
        // Written out before the next request, which reads the user id from the same preferences.
        sph.commit();
    }

    /** Idles the main looper until a callback has put its result (or "error: ...") in box. */
    private static Object await(List<Object> box) throws InterruptedException {
        // Ten-second limit; the assertion below fails with "no callback" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (box.isEmpty()) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            // The sleep gives the request thread time to finish before queued callbacks are run.
            Thread.sleep(10);
            // Runs the tasks posted to the paused main looper, where the listeners are called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Taking the head off keeps the box usable for the next call in the same test.
        return box.remove(0);
    }

    private List<Document> documents(int page, Document filter) throws Exception {
        final List<Object> box = new ArrayList<>();
        net.getDocumentList(new NetworkService.OnDocumentListListener() {
            public void onSuccess(List<Document> list) { box.add(list); }
            public void onError(String error) { box.add("error: " + error); }
        }, context, page, filter);
        // An error string in the box makes this cast fail with ClassCastException, so errors still
        // fail the test.
        @SuppressWarnings("unchecked") List<Document> list = (List<Document>) await(box);
        return list;
    }

    /**
     * Joins the ids with spaces, so a whole result order can be asserted as one string.
     */
    private static String ids(List<Document> list) {
        StringBuilder s = new StringBuilder();
        for (Document d : list) {
            s.append(d.getId()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void documentsAreFilteredAndPagedAndShaListed() throws Exception {
        // An empty filter returns the three sample documents on page 0; page 1 is empty.
        List<Document> all = documents(0, new Document());
        assertEquals("201 202 203", ids(all));
        assertEquals("Safety handbook", all.get(0).getTitle());
        assertEquals("2", all.get(1).getDocument_type());
        assertEquals(0, documents(1, new Document()).size());

        Document filter = new Document();
        filter.setCategory("1");
        // Filters add up: category 1 leaves 201 and 202, and the title "FIRE" then narrows the
        // result to 202.
        assertEquals("201 202", ids(documents(0, filter)));
        filter.setTitle("FIRE");
        assertEquals("202", ids(documents(0, filter)));

        final List<Object> box = new ArrayList<>();
        net.getSHAList(new NetworkService.OnSHAListListener() {
            public void onSuccess(List<SHA> list) { box.add(list); }
            public void onError(String error) { box.add("error: " + error); }
        }, context, 0);
        @SuppressWarnings("unchecked") List<SHA> sha = (List<SHA>) await(box);
        assertEquals(2, sha.size());
        assertEquals("P-17", sha.get(0).getProject_reference());
        assertTrue(sha.get(0).isStar());
        assertEquals("2024-04-15", sha.get(1).getSha_date());
    }

    private List<Broadcasting> broadcastings() throws Exception {
        final List<Object> box = new ArrayList<>();
        net.getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            public void onSuccess(List<Broadcasting> list) { box.add(list); }
            public void onError(String error) { box.add("error: " + error); }
        }, context, 0, 100);
        @SuppressWarnings("unchecked") List<Broadcasting> list = (List<Broadcasting>) await(box);
        return list;
    }

    @Test
    public void readMarksChangeTheUnreadBroadcastingsOfThatUserOnly() throws Exception {
        List<Broadcasting> list = broadcastings();
        assertEquals(2, list.size());
        assertEquals("Site closed Friday", list.get(0).getTitle());
        assertEquals("no", list.get(0).getHas_read());

        final List<Object> box = new ArrayList<>();
        // The read call reuses the document list listener type; only success or failure matters
        // here.
        net.setBroadcastingRead(new NetworkService.OnDocumentListListener() {
            public void onSuccess(List<Document> l) { box.add("read"); }
            public void onError(String error) { box.add("error: " + error); }
        }, context, "701");
        assertEquals("read", await(box));
        list = broadcastings();
        assertEquals("yes", list.get(0).getHas_read());
        assertEquals("no", list.get(1).getHas_read());

        // Read marks are stored per user, so user 102 still sees 701 as unread.
        login("102");
        assertEquals("no", broadcastings().get(0).getHas_read());
        // nobody logged in: the server refuses
        login(null);
        net.setBroadcastingRead(new NetworkService.OnDocumentListListener() {
            public void onSuccess(List<Document> l) { box.add("read"); }
            public void onError(String error) { box.add("error: " + error); }
        }, context, "702");
        // The same box is reused; await has already taken out every earlier entry.
        assertEquals("error: unknown uid", await(box));
    }

    @Test
    public void newsAndGalleryAreSavedAndReadIsTracked() throws Exception {
        final List<Object> box = new ArrayList<>();
        NetworkService.OnEventsDownloadedListener listener = new NetworkService.OnEventsDownloadedListener() {
            public void onSuccess(List<Event> events) { box.add(events); }
            public void onError(String error) { box.add("error: " + error); }
        };
        // With no modify date, both sample news items come back and are saved locally.
        net.downloadEvents(null, Integer.MAX_VALUE, listener, context);
        assertEquals(2, ((List<?>) await(box)).size());
        // Ordered by modifyDate, so index 0 is the older item.
        List<Event> saved = new Select().from(Event.class).orderBy("modifyDate").execute();
        assertEquals(2, saved.size());
        Event first = saved.get(0);
        assertEquals("New site opens", first.getTitle("en"));
        assertEquals("501", first.photogalleryId);
        // The saved photo address is the full URL on the local server.
        assertEquals(AppConfiguration.BASE_DOMAIN + "files/news401.png", first.photoDevice);

        // only the news modified after the first; saved again as the same row
        net.downloadEvents(first.modifyDate, Integer.MAX_VALUE, listener, context);
        @SuppressWarnings("unchecked") List<Event> newer = (List<Event>) await(box);
        assertEquals(1, newer.size());
        assertEquals("Safety week", newer.get(0).getTitle("en"));
        assertEquals(2, new Select().from(Event.class).execute().size());

        // The tracking callback takes no result, so the test pushes its own marker.
        net.trackNewsRead(context, first.eventId, () -> box.add("tracked"));
        assertEquals("tracked", await(box));

        NetworkService.OnPhotogalleryDownloadedListener gallery = new NetworkService.OnPhotogalleryDownloadedListener() {
            public void onSuccess(String id) { box.add(id); }
            public void onError(String error) { box.add("error: " + error); }
        };
        net.downloadPhotogallery(gallery, context, "501");
        assertEquals("501", await(box));
        // The same gallery is downloaded twice; the count below must still be 2, with no
        // duplicates.
        net.downloadPhotogallery(gallery, context, "501");
        assertEquals("501", await(box));
        // Newest first, so index 0 is the photo with the later creation time.
        List<Photo> photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", "501").execute();
        assertEquals(2, photos.size());
        assertEquals("The crane", photos.get(0).title);
        assertEquals(new Date(1713950000000L), photos.get(0).creationDate);
        assertEquals(AppConfiguration.BASE_DOMAIN + "files/news401.png", photos.get(1).originalUrl);
        // An unknown gallery id reports an error that names it.
        net.downloadPhotogallery(gallery, context, "999");
        assertEquals("error: no photogallery 999", await(box));
    }

    /**
     * Upload and delete share one listener, so the CheckReturn of either success lands in the box.
     */
    private Object sendCheck(Check check, CheckItem item, boolean delete) throws Exception {
        final List<Object> box = new ArrayList<>();
        NetworkService.OnCheckListener listener = new NetworkService.OnCheckListener() {
            public void onUploadSuccess(CheckReturn result) { box.add(result); }
            public void onError(String message) { box.add("error: " + message); }
            public void onDeleteSuccess(CheckReturn result) { box.add(result); }
        };
        if (delete) {
            net.deleteCheck(check, item, listener, context);
        } else {
            net.uploadCheck(check, item, listener, context);
        }
        return await(box);
    }

    @Test
    public void checkInThenOutThenDeleteOnTheServer() throws Exception {
        Check check = new Check();
        check.setProject_reference("1");
        check.setConstruction_site("99");
        check.setName("Kari Nordmann");
        CheckItem item = new CheckItem();
        // Construction site 99 is unknown to the server, so the upload is refused and nothing is
        // stored.
        assertEquals("error: unknown construction site 99", sendCheck(check, item, false));

        check.setConstruction_site("11");
        // A check without an id is a check-in: the server creates the check and an in/out entry
        // with only a check-in time.
        CheckReturn in = (CheckReturn) sendCheck(check, item, false);
        assertNotNull(in.getCheck_in());
        assertNull(in.getCheck_out());
        // getStored returns the server's live JSON, so later asserts on stored see the check-out
        // and the delete.
        JsonObject stored = server.getStored("check").get(0).getAsJsonObject();
        assertEquals(in.getId(), stored.get("id").getAsString());
        assertEquals("Kari Nordmann", stored.get("name").getAsString());
        assertEquals("in", stored.get("status").getAsString());

        check.setId(in.getId());
        // The check id with an item lacking an id is a second check-in, which the server refuses.
        assertEquals("error: already checked in", sendCheck(check, new CheckItem(), false));
        // Giving the item the in/out id turns the same upload into the check-out of that entry.
        item.setId(in.getInout_id());
        CheckReturn out = (CheckReturn) sendCheck(check, item, false);
        assertEquals(in.getInout_id(), out.getInout_id());
        assertNotNull(out.getCheck_out());
        assertEquals("out", stored.get("status").getAsString());

        CheckReturn deleted = (CheckReturn) sendCheck(check, item, true);
        assertEquals(in.getInout_id(), deleted.getInout_id());
        // The delete removes the in/out entry but keeps the check, so one check with no entries
        // remains.
        assertEquals(0, stored.getAsJsonArray("inouts").size());
        assertEquals(1, server.getStored("check").size());
    }

    @Test
    public void pushSettingAndFileUploadNeedAKnownUser() throws Exception {
        final List<Object> box = new ArrayList<>();
        NetworkService.OnSettingListener listener = new NetworkService.OnSettingListener() {
            public void onSuccess(HRSetting setting) { box.add(setting); }
            public void onError(String error) { box.add("error: " + error); }
        };
        net.sendCustomerInfo(listener, context, "player-1", "Push", "");
        assertTrue(await(box) instanceof HRSetting);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        List<String[]> params = new ArrayList<>();
        // The uid is read from the preferences now, so it carries user 101.
        params.add(new String[]{"uid", AppConfiguration.getUserId(context)});
        params.add(new String[]{"report", "sja"});
        String answer = new HttpsURLConnectionHelper().uploadFile(png, "sign_5.png", params, "filename");
        // The server answers with the size it received; six bytes were sent.
        assertTrue(answer, answer.contains("\"size\":6"));
        assertArrayEquals(png, server.getUpload("sign_5.png"));
        assertEquals("sja", server.getStored("upload").get(0).getAsJsonObject().get("report").getAsString());

        // With no user stored, both the setting request and the upload are refused, and no file is
        // kept.
        login(null);
        net.sendCustomerInfo(listener, context, "player-1", "Push", "player-0_101");
        assertEquals("error: unknown uid", await(box));
        // Read again after logout, so the upload carries whatever uid is stored now.
        params.set(0, new String[]{"uid", AppConfiguration.getUserId(context)});
        assertTrue(new HttpsURLConnectionHelper().uploadFile(png, "sign_6.png", params, "filename").contains("unknown uid"));
        assertNull(server.getUpload("sign_6.png"));
    }

    @Test
    public void sjaAndQraBodiesAreStoredByTheServerAsTheOfflineUploadSendsThem() throws Exception {
        // Runs once as SJA and once as QRA. setQRA decides the endpoint, the server collection and
        // the subtask field that is checked.
        for (boolean qra : new boolean[]{false, true}) {
            SJA sja = new SJA();
            if (qra) sja.setQRA();
            sja.setMainTask("Crane lift");
            sja.setDate("03.02.2024");
            sja.save();
            Risk risk = new Risk();
            // The risk is linked by the SJA's id, which exists only after save().
            risk.setSja_id(sja.getId());
            risk.setSubtask("Hoist");
            risk.save();
            // Posts the JSON body built by getSJAJson straight to the add_sja or add_qra endpoint.
            String result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                    + "sja/api/index.php?do=" + (qra ? "add_qra" : "add_sja"), HSEQReportsUtils.getSJAJson(sja, context));
            JsonObject stored = server.getStored(qra ? "qra" : "sja").get(0).getAsJsonObject();
            // The id is the text between the answer's last ':' and its final character: a reply
            // ending in ":12}" gives "12".
            assertEquals(result.substring(result.lastIndexOf(':') + 1, result.length() - 1), stored.get("id").getAsString());
            assertEquals("Hoist", stored.getAsJsonArray("subtasks").get(0).getAsJsonObject().get(qra ? "process_step" : "title").getAsString());
            // The body carries the uid stored in setUp, 101.
            assertEquals("101", stored.get("uid").getAsString());
        }
    }
}
