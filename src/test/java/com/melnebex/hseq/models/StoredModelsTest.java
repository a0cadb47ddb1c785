package com.melnebex.hseq.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The models' storage as the screens use it, on the databases HSEQApplication opens. */
@RunWith(RobolectricTestRunner.class)
public class StoredModelsTest {

    private static Risk risk(int sjaId, int sort, String desc) {
        Risk r = new Risk();
        r.setSja_id(sjaId);
        r.setSort(sort);
        r.setSubtask("Lift");
        r.setDesc(desc);
        r.setRiskValue(1);
        r.save();
        return r;
    }

    @Test
    public void risksOfOneSjaAreReadBackSortedThenUpdatedAndDeleted() {
        Risk second = risk(7, 2, "falling 'load'");
        risk(8, 0, "other SJA");
        Risk first = risk(7, 1, "crush");
        assertTrue(first.getId() > second.getId());

        List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(7);
        assertEquals(2, risks.size());
        assertEquals("crush", risks.get(0).getDesc());
        assertEquals("falling 'load'", risks.get(1).getDesc());
        assertTrue(risks.get(1).isFinished());

        // a loaded risk updates its row; riskValue 3 without actions is no longer finished
        Risk loaded = risks.get(1);
        loaded.setRiskValue(3);
        loaded.save();
        risks = Entity.query(Risk.class).executeOrderBySort(7);
        assertEquals(2, risks.size());
        assertFalse(risks.get(1).isFinished());

        // the copy path: transient again, so save inserts a new row with a new id
        loaded.setTransient(true);
        int copyId = loaded.save();
        assertTrue(copyId > first.getId());
        assertEquals(3, Entity.query(Risk.class).executeOrderBySort(7).size());

        risks.get(0).delete();
        risks = Entity.query(Risk.class).where(Query.and(Query.eql("sja_id", 7),
                Query.or(Query.eql("riskValue", 3), Query.eql("riskValue", 1)))).execute200OrderByIdDesc();
        assertEquals(2, risks.size());
        assertEquals(copyId, risks.get(0).getId());

        Entity.query(Risk.class).deleteAll();
        assertNull(Entity.query(Risk.class).where(Query.eql("sja_id", 8)).execute());
    }

    private static JSONObject news(String id, long modified, long start, String title) throws Exception {
        return new JSONObject().put("id", id).put("modifyDate", modified).put("creationDate", 1000L)
                .put("startDate", start).put("endDate", start + 1000L)
                .put("titleMap", new JSONObject().put("en", title).put("no", ""))
                .put("contentMap", new JSONObject().put("en", "Body"))
                .put("photo", new JSONObject().put("thumbnailFile", new JSONObject().put("url", "http://127.0.0.1/t.jpg")))
                .put("photoGalleryId", "3").put("videoGalleryId", "4");
    }

    @Test
    public void newsEventsAreStoredUpdatedByModifyDateAndListedByStartDate() throws Exception {
        Event.fromJSON(news("e1", 5000L, 2000L, "Old news")).save();
        Event.fromJSON(news("e2", 5000L, 9000L, "New news")).save();

        Event stored = new Select().from(Event.class).where("eventId = ?", "e1").executeSingle();
        assertEquals("Old news", stored.getTitle("no"));
        assertEquals("http://127.0.0.1/t.jpg", stored.photoThumb);
        assertEquals(2000L, stored.startDate.getTime());

        // an older modifyDate keeps the row; a newer one overwrites it in place
        assertEquals("Old news", Event.fromJSON(news("e1", 4000L, 2000L, "Stale")).getTitle("en"));
        Event newer = Event.fromJSON(news("e1", 6000L, 2000L, "Fixed news"));
        assertEquals(stored.getId(), newer.getId());
        newer.save();

        List<Event> list = new Select().from(Event.class).orderBy("startDate DESC").execute();
        assertEquals(2, list.size());
        assertEquals("New news", list.get(0).getTitle("en"));
        assertEquals("Fixed news", list.get(1).getTitle("en"));

        new Delete().from(Event.class).execute();
        assertNull(new Select().from(Event.class).where("eventId = ?", "e2").executeSingle());
    }
}
