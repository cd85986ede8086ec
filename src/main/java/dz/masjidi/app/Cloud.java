/*
 * Keeps a screen linked to its mosque page on a web server. tick() is the loop body: it pulls
 * queued website ops through http() into applyLocked(), fetches queued media, pushes snapshot()
 * when needed, then syncs the logo and runs any queued command. State passes between ticks through
 * cloud_* prefs. Ops only queue media, commands and report requests, which media(), command() and
 * the next push carry out later. download() prepares an APK that install() opens only when an
 * install command finds updateReady() non-null. register() must succeed first, because it stores
 * the slug and key that linked() checks and that http() sends as headers.
 */
package dz.masjidi.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import dz.masjidi.core.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The link between the screen and its page on the cloud server.
 *
 *  A background loop: each tick pulls the ops the website queued and applies
 *  them, then pushes a snapshot of the screen's days, events, messages and
 *  banners when something changed, or at least every ten minutes.
 *
 *  A network failure never stops the screen; it only shows in the small
 *  status line ("✔ متصلة — 14:32" or "⚠ … — 14:32"). */
final class Cloud {

    /**
     * Fallback used by url() whenever the stored address is missing or fails okUrl().
     */
    static final String DEFAULT_URL = "https://mosque-screen.example";

    /** How long till the next pull.  The server sends it with every answer,
     *  clamped here to 1–60 seconds. */
    static volatile long nextPoll = 15000;

    /** Where to talk: https only, or plain http to the emulator host,
     *  loopback or a 192.168 LAN address. */
    static String url(Prefs cfg) {
        String u = cfg.str("cloud_url", DEFAULT_URL).trim().replaceAll("/+$", "");
        return okUrl(u) ? u : DEFAULT_URL;
    }

    static boolean okUrl(String u) {
        return u.matches("https://[^\\s/]+(/[^\\s]*)?")
                || u.matches("http://(10\\.0\\.2\\.2|127\\.0\\.0\\.1|192\\.168\\.[0-9.]+)(:\\d+)?"); // emulator / loopback / LAN only
    }

    /**
     * Both slug and key must be non-empty. tick() and pageUrl() are gated on this, so a
     * half-cleared link counts as unlinked.
     */
    static boolean linked(Prefs cfg) {
        return !cfg.str("cloud_slug", "").isEmpty() && !cfg.str("cloud_key", "").isEmpty();
    }

    /** The link the imam hands to the people: where this screen's mosque
     *  lives online. */
    static String pageUrl(Prefs cfg) {
        // Null when unlinked, so callers must handle a missing page.
        return linked(cfg) ? url(cfg) + "/m/" + cfg.str("cloud_slug", "") : null;
    }

    /**
     * The number the server gave at registration or later in a push answer; empty until one has
     * arrived.
     */
    static String num(Prefs cfg) { return cfg.str("cloud_num", ""); }

