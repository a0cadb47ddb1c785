package reportserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ReportServerTest {

    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginChecksThePasswordHash() throws Exception {
        String body = "uid=-1&os=Android&app_user=demo&app_password=62cc2d8b4bf2d8728120d052163a77df&description={\n  \"app_name\":\"HSEQ\"\n}";
        JsonObject ok = json(post("backend.php?r=report/api/login", body, null));
        assertEquals("ok", ok.get("ret").getAsString());
        assertEquals("101", ok.get("uid").getAsString());
        assertEquals("5", ok.get("subuid").getAsString());
        assertEquals("Kari", ok.getAsJsonObject("member").get("first_name").getAsString());
        assertEquals("en_US", ok.getAsJsonArray("languages").get(0).getAsJsonObject().get("sn").getAsString());

        JsonObject wrong = json(post("backend.php?r=report/api/login", body.replace("62cc", "00cc"), null));
        assertEquals("error", wrong.get("ret").getAsString());
        assertFalse(wrong.has("uid"));
    }

    @Test
    public void quickReportIsStoredAndFileIsKept() throws Exception {
        JsonObject added = json(post("backend.php?r=report/api/add",
                "uid=101&os=Android&HrReport[type_id]=1&HrReport[t7]=" + "Fall%20on+stairs", null));
        int id = added.get("id").getAsInt();
        JsonObject stored = server.getStored("quick").get(0).getAsJsonObject();
        assertEquals(id, stored.get("id").getAsInt());
        assertEquals("Fall on stairs", stored.getAsJsonObject("HrReport").get("t7").getAsString());

        byte[] jpg = {(byte) 0xff, (byte) 0xd8, 0, 13, 10, 1, 2, (byte) 0xff, (byte) 0xd9};
        String b = "xyzBOUNDARY";
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        for (String[] f : new String[][]{{"uid", "101"}, {"id", "" + id}, {"report", "quick"}, {"sub_report", "enclosure"}}) {
            m.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        m.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + id + "_1.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        m.write(jpg);
        m.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JsonObject up = json(post("upload", m.toByteArray(), "multipart/form-data; boundary=" + b));
        assertEquals("ok", up.get("ret").getAsString());
        assertArrayEquals(jpg, get("files/" + id + "_1.jpg"));
    }

    @Test
    public void readMarkChangesWhatIsUnread() throws Exception {
        JsonArray before = json(post("backend.php?r=report/api/broadcastingList&uid=101&page=0&pageSize=100", "", null)).getAsJsonArray("list");
        assertEquals("no", before.get(0).getAsJsonObject().get("has_read").getAsString());
        assertEquals("ok", json(post("backend.php?r=report/api/broadcastingRead&uid=101&id=701", "", null)).get("ret").getAsString());
        JsonArray after = json(post("backend.php?r=report/api/broadcastingList&uid=101&page=0&pageSize=100", "", null)).getAsJsonArray("list");
        assertEquals("yes", after.get(0).getAsJsonObject().get("has_read").getAsString());
        assertEquals("no", after.get(1).getAsJsonObject().get("has_read").getAsString());
    }

    private String post(String path, String body, String type) throws Exception {
        return new String(post(path, body.getBytes(StandardCharsets.UTF_8), type), StandardCharsets.UTF_8);
    }

    private byte[] post(String path, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        return read(c.getInputStream());
    }

    private byte[] get(String path) throws Exception {
        return read(new URL("http://localhost:" + server.getPort() + "/" + path).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonObject json(byte[] b) {
        return json(new String(b, StandardCharsets.UTF_8));
    }
}
