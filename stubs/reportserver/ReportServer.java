// Stand-in for the company's report server (backend.php?r=report/api/... and sja/api/index.php?do=...):
// a small JDK HttpServer on 127.0.0.1 that answers the app's requests from stubs/reportserver/data.json,
// keeping every change (reports, uploads, read marks, checks, push ids) in memory.
package reportserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportServer {

    public static final String DEFAULT_DATA = "stubs/reportserver/data.json";
    private static final int PAGE_SIZE = 20;

    private final String dataFile;
    private HttpServer server;
    private JsonObject data;
    private int nextId;
    /** Received reports by kind (quick, ia, ia2, sja, qra, timesheet; device: the user after each registerDevice), uploads by file name. */
    private final Map<String, JsonArray> stored = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    public ReportServer() {
        this(DEFAULT_DATA);
    }

    public ReportServer(String dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        ReportServer s = new ReportServer(args.length > 1 ? args[1] : DEFAULT_DATA);
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Report server stand-in on http://localhost:" + s.getPort() + "/");
    }

    public synchronized void start(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        nextId = data.has("nextId") ? data.get("nextId").getAsInt() : 1;
        stored.clear();
        uploads.clear();
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("files").entrySet()) {
            uploads.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Not synchronized: a request in progress holds the lock and must finish for the server to stop. */
    public void stop() {
        HttpServer s = server;
        if (s != null) {
            s.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The reports of one kind received so far (quick, ia, ia2, sja, qra, timesheet). */
    public synchronized JsonArray getStored(String kind) {
        return stored.computeIfAbsent(kind, k -> new JsonArray());
    }

    /** The bytes of an uploaded file, or null. */
    public synchronized byte[] getUpload(String name) {
        return uploads.get(name);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            byte[] file = getUpload(path.substring(7));
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (file != null) {
                    os.write(file);
                }
            }
            return;
        }
        String answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true);
            synchronized (this) {
                if (type != null && type.startsWith("multipart/form-data")) {
                    answer = upload(body, type);
                } else {
                    String action = path.endsWith("backend.php") ? q.get("r") : q.get("do");
                    answer = route(action == null ? "" : action.replace("report/api/", ""), q, new String(body, StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            answer = error("bad request: " + e);
        }
        // Data URLs name the server as {base}: it becomes this server's own address.
        answer = answer.replace("{base}", "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String action, Map<String, String> q, String body) {
        if (action.equals("login")) {
            return login(form(body, true));
        }
        boolean json = body.trim().startsWith("{");
        Map<String, String> p = json ? q : form(body, true);
        p.putAll(q);
        JsonObject user = userByUid(p.get("uid"));
        if (json && user == null) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            user = userByUid(o.has("uid") ? o.get("uid").getAsString() : null);
        }
        if (user == null) {
            return error("unknown uid");
        }
        JsonObject editors = data.getAsJsonObject("editors");
        switch (action) {
            case "readTypes":
                return quickTypes(editors.getAsJsonObject("quick")).toString();
            case "readIaTypes":
                String ia = user.getAsJsonObject("member").get("ia_editor").getAsString();
                return iaEditor(editors.getAsJsonObject("ia"), ia.equals("3") || ia.equals("4") ? "2" : "1").toString();
            case "readIaCategories":
                return iaEditor(editors.getAsJsonObject("ia"), "1").toString();
            case "readIaCategories2":
                return iaEditor(editors.getAsJsonObject("ia"), "2").toString();
            case "getLinkFields":
                return editors.get(action).toString();
            case "readField":
                JsonElement f = editors.getAsJsonObject("fields").get(p.get("id"));
                return f == null ? error("no field " + p.get("id")) : f.toString();
            case "get_emails":
                return data.get("emails").toString();
            case "add":
                return keep("quick", reportFromForm(p));
            case "iaAdd":
                return keep("ia2", JsonParser.parseString(body).getAsJsonObject());
            case "timeSheetAdd":
                return keep("timesheet", JsonParser.parseString(body).getAsJsonObject());
            case "add_sja":
                return keep("sja", JsonParser.parseString(body).getAsJsonObject());
            case "add_qra":
                return keep("qra", JsonParser.parseString(body).getAsJsonObject());
            case "add_ia":
                return keep("ia", JsonParser.parseString(body).getAsJsonObject());
            case "documentList":
                return page(documents(p), p.get("page"), PAGE_SIZE);
            case "shaList":
                return page(data.getAsJsonArray("sha"), p.get("page"), PAGE_SIZE);
            case "events":
                return events(p);
            case "trackNewsRead":
                return mark(user, "readEvents", p.get("eventId"), data.getAsJsonArray("events"));
            case "photogallery":
                JsonElement g = data.getAsJsonObject("photogalleries").get(p.get("id"));
                return g == null ? error("no photogallery " + p.get("id")) : list(g.getAsJsonArray(), g.getAsJsonArray().size());
            case "broadcastingList":
                return broadcastings(user, p);
            case "broadcastingRead":
                return mark(user, "readBroadcastings", p.get("id"), data.getAsJsonArray("broadcastings"));
            case "checkAdd":
                return checkAdd(user, p);
            case "checkDelete":
                return checkDelete(user, p);
            case "customerInfo":
                return customerInfo(user, p);
            case "registerDevice":
                user.addProperty("country", p.get("country"));
                user.addProperty("player_id", p.get("player_id"));
                getStored("device").add(user.deepCopy());
                return ok().toString();
            default:
                return error("unknown request " + action);
        }
    }

    private String login(Map<String, String> p) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(p.get("app_user"))
                    && u.get("password_md5").getAsString().equalsIgnoreCase(String.valueOf(p.get("app_password")))) {
                u.addProperty("description", p.get("description"));
                JsonObject o = ok();
                o.add("uid", u.get("uid"));
                o.add("subuid", u.get("subuid"));
                o.add("member", u.get("member"));
                o.add("memberAttributes", u.get("memberAttributes"));
                o.add("languages", u.get("languages"));
                return o.toString();
            }
        }
        return error("wrong user name or password");
    }

    /** The quick-report types in tile order, each {id, label, gdpr, fields[]} with its fields written out. */
    private static JsonArray quickTypes(JsonObject quick) {
        JsonArray out = new JsonArray();
        for (JsonElement e : quick.getAsJsonArray("types")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            JsonArray fields = new JsonArray();
            for (JsonElement column : t.getAsJsonArray("fields")) {
                fields.add(quick.getAsJsonObject("fields").get(column.getAsString()));
            }
            t.add("fields", fields);
            out.add(t);
        }
        return out;
    }

    /** The IA editor of one version ("1" or "2"): {fields, ia_types, categories[{label, ia_types}]}. */
    private static JsonObject iaEditor(JsonObject ia, String version) {
        JsonArray types = new JsonArray();
        JsonArray categories = new JsonArray();
        for (JsonElement c : ia.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject().deepCopy();
            category.add("ia_types", new JsonArray());
            categories.add(category);
        }
        for (JsonElement e : ia.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("editor").getAsString().equals(version)) {
                types.add(t);
                find(categories, t.get("category").getAsString()).getAsJsonArray("ia_types").add(t);
            }
        }
        JsonObject o = new JsonObject();
        o.add("fields", ia.get("fields"));
        o.add("ia_types", types);
        o.add("categories", categories);
        return o;
    }

    private JsonObject userByUid(String uid) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** HrReport[x]=v pairs of the quick report become {"uid":..,"HrReport":{x:v}}. */
    private JsonObject reportFromForm(Map<String, String> p) {
        JsonObject r = new JsonObject();
        JsonObject hr = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("HrReport[") && k.endsWith("]")) {
                hr.addProperty(k.substring(9, k.length() - 1), e.getValue());
            } else if (!k.equals("r")) {
                r.addProperty(k, e.getValue());
            }
        }
        if (!hr.has("type_id") || find(data.getAsJsonObject("editors").getAsJsonObject("quick").getAsJsonArray("types"),
                hr.get("type_id").getAsString()) == null) {
            throw new IllegalArgumentException("unknown HrReport[type_id]");
        }
        r.add("HrReport", hr);
        return r;
    }

    /** Stores a report and answers its new id; "id" comes last, as the app reads it after the last ':'. */
    private String keep(String kind, JsonObject report) {
        int id = nextId++;
        report.addProperty("id", id);
        getStored(kind).add(report);
        JsonObject o = ok();
        o.addProperty("id", id);
        return o.toString();
    }

    /** Multipart upload of HttpsURLConnectionHelper.uploadFile: form fields plus one file part. */
    private String upload(byte[] body, String type) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject fields = new JsonObject();
        String fileName = null;
        byte[] file = null;
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            int next = all.indexOf(boundary, start);
            if (next < 0 || all.startsWith("--", start)) {
                break;
            }
            String part = all.substring(start + 2, next - 2);
            int split = part.indexOf("\r\n\r\n");
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            String name = attr(head, "name");
            String fn = attr(head, "filename");
            if (fn != null) {
                fileName = fn;
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.addProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (file == null || userByUid(fields.has("uid") ? fields.get("uid").getAsString() : null) == null) {
            return error(file == null ? "no file" : "unknown uid");
        }
        uploads.put(fileName, file);
        fields.addProperty("file", fileName);
        fields.addProperty("size", file.length);
        getStored("upload").add(fields);
        JsonObject o = ok();
        o.addProperty("file", fileName);
        o.addProperty("size", file.length);
        return o.toString();
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
    }

    private JsonArray documents(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("documents")) {
            JsonObject d = e.getAsJsonObject();
            if (contains(d, "title", p.get("title")) && contains(d, "content", p.get("content"))
                    && same(d, "category", p.get("category")) && same(d, "document_type", p.get("document_type"))) {
                out.add(d);
            }
        }
        return out;
    }

    private static boolean contains(JsonObject o, String key, String part) {
        return part == null || part.isEmpty() || o.get(key).getAsString().toLowerCase().contains(part.toLowerCase());
    }

    private static boolean same(JsonObject o, String key, String value) {
        return value == null || value.isEmpty() || o.get(key).getAsString().equals(value);
    }

    /** News events in data order; from = only those modified after that epoch-ms time; limit = at most that many. */
    private String events(Map<String, String> p) {
        long from = p.get("from") == null || p.get("from").isEmpty() ? Long.MIN_VALUE : Long.parseLong(p.get("from"));
        int limit = p.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("limit"));
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("modifyDate").getAsLong() > from && out.size() < limit) {
                out.add(e);
            }
        }
        return list(out, out.size());
    }

    private String broadcastings(JsonObject user, Map<String, String> p) {
        JsonArray read = user.has("readBroadcastings") ? user.getAsJsonArray("readBroadcastings") : new JsonArray();
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("broadcastings")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("has_read", read.contains(b.get("id")) ? "yes" : "no");
            out.add(b);
        }
        int size = p.get("pageSize") == null ? PAGE_SIZE : Integer.parseInt(p.get("pageSize"));
        return page(out, p.get("page"), size);
    }

    /** Marks the item with that id (one of items) as read by the user. */
    private String mark(JsonObject user, String key, String id, JsonArray items) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                if (!user.has(key)) {
                    user.add(key, new JsonArray());
                }
                if (!user.getAsJsonArray(key).contains(e.getAsJsonObject().get("id"))) {
                    user.getAsJsonArray(key).add(e.getAsJsonObject().get("id"));
                }
                return ok().toString();
            }
        }
        return error("no item " + id);
    }

    /** Check in (no inout_id) or check out (inout_id given) on a check; a new check when id is empty. */
    private String checkAdd(JsonObject user, Map<String, String> p) {
        JsonArray checks = getStored("check");
        JsonObject check = find(checks, p.get("id"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        if (check == null) {
            if (!siteKnown(p.get("construction_site"))) {
                return error("unknown construction site " + p.get("construction_site"));
            }
            check = new JsonObject();
            check.addProperty("id", String.valueOf(nextId++));
            check.addProperty("uid", user.get("uid").getAsString());
            for (String k : new String[]{"project_reference", "construction_site", "builder", "employer",
                    "organization_number", "name", "birthdate", "cardnumber"}) {
                check.addProperty(k, p.getOrDefault(k, ""));
            }
            check.add("inouts", new JsonArray());
            checks.add(check);
        }
        JsonObject inout = find(check.getAsJsonArray("inouts"), p.get("inout_id"));
        if (inout == null) {
            if ("in".equals(check.has("status") ? check.get("status").getAsString() : null)) {
                return error("already checked in");
            }
            inout = new JsonObject();
            inout.addProperty("id", String.valueOf(nextId++));
            inout.addProperty("check_in", now);
            check.getAsJsonArray("inouts").add(inout);
            check.addProperty("status", "in");
        } else {
            inout.addProperty("check_out", now);
            check.addProperty("status", "out");
        }
        return checkReturn(check, inout);
    }

    private String checkDelete(JsonObject user, Map<String, String> p) {
        JsonObject check = find(getStored("check"), p.get("id"));
        JsonObject inout = check == null ? null : find(check.getAsJsonArray("inouts"), p.get("inout_id"));
        if (inout == null) {
            return error("no check entry " + p.get("inout_id"));
        }
        check.getAsJsonArray("inouts").remove(inout);
        if (!inout.has("check_out")) {
            check.addProperty("status", "out");
        }
        return checkReturn(check, inout);
    }

    private String checkReturn(JsonObject check, JsonObject inout) {
        JsonObject o = ok();
        o.add("id", check.get("id"));
        o.add("inout_id", inout.get("id"));
        o.add("check_in", inout.get("check_in"));
        o.add("check_out", inout.get("check_out"));
        o.add("status", check.get("status"));
        return o.toString();
    }

    /** True when the site is empty (plain mode) or a site option of the check editor field. */
    private boolean siteKnown(String site) {
        if (site == null || site.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("editors").getAsJsonObject("fields").entrySet()) {
            for (JsonElement ref : f.getValue().getAsJsonObject().getAsJsonArray("options")) {
                JsonObject r = ref.getAsJsonObject();
                if (r.has("children") && find(r.getAsJsonArray("children"), site) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Saves the user's setting (kind Push: the OneSignal player id) and answers the setting record. */
    private String customerInfo(JsonObject user, Map<String, String> p) {
        if (!user.has("settings")) {
            user.add("settings", new JsonObject());
        }
        JsonObject settings = user.getAsJsonObject("settings");
        JsonObject s = settings.has(p.get("kind")) ? settings.getAsJsonObject(p.get("kind")) : new JsonObject();
        if (!s.has("id")) {
            s.addProperty("id", String.valueOf(nextId++));
        }
        s.addProperty("uid", user.get("uid").getAsString());
        s.addProperty("kind", p.get("kind"));
        s.addProperty("value", p.get("value"));
        s.addProperty("old_value", p.get("old_value"));
        settings.add(p.get("kind"), s);
        JsonObject o = ok();
        o.add("setting", s);
        return o.toString();
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Page (0-based) of size items. */
    private static String page(JsonArray all, String page, int size) {
        int from = (page == null || page.isEmpty() ? 0 : Integer.parseInt(page)) * size;
        JsonArray out = new JsonArray();
        for (int i = from; i < all.size() && i < from + size; i++) {
            out.add(all.get(i));
        }
        return list(out, all.size());
    }

    private static String list(JsonArray items, int total) {
        JsonObject o = ok();
        o.addProperty("total", total);
        o.add("list", items);
        return o.toString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ret", "ok");
        o.addProperty("code", "0");
        o.addProperty("success", true);
        return o;
    }

    private static String error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", "error");
        o.addProperty("code", "1");
        o.addProperty("success", false);
        o.addProperty("msg", msg);
        return o.toString();
    }

    /** a=b&c=d into a map; decode = URL-decode (leniently: text that is no valid escape stays as it is). */
    private static Map<String, String> form(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode ? decode(k) : k, decode ? decode(v) : v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
