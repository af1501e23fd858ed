// Stand-in for the app's server: REST, events, notifications websocket and news feed over HTTPS on port 443, state from seed.json.
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import stub.Data.Box;
import stub.Data.Entry;
import stub.Data.Event;
import stub.Data.Member;
import stub.Data.Msg;
import stub.Data.Node;
import stub.Data.Unread;
import stub.Data.User;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every reply is computed from {@link #data} and the request; all work runs under the class lock.
 * Rights are PermissionFlag bits (+0x40 journal); owners and managers have all of them.
 */
public class StubServer extends Dispatcher {
    static final Gson GSON = new Gson();
    static final File DIR = new File(System.getProperty("stub.dir", "stubs"));
    static final String URL = "https://portal.example";
    static final int DOWNLOAD = 1, UPLOAD = 2, DELETE = 4, MEMBERS = 0x10, CHAT = 0x28, JOURNAL = 0x40, ALL = 0x7F;
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final SecureRandom RANDOM = new SecureRandom();
    /** The state, replaced by {@link #reset()}. */
    public static Data data;
    static MockWebServer web;
    static final Map<String, Session> sessions = new HashMap<>();
    /** keys handed out for downloads (dl), uploads (up), read-only views (ro) and journal exports (csv): {kind, box, node, uid} */
    static final Map<String, String[]> keys = new HashMap<>();
    static final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
    /** no line per request, no notes on substituted PDF fonts (kept here: the log manager holds loggers weakly) */
    static final Logger[] QUIET = {Logger.getLogger(MockWebServer.class.getName()), Logger.getLogger("org.apache.pdfbox")};

    static {
        QUIET[0].setLevel(Level.WARNING);
        QUIET[1].setLevel(Level.SEVERE);
    }

    static class Session {
        String id = token(), token = token();
        int uid;
        boolean pending;
        long start, prev;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server at https://" + web.getHostName() + ":" + web.getPort());
    }

    /** Starts the one server of this JVM (a second call does nothing). */
    public static synchronized void start() throws Exception {
        if (web != null) return;
        reset();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "cert/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // TLS fills its tables once, from the first providers; Robolectric puts Conscrypt first, which fails there
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        InetAddress at;
        try {
            at = InetAddress.getByName("portal.example");
        } catch (UnknownHostException e) {
            at = InetAddress.getByName("127.0.0.1");
        }
        MockWebServer w = new MockWebServer();
        w.useHttps(ssl.getSocketFactory(), false);
        w.setProtocolNegotiationEnabled(false);
        w.setDispatcher(new StubServer());
        w.start(at, 443);
        web = w;
    }

    /** Back to the seed; sessions, keys and websockets are dropped. */
    public static synchronized void reset() throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(new File(DIR, "server/seed.json").toPath()), UTF_8), Data.class);
        for (Box b : data.boxes) for (Node n : all(b.root)) {
            if (n.text != null) n.data = n.text.getBytes(UTF_8);
            if (n.pages != null) n.data = pdf(n.pages);
        }
        sessions.clear();
        keys.clear();
        for (WebSocket w : sockets.keySet()) w.close(1001, "reset");
        sockets.clear();
    }

    /** The first node named so in the box, depth first. */
    public static synchronized Node find(String boxId, String name) {
        for (Node n : all(box(boxId).root)) if (name.equals(n.name)) return n;
        return null;
    }

    /** Sends a frame to every connected websocket; returns how many got it. */
    public static int push(String frame) {
        for (WebSocket w : sockets.keySet()) w.send(frame);
        return sockets.size();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        synchronized (StubServer.class) {
            try {
                return route(r);
            } catch (Exception e) {
                e.printStackTrace();
                return code(500);
            }
        }
    }

    static MockResponse route(RecordedRequest r) throws Exception {
        HttpUrl u = r.getRequestUrl();
        List<String> p = u.pathSegments();
        String a = p.get(0);
        if (a.equals("news")) return news(u, p);
        if (u.encodedPath().equals("/webapp/rest/login") && r.getMethod().equals("POST")) return login(r);
        Session s = session(r, p);
        if (s != null && u.encodedPath().startsWith("/uiapi/AccountsAPI/")) { // SMS resend: "sent" to the log
            User me = user(s.uid);
            System.out.println("SMS code for " + me.login + ": " + me.sms);
            me.smsSent++;
            return json(m());
        }
        if (s == null || s.pending) return code(401);
        User me = user(s.uid);
        switch (a) {
            case "notifications":
                return new MockResponse().withWebSocketUpgrade(socket(s.id));
            case "events":
                return events(s, u, p);
            case "uiapi":
                return p.get(1).equals("PdfAPI") ? pdfPage(s, p) : me.policy == null ? code(204) : json(me.policy);
            case "webapp":
                if (p.get(1).equals("upload")) return upload(r, s, me, u, p.get(2));
                if (p.get(1).equals("export")) return export(s, p.get(2));
                return rest(r, s, me, u, p.subList(2, p.size()));
        }
        return code(404);
    }

    static MockResponse login(RecordedRequest r) {
        JsonObject c = parse(r).getAsJsonObject("payload");
        String name = str(c, "username"), code = str(c, "verifyToken");
        User u = null;
        for (User x : data.users) if (x.login.equalsIgnoreCase(name)) u = x;
        if (u == null || !u.password.equals(str(c, "password"))) {
            if (u != null && ++u.fails >= 5) u.state = 106;
            return json(m("statusCode", 102));
        }
        if (u.state != 0) return json(m("statusCode", u.state));
        u.fails = 0;
        Session s = session(r, null);
        if (u.sms != null && (code == null || code.isEmpty())) {
            s = open(u, true);
            System.out.println("SMS code for " + u.login + ": " + u.sms);
            u.smsSent++;
            return json(m("statusCode", 103, "serverToken", s.token)).addHeader("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/; Secure")
                    .addHeader("Set-Cookie", "MYIDGID=; Max-Age=0; Path=/; Secure");
        }
        if (u.sms == null) s = open(u, false);
        else if (s == null || !s.pending || s.uid != u.uid || !u.sms.equals(code)) return json(m("statusCode", 102));
        else { // the code step's session is replaced by a new one, as servers do on login
            sessions.remove(s.id);
            s = open(u, false);
        }
        s.pending = false;
        s.prev = u.lastLogin;
        s.start = u.lastLogin = now();
        return json(m("statusCode", 101, "serverToken", s.token, "sessionId", s.id, "uid", u.uid))
                .addHeader("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/; Secure; HttpOnly")
                .addHeader("Set-Cookie", "MYIDGID=" + (u.sms == null ? token() : "") + "; Path=/; Secure");
    }

    static Session open(User u, boolean pending) {
        Session s = new Session();
        s.uid = u.uid;
        s.pending = pending;
        sessions.put(s.id, s);
        return s;
    }

    /** The session named by a JSESSIONID cookie (or a bare cookie value), the events header or the websocket path. */
    static Session session(RecordedRequest r, List<String> p) {
        List<String> ids = new ArrayList<>();
        for (String h : r.getHeaders().values("Cookie"))
            for (String c : h.split(";")) ids.add(c.trim().replaceFirst("^JSESSIONID=", ""));
        ids.add(r.getHeader("X-IDGARD-PT-AUTH"));
        if (p != null && p.get(0).equals("notifications")) ids.add(p.get(p.size() - 1));
        for (String id : ids) if (id != null && sessions.containsKey(id)) return sessions.get(id);
        return null;
    }

    static WebSocketListener socket(String session) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket w, Response response) {
                sockets.put(w, session);
            }

            @Override
            public void onClosing(WebSocket w, int code, String reason) {
                sockets.remove(w);
                w.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket w, Throwable t, Response response) {
                sockets.remove(w);
            }
        };
    }

    static MockResponse rest(RecordedRequest r, Session s, User me, HttpUrl u, List<String> q) throws Exception {
        switch (q.get(0)) {
            case "info":
                return json(m("payload", m("nick", me.nick, "userType", me.type)));
            case "settings":
                return q.get(1).equals("clientKey") ? json(m("value", me.clientKey))
                        : json(m("hasLogo", false, "lastLogin", s.prev, "loginStart", s.start));
            case "boxes":
                return boxes(r, s, me, u, q.subList(1, q.size()));
            case "box":
                if (q.get(1).equals("download")) {
                    Map<String, String> f = new HashMap<>();
                    for (String kv : r.getBody().readUtf8().split("&"))
                        f.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
                    String[] k = key(f.get("downloadKey"), "dl", me.uid);
                    if (k == null || !s.token.equals(f.get("serverToken"))) return code(403);
                    keys.remove(f.get("downloadKey"));
                    List<Node> n = path(box(k[1]).root, k[2]);
                    return n == null ? code(404) : new MockResponse().setHeader("Content-Type", "application/octet-stream")
                            .setBody(new Buffer().write(last(n).data));
                }
                JsonElement payload = parse(r).get("payload");
                if (q.get(1).equals("delete")) {
                    Box b = box(payload.getAsString());
                    if (b == null || !manager(member(b, me.uid))) return code(403);
                    data.boxes.remove(b);
                    data.unreads.removeIf(x -> x.bid.equals(b.id));
                    return json(m());
                }
                // unreaditems/box: that box's items, unreaditems/clear: all
                String bid = q.get(2).equals("box") ? str(payload.getAsJsonObject(), "itemId") : null;
                data.unreads.removeIf(x -> x.uid == me.uid && (bid == null || x.bid.equals(bid)));
                return json(m());
        }
        return code(404);
    }

    static MockResponse boxes(RecordedRequest r, Session s, User me, HttpUrl u, List<String> q) throws Exception {
        String method = r.getMethod(), mode = u.queryParameter("mode");
        if (q.isEmpty()) {
            if (method.equals("PUT")) return save(parse(r), me, "NEW".equals(mode));
            if (method.equals("POST")) return join(parse(r), me);
            long t = now();
            data.boxes.removeIf(b -> b.autoDelete > 0 && b.autoDelete < t);
            List<Object> l = new ArrayList<>();
            for (Box b : data.boxes) {
                Member mb = member(b, me.uid);
                if (mb != null) l.add(summary(b, mb, me));
            }
            return json(l);
        }
        if (q.get(0).equals("_link")) return join(parse(r), me);
        if (q.get(0).equals("_unreads")) return json(unreads(me.uid));
        if (q.get(0).equals("0") && ("NEW".equals(mode) || "EDIT".equals(mode))) { // the create form loads both
            if (!creator(me)) return code(403);
            Box b = new Box();
            b.id = "0";
            b.owner = me.uid;
            b.members.add(newMember(me.uid, "OWNER", ALL));
            return json(meta(b, me));
        }
        boolean props = q.get(0).equals("props");
        if (props) q = q.subList(1, q.size());
        Box b = box(q.get(0));
        Member mb = b == null ? null : member(b, me.uid);
        if (mb == null) return code(404);
        mb.lastAccess = now();
        if (mb.firstAccess == 0) mb.firstAccess = mb.lastAccess;
        String c = q.size() > 1 ? q.get(1) : b.id;
        if (props) return c.equals("files") ? option(r, s, b, mb, u.queryParameter("opt")) : readOnly(s, me, b, c);
        switch (c) {
            case "_users":
                return users(r, u, b, mb, q);
            case "_chat":
                return chat(r, s, me, b, mb, u, q);
            case "_journal":
                return journal(r, s, me, b, mb, u);
            case "_cta":
                if (method.equals("GET")) return json(m("message", b.cta));
                if (!"TRUE".equals(u.queryParameter("opt"))) return json(m());
                mb.cta = b.ctaVersion;
                return code(204);
        }
        if ("EDIT".equals(mode)) return json(meta(b, me));
        if (b.dr && b.ctaOn && mb.cta < b.ctaVersion && !manager(mb)) return code(403).setHeader("X-IDG_ERR", "cta-required");
        List<Node> path = path(b.root, c.equals(b.id) ? b.root.nodeId : c);
        // a download token for an item that is gone answers 400, which the app reads as "gone"
        if (path == null) return code("dl".equals(u.queryParameter("cmd")) ? 400 : 404);
        Node n = last(path);
        if (q.size() > 2) {
            List<Node> np = path(n, q.get(2));
            // the offline sync names the note itself as its parent
            if (np == null || np.size() > 2 || !last(np).kind.equals("note")) return code(404);
            Node note = last(np);
            if (note.status != 0) return code(note.status);
            data.unreads.removeIf(x -> x.uid == me.uid && x.nid.equals(note.nodeId));
            return json(note(b, np.size() == 1 ? path : with(path, note), me));
        }
        switch (method) {
            case "GET":
                String depth = u.queryParameter("depth");
                Map<String, Object> o = m("id", b.id, "permission", perm(bits(mb)), "user", boxUser(b, mb),
                        "root", item(b, path, me.uid, depth == null ? Integer.MAX_VALUE : Integer.parseInt(depth)));
                if (path.size() > 1) o.put("nodeId", path.get(path.size() - 2).nodeId);
                return json(o);
            case "PUT":
                JsonObject f = parse(r);
                if (!write(b, mb) || !n.kind.equals("folder")) return code(403);
                if (blank(str(f, "name"))) return code(400);
                Node note = add(n, "note", str(f, "name").trim(), me.uid);
                note.content = str(f, "content");
                change(b, s, 31, note.nodeId, n, "note");
                journal(b, me, s, "CREATE", note);
                return json(note(b, with(path, note), me));
            case "DELETE":
                List<String> done = new ArrayList<>();
                for (String id : u.queryParameter("children").split(",")) {
                    List<Node> cp = path(n, id);
                    if (cp == null || cp.size() != 2) continue;
                    Node x = last(cp);
                    if (x.creator != me.uid && !can(mb, DELETE)) continue;
                    n.items.remove(x);
                    Set<String> gone = ids(x);
                    data.unreads.removeIf(e -> gone.contains(e.nid));
                    change(b, s, ne(x, 12, 2, 32), id, n, null);
                    journal(b, me, s, "DELETE", x);
                    done.add(id);
                }
                return json(done);
        }
        return command(s, me, b, mb, path, u.queryParameter("cmd"), u.queryParameter("param"));
    }

    static MockResponse command(Session s, User me, Box b, Member mb, List<Node> path, String cmd, String param) {
        Node n = last(path), parent = path.size() > 1 ? path.get(path.size() - 2) : null;
        switch (cmd) {
            case "dl":
                if (!can(mb, DOWNLOAD) || !n.kind.equals("file")) return code(403);
                data.unreads.removeIf(x -> x.uid == me.uid && x.nid.equals(n.nodeId));
                journal(b, me, s, "OPEN", n);
                return json(m("data", key("dl", b, n, me)));
            case "read":
                Set<String> read = ids(n);
                data.unreads.removeIf(x -> x.uid == me.uid && read.contains(x.nid));
                return json(m());
            case "uread":
                for (Node x : all(n)) if (!x.kind.equals("folder")) unread(me.uid, b.id, x.nodeId, x.kind);
                return json(m());
        }
        if (!write(b, mb)) return code(403);
        switch (cmd) {
            case "up":
                return n.kind.equals("folder") ? json(m("data", key("up", b, n, me))) : code(400);
            case "addFolder":
                if (blank(param) || !n.kind.equals("folder")) return code(400);
                Node f = add(n, "folder", param.trim(), me.uid);
                change(b, s, 1, f.nodeId, n, null);
                journal(b, me, s, "CREATE", f);
                return json(item(b, with(path, f), me.uid, 0));
            case "rename":
                if (blank(param) || parent == null) return code(400);
                n.name = param.trim();
                change(b, s, ne(n, 13, 3, 34), n.nodeId, parent, null);
                return json(m());
            case "move":
                List<Node> to = path(b.root, param);
                if (parent == null || to == null || to.contains(n) || !last(to).kind.equals("folder")) return code(400);
                parent.items.remove(n);
                last(to).items.add(n);
                change(b, s, ne(n, 14, 4, 33), n.nodeId, last(to), null);
                return json(m());
            case "lock":
                if (n.lock != null && n.lock.uid != me.uid) return code(409);
                n.lock = new Data.Lock();
                n.lock.uid = me.uid;
                n.lock.author = me.nick;
                n.lock.ts = now();
                change(b, s, 15, n.nodeId, parent, null);
                return json(m());
            case "ulock":
                if (n.lock != null && n.lock.uid != me.uid && !manager(mb)) return code(403);
                n.lock = null;
                change(b, s, 16, n.nodeId, parent, null);
                return json(m());
        }
        return code(400);
    }

    static MockResponse upload(RecordedRequest r, Session s, User me, HttpUrl u, String bid) {
        String[] k = key(u.queryParameter("id"), "up", me.uid);
        if (k == null || !k[1].equals(bid)) return code(403);
        keys.remove(u.queryParameter("id"));
        Box b = box(bid);
        List<Node> path = path(b.root, k[2]);
        if (path == null) return code(404);
        Node parent = last(path);
        String opt = new String[]{"NONE", "WATERMARK", "READONLY"}[Integer.parseInt(u.queryParameter("opt"))];
        String type = r.getHeader("Content-Type");
        List<Object> done = new ArrayList<>();
        for (String part : r.getBody().readString(ISO_8859_1).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            String fileName = new String(name.group(1).getBytes(ISO_8859_1), UTF_8);
            Node f = null;
            for (Node x : parent.items) if (x.kind.equals("file") && x.name.equals(fileName)) f = x;
            if (f != null && f.lock != null && f.lock.uid != me.uid) return code(423);
            boolean replace = f != null;
            if (!replace) f = add(parent, "file", fileName, me.uid);
            f.data = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
            f.ts = now();
            f.option = opt;
            change(b, s, replace ? 19 : 11, f.nodeId, parent, "file");
            journal(b, me, s, "CREATE", f);
            done.add(item(b, with(path, f), me.uid, 0));
        }
        return json(done);
    }

    static MockResponse option(RecordedRequest r, Session s, Box b, Member mb, String opt) {
        if (!manager(mb)) return code(403);
        List<String> done = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(r.getBody().readUtf8()).getAsJsonArray()) {
            List<Node> p = path(b.root, e.getAsString());
            if (p == null || !last(p).kind.equals("file")) continue;
            last(p).option = opt;
            change(b, s, 17, e.getAsString(), p.get(p.size() - 2), null);
            done.add(e.getAsString());
        }
        return json(done);
    }

    static MockResponse readOnly(Session s, User me, Box b, String node) {
        List<Node> p = path(b.root, node);
        if (p == null || !isPdf(last(p))) return code(404);
        journal(b, me, s, "VIEW_ONLY", last(p));
        return json(m("data", key("ro", b, last(p), me)));
    }

    /** /uiapi/PdfAPI/v1/rest/pgc/{box}/{ro} (page count) or .../pg/{box}/{ro}/{page} (page image). */
    static MockResponse pdfPage(Session s, List<String> p) throws IOException {
        String[] k = key(p.get(6), "ro", s.uid);
        List<Node> n = k == null || !k[1].equals(p.get(5)) ? null : path(box(k[1]).root, k[2]);
        if (n == null) return code(404);
        try (PDDocument d = PDDocument.load(last(n).data)) {
            if (p.get(4).equals("pgc")) return new MockResponse().setBody("" + d.getNumberOfPages());
            int page = Integer.parseInt(p.get(7));
            if (page < 0 || page >= d.getNumberOfPages()) return json(m("status", "error"));
            return json(m("status", "success", "base64Data",
                    Base64.getEncoder().encodeToString(png(new PDFRenderer(d).renderImageWithDPI(page, 72)))));
        }
    }

    static MockResponse users(RecordedRequest r, HttpUrl u, Box b, Member mb, List<String> q) {
        if (r.getMethod().equals("GET")) {
            if (!can(mb, MEMBERS)) return code(403);
            List<Object> l = new ArrayList<>();
            for (Member x : b.members) l.add(boxUser(b, x));
            return json(m("users", l, "currentUser", boxUser(b, mb)));
        }
        Member t = member(b, Integer.parseInt(q.get(2)));
        if (!manager(mb) || t == null || t.status.equals("OWNER")) return code(403);
        if (r.getMethod().equals("DELETE")) {
            b.members.remove(t);
            data.unreads.removeIf(x -> x.uid == t.uid && x.bid.equals(b.id));
            return json(m());
        }
        boolean on = "TRUE".equals(u.queryParameter("param"));
        int bit = 0;
        switch (u.queryParameter("cmd")) {
            case "MANAGER":
                t.status = on ? "MANAGER" : "IN";
                break;
            case "FILE":
                t.perm = t.perm & ~7 | bits(parse(r)) & 7;
                break;
            default:
                bit = u.queryParameter("cmd").equals("CHAT") ? CHAT : u.queryParameter("cmd").equals("JOURNAL") ? JOURNAL : MEMBERS;
        }
        t.perm = on ? t.perm | bit : t.perm & ~bit;
        Event e = event(b, 0, null, null);
        e.cr = Collections.singletonMap("permission", "" + bits(t));
        send(e, x -> x.uid == t.uid);
        return json(m());
    }

    static MockResponse chat(RecordedRequest r, Session s, User me, Box b, Member mb, HttpUrl u, List<String> q) {
        switch (r.getMethod()) {
            case "PUT":
                String text = str(parse(r), "text");
                if (!can(mb, CHAT) || b.ro && !manager(mb)) return code(403);
                if (blank(text)) return code(400);
                Msg x = new Msg();
                x.id = id();
                x.text = text;
                x.authorId = me.uid;
                x.ts = now();
                b.chat.add(x);
                change(b, s, 41, x.id, null, "chat");
                return json(msg(b, x));
            case "DELETE":
                if (!manager(mb)) return code(403);
                b.chat.clear();
                data.unreads.removeIf(e -> e.bid.equals(b.id) && e.type.equals("chat"));
                return json(m());
        }
        if (q.size() > 2) {
            for (Msg x : b.chat) if (x.id.equals(q.get(2))) return json(msg(b, x));
            return code(404);
        }
        List<Object> l = new ArrayList<>();
        int limit = (int) num(u, "limit", 20);
        for (int i = b.chat.size() - 1 - (int) num(u, "offset", 0); i >= 0 && l.size() < limit; i--) l.add(msg(b, b.chat.get(i)));
        data.unreads.removeIf(e -> e.uid == me.uid && e.bid.equals(b.id) && e.type.equals("chat"));
        return json(l);
    }

    static MockResponse journal(RecordedRequest r, Session s, User me, Box b, Member mb, HttpUrl u) {
        if (!can(mb, JOURNAL)) return code(403);
        if (r.getMethod().equals("POST")) return json(m("message", URL + "/webapp/export/" + key("csv", b, b.root, me)));
        long offset = num(u, "offset", 0);
        List<Entry> l = entries(b, mb, num(u, "from", 0), num(u, "to", 0));
        int count = l.size();
        l.removeIf(e -> offset > 0 && Long.parseLong(e.entryId) >= offset);
        return json(m("count", count, "entries", l.subList(0, Math.min((int) num(u, "size", 20), l.size()))));
    }

    /** The journal newest first, within from..to (0: open), only the user's own rows in a private journal. */
    static List<Entry> entries(Box b, Member mb, long from, long to) {
        List<Entry> l = new ArrayList<>();
        for (Entry e : b.journal)
            if ((from == 0 || e.date >= from) && (to == 0 || e.date <= to) && (!b.journalPriv || manager(mb) || e.actorId == mb.uid))
                l.add(0, e);
        return l;
    }

    static MockResponse export(Session s, String key) {
        String[] k = key(key, "csv", s.uid);
        if (k == null) return code(404);
        Box b = box(k[1]);
        StringBuilder c = new StringBuilder("date,user,action,type,item\n");
        for (Entry e : entries(b, member(b, s.uid), 0, 0))
            c.append(Instant.ofEpochMilli(e.date)).append(",\"").append(e.actorName.replace("\"", "\"\"")).append("\",").append(e.op)
                    .append(',').append(e.itemType).append(",\"").append(e.itemName.replace("\"", "\"\"")).append("\"\n");
        return new MockResponse().setHeader("Content-Type", "text/csv; charset=utf-8").setBody(c.toString());
    }

    /** https://my.sync.example/events/{box}/latest or /events/{box}?size=&seq= */
    static MockResponse events(Session s, HttpUrl u, List<String> p) {
        Box b = box(p.get(1));
        if (b == null || member(b, s.uid) == null) return code(404);
        if (p.size() > 2) return new MockResponse().setBody("" + b.seq);
        long seq = num(u, "seq", 0), size = num(u, "size", 0);
        List<Event> l = new ArrayList<>();
        for (Event e : b.events) if (e.seq > seq && e.seq <= seq + size) l.add(e);
        return json(l);
    }

    static MockResponse news(HttpUrl u, List<String> p) throws IOException {
        if (p.get(1).equals("img")) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(data.posts.get(Integer.parseInt(p.get(2).replace(".png", ""))).title_plain.hashCode()));
            g.fillRect(0, 0, 96, 96);
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(img)));
        }
        String lang = "de".equals(u.queryParameter("lang")) ? "de" : "en";
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < data.posts.size(); i++) {
            Data.Post x = data.posts.get(i);
            if (x.lang.equals(lang))
                l.add(m("title_plain", x.title_plain, "excerpt", x.excerpt, "content", x.content, "thumbnail", URL + "/news/img/" + i + ".png", "date", x.date));
        }
        return json(m("posts", l));
    }

    static MockResponse save(JsonObject o, User me, boolean isNew) {
        String name = str(o, "name");
        if (blank(name)) return code(400);
        Box b;
        if (isNew) {
            if (!creator(me)) return code(403);
            b = new Box();
            b.id = id();
            b.owner = me.uid;
            b.created = now();
            b.members.add(newMember(me.uid, "OWNER", ALL));
            b.root = add(null, "folder", name, me.uid);
            data.boxes.add(b);
        } else {
            b = box(str(o, "id"));
            if (b == null || !manager(member(b, me.uid))) return code(403);
        }
        b.name = b.root.name = name.trim();
        b.dr = bool(o, "dr");
        if (o.has("desc")) b.desc = str(o, "desc");
        if (obj(o, "permission") != null) b.perm = bits(obj(o, "permission"));
        JsonObject c = obj(o, "config");
        if (c != null) {
            b.joinCode = blank(str(c, "joinCode")) ? null : str(c, "joinCode");
            b.contingent = c.has("contingent") ? c.get("contingent").getAsInt() : 0;
            if (b.contingent > 0 && b.key == null) b.key = token();
            b.autoDelete = obj(c, "autoDeletionConfig") == null ? 0 : obj(c, "autoDeletionConfig").get("autoDelete").getAsLong();
            JsonObject d = obj(c, "drConfig");
            if (d != null) {
                String text = str(d, "ctaText");
                // a new or changed agreement has to be accepted again
                if (bool(d, "ctaOn") && (!b.ctaOn || !String.valueOf(text).equals(b.cta))) b.ctaVersion++;
                b.ctaOn = bool(d, "ctaOn");
                b.cta = text;
                b.alertOn = bool(d, "alertOn");
                b.journalPriv = bool(d, "journalPriv");
                if (d.has("mins")) b.mins = d.get("mins").getAsLong();
                if (d.has("downloads")) b.downloads = d.get("downloads").getAsLong();
            }
        }
        JsonArray members = o.getAsJsonArray("members");
        if (members != null) for (JsonElement e : members) {
            int uid = e.getAsJsonObject().get("uid").getAsInt();
            String status = str(e.getAsJsonObject(), "status");
            Member mb = member(b, uid);
            if ("OUT".equals(status) && mb != null && !mb.status.equals("OWNER")) b.members.remove(mb);
            else if (!"OUT".equals(status) && mb == null && user(uid) != null) b.members.add(newMember(uid, "MANAGER".equals(status) ? "MANAGER" : "IN", b.perm));
            else if ("MANAGER".equals(status) && mb != null && mb.status.equals("IN")) mb.status = "MANAGER";
        }
        return json(meta(b, me));
    }

    /** Joins by link key; a box with a passcode wants it as pwd ("8" until it matches); "64" expired or sealed. */
    static MockResponse join(JsonObject o, User me) {
        Box b = null;
        for (Box x : data.boxes) if (x.key != null && x.key.equals(str(o, "token"))) b = x;
        if (b == null || b.contingent == 0 || b.autoDelete > 0 && b.autoDelete < now()) return json(m("value", "", "key", "64"));
        if (member(b, me.uid) == null) {
            if (b.joinCode != null && !b.joinCode.equals(str(o, "pwd"))) return json(m("value", "", "key", "8"));
            b.members.add(newMember(me.uid, "IN", b.perm));
        }
        return json(m("value", b.id, "key", "0"));
    }

    static Map<String, Object> summary(Box b, Member mb, User me) {
        long bytes = 0;
        for (Node n : all(b.root)) if (n.data != null) bytes += n.data.length;
        int guests = 0;
        for (Member x : b.members) if ((flag(b, x) & 1) == 1 && !manager(x)) guests++;
        return m("id", b.id, "name", b.name, "owner", b.owner, "ownerName", nick(b.owner), "contingent", b.contingent, "joinName", me.nick,
                "view", b.members.size(), "guests", guests, "bytes", bytes, "flag", flag(b, mb) | (b.ro ? 4 : 0) | (b.dr ? 8 : 0) | (b.journalPriv ? 16 : 0),
                "created", b.created, "desc", b.desc, "permission", perm(bits(mb)),
                "autoDelete", b.autoDelete > 0 ? Instant.ofEpochMilli(b.autoDelete).toString() : "");
    }

    /** BoxMetaData: members are the user's contacts, OUT when not in the box. */
    static Map<String, Object> meta(Box b, User me) {
        List<Object> contacts = new ArrayList<>();
        for (User x : data.users)
            if (x.uid != me.uid) contacts.add(member(b, x.uid) != null ? boxUser(b, member(b, x.uid)) : m("uid", x.uid, "flag", 0, "status", "OUT", "name", x.nick));
        return m("id", b.id, "ro", b.ro, "desc", b.desc, "root", b.root == null ? "" : b.root.nodeId, "name", b.name, "owner", "" + b.owner,
                "dr", b.dr, "permission", perm(b.perm), "user", boxUser(b, member(b, me.uid)), "members", contacts,
                "config", m("members", b.members.size(), "joinCode", b.joinCode, "forceCode", me.forceCode, "key", b.key, "contingent", b.contingent,
                        "drable", creator(me), "autoDeletion", b.autoDelete > 0 ? Instant.ofEpochMilli(b.autoDelete).toString() : "",
                        "autoDeletionConfig", b.autoDelete > 0 ? m("autoDelete", b.autoDelete, "warnBeforeDelete", false) : null,
                        "drConfig", m("mins", b.mins, "downloads", b.downloads, "alertOn", b.alertOn, "journalPriv", b.journalPriv,
                                "ctaOn", b.ctaOn, "ctaText", b.cta, "ctaVersion", b.ctaVersion)));
    }

    static Map<String, Object> boxUser(Box b, Member x) {
        return m("uid", x.uid, "flag", flag(b, x), "status", x.status, "name", nick(x.uid), "firstAccess", x.firstAccess,
                "lastAccess", x.lastAccess, "permission", perm(bits(x)));
    }

    /** A listing entry; a folder shows its content down to depth levels. */
    static Map<String, Object> item(Box b, List<Node> path, int uid, int depth) {
        Node n = last(path);
        Map<String, Object> o = m("nodeId", n.nodeId, "name", n.name, "creator", nick(n.creator), "pathId", pathId(b, path),
                "own", n.creator == uid, "ts", n.ts);
        if (n.kind.equals("note")) {
            o.put("content", n.content);
            o.put("hcol", n.hcol);
        } else if (n.kind.equals("file")) {
            o.put("size", n.data.length);
            o.put("fileKey", Integer.toHexString(Arrays.hashCode(n.data)));
            if (b.dr) o.put("drStat", m("option", n.option == null ? "NONE" : n.option, "convert", isPdf(n) ? "SUCCESS" : "NONE"));
            if (n.lock != null) o.put("lock", m("uid", n.lock.uid, "author", n.lock.author, "ts", n.lock.ts, "self", n.lock.uid == uid));
        } else if (depth > 0) {
            Map<String, List<Object>> kinds = m("folders", new ArrayList<>(), "notes", new ArrayList<>(), "files", new ArrayList<>());
            for (Node c : n.items) kinds.get(c.kind + "s").add(item(b, with(path, c), uid, depth - 1));
            o.putAll(kinds);
        }
        return o;
    }

    static Map<String, Object> note(Box b, List<Node> path, User me) {
        Map<String, Object> o = item(b, path, me.uid, 0);
        o.put("parentNodeId", path.get(path.size() - 2).nodeId);
        o.put("boxId", b.id);
        o.put("note", true);
        return o;
    }

    static Map<String, Object> msg(Box b, Msg x) {
        return m("id", x.id, "text", x.text, "author", nick(x.authorId), "authorId", "" + x.authorId, "ts", x.ts, "boxId", b.id);
    }

    static List<Object> unreads(int uid) {
        List<Object> l = new ArrayList<>();
        for (Unread x : data.unreads) {
            Box b = box(x.bid);
            List<Node> p = b == null || x.type.equals("chat") ? null : path(b.root, x.nid);
            if (x.uid != uid || b == null || p == null && !x.type.equals("chat")) continue;
            Map<String, Object> o = m("bid", x.bid, "nid", x.nid, "type", x.type);
            if (p != null) o.put("pathId", pathId(b, p));
            l.add(o);
        }
        return l;
    }

    /** Records an event, makes the item unread for the other members (type != null) and tells their open sockets. */
    static void change(Box b, Session s, int ne, String nid, Node parent, String type) {
        Event e = event(b, ne, nid, parent == null ? null : parent.nodeId);
        if (type != null) for (Member x : b.members) if (x.uid != s.uid) unread(x.uid, b.id, nid, type);
        send(e, x -> x != s && member(b, x.uid) != null);
    }

    static Event event(Box b, int ne, String nid, String pid) {
        Event e = new Event();
        e.ne = ne;
        e.bid = b.id;
        e.nid = nid;
        e.pid = pid;
        e.seq = ++b.seq;
        b.events.add(e);
        return e;
    }

    static void send(Event e, Predicate<Session> to) {
        String frame = GSON.toJson(e);
        sockets.forEach((w, id) -> {
            Session x = sessions.get(id);
            if (x != null && to.test(x)) w.send(frame);
        });
    }

    static void unread(int uid, String bid, String nid, String type) {
        for (Unread x : data.unreads) if (x.uid == uid && x.nid.equals(nid)) return;
        Unread x = new Unread();
        x.uid = uid;
        x.bid = bid;
        x.nid = nid;
        x.type = type;
        data.unreads.add(x);
    }

    /** Adds a journal row; too many downloads in a data room with alerts on add an alarm row. */
    static void journal(Box b, User me, Session s, String op, Node n) {
        Entry e = new Entry();
        e.entryId = id();
        e.itemName = n.name;
        e.actorName = me.nick;
        e.op = op;
        e.itemType = n.kind;
        e.session = Instant.ofEpochMilli(s.start).toString();
        e.nodeId = Integer.parseInt(n.nodeId);
        e.actorId = me.uid;
        e.boxId = Integer.parseInt(b.id);
        e.date = now();
        b.journal.add(e);
        if (op.equals("OPEN") && b.dr && b.alertOn
                && b.journal.stream().filter(x -> x.actorId == me.uid && x.op.equals("OPEN") && x.date > e.date - b.mins * 60000).count() == b.downloads)
            journal(b, me, s, "ALARM_ON_MANY_DL", n);
    }

    static String key(String kind, Box b, Node n, User me) {
        String k = token();
        keys.put(k, new String[]{kind, b.id, n.nodeId, "" + me.uid});
        return k;
    }

    static String[] key(String k, String kind, int uid) {
        String[] v = k == null ? null : keys.get(k);
        return v != null && v[0].equals(kind) && v[3].equals("" + uid) && box(v[1]) != null ? v : null;
    }

    static Node add(Node parent, String kind, String name, int uid) {
        Node n = new Node();
        n.nodeId = id();
        n.kind = kind;
        n.name = name;
        n.creator = uid;
        n.ts = now();
        if (parent != null) parent.items.add(n);
        return n;
    }

    /** The nodes from n down to the one with that id, or null. */
    static List<Node> path(Node n, String id) {
        if (n.nodeId.equals(id)) return new ArrayList<>(Collections.singletonList(n));
        for (Node c : n.items) {
            List<Node> p = path(c, id);
            if (p != null) {
                p.add(0, n);
                return p;
            }
        }
        return null;
    }

    static List<Node> with(List<Node> path, Node n) {
        List<Node> l = new ArrayList<>(path);
        l.add(n);
        return l;
    }

    static Node last(List<Node> path) {
        return path.get(path.size() - 1);
    }

    /** The ancestors, dot-joined after the box id: box.root.folder… */
    static String pathId(Box b, List<Node> path) {
        StringBuilder s = new StringBuilder(b.id);
        for (Node a : path.subList(0, path.size() - 1)) s.append('.').append(a.nodeId);
        return s.toString();
    }

    static List<Node> all(Node n) {
        List<Node> l = new ArrayList<>(Collections.singletonList(n));
        for (Node c : n.items) l.addAll(all(c));
        return l;
    }

    static Set<String> ids(Node n) {
        Set<String> s = new HashSet<>();
        for (Node x : all(n)) s.add(x.nodeId);
        return s;
    }

    static int ne(Node n, int file, int folder, int note) {
        return n.kind.equals("file") ? file : n.kind.equals("folder") ? folder : note;
    }

    static Box box(String id) {
        for (Box b : data.boxes) if (b.id.equals(id)) return b;
        return null;
    }

    static User user(int uid) {
        for (User u : data.users) if (u.uid == uid) return u;
        return null;
    }

    static String nick(int uid) {
        User u = user(uid);
        return u == null ? "" : u.nick;
    }

    static Member member(Box b, int uid) {
        for (Member x : b.members) if (x.uid == uid) return x;
        return null;
    }

    static Member newMember(int uid, String status, int perm) {
        Member x = new Member();
        x.uid = uid;
        x.status = status;
        x.perm = perm;
        return x;
    }

    static boolean manager(Member x) {
        return x != null && (x.status.equals("OWNER") || x.status.equals("MANAGER"));
    }

    static boolean creator(User u) {
        return u.type.equals("ADMIN") || u.type.equals("EMPLOYEE");
    }

    /** BoxFlags bits of a member: 2 owner, 3 manager, 1 guest (a customer). */
    static int flag(Box b, Member x) {
        return x.status.equals("OWNER") ? 2 : x.status.equals("MANAGER") ? 3 : user(x.uid).type.equals("CUSTOMER") ? 1 : 0;
    }

    static int bits(Member x) {
        return manager(x) ? ALL : x.perm;
    }

    static boolean can(Member x, int bit) {
        return (bits(x) & bit) == bit;
    }

    static boolean write(Box b, Member x) {
        return manager(x) || !b.ro && can(x, UPLOAD);
    }

    static Map<String, Object> perm(int bits) {
        return m("fileR", (bits & DOWNLOAD) != 0, "fileW", (bits & UPLOAD) != 0, "fileD", (bits & DELETE) != 0,
                "chatRW", (bits & CHAT) == CHAT, "userR", (bits & MEMBERS) != 0, "journalR", (bits & JOURNAL) != 0);
    }

    static int bits(JsonObject p) {
        return (bool(p, "fileR") ? DOWNLOAD : 0) | (bool(p, "fileW") ? UPLOAD : 0) | (bool(p, "fileD") ? DELETE : 0)
                | (bool(p, "chatRW") ? CHAT : 0) | (bool(p, "userR") ? MEMBERS : 0) | (bool(p, "journalR") ? JOURNAL : 0);
    }

    static boolean isPdf(Node n) {
        return n.kind.equals("file") && n.data.length > 4 && new String(n.data, 0, 4, ISO_8859_1).equals("%PDF");
    }

    /** A PDF with one A6 page per text. */
    static byte[] pdf(List<String> pages) throws IOException {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A6);
                d.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(d, page)) {
                    c.beginText();
                    c.setFont(PDType1Font.HELVETICA, 14);
                    c.newLineAtOffset(24, 360);
                    c.showText(text);
                    c.endText();
                }
            }
            d.save(out);
            return out.toByteArray();
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static JsonObject parse(RecordedRequest r) {
        return JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static long num(HttpUrl u, String k, long otherwise) {
        String v = u.queryParameter(k);
        return blank(v) ? otherwise : Long.parseLong(v);
    }

    static String id() {
        return "" + data.next++;
    }

    static String token() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    @SuppressWarnings("unchecked")
    static <T> Map<String, T> m(Object... kv) {
        Map<String, T> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], (T) kv[i + 1]);
        return o;
    }

    static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(o));
    }

    /** An error carries a body, as a real server's does (the certificate check reads the certificate after the status). */
    static MockResponse code(int code) {
        MockResponse r = new MockResponse().setResponseCode(code);
        return code < 400 ? r : r.setBody("{\"status\":" + code + "}");
    }
}