    /** Registers this screen with the server using the given code.  A
     *  malformed link fails before any request goes out. */
    static JSONObject register(Prefs cfg, String url, String code) throws Exception {
        // Normalised like url(), but a bad address throws here instead of silently falling back to
        // the default.
        String u = url.trim().replaceAll("/+$", "");
        if (!okUrl(u)) throw new IllegalArgumentException("عنوان المنصة لازم يبدا بـ https://");

        // ANDROID_ID is sent so the server can recognise the device; a null lookup goes out as an
        // empty string.
        String deviceId = android.provider.Settings.Secure.getString(
                cfg.ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        JSONObject req = new JSONObject()
                .put("name", cfg.name())
                .put("city", cfg.subtitle())
                .put("wilaya", wilaya(cfg))
                .put("code", code.trim())
                .put("device_id", deviceId != null ? deviceId : "");

        // Sent without cfg, so no slug or key headers go out and Clock gets no server date. http()
        // throws on any answer of 400 or above, which leaves the prefs untouched. The answer must
        // carry slug and key, because getString throws without them; num is optional.
        JSONObject r = new JSONObject(http("POST", u + "/api/register", null,
                req.toString().getBytes("UTF-8"), "application/json"));

        // Keep the credentials the server issued; the cleared hash forces the
        // next push and ops are pulled again from the start.
        cfg.edit()
            .putString("cloud_url", u)
            .putString("cloud_slug", r.getString("slug"))
            .putString("cloud_key", r.getString("key"))
            .putString("cloud_num", r.optString("num", ""))
            .putString("cloud_hash", "")
            .putString("cloud_logo_sig", "")
            .putString("cloud_ops_done", "0")
            .remove("cloud_pass_sent")
            .commit();
        // The answer's url field is also read, for the status line shown after registering.
        cfg.edit().putString("cloud_status", "✔ تسجّل — " + r.getString("url")).commit();
        return r;
    }

    /**
     * cloud_url and cloud_ops_done are kept. A later register() therefore defaults to the same
     * server and resets the op counter itself.
     */
    static void unlink(Prefs cfg) {
        cfg.edit().remove("cloud_slug").remove("cloud_key").remove("cloud_num")
          .remove("cloud_hash").remove("cloud_logo_sig").remove("cloud_status")
          .remove("cloud_pass_sent").commit();
    }

    // ── the loop ─────────────────────────────────────────────────────────

    private static long lastSnap, lastStatus;
    /** Runs on the background thread.  Returns true when something changed
     *  that the screen should show.  forceSend bypasses the change check. */
    static synchronized boolean tick(Prefs cfg, boolean forceSend) {
        // The method is static synchronized, so a forced tick from another thread waits for a
        // running one instead of overlapping it.
        if (!cfg.feature("cloud") || !linked(cfg)) return false;
        // While the advanced follower is on, this link stays parked.
        if (cfg.feature("sync_follow")) return false;
        // Collects whether pulled ops or media changed anything; it decides both the return value
        // and whether a push is due.
        boolean changed = false;
        try {
            // ── pull ──
            int done = cfg.num("cloud_ops_done", 0);
            // after=done asks only for ops newer than the last applied id. The counter lives in
            // prefs, so it survives restarts.
            JSONObject r = new JSONObject(http("GET", url(cfg) + "/api/pull?after=" + done, cfg, null, null));
            // The server's hint is in seconds and is clamped before conversion to milliseconds. A
            // value of 0 becomes 1 s, 90 becomes 60 s, and a missing hint gives 15 s.
            nextPoll = Math.max(1, Math.min(60, r.optInt("next", 15))) * 1000L;
            JSONArray ops = r.optJSONArray("ops");
            // |= keeps any earlier true.
            if (ops != null && ops.length() > 0) changed |= apply(cfg, ops);
            // Runs on every tick, even without new ops, because requests queued by earlier batches
            // stay in prefs until they are done.
            if (media(cfg)) changed = true;

            // ── push ──
            // At most one snapshot every 55 seconds unless forced or changed.
            if (!forceSend && !changed && System.currentTimeMillis() - lastSnap < 55_000) {
                // This early return also skips logo(), the status line and command(). A tick 30 s
                // after the last snapshot with nothing changed therefore does nothing after the
                // pull.
                return false;
            }
            // Set before the snapshot is built, so a push that fails later still counts toward the
            // 55-second spacing.
            lastSnap = System.currentTimeMillis();
            JSONObject snap = snapshot(cfg);
            // The String.hashCode of the JSON text is a cheap fingerprint, compared with
            // cloud_hash. ops_done, imam_pass and report are added only after hashing, so they
            // never affect it.
            String h = String.valueOf(snap.toString().hashCode());
            long wasPushed = 0;
            // A missing or unparsable cloud_last reads as 0, which makes the heartbeat due at
            // once.
            try { wasPushed = Long.parseLong(cfg.str("cloud_last", "0")); } catch (Exception ignored) {}
            // Pushed when forced, changed, different from the last push, or
            // ten minutes after it as a heartbeat.
            boolean heartbeatDue = System.currentTimeMillis() - wasPushed > 600000;
            // Any one of the four reasons is enough. After register() cleared cloud_hash, the hash
            // differs and the next pass pushes.
            if (forceSend || changed || !h.equals(cfg.str("cloud_hash", "")) || heartbeatDue) {
                // Tells the server how far this screen has applied its op queue.
                snap.put("ops_done", cfg.num("cloud_ops_done", 0));
                // The imam's password rides along only when it changed since
                // the last push; "-" stands for no password set.
                String pass = cfg.str("imam_pass", "");
                // Only a hash of the password is kept locally, to detect a change. When
                // cloud_pass_sent was removed by register() or unlink(), "" never equals the
                // computed value, so the next push carries the password, even an empty one.
                String known = pass.isEmpty() ? "-" : String.valueOf(pass.hashCode());
                if (!known.equals(cfg.str("cloud_pass_sent", ""))) snap.put("imam_pass", pass);
                // The full prefs report goes only when the site asked for it.
                boolean wantReport = "1".equals(cfg.str("cloud_report", ""));
                // cloud_report is set to "1" by an admin report op in applyLocked().
                if (wantReport) snap.put("report", report(cfg));
                // Any error answer throws here, so nothing below this line is recorded and the
                // next tick retries the whole push.
                JSONObject ack = new JSONObject(http("POST", url(cfg) + "/api/push", cfg,
                        snap.toString().getBytes("UTF-8"), "application/json"));
                // The request flag is cleared only after the POST succeeded, so a failed push
                // sends the report again next time.
                if (wantReport) cfg.edit().remove("cloud_report")
                        .putString("cloud_cmd_result", "📋 التقرير تبعث — " + clock()).commit();
                // If the num never made it into the local prefs, take it now.
                if (!ack.optString("num", "").isEmpty() && !ack.optString("num").equals(num(cfg)))
                    cfg.edit().putString("cloud_num", ack.optString("num")).commit();
                // Keep the server's update offer as it came, empty when none.
                JSONObject upd = ack.optJSONObject("update");
                // Written on every push, replacing any earlier offer; updateReady() and command()
                // read it back.
                cfg.edit().putString("cloud_update", upd == null ? "" : upd.toString()).commit();
                // Fetch an offered update in the background; drop a stale
                // download when nothing is offered any more.
                if (upd != null) download(cfg, upd);
                else if (cfg.file("update.apk").exists()) {
                    // The file and the ready mark are removed together, which keeps updateReady()
                    // null.
                    cfg.file("update.apk").delete();
                    cfg.edit().remove("cloud_update_ready").commit();
                }
                // Recorded only after the whole push and its answer were handled. A failed step
                // leaves the old hash and time, so the next eligible tick pushes again.
                cfg.edit()
                   .putString("cloud_hash", h)
                   .putString("cloud_last", String.valueOf(System.currentTimeMillis()))
                   .putString("cloud_pass_sent", known)
                   .commit();
            }
            // logo() makes its own request; when it throws, the catch replaces the connected
            // status and command() does not run this tick.
            logo(cfg);
            // Reached only when the pull, media and any push all completed without throwing.
            status(cfg, "✔ متصلة — " + clock());
            // Pending remote commands run last, after the status is set.
            command(cfg);
        } catch (Throwable e) {
            // Throwable, not Exception: an OutOfMemoryError must not kill
            // the loop's thread.
            String why = e.getMessage() == null
                    ? (e instanceof OutOfMemoryError ? "الذاكرة ما كفاتش" : "خطأ") : e.getMessage();
            // A 401 means the server no longer knows this screen, so say so.
            status(cfg, "⚠ " + why + " — " + clock());
            // http() appends " (401)" on that code when the server's body is JSON. A non-JSON body
            // keeps the generic text that ends in the code, so both forms contain "401".
            if (why.contains("401"))
                status(cfg, "⚠ المنصة ما عرفتش هذي الشاشة — سجّلوها من جديد");
        }
        // True only when ops or media changed something; a push skipped by the hash check does not
        // alter it.
        return changed;
    }

    /** Publish the status line without writing the prefs every minute.
     *  Only the clock varies tick to tick; the words are what change.
     *  A real change still lands instantly. */
    private static void status(Prefs cfg, String text) {
        // Times such as 14:32 are removed from both texts before comparing. Two connected lines
        // that differ only in their time therefore count as equal and are not rewritten.
        String old = cfg.str("cloud_status", "");
        String a = text.replaceAll("\\d\\d:\\d\\d", ""), b = old.replaceAll("\\d\\d:\\d\\d", "");
        // Refreshed at least every ten minutes even when the words stay the same.
        if (!a.equals(b) || System.currentTimeMillis() - lastStatus > 600000) {
            // lastStatus is static. After a process restart it is 0, so the first status is always
            // written.
            lastStatus = System.currentTimeMillis();
            // apply(), not commit(): written in the background.
            cfg.edit().putString("cloud_status", text).apply();
        }
    }

    // ── pull: website ops → local ──

    static boolean apply(Prefs cfg, JSONArray ops) throws Exception {
        // Serialised with the screen's own prefs writes.
        synchronized (Prefs.class) { return applyLocked(cfg, ops); }
    }

    /**
     * Returns true after every batch it finishes, whatever the ops were; changed only decides
     * whether the message list is saved.
     */
    private static boolean applyLocked(Prefs cfg, JSONArray ops) throws Exception {
        // Messages are read once, edited in memory across the batch and saved once at the end, so
        // later ops in the batch see earlier edits.
        List<Prefs.Msg> msgs = cfg.messages();
        // Read again under the Prefs lock rather than taken from tick(), so the counter is the one
        // currently saved.
        int done = cfg.num("cloud_ops_done", 0);
        boolean changed = false;

        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            int id = op.optInt("id", 0);
            // done rises after each op, so an id lower than one already seen in the same batch is
            // skipped. With done 0 and ids 5 then 3, op 5 applies, done becomes 5, and op 3 is
            // passed over.
            if (id <= done) continue;
            // One op that cannot be read must not block those coming after it.
            try {
            // A missing op type reads as empty and matches no branch, yet its id still advances
            // the counter.
            String t = op.optString("op");

            if (t.equals("add_msg")) {
                // msg() returns null for rejected shapes; such ops are consumed without effect.
                Prefs.Msg m = msg(op.optJSONObject("msg"));
                if (m != null) { msgs.add(m); changed = true; }
            }
            else if (t.equals("edit_msg")) {
                Prefs.Msg m = msg(op.optJSONObject("msg"));
                // Matched against Msg.key(). When no message has this key, the edited message is
                // added as a new one.
                String key = op.optString("key");
                if (m != null) {
                    int idx = -1;
                    for (int j = 0; j < msgs.size(); j++)
                        if (msgs.get(j).key().equals(key)) { idx = j; break; }
                    // Keep the CURRENT hide/show state — the site doesn't
                    // choose this and must never override the screen.
                    if (idx >= 0) { m.active = msgs.get(idx).active; msgs.set(idx, m); }
                    else msgs.add(m);
                    changed = true;
                }
            }
            else if (t.equals("del_msg")) {
                // Scans backwards so that removals never shift an index still to be visited. Every
                // match is removed and archived, not just the first.
                String key = op.optString("key");
                for (int j = msgs.size() - 1; j >= 0; j--)
                    if (msgs.get(j).key().equals(key)) { cfg.archiveAdd(msgs.remove(j)); changed = true; }
            }
            else if (t.equals("khutba")) {
                // An empty title clears the sermon and its date; otherwise the
                // title is dated to the next Friday.
                String title = op.optString("title").trim();
                // at is in seconds and is converted to milliseconds. A missing at gives 0, so
                // nextFriday() falls back to the device clock.
                if (title.isEmpty()) cfg.edit().remove("khutba_title").remove("khutba_date").commit();
                else cfg.edit().putString("khutba_title", title)
                    .putString("khutba_date", nextFriday(cfg, op.optLong("at", 0) * 1000)).commit();
            }
            else if (t.equals("urgent")) {
                // Minutes from the op's time; what is left is shown, and an
                // already expired banner (-1) is skipped.
                int min = op.optInt("minutes", 0);
                // A zero at or zero minutes skips the adjustment, and the banner gets the sent
                // minutes unchanged.
                long at = op.optLong("at", 0) * 1000;
                if (min > 0 && at > 0) { // measured against this device's clock
                    // Example: a 30-minute banner sent 10 minutes ago leaves 20 minutes. The rest
                    // is rounded up to whole minutes, so 19 min 1 s gives 20, and it never exceeds
                    // the sent minutes.
                    long left = at + min * 60000L - Clock.now(cfg);
                    min = left <= 0 ? -1 : (int) Math.min(min, (left + 59999L) / 60000L);
                }
                // A negative minutes value from the server is dropped here just like an expired
                // banner.
                if (min >= 0) Extras.urgent(cfg, op.optString("text"), min);
            }
            else if (t.equals("moon")) {
                // base is null when the op has none.
                Moon.apply(cfg, op.optString("what"), op.optString("base", null));
            }
            else if (t.equals("admin")) {
                String c = op.optString("cmd");
                if (c.equals("set")) {
                    String key = op.optString("key"), val = op.optString("value");
                    // The same key filter as the batch set op below.
                    if (remoteKeyOk(key)) {
                        // Stored as a string whatever its JSON type, since optString converts it.
                        cfg.edit().putString(key, val).commit();
                        // An ack the site can show.
                        cfg.edit().putString("cloud_cmd_result",
                            "⚙ " + key + " = " + (val.length() > 40 ? val.substring(0, 40) + "…" : val)
                            + " — " + clock()).commit();
                    } else cfg.edit().putString("cloud_cmd_result",
                        "✖ " + key + " ممنوع — " + clock()).commit();
                } else if (c.equals("report")) {
                    // Only raises the flag; tick() attaches the report on its next push and then
                    // clears it.
                    cfg.edit().putString("cloud_report", "1").commit();
                } else if (c.equals("restart") || c.equals("install")) {
                    // Carried out by command() at the end of the tick.
                    cfg.edit().putString("cloud_cmd", c).commit();
                } else if (c.equals("check")) {
                    // Proof that this screen saw the check.
                    cfg.edit().putString("cloud_cmd_result",
                        "🔍 تواصلت — " + clock()).commit();
                }
            }
            else if (t.equals("set")) {
                // Sets several prefs in one op.
                JSONObject values = op.optJSONObject("values");
                if (values != null) {
                    // One commit for the whole batch.
                    SharedPreferences.Editor ed = cfg.edit();
                    int n = 0; Iterator<String> ks = values.keys();
                    while (ks.hasNext()) { String k = ks.next();
                        // Rejected keys are skipped silently here, unlike the admin set, which
                        // reports them in cloud_cmd_result.
                        if (!remoteKeyOk(k)) continue; // only keys the website may set
                        ed.putString(k, values.optString(k)); n++;
                    }
                    // Committed even when no key passed, which then writes nothing new.
                    ed.commit();
                    // Counts as a change only when at least one key was written.
                    if (n > 0) changed = true;
                }
            }
            else if (t.equals("restart")) {
                // Queues the same restart that command() carries out after the tick's push.
                cfg.edit().putString("cloud_cmd", "restart").commit();
            }
            else if (t.equals("media")) {
                // Only queued here; media() fetches or deletes it.
                String kind = op.optString("kind");
                // Other kinds are ignored. A later op for the same kind overwrites the pending get
                // or del, so only the last one counts.
                if (kind.equals("logo") || kind.equals("background"))
                    cfg.edit().putString("cloud_media_" + kind,
                        op.optBoolean("del") ? "del" : "get").commit();
            }
            } catch (Exception ignored) {} // this op — the rest still count
            // Reached for failed ops too, so an op that throws is never pulled again.
            done = Math.max(done, id);
        }
        // Saved when any op set changed, including a set-only batch, in which case the list is
        // written back unchanged.
        if (changed) cfg.saveMessages(msgs);
        // Saved after the whole batch. If the app stops before this line, the counter keeps its
        // old value and those ops come back in the next pull.
        cfg.edit().putString("cloud_ops_done", String.valueOf(done)).commit();
        return true;
    }

