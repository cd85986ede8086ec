/*
 * STAND-IN for the mosque-page cloud server, which can't be had here. A plain JDK HTTP server on
 * 127.0.0.1 that answers each route Cloud calls in the shape Cloud reads, keeps in memory what
 * screens push, and lets whoever runs it queue an op for a screen. It is no website: /m/<slug>
 * shows the last snapshot as text. Run it with
 *   java stubs/cloud/CloudServer.java PORT CODE
 * and point the screen's cloud_url at http://127.0.0.1:PORT; screens register with CODE.
 *
 * Routes for the screen: POST /api/register, GET /api/pull?after=N, POST /api/push,
 * GET /api/media/{logo|background}, POST /api/logo, POST /api/logo-delete.
 * Routes for the operator: POST /admin/op?slug=S (a JSON op; the id is added),
 * POST /admin/media?slug=S&kind=K (image bytes; queues the media op), POST /admin/update?name=N
 * (an APK offered to every screen), GET /admin/state, GET /m/S.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {
    /** One registered screen. */
    static final class Screen {
        String slug, key, num, name = "";
        String snapshot = "";
        final List<String> ops = new ArrayList<>();
        final Map<String, byte[]> media = new HashMap<>();
        byte[] logo;
    }

    final Map<String, Screen> screens = new LinkedHashMap<>();
    final String code;
    final int port;
    private final HttpServer http;
    private int nextOp = 1;
    private byte[] apk;
    private String apkName = "", apkSha = "";

    public CloudServer(int port, String code) throws Exception {
        this.code = code;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public String url() { return "http://127.0.0.1:" + port; }

    public static void main(String[] a) throws Exception {
        CloudServer s = new CloudServer(a.length > 0 ? Integer.parseInt(a[0]) : 8787, a.length > 1 ? a[1] : "123456");
        s.start();
        System.out.println("cloud stand-in on " + s.url() + " — registration code " + s.code);
    }

    private synchronized void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
            byte[] body = read(x.getRequestBody());
            System.out.println(x.getRequestMethod() + " " + path + (q == null ? "" : "?" + q));
            if (path.equals("/api/register")) { register(x, new String(body, StandardCharsets.UTF_8)); return; }
            if (path.startsWith("/admin/")) { admin(x, path.substring(7), param(q, "slug"), param(q, "kind"), param(q, "name"), body); return; }
            if (path.startsWith("/m/")) { page(x, screens.get(path.substring(3))); return; }
            if (path.equals("/files/update.apk") && apk != null) { send(x, 200, "application/vnd.android.package-archive", apk); return; }
            Screen s = screens.get(x.getRequestHeaders().getFirst("X-Slug"));
            if (s == null || !s.key.equals(x.getRequestHeaders().getFirst("X-Key"))) { json(x, 401, "{\"error\":\"هذي الشاشة ماشي مسجّلة\"}"); return; }
            switch (path) {
                case "/api/pull": {
                    int after = Integer.parseInt(param(q, "after") == null ? "0" : param(q, "after"));
                    StringBuilder ops = new StringBuilder();
                    for (String op : s.ops) if (opId(op) > after) ops.append(ops.length() > 0 ? "," : "").append(op);
                    json(x, 200, "{\"next\":5,\"ops\":[" + ops + "]}");
                    return;
                }
                case "/api/push":
                    s.snapshot = new String(body, StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("\"name\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(s.snapshot);
                    if (m.find()) s.name = m.group(1);
                    json(x, 200, "{\"num\":\"" + s.num + "\"" + (apk == null ? "" : ",\"update\":{\"name\":\"" + apkName
                            + "\",\"sha256\":\"" + apkSha + "\",\"url\":\"" + url() + "/files/update.apk\"}") + "}");
                    return;
                case "/api/logo": s.logo = body; json(x, 200, "{\"ok\":true}"); return;
                case "/api/logo-delete": s.logo = null; json(x, 200, "{\"ok\":true}"); return;
                default:
                    if (path.startsWith("/api/media/") && s.media.containsKey(path.substring(11))) {
                        send(x, 200, "application/octet-stream", s.media.get(path.substring(11)));
                        return;
                    }
                    json(x, 404, "{\"error\":\"404\"}");
            }
        } catch (Exception e) {
            try { json(x, 400, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}"); } catch (Exception ignored) {}
        }
    }

    private void register(HttpExchange x, String req) throws Exception {
        Matcher m = Pattern.compile("\"code\":\"([^\"]*)\"").matcher(req);
        if (!m.find() || !m.group(1).equals(code)) { json(x, 403, "{\"error\":\"رمز التسجيل غالط\"}"); return; }
        Screen s = new Screen();
        s.num = String.valueOf(screens.size() + 1);
        s.slug = "m" + s.num;
        s.key = token();
        screens.put(s.slug, s);
        json(x, 200, "{\"slug\":\"" + s.slug + "\",\"key\":\"" + s.key + "\",\"num\":\"" + s.num + "\",\"url\":\"" + url() + "/m/" + s.slug + "\"}");
    }

    private void admin(HttpExchange x, String what, String slug, String kind, String name, byte[] body) throws Exception {
        if (what.equals("state")) {
            StringBuilder b = new StringBuilder("[");
            for (Screen s : screens.values())
                b.append(b.length() > 1 ? "," : "").append("{\"slug\":\"").append(s.slug).append("\",\"ops\":").append(s.ops.size())
                 .append(",\"logo\":").append(s.logo == null ? 0 : s.logo.length)
                 .append(",\"snapshot\":").append(s.snapshot.isEmpty() ? "null" : s.snapshot).append("}");
            json(x, 200, b.append("]").toString());
            return;
        }
        if (what.equals("update")) {
            apk = body; apkName = name == null ? "update" : name;
            StringBuilder h = new StringBuilder();
            for (byte c : MessageDigest.getInstance("SHA-256").digest(body)) h.append(String.format("%02x", c));
            apkSha = h.toString();
            json(x, 200, "{\"sha256\":\"" + apkSha + "\"}");
            return;
        }
        Screen s = screens.get(slug);
        if (s == null) { json(x, 404, "{\"error\":\"no such screen\"}"); return; }
        String op;
        if (what.equals("media")) {
            boolean del = body.length == 0;
            if (!del) s.media.put(kind, body); else s.media.remove(kind);
            op = "{\"op\":\"media\",\"kind\":\"" + kind + "\",\"del\":" + del + "}";
        } else if (what.equals("op")) op = new String(body, StandardCharsets.UTF_8).trim();
        else { json(x, 404, "{\"error\":\"404\"}"); return; }
        if (!op.startsWith("{")) { json(x, 400, "{\"error\":\"an op is a JSON object\"}"); return; }
        int id = nextOp++;
        s.ops.add("{\"id\":" + id + (op.equals("{}") ? "}" : "," + op.substring(1)));
        json(x, 200, "{\"id\":" + id + "}");
    }

    private void page(HttpExchange x, Screen s) throws Exception {
        if (s == null) { send(x, 404, "text/plain", "404".getBytes()); return; }
        String esc = s.snapshot.replace("&", "&amp;").replace("<", "&lt;");
        send(x, 200, "text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8><title>" + s.name.replace("<", "&lt;")
                + "</title><h1>" + s.name.replace("<", "&lt;") + "</h1><pre>" + esc + "</pre>").getBytes(StandardCharsets.UTF_8));
    }

    private static int opId(String op) {
        Matcher m = Pattern.compile("^\\{\"id\":(\\d+)").matcher(op);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String param(String q, String k) {
        if (q == null) return null;
        for (String p : q.split("&")) if (p.startsWith(k + "=")) return java.net.URLDecoder.decode(p.substring(k.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String token() {
        String a = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 24; i++) b.append(a.charAt(r.nextInt(a.length())));
        return b.toString();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static void json(HttpExchange x, int code, String s) throws Exception {
        send(x, code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
