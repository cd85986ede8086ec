/*
 * Runs the client side of the LAN sync and finds other devices that answer a UDP probe. discover
 * broadcasts a probe and collects the replies into address and name pairs. pull reads the sync
 * address and code from Prefs and fetches a JSON manifest over HTTP. It then mirrors the non-local
 * string prefs, adding, changing and removing them. It also downloads or deletes each file in
 * Backup.FILES by comparing versions. Every outcome is written to the sync_status pref through
 * status. get is the shared HTTP helper, and it turns a non-200 reply into an IOException whose
 * message pull checks for 403.
 */
package dz.masjidi.app;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The sub-screen side of the LAN sync:
 *   • discover() looks for any main screen answering on the LAN;
 *   • pull() fetches the main screen's manifest and mirrors its prefs and files locally.
 */
final class SyncClient {

    private SyncClient() {}

    // ── Discovery: is there a main screen on this network? ──
    /** Broadcast "MASJIDI?" on :8099, collect "MASJIDI|port|name" answers for ~2.5 s.
     * Returns list of [ip:port, name]. The probe is sent up to 3 times. */
    static java.util.List<String[]> discover() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // A host may answer each of the three probes, so endpoints are deduplicated here as well
        // as by skipping the device's own address.
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.net.DatagramSocket s = null;
        try {
            s = new java.net.DatagramSocket();
            s.setBroadcast(true);
            // Each receive blocks at most 500 ms, so the loop returns often enough to check the
            // 2.5 s deadline and to send the next probe.
            s.setSoTimeout(500);   // poll slices inside the hunt window
            byte[] q = "MASJIDI?".getBytes("UTF-8");
            java.net.InetAddress bcast = java.net.InetAddress.getByName("255.255.255.255");
            long end = System.currentTimeMillis() + 2500;
            int sends = 0;
            while (System.currentTimeMillis() < end) {
                // A probe is sent at the top of each of the first three iterations, so the sends
                // spread out only as fast as replies or timeouts end each iteration.
                if (sends++ < 3)   // probe up to 3×, listening the whole window
                    s.send(new java.net.DatagramPacket(q, q.length, bcast, RemoteServer.DISCOVERY_PORT));
                try {
                    byte[] b = new byte[512];
                    java.net.DatagramPacket p = new java.net.DatagramPacket(b, b.length);
                    s.receive(p);
                    String ans = new String(p.getData(), 0, p.getLength(), "UTF-8");
                    // The limit of 3 keeps any '|' inside the name, for example
                    // "MASJIDI|8080|Hall|A" gives the name "Hall|A".
                    String[] parts = ans.split("\\|", 3);
                    if (parts.length >= 3 && parts[0].equals("MASJIDI")) {
                        String ep = p.getAddress().getHostAddress() + ":" + parts[1];
                        // skip our own answer, and endpoints already found on an earlier probe
                        if (!p.getAddress().getHostAddress().equals(RemoteServer.ip())
                                && seen.add(ep))
                            out.add(new String[]{ ep, parts[2] });
                    }
                } catch (java.net.SocketTimeoutException ignore) {}
            }
        } catch (Exception e) {}
        // The socket is closed whether or not the search failed; if the socket could not be
        // created, the list comes back empty.
        if (s != null) s.close();
        return out;
    }

    // ── Pull the main screen's manifest (LAN) and mirror it locally ──
    /** Returns true if anything changed (caller should reload). */
    static boolean pull(Prefs p) {
        String ip = p.str("sync_addr", "").trim(), code = p.str("sync_code_master", "").trim();
        // Without both values there is no network call: a status is written and false is returned.
        if (ip.isEmpty() || code.isEmpty()) {
            status(p, "⚠ ما كاينش عنوان ولا رمز الشاشة الرئيسية"); return false;
        }
        try {
            String base = "http://" + ip + "/sync/";
            JSONObject man = new JSONObject(new String(
                    get(base + "manifest?code=" + URLEncoder.encode(code, "UTF-8")), "UTF-8"));
            // A manifest missing either object throws a JSONException, which ends in the generic
            // failure status below.
            JSONObject vals = man.getJSONObject("prefs"), files = man.getJSONObject("files");
            SharedPreferences.Editor ed = p.edit();
            boolean changed = false;
            java.util.Set<String> keep = new java.util.HashSet<>();
            Iterator<String> it = vals.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Keys that Prefs.local accepts are never overwritten or removed by the sync.
                if (Prefs.local(k)) continue;
                keep.add(k);
                String v = vals.optString(k);
                // Only values that differ from the current one are written, so an identical
                // manifest leaves changed false.
                if (!v.equals(p.str(k, null))) { ed.putString(k, v); changed = true; }
            }
            // The second pass removes every non-local key the manifest no longer carries.
            for (Map.Entry<String, ?> e : p.all().entrySet())
                if (!Prefs.local(e.getKey()) && !keep.contains(e.getKey()))
                    { ed.remove(e.getKey()); changed = true; }
            // The prefs are committed synchronously before any file is fetched.
            ed.commit();

            for (String name : Backup.FILES) {
                String ver = files.optString(name, "");
                String have = p.str("sync_ver_" + name, "");
                if (ver.isEmpty()) {                       // deleted on master → delete here
                    if (!have.isEmpty()) { p.file(name).delete(); p.edit().remove("sync_ver_" + name).commit(); changed = true; }
                    continue;
                }
                // A matching version is skipped only if the file still exists, so a locally lost
                // file is downloaded again.
                if (ver.equals(have) && p.file(name).exists()) continue;
                Backup.write(p.file(name),
                        get(base + "file?code=" + URLEncoder.encode(code, "UTF-8") + "&name=" + name));
                // The version is stored only after the write succeeds, so a failed download keeps
                // the old version and the next pull retries it.
                p.edit().putString("sync_ver_" + name, ver).commit();
                changed = true;
            }
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(Clock.now(p));
            status(p, String.format(java.util.Locale.US, "✔ آخر مزامنة %02d:%02d من «%s»",
                    c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), man.optString("name")));
            return changed;
        } catch (IOException e) {
            String m = e.getMessage() != null ? e.getMessage() : "";
            // The 403 test relies on get's message format "HTTP <code>".
            status(p, m.contains("403") ? "⚠ رمز الربط غالط"
                    : "⚠ الشاشة الرئيسية ما جاوبتش (مطفية ولا ماشي في نفس الـ Wi\u2011Fi)");
        } catch (Exception e) { status(p, "⚠ مشكل في المزامنة"); }
        return false;
    }

    private static void status(Prefs p, String s) { p.edit().putString("sync_status", s).apply(); }

    /**
     * Fetches a URL with a 5 s connect and a 60 s read timeout and returns the whole body in
     * memory.
     */
    private static byte[] get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(60000);
        int code = c.getResponseCode();
        // A non-200 reply becomes an IOException carrying the code, for example "HTTP 403".
        if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
        java.io.InputStream in = c.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close(); c.disconnect();
        return out.toByteArray();
    }
}
