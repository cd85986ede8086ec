/*
 * The jobs as the program joins them: the launcher opens the display, the display moves through
 * its phases and rings its tones, start at boot, TV power, APK sharing, the Pro gate, the phone
 * remote with its uploads, the settings screen, screen-to-screen sync and the cloud link.
 */
package dz.masjidi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dz.masjidi.core.Engine;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AppTest {
    private Prefs p;
    private RemoteServer server;

    @Before public void setUp() { p = new Prefs(RuntimeEnvironment.getApplication()); }

    @After public void tearDown() throws Exception {
        Web.paid(false);
        if (server != null) server.stop();
        if (RemoteServer.current != null) RemoteServer.current.stop();
        RemoteServer.current = null;
    }

    private ScreenActivity launch() { return Start.launch(); }

    private static ScreenView view(ScreenActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ScreenView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private RemoteServer remote() {
        p.edit().putString("remote_enabled", "1").putString("imam_pass", "4321").commit();
        server = new RemoteServer(RuntimeEnvironment.getApplication(), () -> {});
        server.start();
        return server;
    }

    private String base() { return "http://127.0.0.1:" + server.port; }

    private static long todayAt(Engine.Day d, String hhmm) { return ScreenView.at(d, hhmm); }

    @Test public void launcherOpensTheDisplayWithTodaysTimes() {
        ScreenView sv = view(launch());
        Calendar c = Calendar.getInstance();
        Engine.Day d = p.day(p.calc(), p.official(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        boolean found = false;
        for (ScreenView.Ev e : sv.events) if (e.day.date().equals(d.date()) && e.key.equals("fajr")) {
            found = true;
            assertEquals(todayAt(d, d.prayers[0].adhan), e.adhan);
        }
        assertTrue(found);
        assertNotNull(sv.next(sv.now()));
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        sv.draw(new Canvas(b));
        assertTrue(b.getPixel(960, 540) != 0);
    }

    @Test public void displayGoesThroughAdhanIqamaAndPrayer() {
        ScreenView sv = view(launch());
        ScreenView.Ev asr = first(sv, "asr", sv.now() - 86_400_000L);
        long min = 60_000L;
        assertEquals(ScreenView.Phase.NORMAL, sv.phase(asr.adhan - min));
        assertEquals(ScreenView.Phase.ADHAN, sv.phase(asr.adhan + min));
        assertEquals(ScreenView.Phase.IQAMA, sv.phase(asr.adhan + 5 * min));
        assertEquals(ScreenView.Phase.IQAMA_NOW, sv.phase(asr.iqama + 30_000L));
        assertEquals(ScreenView.Phase.PRAYER, sv.phase(asr.iqama + 2 * min));
        assertEquals(ScreenView.Phase.AFTER, sv.phase(asr.iqama + 11 * min));
        // Switched off, the iqama countdown stays on the normal screen.
        p.edit().putString("iqama_screen", "0").commit();
        sv.reload();
        assertEquals(ScreenView.Phase.NORMAL, sv.phase(asr.adhan + 5 * min));
        // Moving the clock with testOffset draws the phase of that moment; the fajr line is
        // Fajr's alone.
        String fajrLine = Content.ADHAN[5][1];
        assertFalse(drawn(sv, asr.adhan + min).contains(fajrLine));
        assertTrue(sv.overlayOn);
        ScreenView.Ev fajr = null;
        for (ScreenView.Ev e : sv.events) if (e.key.equals("fajr") && fajr == null && e.day.date().equals(asr.day.date())) fajr = e;
        assertTrue(drawn(sv, fajr.adhan + min).contains(fajrLine));
        // The 12-hour clock and times tell the afternoon by their label.
        p.edit().putString("clock_24h", "0").putString("show_seconds", "0").commit();
        int m = Engine.mins(asr.day.prayers[3].adhan), c = m - 60;
        String pm = Extras.bidi(String.format(java.util.Locale.US, "%d:%02d م", m / 60 - 12, m % 60));
        String clock = Extras.bidi(String.format(java.util.Locale.US, "%02d:%02d م", c / 60 - 12, c % 60));
        String at = drawn(sv, asr.adhan - 3600_000L);
        assertTrue(at.contains("\n" + pm + "\n"));
        assertTrue(at.contains("\n" + clock + "\n"));
    }

    /** The first event of that key whose adhan comes after the moment given. */
    private static ScreenView.Ev first(ScreenView sv, String key, long after) {
        for (ScreenView.Ev e : sv.events) if (e.key.equals(key) && e.adhan > after) return e;
        return null;
    }

    /** Moves the display's clock to t (testOffset, as dev_test sets it) and reloads it. */
    private static void moveTo(ScreenView sv, long t) {
        sv.testOffset = t - System.currentTimeMillis();
        sv.reload();
    }

    /** The lines the display draws at the moment n, one a line. */
    private static String drawn(ScreenView sv, long n) {
        StringBuilder out = new StringBuilder();
        moveTo(sv, n);
        sv.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, android.graphics.Paint paint) { out.append(t).append('\n'); super.drawText(t, x, y, paint); }
        });
        return out.toString();
    }

    @Test public void displayRingsBeforeAndAtTheAdhanAtALateIqamaAndForAnUrgentNotice() throws Exception {
        p.edit().putString("pre_adhan_minutes", "10").putString("isha_iqama", "35").commit();
        java.util.List<String> played = new java.util.ArrayList<>();
        // An asset plays from the packed app at its own offset, which ends the data source's name.
        java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
        f.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try { played.add((String) f.get(ds)); } catch (Exception e) { throw new AssertionError(e); }
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        String[] off = new String[2];
        for (int i = 0; i < 2; i++)
            try (android.content.res.AssetFileDescriptor a = p.ctx.getAssets().openFd(i == 0 ? "sounds/beep.wav" : "sounds/iqama.wav")) { off[i] = "" + a.getStartOffset(); }
        String beep = off[0], iqama = off[1];
        ScreenView sv = view(launch());
        ScreenView.Ev isha = first(sv, "isha", sv.now() - 86_400_000L);
        long[] at = {isha.adhan - 10 * 60_000L, isha.adhan, isha.iqama};
        String[] tone = {beep, beep, iqama};
        for (int i = 0; i < 3; i++) {
            played.clear();
            sv.testOffset = at[i] + 500 - System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            assertEquals(1, played.size());
            assertTrue(played.get(0).endsWith(tone[i]));
        }
        played.clear();
        Extras.urgent(p, "سيارة سادّة الباب", 10);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(1, played.size());
        assertTrue(played.get(0).endsWith(iqama));
    }

    @Test public void sleepEndsBeforeFajrAndCallsTheHook() {
        p.edit().putString("sleep_enabled", "1").putString("sleep_from", "22:00").putString("sleep_to", "07:30").commit();
        ScreenView sv = view(launch());
        final boolean[] slept = {false};
        sv.sleepHook = (asleep, at) -> slept[0] = asleep;
        ScreenView.Ev fajr = first(sv, "fajr", sv.now() - 43_200_000L);
        long night = fajr.adhan - 3 * 3600_000L;
        assertEquals(ScreenView.Phase.SLEEP, sv.phase(night));
        assertEquals(Math.min(fajr.adhan - 1800_000L, todayAt(fajr.day, "07:30")), sv.wakeAt(night));
        // From a morning moment first, so the hook sees the change whatever the hour of the run.
        moveTo(sv, fajr.adhan + 5 * 3600_000L);
        assertFalse(slept[0]);
        moveTo(sv, night);
        assertTrue(slept[0]);
    }

    @Test public void bootStartsTheSplashAndArmsTheWatchdog() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(Watchdog.EVERY, a.interval);
        assertEquals(Watchdog.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test public void tvPowerLocksTheScreenWithAdminAndKeepsItOnWithout() {
        p.edit().putString("tv_power", "1").putString("sleep_enabled", "1").putString("sleep_from", "22:00").putString("sleep_to", "07:30").commit();
        ScreenActivity a = launch();
        ScreenView sv = view(a);
        ScreenView.Ev fajr = first(sv, "fajr", sv.now() - 43_200_000L);
        long night = fajr.adhan - 3 * 3600_000L, morning = fajr.adhan + 5 * 3600_000L;
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Without device admin the screen can't be put to sleep, so it stays lit.
        moveTo(sv, morning);
        moveTo(sv, night);
        assertTrue((a.getWindow().getAttributes().flags & keepOn) != 0);
        android.app.admin.DevicePolicyManager dpm = a.getSystemService(android.app.admin.DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(TvPower.admin(a));
        moveTo(sv, morning);
        moveTo(sv, night);
        assertTrue(a.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked());
        assertTrue((a.getWindow().getAttributes().flags & keepOn) == 0);
        java.util.List<ShadowAlarmManager.ScheduledAlarm> alarms = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(a.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(x.operation).isActivity()) alarms.add(x);
        assertEquals(1, alarms.size());
        // It rings at the wake time, told on the device clock.
        assertEquals(sv.wakeAt(night) - sv.testOffset, alarms.get(0).getTriggerAtMs(), 1000);
        android.content.Intent wake = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(ScreenActivity.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.getBooleanExtra("wake", false));
    }

    @Test public void apkProviderSharesOnlyTheUpdate() throws Exception {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Backup.write(p.file("update.apk"), new byte[]{'P', 'K', 1, 2});
        try (java.io.InputStream in = cr.openInputStream(ApkProvider.uri())) {
            assertEquals("PK\u0001\u0002", new String(in.readAllBytes(), "ISO-8859-1"));
        }
        // Another file that is there is refused all the same.
        Backup.write(p.file("official.json"), new byte[]{'{', '}'});
        try { cr.openInputStream(android.net.Uri.parse("content://" + ApkProvider.AUTHORITY + "/official.json")); throw new AssertionError(); }
        catch (java.io.FileNotFoundException expected) {}
    }

    @Test public void freePlanFallsBackAndPaidPlanOpensPro() throws Exception {
        p.edit().putString("theme", "kaaba").putString("layout", "sidebar").putString("cloud", "1").commit();
        assertEquals("djazair", p.theme());
        assertEquals("classic", p.layout());
        assertFalse(p.feature("cloud"));
        remote();
        String token = p.remoteToken();
        JSONObject st = new JSONObject(Web.call("GET", base() + "/api/state", token, null)[1]);
        assertFalse(st.getBoolean("pro"));
        assertEquals("djazair", st.getJSONArray("freeThemes").getString(0));
        Web.paid(true);
        assertEquals("kaaba", p.theme());
        assertEquals("sidebar", p.layout());
        assertTrue(p.feature("cloud"));
        assertTrue(new JSONObject(Web.call("GET", base() + "/api/state", token, null)[1]).getBoolean("pro"));
    }

    @Test public void phoneLogsInChangesASettingAndTheScreenShowsIt() throws Exception {
        p.edit().putString("remote_enabled", "1").putString("imam_pass", "4321").commit();
        ScreenView sv = view(launch());
        server = RemoteServer.current;   // the one the screen started
        String[] bad = Web.post(base() + "/login", null, "{\"pass\":\"0000\"}");
        assertEquals("403", bad[0]);
        assertEquals("كلمة السر غالطة", new JSONObject(bad[1]).getString("error"));
        String token = new JSONObject(Web.post(base() + "/login", null, "{\"pass\":\"4321\"}")[1]).getString("token");
        assertTrue(Web.call("GET", base() + "/", null, null)[1].contains("/api/state"));
        assertEquals("200", Web.post(base() + "/api/prefs", token, "{\"masjid_name\":\"مسجد النور\"}")[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("مسجد النور", sv.prefs.name());
        // A message dropped from the list goes to the archive and comes back live.
        Web.post(base() + "/api/messages", token, "[{\"type\":\"janaza\",\"text\":\"فلان\",\"date\":\"2020-01-01\"}]");
        Web.post(base() + "/api/messages", token, "[]");
        assertEquals(1, p.archive().size());
        assertEquals("200", Web.post(base() + "/api/archive-restore?i=0", token, "")[0]);
        assertEquals(Extras.ymd(Calendar.getInstance()), p.messages().get(0).date);
    }

    @Test public void officialCsvUploadFeedsTheTimesAndTheMonthTable() throws Exception {
        remote();
        String token = p.remoteToken();
        Calendar c = Calendar.getInstance();
        String dmy = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
        String csv = "\uFEFFرزنامة\r\nالتاريخ;الفجر;الشروق;الظهر;العصر;المغرب;العشاء\r\n" + dmy + ";06:01;07:40;12:33;15:02;17:21;18:50\r\n"
                + "32/1/2025;06:01;07:40;12:33;15:02;17:21;18:50\r\n";
        String[] r = Web.call("POST", base() + "/api/file?name=official", token, csv.getBytes("UTF-8"));
        assertEquals("200", r[0]);
        assertTrue(r[1], r[1].contains("1 يوم") && r[1].contains("1 سطر"));
        Engine.Day d = p.day(p.calc(), p.official(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals("12:33", d.prayers[2].adhan);
        assertTrue(MonthTable.html(p, null, System.currentTimeMillis(), token).contains("حسب رزنامة وزارة الشؤون الدينية"));
        String[] x = Web.call("POST", base() + "/api/file?name=official", token, new byte[]{'P', 'K', 3, 4});
        assertTrue(x[1].contains("احفظو ملف Excel بصيغة CSV"));
        String[] h = Web.call("POST", base() + "/api/file?name=official", token, "date,fajr\n1/1/2025,05:00".getBytes("UTF-8"));
        assertTrue(h[1].contains("ما لقيناش العناوين"));
        // An upload cut short by a dropped link gets no answer and changes nothing.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.port)) {
            byte[] cut = csv.replace("12:33", "12:40").getBytes("UTF-8");
            s.getOutputStream().write(("POST /api/file?name=official HTTP/1.1\r\nx-token: " + token
                    + "\r\nContent-Length: " + (cut.length + 100) + "\r\n\r\n").getBytes("UTF-8"));
            s.getOutputStream().write(cut);
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
        assertEquals("12:33", p.day(p.calc(), p.official(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).prayers[2].adhan);
    }

    private static View find(ViewGroup g, String text, Object tag) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            boolean tagged = tag == null || tag.equals(v.getTag()) || tag instanceof Class && ((Class<?>) tag).isInstance(v);
            if (tagged && (text == null || v instanceof TextView && ((TextView) v).getText().toString().contains(text))) return v;
            if (v instanceof ViewGroup) { View f = find((ViewGroup) v, text, tag); if (f != null) return f; }
        }
        return null;
    }

    @Test public void settingsAskThePinAndChangeWhatTheDisplayShows() {
        p.edit().putString("pin", "1234").putString("cloud", "1").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup root = (ViewGroup) s.findViewById(android.R.id.content);
        EditText pin = (EditText) find(root, null, EditText.class);
        pin.setText("9999");
        find(root, "دخول", null).performClick();
        assertEquals("✖ الرمز غالط", s.status.getText().toString());
        pin.setText("1234");
        find(root, "دخول", null).performClick();
        assertEquals("", s.status.getText().toString());
        // On the free plan a locked Pro switch shows off but keeps what the mosque stored.
        assertFalse(((CheckBox) find(root, null, "cloud")).isChecked());
        assertEquals("1", p.str("cloud", ""));
        ((EditText) find(root, null, "masjid_name")).setText("جامع الفتح");
        assertEquals("جامع الفتح", p.name());
        ((CheckBox) find(root, null, "show_seconds")).setChecked(false);
        assertFalse(p.seconds());
        // An urgent notice with no text gets the code's own message.
        find(root, Extras.bidi("10 د"), Button.class).performClick();
        assertEquals("✖ اكتبوا نص الإعلان العاجل", s.status.getText().toString());
    }

    @Test public void followerScreenPullsFromTheMaster() throws Exception {
        Web.paid(true);
        p.edit().putString("sync_master", "1").putString("masjid_name", "الرئيسية").commit();
        remote();
        String code = p.syncCode();
        p.edit().putString("sync_addr", "127.0.0.1:" + server.port).putString("sync_code_master", "000000").commit();
        assertFalse(SyncClient.pull(p));
        assertEquals("⚠ رمز الربط غالط", p.str("sync_status", ""));
        java.io.File off = p.file("official.json");
        Backup.write(off, "{\"2026-12-24\":[]}".getBytes("UTF-8"));
        String stamp = off.length() + "-" + off.lastModified();
        p.edit().putString("sync_code_master", code).commit();
        // The watchdog's state and the overlay question stay on the screen they belong to.
        Watchdog.front(p.ctx, true);
        p.edit().putString("overlay_asked", "1").commit();
        String man = Web.call("GET", base() + "/sync/manifest?code=" + code, null, null)[1];
        assertFalse(man, man.contains("wd_front") || man.contains("wd_at") || man.contains("overlay_asked"));
        assertTrue(SyncClient.pull(p));
        assertEquals(stamp, p.str("sync_ver_official.json", ""));
        assertTrue(p.str("sync_status", "").contains("الرئيسية"));
    }

    @Test public void cloudLinksGetsOpsPushesAndUnlinks() throws Exception {
        Web.paid(true);
        p.edit().putString("cloud", "1").commit();
        cloud.CloudServer cs = new cloud.CloudServer(0, "777777");
        cs.start();
        try {
            try { Cloud.register(p, cs.url(), "1"); throw new AssertionError(); }
            catch (Exception e) { assertEquals("رمز التسجيل غالط", e.getMessage()); }
            Cloud.register(p, cs.url(), "777777");
            assertTrue(Cloud.linked(p));
            Web.post(cs.url() + "/admin/op?slug=" + p.str("cloud_slug", ""), null,
                    "{\"op\":\"add_msg\",\"msg\":{\"type\":\"announce\",\"text\":\"درس الجمعة\"}}");
            assertTrue(Cloud.tick(p, false));
            assertEquals("درس الجمعة", p.messages().get(0).text);
            assertTrue(Web.call("GET", cs.url() + "/admin/state", null, null)[1].contains(p.name()));
            // An install asked for while the offered update can't be fetched yet waits for it.
            Web.call("POST", cs.url() + "/admin/update?name=v2", null, new byte[]{1, 2, 3});
            assertTrue(p.file("update.apk.part").mkdirs());
            Web.post(cs.url() + "/admin/op?slug=" + p.str("cloud_slug", ""), null, "{\"op\":\"admin\",\"cmd\":\"install\"}");
            Cloud.tick(p, true);
            assertEquals("install", p.str("cloud_cmd", ""));
            Cloud.unlink(p);
            assertFalse(Cloud.linked(p));
        } finally { cs.stop(); }
    }
}
