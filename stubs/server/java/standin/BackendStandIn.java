// Stand-in for the app's backend: event directory, event databases and down sync, sign-in and tokens, notes, shares, schedule items, Live Q&A, messaging, notifications and push registration, on loopback, from backend-data.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {
    static final String SYNC = "yyyy-MM-dd'T'HH:mm:ss'Z'", ZULU = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** A signed-in user of one event ("" = app-level sign-in, for previews). */
    static class Session {
        String event, ident, access, refresh;
        long accessExp, refreshExp;
        boolean privSynced; // the user's own rows went to this session once
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reply {
        int status;
        Object body;
        String type = "application/json; charset=utf-8", location;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static class Req {
        final HttpExchange ex;
        final String method, path;
        final String[] seg;
        final Map<String, String> q = new LinkedHashMap<>();
        JSONObject body = new JSONObject();

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            seg = path.split("/");
            parse(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) body = new JSONObject(text);
            else parse(text); // a sign-in form
        }

        void parse(String raw) {
            if (raw == null) return;
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (!p.isEmpty()) q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
            }
        }

        String get(String key) {
            return q.getOrDefault(key, "");
        }

        String header(String name) {
            return String.valueOf(ex.getRequestHeaders().getFirst(name));
        }
    }

    private HttpServer server;
    private ExecutorService executor;
    private String base, dataText;
    private JSONObject data;
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<String, String> apids = new HashMap<>();
    private int seq;
    /** Lifetime of new access tokens; a test may shorten it to see the refresh. */
    public long accessTtlMs = 3_600_000L;
    /** Tables whose changes_url answers 500, as a backend with a broken table does; a test fills it. "event_details" in it makes the event details answer 500 too. */
    public final java.util.Set<String> failingTables = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Where a new channel is announced to its other users, as the messaging server does; unset, nobody is told. */
    public PubNubStandIn pubnub;

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn s = new BackendStandIn();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        String host = loopback.getHostAddress();
        s.base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + s.server.getAddress().getPort() + "/";
        try {
            s.load();
        } catch (JSONException e) {
            throw new IOException("bad backend-data.json", e);
        }
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reads the data; {dayN} becomes the date N days from today in the event's zone; all rows date from the epoch. */
    private void load() throws IOException, JSONException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/standin/backend-data.json")) {
            if (in == null) throw new IOException("standin/backend-data.json is not on the classpath");
            dataText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        data = new JSONObject(dataText);
        JSONArray list = data.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject raw = list.getJSONObject(i);
            LocalDate today = LocalDate.now(ZoneId.of(raw.getJSONObject("event").optString("time_zone", "UTC")));
            JSONObject ev = new JSONObject(Pattern.compile("\\{day(-?\\d+)\\}").matcher(raw.toString())
                .replaceAll(m -> today.plusDays(Integer.parseInt(m.group(1))).toString()));
            if (!ev.has("tables")) ev.put("tables", new JSONObject());
            JSONObject tables = ev.getJSONObject("tables");
            for (String name : keys(tables)) {
                JSONArray rows = tables.getJSONArray(name);
                for (int j = 0; j < rows.length(); j++) rows.getJSONObject(j).put("_c", 0).put("_ts", 0);
            }
            ev.put("_deleted", new JSONArray()).put("_questions", new JSONObject()).put("_cc", new JSONArray())
                .put("_secret", "sec-" + UUID.randomUUID());
            if (!ev.has("channels")) ev.put("channels", new JSONArray());
            events.put(oid(ev), ev);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                r = route(req);
            }
        } catch (Fail f) {
            r = new Reply(f.status, "{\"message\":" + JSONObject.quote(f.getMessage()) + "}");
        } catch (Exception e) {
            r = new Reply(e instanceof JSONException ? 422 : 500, "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] bytes = r.body instanceof byte[] ? (byte[]) r.body
            : String.valueOf(r.body).replace("\\/", "/").replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        // JSON goes gzipped to clients that ask for it, as the real backend does.
        if (bytes.length > 0 && r.type.startsWith("application/json")
            && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(packed)) {
                gz.write(bytes);
            }
            bytes = packed.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.sendResponseHeaders(r.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply route(Req r) throws Exception {
        String[] s = r.seg;
        String p = r.path;
        switch (s[0]) {
            case "files":
                return file(r);
            case "surveys":
                return survey(r);
            case "login":
                return login(r, s.length > 1 ? s[1] : "");
        }
        if (p.startsWith("api/client/v2/event_directory")) return s.length > 4 ? directoryInfo(r, ev(s[4])) : directory(r);
        if (p.startsWith("api/client/v2/event_details/") && s.length == 5) {
            if (failingTables.contains("event_details")) throw new Fail(500, "Event details failed");
            return ok(o("event", eventJson(ev(s[4]))));
        }
        if (p.equals("api/client/v3/push_registrations") && r.method.equals("POST")) return pushRegistration(r);
        if (p.equals("api/client/v3/tokens/refresh") && r.method.equals("POST")) return refresh(r);
        if (p.startsWith("api/client/v3/notifications/") && s.length == 7 && s[5].equals("Event")) return notifications(r, s[4], ev(s[6]));
        if (p.startsWith("api/client/v3/events/") && s.length > 4) return event(r, ev(s[4]), s);
        throw new Fail(404, "No such resource: " + p);
    }

    private Reply event(Req r, JSONObject ev, String[] s) throws Exception {
        String sub = s.length > 5 ? s[5] : "", id = s.length > 6 ? s[6] : null, more = s.length > 7 ? s[7] : "";
        switch (r.method + " " + sub) {
            case "GET ":
                return fetchEvent(r, ev);
            case "POST access":
                if (!codeOk(ev, r.body.optString("short_code"))) throw new Fail(403, "Invalid access code");
                return ok(o("event_secret", ev.getString("_secret")));
            case "GET database":
                return database(r, ev);
            case "GET down_sync":
                return id == null ? downSync(r, ev) : changes(r, ev, id, more);
            case "POST notes":
            case "PUT notes":
            case "DELETE notes":
                return notes(r, ev, id);
            case "POST shares":
                return id == null ? share(r, ev) : flag(r, ev, id, more);
            case "GET shares":
                return comments(r, ev, id, more);
            case "POST schedule_items":
            case "PUT schedule_items":
                return scheduleItems(r, ev, id, more);
            case "PATCH attendee_visibility":
                return visibility(r, ev);
            case "GET live_qa":
            case "POST live_qa":
                return liveQa(r, ev, id, more);
            case "GET messaging":
            case "PUT messaging":
            case "POST messaging":
                return messaging(r, ev, String.valueOf(id));
        }
        throw new Fail(404, "No such resource: " + r.method + " " + r.path);
    }

    // region directory, access, event and its database

    /** window=current|past; hidden events only for hidden=true with a matching search; page/per_page with "next". */
    private Reply directory(Req r) throws Exception {
        boolean past = r.get("window").equals("past"), hidden = r.get("hidden").equals("true");
        String search = r.get("search").toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject ev : events.values()) {
            JSONObject e = ev.getJSONObject("event");
            boolean over = LocalDate.parse(e.getString("end_date")).isBefore(LocalDate.now(ZoneId.of(e.optString("time_zone", "UTC"))));
            if (over != past || ev.optBoolean("hidden") && (!hidden || search.isEmpty())) continue;
            if (e.getString("name").toLowerCase(Locale.ROOT).contains(search)) hits.add(ev);
        }
        hits.sort(Comparator.comparing(ev -> ev.optJSONObject("event").optString("start_date")));
        if (past) Collections.reverse(hits);
        int per = Math.max(1, num(r.get("per_page"), data.optInt("page_size", 20))), page = Math.max(1, num(r.get("page"), 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(hits.size(), page * per); i++) {
            JSONObject e = hits.get(i).getJSONObject("event");
            out.put(o("oid", e.getString("oid"), "name", e.getString("name"), "icon_url", e.optString("icon_url"),
                "login_required", e.optBoolean("login_required"), "data_center", e.opt("data_center"),
                "directory_info_url", "{base}api/client/v2/event_directory/" + e.getString("oid")));
        }
        JSONObject res = o("events", out);
        if (page * per < hits.size()) res.put("next", next(r, page));
        return ok(res);
    }

    /** The event with its database URL, for the right short code or the secret that the access check gave. */
    private Reply directoryInfo(Req r, JSONObject ev) throws Exception {
        if (!codeOk(ev, "") && !codeOk(ev, r.get("short_code")) && !r.get("event_secret").equals(ev.getString("_secret")))
            throw new Fail(403, "Access code required");
        return ok(o("event", eventJson(ev)));
    }

    private Reply fetchEvent(Req r, JSONObject ev) throws Exception {
        if (r.get("preview").equals("preview")) {
            Session s = byAccess.get(r.header("Access-Token"));
            if (s == null || !s.event.isEmpty() || s.accessExp < now()) throw new Fail(401, "Preview needs an app sign-in");
        } else if (ev.getJSONObject("event").optBoolean("login_required")) {
            auth(r, ev, true);
        }
        boolean hidden = events.values().stream().anyMatch(e -> e.optBoolean("hidden"));
        return ok(o("event", eventJson(ev), "has_hidden_events", hidden));
    }

    /** The whole event database as the user may see it: {"server_time", "tables": {"<table>": [rows]}}. */
    private Reply database(Req r, JSONObject ev) throws Exception {
        Session s = auth(r, ev, false);
        if (s != null) s.privSynced = true;
        JSONObject tables = new JSONObject(), all = ev.getJSONObject("tables");
        for (String name : keys(all)) {
            JSONArray rows = new JSONArray(), t = all.getJSONArray(name);
            for (int i = 0; i < t.length(); i++) if (visible(t.getJSONObject(i), s)) rows.put(pub(t.getJSONObject(i)));
            tables.put(name, rows);
            // A row's "_later" fields change once the database has gone out, so the next down sync brings them.
            for (int i = 0; i < t.length(); i++) {
                JSONObject row = t.getJSONObject(i), later = (JSONObject) row.remove("_later");
                if (later != null) for (String k : keys(later)) row.put(k, later.get(k)).put("_ts", now());
            }
        }
        return ok(o("server_time", fmt(now(), SYNC), "tables", tables));
    }

    private JSONObject eventJson(JSONObject ev) throws JSONException {
        JSONObject e = new JSONObject(ev.getJSONObject("event").toString());
        e.put("directory_info_url", "{base}api/client/v2/event_directory/" + oid(ev));
        return e.put("database_url", "{base}api/client/v3/events/" + oid(ev) + "/database");
    }

    static boolean codeOk(JSONObject ev, String code) {
        String c = ev.optString("access_code");
        return c.isEmpty() || c.equals(code.trim());
    }
    // endregion

    // region down sync

    /**
     * Row counts of what changed since ?since (a missing since asks for the whole database). The user's own rows
     * (those with "_for") count from the epoch on a session's first sync, as the database download had no token.
     */
    private Reply downSync(Req r, JSONObject ev) throws Exception {
        Session s = auth(r, ev, false);
        long since = utc(r.get("since"));
        String url = "{base}api/client/v3/events/" + oid(ev) + "/";
        JSONObject res = o("server_time", fmt(now(), SYNC));
        JSONArray list = new JSONArray();
        if (since < 0) return ok(res.put("database_download_url", url + "database").put("tables", list));
        long psince = s == null || s.privSynced ? since : 0;
        if (s != null) s.privSynced = true;
        for (String name : keys(ev.getJSONObject("tables"))) {
            int added = 0, updated = 0, deleted = deletions(ev, name, since).length();
            for (JSONObject row : changed(ev, name, s, since, psince)) {
                if (row.getLong("_c") >= (row.has("_for") ? psince : since)) added++;
                else updated++;
            }
            if (added + updated + deleted == 0) continue;
            String table = url + "down_sync/" + name, q = "?since=" + since + "&psince=" + psince;
            list.put(o("table_name", name, "new_count", added, "updated_count", updated, "deleted_count", deleted,
                "changes_url", table + "/changes" + q, "deletions_url", table + "/deletions" + q));
        }
        return ok(res.put("tables", list));
    }

    /** changes_url: array of changed rows; deletions_url: array of deleted oids. */
    private Reply changes(Req r, JSONObject ev, String table, String kind) throws Exception {
        Session s = auth(r, ev, false);
        long since = num(r.get("since"), 0L), psince = num(r.get("psince"), 0L);
        if (kind.equals("deletions")) return ok(deletions(ev, table, since));
        if (!kind.equals("changes")) throw new Fail(404, "No such resource: " + r.path);
        if (failingTables.contains(table)) throw new Fail(500, "Table " + table + " failed");
        JSONArray out = new JSONArray();
        for (JSONObject row : changed(ev, table, s, since, psince)) out.put(pub(row));
        return ok(out);
    }

    private List<JSONObject> changed(JSONObject ev, String table, Session s, long since, long psince) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray t = rows(ev, table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (visible(row, s) && row.optLong("_ts") >= (row.has("_for") ? psince : since)) out.add(row);
        }
        return out;
    }

    private JSONArray deletions(JSONObject ev, String table, long since) throws JSONException {
        JSONArray out = new JSONArray(), all = ev.getJSONArray("_deleted");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (d.getString("table").equals(table) && d.getLong("_ts") >= since) out.put(d.getString("oid"));
        }
        return out;
    }
    // endregion

    // region the user's notes, shares, schedule, visibility

    /** POST {"note": {...}} gets a server oid; PUT/DELETE notes/<oid>. */
    private Reply notes(Req r, JSONObject ev, String id) throws Exception {
        Session s = auth(r, ev, true);
        String stamp = fmt(now(), ZULU);
        if (r.method.equals("POST") && id == null) {
            String key = firstKey(r.body);
            JSONObject row = pub(r.body.getJSONObject(key)).put("oid", "note-" + ++seq).put("created_at", stamp)
                .put("updated_at", stamp).put("updated_by", "S").put("_for", new JSONArray().put(s.ident));
            return new Reply(201, o(key, pub(save(ev, "compass_items", row))));
        }
        JSONObject row = find(rows(ev, "compass_items"), "oid", id);
        if (row == null || !visible(row, s)) throw new Fail(404, "No such note: " + id);
        if (r.method.equals("DELETE")) {
            remove(ev, "compass_items", row);
            return ok(new JSONObject());
        }
        if (!r.method.equals("PUT")) throw new Fail(405, "Not allowed");
        String key = firstKey(r.body);
        JSONObject change = pub(r.body.getJSONObject(key)).put("oid", id).put("updated_at", stamp).put("updated_by", "S");
        return ok(o(key, pub(save(ev, "compass_items", change))));
    }

    /** A shared post or photo ({"post"|"photo": {...}}) becomes a feed item everybody syncs. */
    private Reply share(Req r, JSONObject ev) throws Exception {
        Session s = writer(r, ev);
        String key = firstKey(r.body), oid = "share-" + ++seq, stamp = fmt(now(), ZULU);
        JSONObject me = attendee(ev, s.ident);
        JSONObject object = pub(r.body.getJSONObject(key)).put("type", key).put("author_ident", s.ident)
            .put("author", me.optString("first_name") + " " + me.optString("last_name"))
            .put("comments_url", "{base}api/client/v3/events/" + oid(ev) + "/shares/" + oid + "/comments");
        object.remove("oid");
        save(ev, "feed_items", o("oid", oid, "object", object, "created_at", stamp, "updated_at", stamp, "_comments", new JSONArray()));
        return new Reply(201, o(key, o("oid", oid, "created_at", stamp, "updated_at", stamp)));
    }

    /** POST shares/<oid>/flag {"reason"}: the caller flags a feed item; the answer is {"flag": {...}}. */
    private Reply flag(Req r, JSONObject ev, String id, String more) throws Exception {
        Session s = writer(r, ev);
        JSONObject item = find(rows(ev, "feed_items"), "oid", id);
        if (item == null || !more.equals("flag")) throw new Fail(404, "No such share: " + id);
        JSONObject flag = o("reason", r.body.optString("reason"), "flagged_by", s.ident, "flagged_at", fmt(now(), ZULU));
        if (!item.has("_flags")) item.put("_flags", new JSONArray());
        item.getJSONArray("_flags").put(flag);
        return ok(o("flag", flag));
    }

    /** shares/<oid>/comments in JSON:API form, paged: {"data": [...], "links": {"next"}}. */
    private Reply comments(Req r, JSONObject ev, String id, String more) throws Exception {
        JSONObject item = find(rows(ev, "feed_items"), "oid", id);
        if (item == null || !more.equals("comments")) throw new Fail(404, "No such share: " + id);
        JSONArray all = item.optJSONArray("_comments"), out = new JSONArray();
        int n = all == null ? 0 : all.length(), per = Math.max(1, num(r.get("per_page"), 10)), page = Math.max(1, num(r.get("page"), 1));
        for (int i = (page - 1) * per; i < Math.min(n, page * per); i++) out.put(all.get(i));
        return ok(o("data", out, "links", page * per < n ? o("next", next(r, page)) : new JSONObject()));
    }

    /** POST a new item (the app's oid kept); PUT <oid>; POST <oid>/invitees {"invitees": [...]} shares it with them. */
    private Reply scheduleItems(Req r, JSONObject ev, String id, String more) throws Exception {
        Session s = writer(r, ev);
        if (id == null) {
            if (!r.method.equals("POST")) throw new Fail(405, "Not allowed");
            JSONObject row = pub(r.body);
            if (row.optString("oid").isEmpty()) row.put("oid", "si-" + ++seq);
            if (find(rows(ev, "schedule_items"), "oid", row.getString("oid")) != null) throw new Fail(409, "Schedule item exists");
            row.put("updated_by", "S").put("_for", new JSONArray().put(s.ident));
            return new Reply(201, o("schedule_item", pub(save(ev, "schedule_items", row))));
        }
        JSONObject item = find(rows(ev, "schedule_items"), "oid", id);
        if (item == null || !visible(item, s)) throw new Fail(404, "No such schedule item: " + id);
        if (r.method.equals("PUT") && more.isEmpty())
            return ok(o("schedule_item", pub(save(ev, "schedule_items", pub(r.body).put("oid", id).put("updated_by", "S")))));
        JSONArray invitees = r.body.optJSONArray("invitees");
        if (!r.method.equals("POST") || !more.equals("invitees")) throw new Fail(405, "Not allowed");
        if (invitees == null) throw new Fail(422, "invitees missing");
        JSONArray shared = item.getJSONArray("_for");
        for (int i = 0; i < invitees.length(); i++) {
            String ident = invitees.getJSONObject(i).optString("ident");
            if (attendee(ev, ident) == null) throw new Fail(422, "Unknown invitee: " + ident);
            if (!contains(shared, ident)) shared.put(ident);
        }
        save(ev, "schedule_items", o("oid", id));
        for (int i = 0; i < invitees.length(); i++) {
            JSONObject row = pub(invitees.getJSONObject(i)).put("schedule_item_oid", id).put("updated_by", "S");
            if (row.optString("oid").isEmpty()) row.put("oid", "inv-" + ++seq);
            save(ev, "schedule_item_invitees", row);
        }
        JSONArray out = new JSONArray(), all = rows(ev, "schedule_item_invitees");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (!id.equals(row.optString("schedule_item_oid"))) continue;
            save(ev, "schedule_item_invitees", row.put("_for", new JSONArray(shared.toString())));
            out.put(pub(row));
        }
        return new Reply(201, o("invitees", out));
    }

    /** PATCH {"profile": {"visible": bool}} shows or hides the user on the attendee list. */
    private Reply visibility(Req r, JSONObject ev) throws Exception {
        Session s = auth(r, ev, true);
        JSONObject profile = r.body.optJSONObject("profile"), me = attendee(ev, s.ident);
        if (profile == null || !profile.has("visible")) throw new Fail(422, "profile.visible missing");
        if (me == null) throw new Fail(404, "Not an attendee");
        boolean visible = profile.getBoolean("visible");
        save(ev, "attendees", o("oid", me.getString("oid"), "visible_on_attendee_list", visible ? 1 : 0));
        return ok(o("profile", o("ident", s.ident, "visible", visible)));
    }
    // endregion

    // region Live Q&A, messaging

    /** live_qa/<session>: its state in JSON:API form; live_qa/<session>/questions: GET them, POST one (201). */
    private Reply liveQa(Req r, JSONObject ev, String session, String more) throws Exception {
        if (session == null || find(rows(ev, "activities"), "oid", session) == null) throw new Fail(404, "No such session: " + session);
        JSONArray open = ev.optJSONArray("live_qa");
        boolean enabled = open != null && contains(open, session);
        JSONObject all = ev.getJSONObject("_questions");
        if (!all.has(session)) all.put(session, new JSONArray());
        JSONArray questions = all.getJSONArray(session);
        String url = "{base}api/client/v3/events/" + oid(ev) + "/live_qa/" + session + "/questions";
        if (more.isEmpty() && r.method.equals("GET"))
            return ok(o("data", o("type", "live_qa", "id", session, "attributes", o("enabled", enabled),
                "links", o("questions", url))));
        if (!more.equals("questions")) throw new Fail(404, "No such resource: " + r.path);
        if (r.method.equals("GET")) return ok(o("data", questions));
        if (!enabled) throw new Fail(403, "Live Q&A is closed for this session");
        JSONObject attributes = r.body.optJSONObject("data") == null ? null : r.body.getJSONObject("data").optJSONObject("attributes");
        String body = attributes == null ? "" : attributes.optString("body").trim();
        if (body.isEmpty()) throw new Fail(422, "Empty question");
        Session s = auth(r, ev, false);
        JSONObject q = o("type", "questions", "id", "q-" + ++seq,
            "attributes", o("body", body, "created_at", fmt(now(), ZULU), "asker_ident", s == null ? null : s.ident));
        questions.put(q);
        return new Reply(201, o("data", q));
    }

    /** subscriptions, channels (PUT {"user_oids"}), block (PUT), carbon_copy (POST); user oids are attendees' messaging_id. */
    private Reply messaging(Req r, JSONObject ev, String what) throws Exception {
        Session s = writer(r, ev);
        String me = attendee(ev, s.ident).optString("messaging_id");
        JSONArray channels = ev.getJSONArray("channels");
        switch (r.method + " " + what) {
            case "GET subscriptions": {
                JSONArray mine = new JSONArray();
                for (int i = 0; i < channels.length(); i++)
                    if (contains(channels.getJSONObject(i).getJSONArray("users"), me)) mine.put(channel(ev, channels.getJSONObject(i)));
                JSONObject keys = data.getJSONObject("pubnub");
                return ok(o("credentials", o("publish_key", keys.getString("publish_key"), "subscribe_key", keys.getString("subscribe_key"),
                    "auth_key", s.access), "targeted_channel", "targeted-" + me, "channels", mine));
            }
            case "PUT channels": {
                JSONArray oids = r.body.optJSONArray("user_oids");
                if (oids == null) throw new Fail(422, "user_oids missing");
                TreeSet<String> users = new TreeSet<>(Collections.singleton(me));
                for (int i = 0; i < oids.length(); i++) {
                    if (find(rows(ev, "attendees"), "messaging_id", oids.getString(i)) == null) throw new Fail(404, "Unknown user: " + oids.getString(i));
                    users.add(oids.getString(i));
                }
                for (int i = 0; i < channels.length(); i++)
                    if (users.equals(new TreeSet<>(strings(channels.getJSONObject(i).getJSONArray("users"))))) return ok(channel(ev, channels.getJSONObject(i)));
                JSONObject ch = o("name", "ch-" + ++seq, "users", new JSONArray(users), "blocking", new JSONArray());
                channels.put(ch);
                for (String user : users)
                    if (pubnub != null && !user.equals(me)) pubnub.publish("targeted-" + user, "messaging",
                        o("type", "NEW_CHANNEL", "metadata", o("sender_oid", me, "receiver_oid", user)).toString());
                return ok(channel(ev, ch));
            }
            case "PUT block": {
                JSONObject ch = find(channels, "name", r.body.optString("channel_oid"));
                if (ch == null || !contains(ch.getJSONArray("users"), me) || !contains(ch.getJSONArray("users"), r.body.optString("user_oid")))
                    throw new Fail(404, "No such channel member");
                List<String> blocking = strings(ch.getJSONArray("blocking"));
                blocking.remove(me);
                if (r.body.optBoolean("block")) blocking.add(me);
                ch.put("blocking", new JSONArray(blocking));
                return ok(channel(ev, ch));
            }
            case "POST carbon_copy": {
                if (r.body.optString("text").isEmpty()) throw new Fail(422, "text missing");
                ev.getJSONArray("_cc").put(pub(r.body).put("copied_by", s.ident));
                return ok(o("copies", ev.getJSONArray("_cc").length()));
            }
        }
        throw new Fail(404, "No such resource: " + r.method + " " + r.path);
    }

    private JSONObject channel(JSONObject ev, JSONObject ch) throws JSONException {
        JSONArray users = new JSONArray(), ids = ch.getJSONArray("users");
        for (int i = 0; i < ids.length(); i++)
            users.put(o("oid", ids.getString(i), "blocking", contains(ch.getJSONArray("blocking"), ids.getString(i))));
        return o("name", ch.getString("name"), "event_oid", oid(ev), "users", users);
    }
    // endregion

    // region notifications, push, tokens, sign-in

    private Reply pushRegistration(Req r) throws Exception {
        String token = r.body.optString("token");
        if (token.isEmpty()) throw new Fail(422, "token missing");
        if (!r.body.optString("event_oid").isEmpty()) ev(r.body.getString("event_oid"));
        return new Reply(201, o("apid", apids.computeIfAbsent(token, t -> "apid-" + (apids.size() + 1))));
    }

    /** notifications/<apid or anonDevice-..>/Event/<oid>?since=&ident=: [{"event_notification": {...}}] created since then. */
    private Reply notifications(Req r, String endpoint, JSONObject ev) throws Exception {
        if (!endpoint.startsWith("anonDevice-") && !apids.containsValue(endpoint)) throw new Fail(404, "Unknown device endpoint: " + endpoint);
        long since = Math.max(0, utc(r.get("since")));
        JSONArray all = ev.optJSONArray("notifications"), out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            JSONArray only = n.optJSONArray("_idents");
            if (utc(n.getString("created_at")) >= since && (only == null || contains(only, r.get("ident"))))
                out.put(o("event_notification", pub(n)));
        }
        return ok(out);
    }

    /** Header Refresh-Token -> 201 {"accessToken", "accessTokenExpiry"}; 401 when unknown or expired. */
    private Reply refresh(Req r) throws Exception {
        Session s = byRefresh.get(r.header("Refresh-Token"));
        if (s == null || s.refreshExp < now()) throw new Fail(401, "Unknown or expired refresh token");
        byAccess.remove(s.access);
        s.access = "at-" + UUID.randomUUID();
        s.accessExp = now() + accessTtlMs;
        byAccess.put(s.access, s);
        return new Reply(201, o("accessToken", s.access, "accessTokenExpiry", s.accessExp));
    }

    /**
     * login/<event>?short_code=&redirect=&start_with_login= shows a form; with email= (GET or the form's POST) it signs the
     * attendee in with a 302 back to the app: to redirect (nx://guide when none) with event_oid, token (AccessTokenInfo
     * JSON) and profile (User profile JSON) added to its query.
     * login/ without an event gives an app-level token (previews).
     */
    private Reply login(Req r, String eventOid) throws Exception {
        JSONObject ev = eventOid.isEmpty() ? null : ev(eventOid);
        String email = r.get("email").trim();
        if (email.isEmpty()) return form(r, eventOid, null);
        if (ev != null && !codeOk(ev, r.get("short_code")) && !r.get("short_code").isEmpty()) throw new Fail(403, "Invalid access code");
        JSONObject who = null;
        for (JSONObject e : ev == null ? events.values() : Collections.singletonList(ev)) {
            JSONArray t = rows(e, "attendees");
            for (int i = 0; who == null && i < t.length(); i++)
                if (email.equalsIgnoreCase(t.getJSONObject(i).optString("email"))) who = t.getJSONObject(i);
            if (who != null) break;
        }
        if (who == null) return form(r, eventOid, "No attendee signs in with " + email + ".");
        Session s = new Session();
        s.event = eventOid;
        s.ident = who.getString("ident");
        s.access = "at-" + UUID.randomUUID();
        s.refresh = "rt-" + UUID.randomUUID();
        s.accessExp = now() + accessTtlMs;
        s.refreshExp = now() + 30L * 86_400_000L;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        JSONObject token = o("access_token", s.access, "accessTokenExpiry", s.accessExp, "refresh_token", s.refresh,
            "refreshTokenExpiry", s.refreshExp, "refreshURL", "{base}api/client/v3/tokens/refresh", "user_ident", s.ident, "limited_to", eventOid);
        JSONObject profile = o("oid", who.optString("messaging_id"), "ident", s.ident, "first_name", who.optString("first_name"),
            "last_name", who.optString("last_name"), "registration_email", who.optString("email"), "invitation_ext_ref", who.optString("_ext_ref"),
            "custom_fields", who.has("_custom_fields") ? who.getJSONObject("_custom_fields") : new JSONObject(), "blocked", who.optBoolean("_blocked"), "poll_tester", false,
            "visible_on_attendee_list", who.optInt("visible_on_attendee_list") == 1);
        JSONObject answer = o("event_oid", eventOid, "token", token, "profile", profile);
        StringBuilder to = new StringBuilder(r.get("redirect").isEmpty() ? "nx://guide" : r.get("redirect"));
        for (String k : answer.keySet())
            to.append(to.indexOf("?") < 0 ? '?' : '&').append(k).append('=')
                .append(URLEncoder.encode(String.valueOf(answer.get(k)).replace("{base}", base), StandardCharsets.UTF_8));
        Reply reply = new Reply(302, "");
        reply.location = to.toString();
        return reply;
    }

    private Reply form(Req r, String eventOid, String error) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign in</h1>");
        if (error != null) h.append("<p>").append(esc(error)).append("</p>");
        h.append("<form method=\"post\" action=\"{base}login/").append(esc(eventOid)).append("\"><input name=\"email\" type=\"email\">");
        for (String k : new String[]{"short_code", "redirect", "start_with_login"})
            h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.get(k))).append("\">");
        Reply reply = new Reply(error == null ? 200 : 401, h.append("<button>Sign in</button></form></body></html>"));
        reply.type = "text/html; charset=utf-8";
        return reply;
    }
    // endregion

    // region files and survey pages

    /** files/...: the PNG or PDF that the data names, drawn on the fly. */
    private Reply file(Req r) throws Exception {
        String name = r.seg[r.seg.length - 1];
        if (r.seg.length < 2 || !dataText.contains("/" + name + "\"")) throw new Fail(404, "No such file: " + r.path);
        Reply reply;
        if (name.endsWith(".pdf")) {
            reply = new Reply(200, pdf(name));
            reply.type = "application/pdf";
        } else if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, name.hashCode() & 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            reply = new Reply(200, out.toByteArray());
            reply.type = "image/png";
        } else {
            throw new Fail(404, "No such file: " + r.path);
        }
        return reply;
    }

    /** A three-page PDF with the title and the page number on each page. */
    static byte[] pdf(String title) {
        int n = 3, font = 3 + 2 * n;
        List<String> objects = new ArrayList<>(List.of("<</Type/Catalog/Pages 2 0 R>>", ""));
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) {
            String text = "BT /F1 18 Tf 24 72 Td (" + title.replaceAll("[()\\\\]", "") + " " + (p + 1) + "/" + n + ") Tj ET";
            kids.append(3 + 2 * p).append(" 0 R ");
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 320 160]/Contents " + (4 + 2 * p) + " 0 R/Resources<</Font<</F1 " + font + " 0 R>>>>>>");
            objects.add("<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream");
        }
        objects.set(1, "<</Type/Pages/Kids[" + kids.toString().trim() + "]/Count " + n + ">>");
        objects.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 " + (font + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int at = b.length();
        b.append(xref).append("trailer<</Size ").append(font + 1).append("/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** surveys (the survey hub) and surveys/<oid>: a page with the survey's name and caption. */
    private Reply survey(Req r) throws Exception {
        StringBuilder h = new StringBuilder();
        for (JSONObject ev : events.values()) {
            JSONArray t = rows(ev, "surveys");
            for (int i = 0; i < t.length(); i++) {
                JSONObject sv = t.getJSONObject(i);
                if (r.seg.length == 1 || sv.getString("oid").equals(r.seg[1]))
                    h.append("<h1>").append(esc(sv.optString("name"))).append("</h1><p>").append(esc(sv.optString("survey_caption"))).append("</p>");
            }
        }
        if (h.length() == 0 && r.seg.length > 1) throw new Fail(404, "No such survey: " + r.seg[1]);
        Reply reply = new Reply(200, "<!DOCTYPE html><html><body>" + h + "</body></html>");
        reply.type = "text/html; charset=utf-8";
        return reply;
    }
    // endregion

    // region helpers

    private JSONObject ev(String oid) {
        JSONObject ev = events.get(oid);
        if (ev == null) throw new Fail(404, "No such event: " + oid);
        return ev;
    }

    /** The session of the Access-Token header for this event; 401 when required and missing or expired. */
    private Session auth(Req r, JSONObject ev, boolean required) {
        Session s = byAccess.get(r.header("Access-Token"));
        if (s != null && s.accessExp > now() && s.event.equals(oid(ev))) return s;
        if (required) throw new Fail(401, "Sign-in required");
        return null;
    }

    /** A signed-in attendee who is not blocked from the event. */
    private Session writer(Req r, JSONObject ev) {
        Session s = auth(r, ev, true);
        JSONObject me = attendee(ev, s.ident);
        if (me == null) throw new Fail(403, "Not an attendee of this event");
        if (me.optBoolean("_blocked")) throw new Fail(403, "Blocked from this event");
        return s;
    }

    private static JSONObject attendee(JSONObject ev, String ident) {
        return find(rows(ev, "attendees"), "ident", ident);
    }

    private static JSONArray rows(JSONObject ev, String table) {
        JSONArray t = ev.optJSONObject("tables").optJSONArray(table);
        return t == null ? new JSONArray() : t;
    }

    /** Inserts the row, or merges it into the row with its oid; either way it counts as changed now. */
    private JSONObject save(JSONObject ev, String table, JSONObject row) throws JSONException {
        JSONObject tables = ev.getJSONObject("tables");
        if (!tables.has(table)) tables.put(table, new JSONArray());
        JSONObject old = find(tables.getJSONArray(table), "oid", row.optString("oid"));
        if (old == null) {
            tables.getJSONArray(table).put(row.put("_c", now()));
            old = row;
        } else if (old != row) {
            for (String k : keys(row)) old.put(k, row.get(k));
        }
        return old.put("_ts", now());
    }

    private void remove(JSONObject ev, String table, JSONObject row) throws JSONException {
        JSONArray t = rows(ev, table);
        for (int i = 0; i < t.length(); i++) if (t.opt(i) == row) t.remove(i--);
        ev.getJSONArray("_deleted").put(o("table", table, "oid", row.getString("oid"), "_ts", now()));
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && value.equals(row.optString(key, null))) return row;
        }
        return null;
    }

    /** The row without the stand-in's own keys (those starting with "_"). */
    static JSONObject pub(JSONObject row) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys(row)) if (!k.startsWith("_")) out.put(k, row.get(k));
        return out;
    }

    /** Rows with "_for" belong to those idents (the user's notes, contacts, schedule); the rest to everybody. */
    static boolean visible(JSONObject row, Session s) {
        JSONArray owners = row.optJSONArray("_for");
        return owners == null || s != null && contains(owners, s.ident);
    }

    static boolean contains(JSONArray a, String value) {
        return strings(a).contains(value);
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    static String firstKey(JSONObject body) {
        if (body.length() != 1 || body.optJSONObject(keys(body).get(0)) == null) throw new Fail(422, "Expected one wrapped item");
        return keys(body).get(0);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String oid(JSONObject ev) {
        return ev.optJSONObject("event").optString("oid");
    }

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static String next(Req r, int page) {
        Map<String, String> q = new LinkedHashMap<>(r.q);
        q.put("page", String.valueOf(page + 1));
        return "{base}" + r.path + "?" + q.entrySet().stream()
            .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String fmt(long ms, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(UTC);
        return f.format(new Date(ms));
    }

    /** A UTC date-time in the app's forms ("yyyy-MM-dd HH:mm:ss[.SSS]", with 'T'/'Z' or not); -1 for anything else. */
    static long utc(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(UTC);
            return f.parse(s.replace('T', ' ')).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static int num(String s, int fallback) {
        return (int) num(s, (long) fallback);
    }

    static long num(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    // endregion
}
