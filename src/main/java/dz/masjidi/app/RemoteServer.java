/*
 * Runs a small HTTP server on the first free port from 8080 to 8090, so a phone on the same
 * network can read and change this screen's settings, messages and files. It also runs a UDP
 * responder on port 8099 that answers discovery probes when this screen is the sync master. start
 * binds the sockets, then an accept thread hands each connection to a pool of four workers. handle
 * parses the request head and checks the x-token header to decide how much body to read, then
 * passes control to route, which dispatches to login, sync, state, saveFile or inline actions.
 * Lockout counters are shared across workers and guarded by locks on loginTries and on this.
 */
package dz.masjidi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import dz.masjidi.core.Engine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * سيرفر HTTP صغير للتحكم في الشاشة من التيليفون على الواي فاي،
 * مع اكتشاف الشاشة على UDP ومزامنة الشاشات مع الشاشة الرئيسية.
 */
final class RemoteServer {

    /**
     * Fixed UDP port that startDiscovery binds with address reuse; the reply tells the caller
     * which HTTP port was actually chosen, since that one varies between 8080 and 8090.
     */
    static final int DISCOVERY_PORT = 8099;
    /**
     * Body cap of 45 MiB, used only for tokened /api/file and /api/restore requests; every other
     * request is capped at 256 KiB in handle, and both limits are checked before any body byte is
     * read.
     */
    private static final int MAX_BODY = 45 * 1024 * 1024;
    private final Context ctx;
    /**
     * Handler on the main looper; worker threads post onChange through it, so the callback runs on
     * the main thread and never on a pool thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onChange;
    private ServerSocket server;
    /**
     * Read by the accept and discovery threads without a lock, so volatile makes stop's write
     * visible to their loops.
     */
    private volatile boolean running;
    /**
     * Stays -1 until start binds a port; url returns null while it is negative, and discovery
     * replies carry its current value.
     */
    int port = -1;
    /** محاولات الدخول لكل IP — 5 غلطات تقفل 5 دقايق. */
    private final Map<String, long[]> loginTries = new HashMap<>();
    /** كود الربط — 10 غلطات تقفل 10 دقايق. */
    private int syncFails = 0;
    /**
     * Wall-clock millis until which every sync request gets 429; both sync fields are read and
     * written only inside synchronized(this) in sync.
     */
    private long syncLockedUntil = 0;
    // حاجز عام على كل الـIPs
    private long globalLock, globalStart;
    /**
     * globalFails counts wrong passwords from every IP inside a ten-minute window starting at
     * globalStart; the three global fields are changed only while holding the loginTries lock.
     */
    private int globalFails;
    /**
     * Discovery socket; stop closes it, which makes the blocked receive in the discovery thread
     * throw so the loop can exit.
     */
    private DatagramSocket udp;
    /** 4 خيوط وطابور فيه 8 طلبات */
    private java.util.concurrent.ExecutorService pool;
    static Runnable sync;
    static volatile RemoteServer current;

    /**
     * Keeps the application context rather than the caller's, so a long-lived server holds no
     * activity; onChange is never run directly, only posted to the main handler.
     */
    RemoteServer(Context ctx, Runnable onChange) {
        this.ctx = ctx.getApplicationContext();
        this.onChange = onChange;   // يتنادى كل ما يتبدل شي
    }

    /**
     * Tries ports 8080 through 8090 in order and keeps the first that binds; if all eleven fail,
     * the method returns with running still false, so a later call can try again.
     */
    synchronized void start() {
        if (running) return;
        for (int tryPort = 8080; tryPort <= 8090; tryPort++) {
            try { server = new ServerSocket(tryPort); port = tryPort; break; }
            catch (Exception e) { server = null; }
        }
        if (server == null) return;
        // التوكن يتولّد من أول مرة
        new Prefs(ctx).remoteToken();
        // running must be true before startDiscovery, because the discovery loop exits as soon as
        // it sees running false.
        running = true;
        startDiscovery();
        // Four fixed threads and an 8-slot bounded queue: at most twelve connections are held at
        // once, and a thirteenth makes execute throw RejectedExecutionException instead of growing
        // the queue.
        pool = new java.util.concurrent.ThreadPoolExecutor(4, 4, 0, java.util.concurrent.TimeUnit.MILLISECONDS,
                new java.util.concurrent.ArrayBlockingQueue<Runnable>(8));
        Thread t = new Thread(new Runnable() { public void run() {
            while (running) {
                final Socket s;
                // When stop closes server, accept throws; the running check tells that shutdown
                // apart from a transient error, which just loops back to accept.
                try { s = server.accept(); }
                catch (Exception e) { if (running) continue; else break; }
                try { pool.execute(new Runnable() { public void run() { handle(s); } }); }
                catch (java.util.concurrent.RejectedExecutionException e) {   // الطابور عامر — نسكرو الاتصال
                    try { s.close(); } catch (Exception ig) {}
                }
            }
        }}, "masjidi-remote");
        // Daemon, so the accept thread does not keep the process alive on its own.
        t.setDaemon(true); t.start();
    }

    synchronized void stop() {
        // running goes false before the sockets close, so the accept and discovery loops treat the
        // exceptions caused by closing as a signal to exit rather than retry.
        running = false;
        try { if (server != null) server.close(); } catch (Exception e) {}
        try { if (udp != null) udp.close(); } catch (Exception e) {}
        udp = null;
        server = null;
        if (pool != null) pool.shutdownNow();
    }

