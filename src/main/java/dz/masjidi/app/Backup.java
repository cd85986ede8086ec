/*
 * Builds and reads a JSON backup of the screen's settings and media files. export walks every
 * preference, drops secret and device-only keys, stores each value as a string, and base64-encodes
 * the listed files. restore checks the app marker, then either wipes and replaces all shareable
 * settings and files (full) or writes only the prayer-time keys and official.json. secret,
 * deviceOnly and timeKey are the shared filters that decide which keys take part in each
 * direction.
 */
package dz.masjidi.app;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * ─── Backup / Restore — نسخة الجهاز في ملف JSON ───
 * النسخة فيها: كل الإعدادات (عدا الخصوصيات وحالة الجهاز) + الملفات.
 * ملفات الصوت تدخل غير كي يتطلبو.
 * الاستعادة: نمط "الحسابات فقط" (وقت+تصحيح+بلدية+طرق الحساب) ما يمسّش التخصيص.
 */
final class Backup {
    /** الملفات اللي تدخل في النسخة. */
    static final String[] FILES = {"logo.png", "background.jpg", "official.json",
            "adhan.audio", "adhan_fajr.audio", "quran.audio"};

    /** مفاتيح الحسابات (الاستعادة الجزئية). */
    private static final String[] TIME_KEYS = {"latitude", "longitude", "timezone", "wilaya_id", "commune",
            "calculation_method", "asr_method", "jumuah_time", "jumuah_khutba_minutes", "imsak_minutes",
            "hijri_adjust", "ramadan_mode", "show_tarawih", "tarawih_minutes", "pre_adhan_minutes",
            "adhan_screen_minutes", "prayer_minutes", "after_prayer_minutes", "adhan_takbir", "official_count"};

    /** خصوصيات — ما تصدّرش. */
    static boolean secret(String k) {
        return k.equals("remote_token") || k.equals("pin") || k.equals("helper_token")
                || k.equals("imam_pass") || k.equals("cloud_key");
    }

    /** حالة تخص الجهاز — ما تصدّرش وما تتمسحش في الاستعادة. */
    static boolean deviceOnly(String k) {
        return k.startsWith("clock_") || k.startsWith("cloud") || k.startsWith("sync_")
                || k.startsWith("tvp_") || k.equals("moon_undo") || k.startsWith("urgent_");
    }

    /**
     * True for the fixed calculation keys and for any key ending in _adjust, _iqama or
     * _iqama_fixed or starting with confirmed_; in a partial restore these are the only keys
     * written.
     */
    static boolean timeKey(String k) {
        for (String t : TIME_KEYS) if (t.equals(k)) return true;
        return k.endsWith("_adjust") || k.endsWith("_iqama") || k.endsWith("_iqama_fixed")
                || k.startsWith("confirmed_");
    }

    /** يرجّع ملف النسخة. withFiles=false: بلا ملفات الصوت. */
    static byte[] export(Prefs p, boolean withFiles) throws Exception {
        JSONObject root = new JSONObject();
        root.put("app", "masjidi");
        root.put("v", 1);
        root.put("name", p.name());
        root.put("saved", System.currentTimeMillis());
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : p.all().entrySet()) {
            if (secret(e.getKey()) || deviceOnly(e.getKey())) continue;
            // Every value is stored as its string form, so booleans and numbers come back as
            // strings, which restore writes with putString.
            if (e.getValue() != null) prefs.put(e.getKey(), String.valueOf(e.getValue()));
        }
        root.put("prefs", prefs);
        JSONObject files = new JSONObject();
        for (String name : FILES) {
            if (!withFiles && name.endsWith(".audio")) continue;
            File f = p.file(name);
            // Size caps: audio must be under 8 MiB and other files under 25 MiB; a missing file,
            // or one at or over its cap, is left out of the backup without error.
            if (f.exists() && f.length() < (name.endsWith(".audio") ? 1024 * 1024 * 8 : 1024 * 1024 * 25))
                files.put(name, Base64.encodeToString(read(f), Base64.NO_WRAP));
        }
        root.put("files", files);
        return root.toString().getBytes("UTF-8");
    }

    /** يستعيد الإعدادات والملفات (كاملة، ولا الحسابات فقط). الرجعة: ملخص. */
    static String restore(Prefs p, byte[] data, boolean full) throws Exception {
        JSONObject root = new JSONObject(new String(data, "UTF-8"));
        // A file whose app field is not masjidi is rejected before any preference or file is
        // touched.
        if (!"masjidi".equals(root.optString("app"))) throw new IllegalArgumentException("ماشي ملف نسخة مسجدي");
        JSONObject prefs = root.getJSONObject("prefs");
        JSONObject files = root.optJSONObject("files");
        SharedPreferences.Editor ed = p.edit();
        if (full) { // الكل يتمسح عدا الخصوصيات وحالة الجهاز
            // In a full restore, shareable keys that the backup lacks are removed rather than
            // kept, while secrets and device-only state survive; the removals and the puts below
            // share one editor and are applied by the single commit.
            for (String k : p.all().keySet()) if (!secret(k) && !deviceOnly(k)) ed.remove(k);
        }
        int n = 0;
        Iterator<String> it = prefs.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Filtering again on the way in means a backup that carries a token or a device-only
            // key cannot overwrite the local value.
            if (secret(k) || deviceOnly(k)) continue;
            if (full || timeKey(k)) { ed.putString(k, prefs.optString(k)); n++; }
        }
        ed.commit();
        int f = 0;
        for (String name : FILES) {
            // A partial restore touches official.json only, leaving logo, background and audio as
            // they are.
            if (!full && !name.equals("official.json")) continue; // "الحسابات فقط" ما يمسّش التخصيص
            String b64 = files == null ? null : files.optString(name, null);
            if (b64 == null || b64.isEmpty()) {
                // In a full restore a non-audio file absent from the backup is deleted so the
                // device matches it; audio is kept because exports made with withFiles=false never
                // contain audio.
                if (full && !name.endsWith(".audio")) p.file(name).delete();
                continue;
            }
            // Base64.DEFAULT also decodes the NO_WRAP text that export writes.
            write(p.file(name), Base64.decode(b64, Base64.DEFAULT));
            f++;
        }
        String who = root.optString("name", "");
        // The summary reports the restore kind, the source device name in guillemets when present,
        // then n settings and f files, e.g. 40 settings and 3 files give "— 40 إعداد، 3 ملف".
        return (full ? "✔ تسترجعت النسخة كاملة" : "✔ تنسخت المواقيت والإقامة")
                + (who.isEmpty() ? "" : " من «" + who + "»") + " — " + n + " إعداد، " + f + " ملف";
    }

    static byte[] read(File f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void write(File f, byte[] data) throws Exception {
        File tmp = new File(f.getPath() + ".tmp"); // crash في نص الكتابة ما يقطعش الملف
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // sync forces the bytes to storage before the rename, so a power loss after the rename
            // cannot expose a renamed but unwritten file.
            out.getFD().sync();
        } catch (IOException e) { tmp.delete(); throw e; }
        // The old file is deleted before the rename; if the rename then fails, the new content is
        // left in the .tmp file and an IOException is thrown.
        f.delete();
        if (!tmp.renameTo(f)) throw new IOException("rename");
    }

    private Backup() {}
}