    /** Whether the website may set this pref: a plain lowercase key that is
     *  not secret, device-only, the message lists, or one of the screen's own
     *  link, helper, pin, undo and password keys. */
    static boolean remoteKeyOk(String key) {
        // The key must be a lowercase letter followed by up to 39 lowercase letters, digits or
        // underscores, 1–40 characters in all. "Theme" or "a-b" fail.
        if (!key.matches("[a-z][a-z0-9_]{0,39}")) return false;
        // Backup.secret and Backup.deviceOnly decide part of it. The listed names and prefixes are
        // refused whatever those two return.
        return !Backup.secret(key) && !Backup.deviceOnly(key)
            && !key.equals("messages") && !key.equals("archive")
            && !key.startsWith("dev_") && !key.startsWith("remote_")
            && !key.startsWith("cloud_") && !key.startsWith("helper_")
            && !key.equals("pin")
            && !key.equals("moon_undo") && !key.equals("imam_pass");
    }

    /** The fields the imam may touch from outside: lessons, announcements
     *  and janaza notices only, text cut to size and dates checked. */
    static Prefs.Msg msg(JSONObject j) {
        // A missing msg object in the op returns null, so the op is dropped.
        if (j == null) return null;
        String type = j.optString("type");
        // Any other type, such as dhikr, returns null.
        if (!(type.equals("lesson") || type.equals("announce") || type.equals("janaza"))) return null;
        Prefs.Msg m = new Prefs.Msg();
        m.type = type;
        // Text and title are cut to 300 chars and at to 10. Longer input is shortened, not
        // rejected.
        m.text = cut(j.optString("text"), 300);
        m.title = cut(j.optString("title"), 300);
        m.at = cut(j.optString("at"), 10);
        m.date = j.optString("date");
        m.until = j.optString("until");
        m.weekday = j.optInt("weekday", -1);
        // Only the shape of the date is checked: four digits, two and two, joined by dashes.
        // Whether the day exists is not checked, and a bad shape drops the whole message.
        if (!m.date.isEmpty() && !m.date.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        if (!m.until.isEmpty() && !m.until.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        // An out-of-range weekday falls back to -1 instead of rejecting the message.
        if (m.weekday < -1 || m.weekday > 6) m.weekday = -1;
        if (type.equals("janaza") && m.date.isEmpty()) return null; // a burial day is the whole point
        return m;
    }
    /**
     * Counts UTF-16 chars as Java sees them.
     */
    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    /** The coming Friday, from the given time or else this device's clock.
     *  From Friday 15:00 on, the Friday after is named. */
    static String nextFriday(Prefs cfg, long fromMs) {
        // Uses the device's default time zone for the weekday and hour.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(fromMs > 0 ? fromMs : Clock.now(cfg));
        // Friday at 16:00 jumps a week and lands on the following Friday. Friday at 10:00 keeps
        // today, and a Wednesday moves two days ahead.
        if (cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY
                && cal.get(java.util.Calendar.HOUR_OF_DAY) >= 15)
            cal.add(java.util.Calendar.DATE, 7);
        // Runs at most six times, since a Friday always comes within a week.
        while (cal.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.FRIDAY)
            cal.add(java.util.Calendar.DATE, 1);
        return Extras.ymd(cal);
    }

    // ── push: local → website ─────

    /** What the website shows: the schedule for the coming week, upcoming
     *  events, the running messages and banners.  Built from the same engine
     *  the screen draws from. */
    static JSONObject snapshot(Prefs cfg) throws Exception {
        // Assembled fresh on every call; its whole JSON text is what tick() hashes.
        JSONObject s = new JSONObject();
        // The same calculation settings and official iqama map the screen uses, so the page
        // matches what the screen shows.
        Engine.Calc c = cfg.calc();
        Map<String, String[]> iq = cfg.official();
        s.put("device", device(cfg));
        s.put("loc", new JSONObject().put("lat", c.lat).put("lng", c.lng));
        s.put("v", 1);
        s.put("name", cfg.name());
        s.put("subtitle", cfg.subtitle());
        s.put("city", cfg.subtitle());
        s.put("wilaya", wilaya(cfg));
        s.put("tz", c.tz);

        // Built from Clock.now rather than the system time, so any clock correction applies here
        // too.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.setTimeInMillis(Clock.now(cfg));
        // Compared below as plain strings with message and sermon dates. This orders correctly
        // only when both sides share the zero-padded year-month-day form that msg() checks.
        String todayS = Extras.ymd(today);

        // Thirty days are scanned for events; the first eight go out with
        // their prayer times.
        JSONArray days = new JSONArray();
        JSONArray events = new JSONArray();
        Engine.Day today0 = null;
        Engine.Day tomorrow = null;
        // Today plus 29 days.
        for (int i = 0; i < 30; i++) {
            java.util.Calendar cd = (java.util.Calendar) today.clone();
            cd.add(java.util.Calendar.DATE, i);
            // Calendar months are 0-based, hence the +1.
            Engine.Day d = cfg.day(c, iq, cd.get(java.util.Calendar.YEAR),
                                   cd.get(java.util.Calendar.MONTH) + 1,
                                   cd.get(java.util.Calendar.DATE));
            // Today and tomorrow are kept for the collection and khatm lines below.
            if (i == 0) today0 = d;
            if (i == 1) tomorrow = d;

            // Eight days, today included, go out with full prayer times.
            if (i < 8) {
                JSONObject day = new JSONObject();
                day.put("date", d.date()).put("weekday", d.weekday).put("friday", d.friday)
                   .put("ramadan", d.ramadan).put("ramadanDay", d.ramadanDay);
                // hm is 1-based, hence -1 when indexing HMONTHS.
                day.put("hijri", d.hd + " " + MonthTable.HMONTHS[d.hm - 1] + " " + d.hy);
                JSONArray pr = new JSONArray();
                // Each prayer goes out as [key, adhan, iqama]; the iqama is empty when absent or
                // when the screen hides iqamas.
                for (Engine.Prayer p : d.prayers)
                    pr.put(new JSONArray().put(p.key).put(p.adhan)
                        .put(p.iqama != null && cfg.showIqama() ? p.iqama : ""));
                day.put("prayers", pr);
                if (d.tarawih != null) day.put("tarawih", d.tarawih);
                if (d.ramadan) day.put("imsak", d.imsak);
                days.put(day);
            }

            // Upcoming events; no further days are looked at once three are listed.
            if (cfg.events() && events.length() < 3) {
                // The limit is checked once per day, so one day holding several events can take
                // the list past three. days is the distance from today, 0 for today.
                for (String[] e : Content.ISLAMIC)
                    if (Integer.parseInt(e[0]) == d.hm && Integer.parseInt(e[1]) == d.hd)
                        events.put(new JSONObject().put("name", e[2]).put("date", d.date()).put("days", i));
                // National dates are matched by Gregorian month and day, Islamic ones by Hijri
                // month and day.
                if (cfg.national())
                    for (String[] e : Content.NATIONAL)
                        if (Integer.parseInt(e[0]) == d.m && Integer.parseInt(e[1]) == d.d)
                            events.put(new JSONObject().put("name", e[2]).put("date", d.date()).put("days", i));
            }
        }
        s.put("days", days).put("events", events);

        // Only active messages that are still current: no dhikr, ayah or
        // hadith, no past janaza or dated lesson, nothing past its until date.
        JSONArray msgs = new JSONArray();
        // Example: a janaza dated yesterday, or one with no date, is dropped. A lesson with no
        // date is kept, and a lesson dated today is kept.
        for (Prefs.Msg m : cfg.messages())
            if (m.active
                    && !m.type.equals("dhikr") && !m.type.equals("ayah")
                    && !m.type.equals("hadith")
                    && (!m.type.equals("janaza") || m.date.compareTo(todayS) >= 0)
                    && (m.until.isEmpty() || m.until.compareTo(todayS) >= 0)
                    && (!m.type.equals("lesson") || m.date.isEmpty() || m.date.compareTo(todayS) >= 0))
                msgs.put(new JSONObject()
                        .put("key", m.key()).put("type", m.type)
                        .put("text", m.text).put("title", m.title)
                        .put("at", m.at).put("date", m.date)
                        .put("until", m.until).put("weekday", m.weekday));
        s.put("messages", msgs);
        // The prefs report is in every snapshot and so in its hash, which makes any reportable
        // pref change trigger a push.
        s.put("prefs", report(cfg));

        // Sermon title, only while its panel is on.
        String khutba = cfg.str("khutba_title", "").trim();
        String kDate = cfg.str("khutba_date", "");
        // Checked only while the panel feature is on and the title is non-empty.
        if (cfg.feature("khutba_title_show") && !khutba.isEmpty()
                && kDate.compareTo(todayS) >= 0) // never carry last week's title
            s.put("khutba", new JSONObject().put("title", khutba).put("date", kDate));

        // Null when no banner is current at the screen's time. urgent_until must parse as a
        // number; otherwise the exception ends the tick in its catch.
        String urgent = cfg.urgent(Clock.now(cfg));
        if (urgent != null)
            s.put("urgent", new JSONObject().put("text", urgent)
                .put("until", Long.parseLong(cfg.str("urgent_until", "0")))
                .put("id", cfg.str("urgent_id", "")));

        // Projects: the goal thermometer's numbers, for the mosque's page.
        if (cfg.projectShow() && !cfg.str("project_title", "").trim().isEmpty())
            s.put("project", new JSONObject()
                .put("title", cfg.str("project_title", ""))
                .put("goal", num(cfg.str("project_goal", "0")))
                .put("raised", num(cfg.str("project_raised", "0")))
                .put("account", cfg.str("project_account", "")));

        // Today's collection line, and tomorrow's khatm line in Ramadan,
        // phrased the same way the screen phrases them.
        String coll = today0 != null ? Extras.collectionLine(cfg, today0, false) : null;
        // Sent only when Extras gives a line for today.
        if (coll != null)
            s.put("collection", new JSONObject().put("line", coll)
                .put("amount", cfg.str("collection_amount", ""))
                .put("date", cfg.str("collection_date", "")));
        // Read from tomorrow's day, the second in the scan.
        if (tomorrow != null && tomorrow.ramadan) {
            String nx = Extras.khatmLine(cfg, tomorrow.ramadanDay, false);
            if (nx != null) s.put("khatm", nx);
        }
        return s;
    }

    // ── remote commands ────────────────────────────────────────────────

    private static void command(Prefs cfg) {
        // Runs at the end of a tick that got past the push step.
        String cmd = cfg.str("cloud_cmd", "");
        if (cmd.isEmpty()) return;
        if (cmd.equals("install")) {
            // Null means no verified APK on disk matches the current offer.
            if (updateReady(cfg) == null) {
                // Wait up to ten minutes while an offered update may still be
                // downloading; only then report that there is none.
                int firstLook = cfg.num("cloud_cmd_at", 0);
                if (cfg.str("cloud_update", "").isEmpty() || firstLook > 0
                        && System.currentTimeMillis() - firstLook * 1000L > 600000) {
                    cfg.edit().remove("cloud_cmd").remove("cloud_cmd_at")
                        .putString("cloud_cmd_result", "📥 ما كاين حتى تحديث جديد لهذي الشاشة — " + clock()).commit();
                    return; }
                if (firstLook == 0)
                    cfg.edit().putString("cloud_cmd_at",
                        String.valueOf(System.currentTimeMillis() / 1000)).commit();
                return; // the next tick looks again
            }
            // Acked before the installer opens: it may end the app before any
            // later write.
            cfg.edit().remove("cloud_cmd").remove("cloud_cmd_at")
                .putString("cloud_cmd_result", "📥 صفحة التثبيت تحلّت (" + updateReady(cfg) + ") — " + clock()).commit();
            // A failure to open the installer overwrites the result written just before.
            try { install(cfg.ctx); }
            catch (Exception e) { cfg.edit().putString("cloud_cmd_result", "✖ التثبيت: " + e.getMessage()).commit(); }
            return;
        }
        if (cmd.equals("restart")) {
            // Acked BEFORE dying: a restart leaves no app behind to write
            // the ack after it.
            cfg.edit().remove("cloud_cmd")
                .putString("cloud_cmd_result", "🔄 تعاود تشغّل — " + clock()).commit();
            // Does not return normally: the process is killed.
            restart(cfg.ctx);
            return;
        }
        // Any other value is cleared without action, so an unknown name cannot stay queued.
        cfg.edit().remove("cloud_cmd").commit();
    }

    /** Restarts the app: schedules the splash two seconds out, then kills
     *  this process. */
    static void restart(Context ctx) {
        // Clearing the task means the splash starts a fresh task when the alarm fires.
        Intent go = new Intent(ctx, SplashActivity.class);
        go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 9 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of the same
        // kind. FLAG_IMMUTABLE is added from API 23, where it exists.
        PendingIntent pi = PendingIntent.getActivity(ctx, 9, go, PendingIntent.FLAG_CANCEL_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the app just exits and nothing starts it again here.
        if (am != null) am.set(AlarmManager.RTC,
            System.currentTimeMillis() + 2000, pi);
        // System.exit follows in case killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /** The screen's prefs as strings (cut to 300 chars), without secrets,
     *  the messages and the cloud's own keys. */
    static JSONObject report(Prefs cfg) throws Exception {
        // Used both inside every snapshot and as the separate report asked for by the site.
        JSONObject r = new JSONObject();
        for (Map.Entry<String, ?> e : cfg.all().entrySet()) {
            String key = e.getKey();
            // Null values are left out, and so is any key starting with "cloud", with or without
            // an underscore. Keys must also match the same name pattern remoteKeyOk() uses.
            if (e.getValue() != null && !Backup.secret(key) && !key.equals("messages") && !key.startsWith("cloud")
                    && key.matches("[a-z][a-z0-9_]{0,39}")) {
                // String.valueOf renders booleans, numbers and string sets as text.
                String v = String.valueOf(e.getValue());
                if (v.length() > 300) v = v.substring(0, 300);
                r.put(key, v);
            }
        }
        return r;
    }

    /** What the website shows about the device itself: app version, model,
     *  screen, clock state, recent crashes, storage, memory, uptime and the
     *  permissions the screen depends on. */
    static JSONObject device(Prefs cfg) throws Exception {
        // Each call reads current device state, so these fields can change between snapshots.
        JSONObject d = new JSONObject();
        try {
            PackageInfo pi = cfg.ctx.getPackageManager()
                .getPackageInfo(cfg.ctx.getPackageName(), 0);
            // When the package lookup fails, code and name are simply left out.
            d.put("code", pi.versionCode).put("name", pi.versionName);
        } catch (Exception ignored) {}
        DisplayMetrics dm = cfg.ctx.getResources().getDisplayMetrics();
        // Null from Clock.problem means no problem and is sent as an empty string.
        String clockBad = Clock.problem(cfg, Clock.now(cfg));
        d.put("model", Build.MODEL).put("maker", Build.MANUFACTURER)
            .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("screen", dm.widthPixels + "x" + dm.heightPixels)
            .put("clock", clockBad == null ? "" : clockBad)
            .put("offset", Clock.offset(cfg));
        // Best effort: a lookup that fails drops the rest of these fields,
        // never the push.
        try {
            // The guard prefs hold crash times as comma-separated milliseconds.
            SharedPreferences g = cfg.ctx.getSharedPreferences("guard", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis(); int day = 0;
            // With stamps from 2 h and 30 h ago, one crash is counted. An empty list splits into
            // one empty token, which fails to parse and is skipped.
            for (String t : g.getString("crashes", "").split(","))
                try { if (now - Long.parseLong(t) < 86_400_000) day++; } catch (Exception ignored) {}
            d.put("crashes", day).put("last_error", day > 0 ? g.getString("last_error", "") : "");
            // Free megabytes rounded down to a multiple of 50; for example 1234 becomes 1200.
            d.put("free_mb", new StatFs(cfg.ctx.getFilesDir().getPath())
                .getAvailableBytes() / 1048576 / 50 * 50); // coarse on purpose
            ActivityManager am = (ActivityManager)
                cfg.ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            d.put("ram_mb", mi.totalMem / 1048576);
            // Whole hours since boot; elapsedRealtime includes deep sleep.
            d.put("uptime_h", SystemClock.elapsedRealtime() / 3600000);
            d.put("tz_id", TimeZone.getDefault().getID());
            int api = Build.VERSION.SDK_INT;
            // Each flag is true below the release that introduced its permission (23, 26 and 31),
            // where no grant is needed.
            d.put("overlay", api < 23 || Settings.canDrawOverlays(cfg.ctx))
             .put("install", api < 26 || cfg.ctx.getPackageManager().canRequestPackageInstalls())
             .put("exact", api < 31 || (((AlarmManager) cfg.ctx
                 .getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()));
            d.put("tvp", cfg.feature("tv_power")).put("tvp_ok", TvPower.granted(cfg.ctx));
            // The result of the last command, where the site can read it.
            d.put("cmd", cfg.str("cloud_cmd_result", ""));
        } catch (Throwable ignored) {}
        return d;
    }

    // ── update: APK delivered from the cloud server ───────────────────────

    /** Fetch the APK once, verify its sha256, keep it.  Installing it is a
     *  separate command. */
    static void download(Prefs cfg, JSONObject upd) {
        // Any failure is swallowed, so the file stays unready and the next push with the offer
        // tries again.
        try {
            String sha = upd.optString("sha256");
            File apk = cfg.file("update.apk");
            // Skips the fetch when the same hash is already verified and the file exists.
            if (sha.equals(cfg.str("cloud_update_ready", "")) && apk.exists()) return; // have it
            // The ready mark is cleared first, so updateReady() stays null while the new file is
            // being fetched.
            cfg.edit().remove("cloud_update_ready").commit();

            // The download URL comes from the offer and gets no slug or key headers.
            HttpURLConnection c = (HttpURLConnection) new URL(upd.getString("url")).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(60000);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Streamed straight to a .part file, hashed on the way.
            File part = cfg.file("update.apk.part");
            java.io.InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part);
            byte[] b = new byte[65536]; int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n); md.update(b, 0, n);
            }
            out.close(); in.close();

            StringBuilder got = new StringBuilder();
            // Lowercase hex, so the offer's sha256 must also be lowercase to match.
            for (byte x : md.digest()) got.append(String.format(java.util.Locale.US, "%02x", x));
            // On a mismatch the part file is deleted and the ready mark stays cleared.
            if (!got.toString().equals(sha)) { part.delete(); return; } // tampered / corrupted — never install that
            // Marked ready only when the rename actually put the file in place.
            apk.delete();
            if (part.renameTo(apk))
                cfg.edit().putString("cloud_update_ready", sha).commit();
        } catch (Exception ignored) {}
    }

    /** The name of the update that is ready to install, or null.  Ready means
     *  the offer ("cloud_update") is still there, its hash matches the one
     *  verified on disk ("cloud_update_ready") and the file exists. */
    static String updateReady(Prefs cfg) {
        try {
            // An absent offer parses as {}, which has no sha256 and so gives null.
            JSONObject u = new JSONObject(cfg.str("cloud_update", "{}"));
            return !u.optString("sha256").isEmpty()
                && u.optString("sha256").equals(cfg.str("cloud_update_ready", ""))
                && cfg.file("update.apk").exists() ? u.optString("name", "?") : null;
        } catch (Exception e) { return null; }
    }

    /** Opens the system installer for update.apk: through ApkProvider on 7+,
     *  as a world-readable file:// below that. */
    static void install(Context ctx) {
        Intent i;
        if (Build.VERSION.SDK_INT >= 24) {
            // A content URI with a read grant lets the installer open the app's private file.
            i = new Intent(Intent.ACTION_INSTALL_PACKAGE, ApkProvider.uri());
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            File f = new File(ctx.getFilesDir(), "update.apk");
            f.setReadable(true, false); ctx.getFilesDir().setExecutable(true, false);
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        }
        // NEW_TASK is needed because ctx may not be an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    // ── media: logo and background ──────────────────

    /** Fetch or delete the queued logo/background requests, prepare the
     *  image through RemoteServer.prepareImage, write the file, ack. */
    private static boolean media(Prefs cfg) {
        // Handles logo and background in turn; a failure in one does not block the other.
        boolean any = false;
        for (String k : new String[]{"logo", "background"}) {
            String v = cfg.str("cloud_media_" + k, "");
            if (v.isEmpty()) continue;
            boolean logo = k.equals("logo");
            File dst = cfg.file(logo ? "logo.png" : "background.jpg");
            try {
                // Deleting a file that is already missing is harmless and still acks.
                if (v.equals("del")) { dst.delete(); }
                else {
                    byte[] raw;
                    // httpBytes() throws FileNotFoundException on a 404 and a plain exception on
                    // other errors.
                    try { raw = httpBytes(url(cfg) + "/api/media/" + k, cfg); }
                    // Gone on the server: ack and move on.
                    catch (java.io.FileNotFoundException gone) {
                        // continue skips setting any, so a request the server no longer has does
                        // not count as a change.
                        cfg.edit().remove("cloud_media_" + k).commit(); continue; }
                    Backup.write(dst, RemoteServer.prepareImage(raw, logo, cfg.file("media.tmp")));
                }
                // The signature is set to the file just written, so logo() sees no difference and
                // does not upload the server's own logo back.
                if (logo) cfg.edit().putString("cloud_logo_sig",
                    dst.exists() ? dst.length() + "-" + dst.lastModified() : "").commit();
                // Acked only after the work is done.
                cfg.edit().remove("cloud_media_" + k).commit();
                any = true;
            } catch (OutOfMemoryError m) {
                // Other exceptions keep the request in prefs, so the next tick retries it.
                cfg.edit().remove("cloud_media_" + k).commit(); // it will not fit next time either
            } catch (Exception ignored) {}
        }
        return any;
    }

    /**
     * Shares the timeouts and auth headers of http() but returns raw bytes and gives Clock no
     * server date.
     */
    private static byte[] httpBytes(String u, Prefs cfg) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "Masjidi-TV");
        c.setRequestProperty("X-Slug", cfg.str("cloud_slug", ""));
        c.setRequestProperty("X-Key", cfg.str("cloud_key", ""));
        try {
            // A 404 throws FileNotFoundException, which media() treats as gone rather than failed.
            if (c.getResponseCode() == 404) throw new java.io.FileNotFoundException(u);
            if (c.getResponseCode() >= 400) throw new Exception("خطأ " + c.getResponseCode());
            // 2 MB at most
            if (c.getContentLength() > 2097152) throw new Exception("كبيرة");
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                // Stops as soon as the buffer passes 2 MB, even when the server claimed a smaller
                // length.
                if (out.size() > 2097152) throw new Exception("كبيرة");
            }
            in.close(); return out.toByteArray();
        } finally { c.disconnect(); }
    }

    /** The screen's logo goes up to the website too, and its removal. */
    private static void logo(Prefs cfg) throws Exception {
        // Null means the screen has no logo. The signature is length plus modification time, so a
        // replaced file with either value different counts as new.
        File f = cfg.logo();
        String sig = f == null ? "" : f.length() + "-" + f.lastModified();
        // Unchanged means nothing to send. With no logo and a cleared signature, no delete request
        // goes out either.
        if (sig.equals(cfg.str("cloud_logo_sig", ""))) return;
        if (f == null) {
            http("POST", url(cfg) + "/api/logo-delete", cfg, new byte[0], "application/octet-stream");
        } else {
            byte[] raw = Backup.read(f);
            // Over 380 KB a 256-px wide PNG is sent instead; the file on the
            // screen is never touched.
            if (raw.length > 380 * 1024) {
                try {
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                    // Example for 2000 px: the loop gives 4, since 2000/2 and 2000/4 are at least
                    // 256 but 2000/8 is 250. The image then decodes at about 500 px before
                    // scaling.
                    int s = 1; while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= 256) s *= 2;
                    o.inJustDecodeBounds = false; o.inSampleSize = s;
                    android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                    if (bm == null) throw new Exception("شعار خاسر");
                    // Height keeps the aspect ratio; a 500×300 decode becomes 256×153, and is
                    // never smaller than 1.
                    android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(bm, 256,
                        Math.max(1, bm.getHeight() * 256 / bm.getWidth()), true);
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    small.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                    // createScaledBitmap may return the same bitmap, which must not be recycled
                    // twice.
                    if (small != bm) small.recycle();
                    bm.recycle(); raw = out.toByteArray();
                } catch (OutOfMemoryError oom) {
                    // Marked as sent rather than retried on every tick.
                    cfg.edit().putString("cloud_logo_sig", sig).commit(); return;
                }
            }
            http("POST", url(cfg) + "/api/logo", cfg, raw, "image/png");
        }
        // Stored only after the upload succeeded, because http() throws first on an error answer,
        // so a failed upload is retried next tick.
        cfg.edit().putString("cloud_logo_sig", sig).commit();
    }