    /** IP المحلي — wlan/eth مفضّلين على الباقي */
    static String ip() {
        String best = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String nm = ni.getName().toLowerCase(Locale.ROOT);
                        if (a.isSiteLocalAddress() && (nm.startsWith("wlan") || nm.startsWith("eth")))
                            return a.getHostAddress();
                        if (best == null) best = a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {}
        return best;
    }

    String url() {
        String i = ip();
        // الرابط = عنوان + التوكن
        return i != null && port >= 0 ? "http://" + i + ":" + port + "/?k=" + new Prefs(ctx).remoteToken() : null;
    }

    // ـ ـ ـ ـ ـ protocol ـ ـ ـ ـ ـ

    private void handle(Socket s) {
        // Runs on a pool thread for one connection: one request, one response, then the socket
        // closes, matching the Connection: close header that send writes.
        try {
            // The ten-second read timeout covers the header; it is raised to 30 seconds below,
            // just before the possibly large body is read.
            s.setSoTimeout(10000);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // null means EOF before the blank line, or a header over 16 KB; the connection is
            // dropped without a reply.
            String head = readHead(in);
            if (head == null) { s.close(); return; }
            String[] lines = head.split("\r\n");
            // The request line is METHOD SP PATH SP VERSION; fewer than two parts means there is
            // no path, so the connection is dropped.
            String[] req = lines[0].split(" ");
            if (req.length < 2) { s.close(); return; }
            String method = req[0];
            String path = req[1];
            String query = "";
            // The query string is split off at the first '?', e.g. /preview?name=logo&k=abc gives
            // path /preview and query name=logo&k=abc.
            int q = path.indexOf('?');
            if (q >= 0) {
                query = path.substring(q + 1);
                path = path.substring(0, q);
            }
            Map<String, String> hdr = new HashMap<String, String>();
            // Header names are lower-cased, so lookups such as x-token and content-length ignore
            // the client's casing; a repeated header keeps its last value, and lines with no colon
            // or a leading colon are skipped.
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) hdr.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(c + 1).trim());
            }
            // content-length غالط = 0
            int len = 0; try {
                // A missing header reads as 0, so a GET with no body needs no special case.
                len = Integer.parseInt(hdr.containsKey("content-length") ? hdr.get("content-length") : "0");
            } catch (Exception ig) {}

            // توكن صحيح (إمام ولا مساعد)؛ الـbody الكبير غير لـ /api/file و /api/restore
            Prefs pf = new Prefs(ctx);
            String got = hdr.get("x-token");
            // The token is checked here, before routing, only to size the body read; route repeats
            // the full imam and helper check before any action runs.
            boolean trusted = got != null && (got.equals(pf.remoteToken())
                    || pf.feature("remote_helper") && got.equals(pf.helperToken()));
            boolean big = trusted && (path.equals("/api/file") || path.equals("/api/restore"));
            // Size check against the claimed length: a tokened upload to /api/file or /api/restore
            // may claim up to 45 MB, and anything else over 256 KB gets 413 before any body is
            // read. Negative lengths are refused too, so readBody never sees one.
            if (len < 0 || len > (big ? MAX_BODY : 256 * 1024)) {
                send(out, 413, "application/json; charset=utf-8",
                        json("error", big ? "الملف كبير بزاف (أكثر من 45MB)" : "الطلب كبير بزاف"));
                s.close(); return;
            }
            // This is what lets /login read its password body, since the caller has no token yet.
            if (!path.startsWith("/api/")) trusted = true;   // خارج /api/ الـbody يتقرا ديما
            s.setSoTimeout(30000);
            // For an untokened /api/ request no body is read at all; route replies 401 anyway, and
            // the unread bytes are dropped when the socket closes.
            byte[] body = readBody(in, trusted ? len : 0);
            Map<String, String> qs = parseQuery(query);
            // الخطأ يرجع 400 برسالتو
            try {
                // The peer address becomes the key for per-IP login throttling, or an empty string
                // when the socket has no address.
                route(out, method, path, qs, hdr, body, s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress());
            } catch (Exception e) {
                send(out, 400, "application/json; charset=utf-8", error(e));
            }
            out.flush();
        } catch (Throwable ig) {
        }
        // Closes the socket on the normal path and after swallowed errors; the early returns above
        // close it themselves.
        try { s.close(); } catch (Exception ig) {}
    }

    /**
     * Dispatch order matters: the static pages, fonts, /sync/, /month, /login and /preview are
     * matched before the /api/ gate and do their own checks (query token, sync code or password),
     * so they never need the x-token header.
     */
    private void route(OutputStream out, String method, String path, Map<String, String> qs,
                       Map<String, String> head, byte[] body, String ip) throws Exception {
        if (path.equals("/") || path.equals("/index.html")) {
            send(out, 200, "text/html; charset=utf-8", asset("remote.html"));
            return;
        }
        if (path.equals("/font.ttf")) {
            send(out, 200, "font/ttf", asset("fonts/cairo-700.ttf")); return;
        }
        if (path.equals("/font-b.ttf")) {
            send(out, 200, "font/ttf", asset("fonts/cairo-900.ttf")); return;
        }
        if (path.startsWith("/sync/")) {
            // Passes the rest of the path after /sync/, e.g. /sync/manifest gives manifest.
            sync(out, path.substring(6), qs); return;
        }
        // جدول الشهر: بالتوكن في الرابط (?k=)
        if (path.equals("/month")) {
            Prefs pf = new Prefs(ctx);
            // The month table is opened as a plain link, so its token comes from the ?k= query
            // rather than a header, and only the imam token is accepted, not the helper one.
            String k = qs.get("k");
            if (k == null || !k.equals(pf.remoteToken()) || !pf.feature("remote_enabled")) {
                send(out, 403, "text/plain; charset=utf-8", "🔒 امسحو الـ QR من جديد".getBytes("UTF-8"));
                return;
            }
            if (!pf.feature("month_table")) {
                send(out, 403, "text/plain; charset=utf-8", "جدول الشهر مطفي في الشاشة (✨ ميزات اختيارية)".getBytes("UTF-8"));
                return;
            }
            send(out, 200, "text/html; charset=utf-8",
                    MonthTable.html(pf, qs.get("ym"), Clock.now(pf), k).getBytes("UTF-8"));
            return;
        }
        if (path.equals("/login")) {
            login(out, body, ip);
            return;
        }
        // الصور تتقرا غير بالتوكن والميزة شاغلة
        if (path.equals("/preview")) {
            Prefs pf = new Prefs(ctx);
            String nm = qs.get("name");
            // Only the names logo and background map to a file; any other name leaves f null and
            // gets the same 404 as a bad token, so the reply does not show which check failed.
            File f = "logo".equals(nm) ? pf.logo() : "background".equals(nm) ? pf.background() : null;
            if (!pf.feature("remote_enabled") || !pf.remoteToken().equals(qs.get("k")) || f == null) {
                send(out, 404, "text/plain", "404".getBytes());
                return;
            }
            // The content type follows the formats prepareImage writes: PNG for the logo, JPEG for
            // the background.
            send(out, 200, "logo".equals(nm) ? "image/png" : "image/jpeg", Backup.read(f));
            return;
        }
        if (!path.startsWith("/api/")) { send(out, 404, "text/plain", "404".getBytes()); return; }

        Prefs prefs = new Prefs(ctx);
        String got = head.get("x-token");
        // imam and helper are exclusive: helper is tested only when the imam token does not match,
        // so a request holding the imam token is never treated as helper.
        boolean imam = got != null && got.equals(prefs.remoteToken());
        boolean helper = !imam && got != null && prefs.feature("remote_helper") && got.equals(prefs.helperToken());
        if (!imam && !helper) {
            send(out, 401, "application/json; charset=utf-8",
                    json("error", "ادخلو من جديد (كلمة السر ولا الـ QR)"));
            return;
        }
        // substring(5) strips /api/, e.g. /api/file-delete gives file-delete.
        String action = path.substring(5);
        // الريموت مطفي في الشاشة
        if (!prefs.feature("remote_enabled")) {
            send(out, 403, "application/json; charset=utf-8",
                    json("error", "التحكم من التيليفون مطفي في الشاشة"));
            return;
        }
        // المساعد عندو غير state و messages و urgent و archive-restore
        if (helper && !action.equals("state") && !action.equals("messages")
                && !action.equals("urgent") && !action.equals("archive-restore")) {
            send(out, 403, "application/json; charset=utf-8", json("error", "هذي للإمام برك 👑"));
            return;
        }
        boolean files = action.equals("file") || action.equals("file-delete");
        boolean backup = action.equals("backup") || action.equals("restore");
        // The file and backup actions need their own feature flags on top of remote_enabled.
        if ((files && !prefs.feature("remote_files")) || (backup && !prefs.feature("remote_backup"))) {
            send(out, 403, "application/json; charset=utf-8",
                json("error", "هذي الميزة مطفية في الشاشة (✨ ميزات اختيارية)"));
            return;
        }

        // GET state is the only read open to helpers; the role field tells the client which token
        // it holds.
        if (method.equals("GET") && action.equals("state")) {
            send(out, 200, "application/json; charset=utf-8",
                    state(prefs).put("role", imam ? "imam" : "helper").toString().getBytes("UTF-8"));
            return;
        }
        if (method.equals("GET") && action.equals("backup")) {
            // The backup includes audio only when ?audio=1; the file name uses the device calendar
            // with the month made 1-based, giving masjidi-YYYY-MM-DD.json.
            byte[] bk = Backup.export(prefs, "1".equals(qs.get("audio")));
            Calendar n = Calendar.getInstance();
            sendFile(out, bk, String.format(Locale.US, "masjidi-%04d-%02d-%02d.json",
                    n.get(Calendar.YEAR), n.get(Calendar.MONTH) + 1,
                    n.get(Calendar.DAY_OF_MONTH)));
            return;
        }
        // Everything below is POST-only; a GET to any other action gets 405, while an unknown POST
        // action reaches the 404 default.
        if (!method.equals("POST")) { send(out, 405, "text/plain", "405".getBytes()); return; }

        String res;
        switch (action) {
            case "collection":
                // Feature-off cases throw IllegalArgumentException, so handle turns the message
                // into a 400 with that text.
                if (!prefs.feature("collection")) throw new IllegalArgumentException(
                        "حصيلة الصندوق مطفية في الشاشة (✨ ميزات اختيارية)");
                JSONObject cb = new JSONObject(new String(body, "UTF-8"));
                res = Extras.collection(prefs, cb.optString("amount", ""), cb.optBoolean("add", false));
                break;
            case "urgent":
                if (!prefs.feature("urgent")) throw new IllegalArgumentException("الإعلان العاجل مطفي في الشاشة (✨ ميزات اختيارية)");
                JSONObject uq = new JSONObject(new String(body, "UTF-8"));
                res = Extras.urgent(prefs, uq.optString("text", ""), uq.optInt("minutes", 0));
                break;
            case "messages":
                String mjson = new String(body, "UTF-8").trim();
                // Locking on Prefs.class serialises this read-compare-write of messages with
                // archive-restore below, which takes the same lock, so two phones saving at once
                // cannot interleave.
                synchronized (Prefs.class) {
                    JSONArray in;
                    if (mjson.startsWith("{")) {
                        JSONObject o = new JSONObject(mjson);
                        // base ما يوافقش المحفوظ = تبدلت من جهاز آخر
                        if (o.has("base") && !o.optString("base").equals(prefs.str("messages", "[]"))) {
                            send(out, 409, "application/json; charset=utf-8",
                                    json("error", "الإعلانات تبدّلت من جهاز آخر — حمّلناها من جديد، عاود"));
                            return;
                        }
                        in = o.getJSONArray("messages");
                    } else in = new JSONArray(mjson);
                    // اللي تنحّاو من القائمة يروحو للأرشيف
                    java.util.Set<String> keep = new java.util.HashSet<String>();
                    // Messages are matched by key(): any stored message whose key is absent from
                    // the new list is archived before the list is replaced, e.g. stored A, B, C
                    // and new A, C archives only B.
                    for (Prefs.Msg m : Prefs.parseMsgs(in.toString())) keep.add(m.key());
                    for (Prefs.Msg m : prefs.messages()) if (!keep.contains(m.key())) prefs.archiveAdd(m);
                    res = in.toString();
                    // The saved string is echoed back as the next base, which the client must send
                    // on its next save.
                    prefs.edit().putString("messages", res).commit();
                }
                // This case returns early and sends its own reply carrying base, instead of the
                // generic ok reply after the switch.
                main.post(onChange);
                send(out, 200, "application/json; charset=utf-8",
                        new JSONObject().put("ok", "تحفظ ✔").put("base", res).toString().getBytes("UTF-8"));
                return;
            case "prefs":
                JSONObject p = new JSONObject(new String(body, "UTF-8"));
                SharedPreferences.Editor ed = prefs.edit();
                Iterator<String> keys = p.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // السر والرسائل والأرشيف والمفاتيح الداخلية ما يتبدلوش من هنا
                    if (!k.matches("[a-z][a-z0-9_]{0,39}")) continue;
                    if (Backup.secret(k) || k.equals("messages") || k.equals("archive")
                            || k.startsWith("dev_") || k.equals("moon_undo")
                            || k.startsWith("cloud_")) continue;
                    // Every value is stored as a trimmed string whatever JSON type arrived, so
                    // numbers and booleans become their text form.
                    ed.putString(k, p.optString(k, "").trim());
                }
                // Keys absent from the body are left untouched; this merges into the stored
                // settings and does not replace them.
                ed.commit();
                res = "تحفظ ✔";
                break;
            case "file":
                res = saveFile(prefs, qs.get("name"), body);
                break;
            case "file-delete":
                String d = qs.get("name");
                // Only names in FILE_KEYS are accepted, so target can only give one of the fixed
                // file names.
                if (!known(d)) throw new IllegalArgumentException("ملف غير معروف");
                prefs.file(target(d)).delete();
                // Removing the official calendar also clears the day count that saveFile recorded
                // for it.
                if ("official".equals(d)) prefs.edit().remove("official_count").commit();
                res = "تنحّى ✔";
                break;
            case "restore":
                // mode=times passes false to Backup.restore; any other or missing mode passes
                // true.
                res = Backup.restore(prefs, body, !"times".equals(qs.get("mode")));
                break;
            case "official-apply":
                Checks.Report rep = Checks.official(prefs, Clock.now(prefs));
                if (rep == null) throw new IllegalArgumentException("ما كاينش رزنامة الوزارة");
                res = Checks.applySuggestion(prefs, rep);
                break;
            case "moon":
                res = Moon.apply(prefs, qs.get("what"));
                break;
            case "moon-undo":
                res = Moon.undo(prefs);
                break;
            case "archive-restore": {
                synchronized (Prefs.class) {
                    List<Prefs.Msg> arch = prefs.archive();
                    // i indexes the stored archive list; a missing or non-numeric value makes
                    // parseInt throw, which becomes a 400.
                    int i = Integer.parseInt(qs.get("i"));
                    if (i < 0 || i >= arch.size()) throw new IllegalArgumentException("ما لقيناهش");
                    Prefs.Msg am = arch.remove(i);
                    prefs.saveArchive(arch);
                    List<Prefs.Msg> live = prefs.messages();
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(Clock.now(prefs));
                    // The message goes back into the live list after SettingsActivity.revive,
                    // given the date from Clock.now formatted as YYYY-MM-DD.
                    live.add(SettingsActivity.revive(am, String.format(Locale.US, "%04d-%02d-%02d",
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
                    prefs.edit().putString("messages", Prefs.toJson(live)).commit();
                    res = "رجع ✔";
                }
                break; }
            case "clock":
                // The phone sends its own time in epoch millis, and the difference from this
                // device's clock is stored as an offset, e.g. phone 1,000,060,000 against local
                // 1,000,000,000 stores +60,000 ms.
                long fix = new JSONObject(new String(body, "UTF-8")).getLong("now") - System.currentTimeMillis();
                Clock.setOffset(prefs, fix);
                res = "✔ ساعة الشاشة تصححت على ساعة التيليفون";
                break;
            default:
                // Unknown POST actions get 404 without posting onChange.
                send(out, 404, "application/json", json("error", "404"));
                return;
        }
        // Reached by every case that breaks out of the switch; onChange is posted before the reply
        // is written.
        main.post(onChange);
        send(out, 200, "application/json; charset=utf-8", json("ok", res));
    }

    /** دخول الإمام بكلمة السر — يرجع التوكن. */
    private void login(OutputStream out, byte[] body, String ip) throws Exception {
        // Checks run in a fixed order: feature off, then no imam password set, then the global
        // lock, then this IP's lock, then the password itself.
        Prefs pf = new Prefs(ctx);
        if (!pf.feature("remote_enabled")) {
            send(out, 403, "application/json; charset=utf-8", json("error", "التحكم من التيليفون مطفي في الشاشة"));
            return;
        }
        String pass = pf.str("imam_pass", "");
        // A stored password shorter than four characters counts as not set, so login is refused
        // without any comparison.
        if (pass.length() < 4) {
            send(out, 403, "application/json; charset=utf-8",
                    json("error", "كلمة سر الإمام ما تحطتش — حطوها في الشاشة: الإعدادات ← 📱 التيليفون"));
            return;
        }
        String in = "";
        // A malformed body leaves in empty, which then fails the comparison and counts as a wrong
        // try.
        try { in = new JSONObject(new String(body, "UTF-8")).optString("pass", ""); } catch (Exception pe) {}
        // loginTries also serves as the lock for the global counters, so all lockout state changes
        // under one lock.
        synchronized (loginTries) {
            long now = System.currentTimeMillis();
            // ننظّفو الخريطة كي تكبر بزاف
            if (loginTries.size() > 200)
                for (Iterator<Map.Entry<String, long[]>> it = loginTries.entrySet().iterator(); it.hasNext(); ) {
                    // Each entry is {fail count, locked-until, last failure}; pruning runs only
                    // when more than 200 IPs are tracked, and drops entries whose lock has passed
                    // and whose last failure is over ten minutes old.
                    long[] t = it.next().getValue();
                    if (now >= t[1] && now - t[2] > 600000) it.remove();
                }
            // The global lock is checked before the per-IP one, so no attempt is counted while it
            // holds.
            if (now < globalLock) {
                send(out, 429, "application/json; charset=utf-8", json("error", "محاولات بزاف — استناو 10 دقايق"));
                return;
            }
            long[] t = loginTries.get(ip);
            if (t != null && now < t[1]) {
                send(out, 429, "application/json; charset=utf-8", json("error", "محاولات بزاف — استناو 5 دقايق"));
                return;
            }
            byte[] a = in.getBytes("UTF-8"), b = pass.getBytes("UTF-8");
            if (!java.security.MessageDigest.isEqual(a, b)) {   // مقارنة بوقت ثابت
                if (t == null) loginTries.put(ip, t = new long[3]);
                t[2] = now;   // وقت آخر غلطة
                // Example: the fifth wrong try sets locked-until to now plus 300,000 ms (five
                // minutes) and resets the count, so after the lock lifts the IP gets five more
                // tries.
                if (++t[0] >= 5) { t[1] = now + 300000; t[0] = 0; }
                // 30 غلطة في 10 دقايق من أي IP تقفل الكل 10 دقايق
                if (now - globalStart > 600000) { globalStart = now; globalFails = 0; }
                // The window is fixed, not sliding: it restarts on the first failure more than ten
                // minutes after globalStart, and reaching 30 locks everyone for 600,000 ms.
                if (++globalFails >= 30) { globalLock = now + 600000; globalFails = 0; }
                send(out, 403, "application/json; charset=utf-8", json("error", "كلمة السر غالطة"));
                return;
            }
            // A correct password clears this IP's record, so earlier failures no longer count
            // toward its lock.
            loginTries.remove(ip);
        }
        // The reply hands over the imam token; the helper token is never issued here.
        send(out, 200, "application/json; charset=utf-8",
                new JSONObject().put("token", pf.remoteToken()).put("role", "imam").toString().getBytes("UTF-8"));
    }

    // الصورة: نصححو الاتجاه من EXIF، نصغّروها، والشعار يتحفظ PNG والخلفية JPEG
    static byte[] prepareImage(byte[] raw, boolean logo, File scratch) throws Exception {
        // ExifInterface reads from a file path here, so the raw bytes go to scratch first; any
        // failure leaves ori at 1 (normal), and the image is then not rotated.
        int ori = 1;
        try {
            Backup.write(scratch, raw);
            ori = new ExifInterface(scratch.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {}
        // scratch is deleted whether or not the EXIF read worked.
        scratch.delete();

        // Cap on the longest side: 512 px for the logo, 1920 px for the background.
        int cap = logo ? 512 : 1920;
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bo);
        int samp = 1;
        while (Math.max(bo.outWidth, bo.outHeight) / (samp * 2) >= cap) samp *= 2;
        bo = new BitmapFactory.Options();
        bo.inSampleSize = samp;
        Bitmap b = BitmapFactory.decodeByteArray(raw, 0, raw.length, bo);
        if (b == null) throw new IllegalArgumentException("ما قدرناش نقراو الصورة");

        // Exact scale that brings the longest side down to the cap and never enlarges; continuing
        // the example, 1920/2000 gives 0.96.
        float scale = Math.min(1f, (float) cap / Math.max(b.getWidth(), b.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // Only the three plain rotations are mapped; mirrored or other EXIF values rotate by 0.
        if (ori != ExifInterface.ORIENTATION_NORMAL)
            m.postRotate(ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The logo goes out as lossless PNG, which keeps transparency; the background goes out as
        // JPEG at quality 86.
        b.compress(logo ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, logo ? 100 : 86, o);
        return o.toByteArray();
    }

    // الملفات المقبولة — أي اسم آخر يتردّ
    private static final String[] FILE_KEYS = {
            "logo", "background", "adhan", "adhan_fajr", "quran", "official"};

    /**
     * A null name matches nothing and returns false, because equals is called on each constant,
     * not on the name.
     */
    private static boolean known(String name) {
        for (String k : FILE_KEYS) if (k.equals(name)) return true;
        return false;
    }

    /**
     * Maps an upload name to its stored file name; the three audio names fall through to name plus
     * .audio, e.g. adhan_fajr becomes adhan_fajr.audio.
     */
    static String target(String name) {
        if (name.equals("logo")) return "logo.png";
        if (name.equals("background")) return "background.jpg";
        if (name.equals("official")) return "official.json";
        return name + ".audio";
    }

    /**
     * Validates by type before writing anything, so a rejected upload leaves the old file in
     * place.
     */
    private String saveFile(Prefs prefs, String name, byte[] body) throws Exception {
        if (!known(name)) throw new IllegalArgumentException("ملف غير معروف");
        if (body.length == 0) throw new IllegalArgumentException("الملف فارغ");

        // The official calendar is parsed and stored as JSON; an error of xlsx gets its own CSV
        // hint, and any other error gets the missing-headers message.
        if (name.equals("official")) {
            Official.Result r = Official.parse(body);
            if (r.error != null)
                throw new IllegalArgumentException(r.error.equals("xlsx")
                        ? "احفظو ملف Excel بصيغة CSV (Save as → CSV UTF-8) وعاودو"
                        : "ما لقيناش العناوين: التاريخ، الفجر، الظهر، العصر، المغرب، العشاء");
            // A file that parses but yields no valid day is rejected; otherwise the good-day count
            // is saved as official_count, and the reply mentions bad rows only when there are
            // some.
            if (r.ok == 0) throw new IllegalArgumentException("ما لقينا حتى يوم صحيح في الملف");
            Backup.write(prefs.file("official.json"), r.json.getBytes("UTF-8"));
            prefs.edit().putString("official_count", String.valueOf(r.ok)).commit();
            return "✔ تزادو " + r.ok + " يوم من رزنامة الوزارة" + (r.bad > 0 ? " (" + r.bad + " سطر فيه غلط)" : "");
        }

        if (name.equals("logo") || name.equals("background")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // A bounds-only decode is a cheap check that the bytes are an image at all; the width
            // stays below 1 when decoding fails.
            BitmapFactory.decodeByteArray(body, 0, body.length, o);
            if (o.outWidth < 1) throw new IllegalArgumentException("هذا ماشي صورة");
            body = prepareImage(body, name.equals("logo"), prefs.file("upload.tmp"));
        }
        // Audio files are written as received; only images are re-encoded before writing.
        Backup.write(prefs.file(target(name)), body);
        return name.equals("logo") ? "✔ الشعار راهو على الشاشة"
                : name.equals("background") ? "✔ الخلفية راهي على الشاشة"
                : "✔ تحطّ الملف (" + body.length / 1024 + " KB)";
    }

    private JSONObject state(Prefs prefs) throws Exception {
        // Times and dates here come from Clock.now(prefs), the corrected clock, not raw device
        // time.
        JSONObject o = new JSONObject();
        // الإعدادات بلا السر
        JSONObject pj = new JSONObject();
        for (Map.Entry<String, ?> e : prefs.all().entrySet())
            if (!Backup.secret(e.getKey()) && e.getValue() != null) pj.put(e.getKey(), String.valueOf(e.getValue()));
        o.put("prefs", pj);
        o.put("hasPin", !prefs.pin().isEmpty());
        o.put("canFiles", prefs.feature("remote_files"));
        o.put("canBackup", prefs.feature("remote_backup"));
        // أحجام الملفات (0 = ماكانش)
        JSONObject files = new JSONObject();
        for (String k : FILE_KEYS) {
            File f = prefs.file(target(k));
            // A missing file reports size 0.
            files.put(k, f.exists() ? f.length() : 0);
        }
        o.put("files", files);
        JSONArray th = new JSONArray();
        // Themes whose tenth column is "1" are left out; each kept theme is sent as a pair of its
        // first two columns.
        for (String[] t : Content.THEMES) if (!"1".equals(t[9])) th.put(new JSONArray().put(t[0]).put(t[1]));
        o.put("themes", th);
        o.put("pro", prefs.pro());
        o.put("freeThemes", new JSONArray(Pro.FREE_THEMES));
        o.put("freeLayouts", new JSONArray(Pro.FREE_LAYOUTS));
        JSONArray ms = new JSONArray();
        for (String[] m : Content.METHODS) ms.put(m[0]);
        o.put("methods", ms);
        JSONArray wl = new JSONArray();
        // Each wilaya row sends columns 0, 1, 3 and 4, skipping column 2.
        for (String[] w : Content.WILAYAS) wl.put(new JSONArray().put(w[0]).put(w[1]).put(w[3]).put(w[4]));
        o.put("wilayas", wl);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Clock.now(prefs));
        String date = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        // Today's times come from prefs.day with the calculation settings and official calendar,
        // for the corrected date.
        Engine.Day day = prefs.day(prefs.calc(), prefs.official(), cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        JSONArray today = new JSONArray();
        for (Engine.Prayer pr : day.prayers)
            today.put(new JSONArray().put(pr.key).put(pr.adhan).put(pr.iqama != null ? pr.iqama : ""));
        o.put("today", today);
        o.put("date", date);
        o.put("hijri", new JSONArray().put(day.hy).put(day.hm).put(day.hd));
        o.put("tvNow", Clock.now(prefs));
        o.put("clockOffset", Clock.offset(prefs));
        String clkWarn = Clock.problem(prefs, Clock.now(prefs));
        o.put("clockProblem", clkWarn == null ? "" : clkWarn);
        JSONArray moon = new JSONArray();
        for (String[] mm : Moon.ACTIONS) moon.put(new JSONArray().put(mm[0]).put(mm[1]));
        o.put("moon", moon);
        o.put("canUndoMoon", !prefs.str("moon_undo", "").isEmpty());
        // آخر 30 من الأرشيف
        o.put("archive", prefs.feature("msg_archive")
                ? new JSONArray(Prefs.toJson(prefs.archive().subList(0, Math.min(30, prefs.archive().size())))) : new JSONArray());
        Calendar gt = Calendar.getInstance();
        gt.setTimeInMillis(Clock.now(prefs));
        // Adding one day through Calendar rolls over month and year ends, e.g. the last day of
        // December gives the first of January of the next year.
        gt.add(Calendar.DAY_OF_MONTH, 1);
        o.put("tomorrow", String.format(Locale.US, "%04d-%02d-%02d",
                gt.get(Calendar.YEAR), gt.get(Calendar.MONTH) + 1,
                gt.get(Calendar.DAY_OF_MONTH)));
        // الاثنين=0 … الأحد=6
        o.put("weekday", (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        o.put("canUrgent", prefs.feature("urgent"));
        o.put("canCollection", prefs.feature("collection"));
        o.put("canMonth", prefs.feature("month_table"));
        o.put("iqamaRules", prefs.feature("iqama_rules"));
        o.put("khatm", prefs.feature("khatm"));
        String urgent = prefs.urgent(Clock.now(prefs));
        o.put("urgent", urgent != null ? urgent : "");
        // The remaining urgent time in ms is urgent_until minus the corrected now; it is 0 when no
        // urgent text is active.
        o.put("urgentLeft", urgent == null ? 0
                : Long.parseLong(prefs.str("urgent_until", "0")) - Clock.now(prefs));
        JSONArray warns = new JSONArray();
        boolean canApply = false;
        if (prefs.feature("official_check")) {
            Checks.Report rep = Checks.official(prefs, Clock.now(prefs));
            if (rep != null) {
                for (String x : rep.warnings) warns.put(x);
                o.put("officialInfo", "📄 الرزنامة: " + rep.days + " يوم (" + rep.first + " → " + rep.last + ")"
                        + "\nالفرق مع الإعدادات دروك: " + Checks.describe(rep.now)
                        + "\nالتعديل المقترح: " + Checks.describe(rep.suggest));
                // Applying the suggestion is offered only when the worst difference is at least 1
                // in either direction.
                canApply = Math.abs(rep.worst) >= 1;
            }
        }
        o.put("checks", warns);
        o.put("canApplyOfficial", canApply);
        return o;
    }

    /** المزامنة مع الشاشة الرئيسية: manifest ولا ملف واحد، بكود الربط */
    private void sync(OutputStream out, String action, Map<String, String> qs) throws Exception {
        // Serves other screens only when this one has sync_master on; the code check below is
        // separate from the remote tokens and from remote_enabled.
        Prefs prefs = new Prefs(ctx);
        if (!prefs.feature("sync_master")) {
            send(out, 403, "application/json", json("error", "هذي الشاشة ماشي رئيسية"));
            return;
        }
        // Locking on this keeps the fail counter and lock time consistent across pool threads; ten
        // wrong codes lock every caller for ten minutes, and a correct code resets the count.
        synchronized (this) {
            if (System.currentTimeMillis() < syncLockedUntil) {
                send(out, 429, "application/json", json("error", "محاولات بزاف — استناو 10 دقايق"));
                return;
            }
            // Compared with equals on the stored code, so a missing code (null) counts as a wrong
            // try.
            if (!prefs.syncCode().equals(qs.get("code"))) {
                if (++syncFails >= 10) { syncLockedUntil = System.currentTimeMillis() + 600000; syncFails = 0; }
                send(out, 403, "application/json", json("error", "رمز الربط غالط"));
                return;
            }
            syncFails = 0;
        }
        if (action.equals("manifest")) {
            JSONObject o = new JSONObject();
            o.put("name", prefs.name());
            JSONObject pj = new JSONObject();
            // The manifest sends every non-local setting, plus a size-mtime stamp for each
            // existing file in Backup.FILES; a change in either part makes the stamp differ.
            for (Map.Entry<String, ?> e : prefs.all().entrySet())
                if (!Prefs.local(e.getKey()) && e.getValue() != null)
                    pj.put(e.getKey(), String.valueOf(e.getValue()));
            o.put("prefs", pj);
            JSONObject fj = new JSONObject();
            for (String key : Backup.FILES) {
                File f = prefs.file(key);
                if (f.exists()) fj.put(key, f.length() + "-" + f.lastModified());   // الحجم-وقت التعديل
            }
            o.put("files", fj);
            send(out, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
        } else if (action.equals("file")) {
            // الملف يتبعت stream بلا ما يتقرا كامل
            String nm = qs.get("name");
            boolean ok = false;
            // Only names listed in Backup.FILES are served, so the name cannot reach any other
            // file.
            for (String key : Backup.FILES) if (key.equals(nm)) ok = true;
            File f = ok ? prefs.file(nm) : null;
            if (f == null || !f.exists()) { send(out, 404, "text/plain", "404".getBytes()); return; }
            // The header is written by hand because send needs the whole body in memory; here
            // Content-Length comes from the file size and the bytes are copied in 64 KB chunks.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Length: " + f.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            java.io.FileInputStream fin = new java.io.FileInputStream(f);
            try {
                byte[] tmp = new byte[65536];
                int n;
                while ((n = fin.read(tmp)) > 0) out.write(tmp, 0, n);
            } finally { fin.close(); }
        } else send(out, 404, "text/plain", "404".getBytes());
    }

    /** اكتشاف على UDP: "MASJIDI?" → "MASJIDI|port|الاسم" (غير الشاشة الرئيسية تجاوب) */
    private void startDiscovery() {
        // Address reuse must be set before bind, which is why the socket is created unbound with
        // null; if binding fails, discovery stays off but the HTTP server still runs.
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(DISCOVERY_PORT));
        } catch (Exception e) { udp = null; return; }
        Thread t = new Thread(new Runnable() { public void run() {
            // Probes longer than 256 bytes are cut short, which does not matter since only the
            // MASJIDI? prefix is checked.
            byte[] buf = new byte[256];
            while (running && udp != null) try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String q = new String(in.getData(), 0, in.getLength(), "UTF-8");
                if (!q.startsWith("MASJIDI?")) continue;
                Prefs pf = new Prefs(ctx);
                // Non-master screens stay silent, so a probe only finds masters.
                if (!pf.feature("sync_master")) continue;
                // Reply example: MASJIDI|8081|name, sent back to the sender's address and port;
                // port is the HTTP port start actually bound.
                byte[] rep = ("MASJIDI|" + port + "|" + pf.name()).getBytes("UTF-8");
                udp.send(new DatagramPacket(rep, rep.length, in.getAddress(), in.getPort()));
            } catch (Exception e) {
                // Closing udp in stop makes receive throw; with running false the loop exits, and
                // any other error just goes back to receive.
                if (!running) break;
            }
        }}, "masjidi-discovery");
        t.setDaemon(true);
        t.start();
    }

    // ـ ـ ـ ـ ـ tiny HTTP ـ ـ ـ ـ ـ

    private byte[] asset(String name) throws Exception {
        // Reads a bundled asset fully into memory with a 16 KB buffer, because send needs the
        // complete bytes to set Content-Length.
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        int n;
        while ((n = in.read(tmp)) > 0) b.write(tmp, 0, n);
        in.close();
        return b.toByteArray();
    }

    private static byte[] json(String k, String v) {
        // Single-key JSON body; it falls back to {} only if building the JSON throws.
        try { return new JSONObject().put(k, v).toString().getBytes("UTF-8"); }
        catch (Exception e) { return "{}".getBytes(); }
    }

    /** اقرأ الـheaders بايت بايت حتى \r\n\r\n — الـbody يبقى في الستريم؛ أكثر من 16KB = null */
    private static String readHead(InputStream in) throws Exception {
        // st tracks progress through CR LF CR LF: 0→1 on CR, 1→2 on LF, 2→3 on CR, 3→4 on LF, and
        // any other byte resets it to 0; a CR while st is 1 or 3 also resets to 0.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int st = 0, c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (b.size() > 16384) return null;
            if (c == '\r' && (st == 0 || st == 2)) st++;
            else if (c == '\n' && (st == 1 || st == 3)) st++;
            else st = 0;
            if (st == 4) return b.toString("UTF-8");
        }
        return null;
    }

    // الـbody يتقرا حتى يكمل ولا يتسكّر الستريم
    private static byte[] readBody(InputStream in, int len) throws Exception {
        // len 0 returns an empty array without reading; a stream that ends early throws, so a
        // cut-off upload is never taken as whole.
        byte[] b = new byte[Math.max(0, len)];
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n < 0) throw new java.io.EOFException();
            off += n;
        }
        return b;
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new HashMap<String, String>();
        // Pairs without '=' or with an empty name are skipped, and a pair that fails URL decoding
        // is dropped on its own; a repeated name keeps its last value, and an empty query gives an
        // empty map.
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try { out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ig) {}
        }
        return out;
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws Exception {
        // Status text covers 200, 401, 403, 404 and 413; every other code, such as 400, 405, 409
        // or 429, goes out as Error.
        String status = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 403 ? "Forbidden"
                : code == 404 ? "Not Found" : code == 413 ? "Too Large" : "Error";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\n" +
            "Content-Type: " + type + "\r\nContent-Length: " + body.length +
            "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n")
                .getBytes("UTF-8"));
        out.write(body);
    }

    /** يتبعت كملف للتحميل (Content-Disposition: attachment) */
    private static void sendFile(OutputStream out, byte[] body, String name) throws Exception {
        // Content-Disposition attachment makes the browser save the backup under the given name
        // instead of showing it.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n" +
                "Content-Disposition: attachment; filename=\"" + name + "\"\r\n" +
                "Content-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes("UTF-8"));
        out.write(body);
    }

    /** رسالة الخطأ برك، بلا trace */
    static byte[] error(Exception e) {
        // Sends only the exception message, with a generic text when it is null; this is how the
        // user-facing IllegalArgumentException texts reach the phone.
        String m = e.getMessage();
        return json("error", (m == null) ? "خطأ" : m);
    }
}