    /** "20 DA" → 20: the cloud takes a number, the screen shows money. */
    private static long num(String s) {
        // Only digits are kept: "20 DA" gives 20 and "1 200" gives 1200. No digits, or a number
        // too big for a long, gives 0.
        try { return Long.parseLong(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

    /** The name of the configured wilaya, or empty when its id is unknown. */
    static String wilaya(Prefs cfg) {
        // "16" is the default wilaya id when none is set.
        String wid = cfg.str("wilaya_id", "16");
        for (String[] w : Content.WILAYAS) if (w[0].equals(wid)) return w[1];
        return "";
    }

    /**
     * Device time for status and result lines, not the corrected Clock.now.
     */
    private static String clock() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return String.format(Locale.US, "%02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY),
            c.get(java.util.Calendar.MINUTE));
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    /** Returns the response body.  An error answer throws with the server's
     *  own "error" text when it has one, marked "(401)" for an unknown
     *  screen. */
    static String http(String method, String u, Prefs cfg, byte[] body, String ct) throws Exception {
        // Used for every cloud request except media downloads and APK fetches.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(20000);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", "Masjidi-TV");
        // cfg is null only from register(), which has no credentials yet.
        if (cfg != null) {
            c.setRequestProperty("X-Slug", cfg.str("cloud_slug", ""));
            c.setRequestProperty("X-Key", cfg.str("cloud_key", ""));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ct);
            // Fixed-length mode streams the body without buffering it all inside the connection.
            c.setFixedLengthStreamingMode(body.length);
            java.io.OutputStream o = c.getOutputStream();
            o.write(body); o.close();
        }
        // Sends the request and waits for the answer; network failures throw from here.
        int code = c.getResponseCode();
        // The server's Date header is handed to Clock.
        if (cfg != null) Clock.fromServer(cfg, c.getDate());
        // On an error code the error stream is read, and it may be null, which leaves the body
        // empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            in.close();
        }
        c.disconnect();
        // The body is decoded as UTF-8 regardless of the charset the server declared.
        String resp = out.toString("UTF-8");

        if (code >= 400) {
            String err = "خطأ " + code;
            // A JSON body with an error field supplies the message: a 401 with {"error":"x"}
            // throws "x (401)". A non-JSON body keeps the generic text ending in the code.
            try { err = new JSONObject(resp).optString("error", err) +
                    (code == 401 ? " (401)" : ""); } catch (Exception ignored) {}
            throw new Exception(err);
        }
        return resp;
    }
}
