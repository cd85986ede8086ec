/*
 * Draws the whole prayer display in one onDraw, from Prefs and the days Engine computes. reload()
 * re-reads the settings, messages, media and fonts; a one-second tick works out the phase of the
 * moment (normal, adhan, iqama countdown, khutba, iqama, prayer, adhkar after it, eid morning or
 * sleep), hands it to Sounds and the sleep hook, corrects the clock guard, and redraws. The design
 * is laid out on a 1080-unit-high canvas (portrait: 1080 wide) scaled into the margins, like
 * TickerView, whose band the bottom 72 units leave free.
 */
package dz.masjidi.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dz.masjidi.core.Engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The full-screen prayer-times display. */
public class ScreenView extends View {
    /** English weekday names, Monday first like MonthTable.WD. */
    static final String[] WD_EN = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /** The layouts; Pro.FREE_LAYOUTS names the free ones. */
    static final String[][] LAYOUTS = {{"classic", "كلاسيكي — المواقيت تحت"}, {"sidebar", "عمود — المواقيت على الجنب"}};

    /**
     * phase() picks one of these each tick; onDraw turns every value except NORMAL into a
     * full-screen drawing over the page, and only SLEEP is reported to the sleep hook.
     */
    enum Phase { NORMAL, ADHAN, IQAMA, KHUTBA, IQAMA_NOW, PRAYER, AFTER, EID, SLEEP }

    /** One prayer of one day, in display-clock milliseconds. */
    static final class Ev {
        /**
         * The prayer key from Engine.Prayer, such as "fajr", "sunrise" or "jumuah"; phase(),
         * next() and ev() match on it.
         */
        String key;
        /**
         * When the prayer has no iqama time, iqama equals adhan. An iqama that reads earlier than
         * its adhan is moved one day on, so 23:50 with 00:05 becomes a 15-minute wait.
         */
        long adhan, iqama;
        /**
         * The Day object the event was built from. ev() compares it by identity with today and
         * tomorrow, which hold the same objects.
         */
        Engine.Day day;
    }

    /**
     * Called from update() only when sleep starts or ends, with the display-clock moment of that
     * change.
     */
    interface SleepHook { void onSleep(boolean asleep, long dataAt); }

    /**
     * Replaced by a fresh Prefs on each reload(); every other method reads settings through it.
     */
    Prefs prefs;
    /**
     * Ticked once a second with the phase when set. Anything it throws is swallowed, so the tick
     * loop keeps rescheduling.
     */
    Sounds sounds;
    SleepHook sleepHook;
    /** Added to the corrected clock, for trying a moment out (dev_test). */
    long testOffset;
    /** The settings gear shows until then (wall clock). */
    long gearUntil;
    /**
     * Events for yesterday, today and tomorrow, one day after the other. next() and wakeAt() take
     * the first match in list order, so they find the earliest event only while each day's prayers
     * come in time order.
     */
    List<Ev> events = new ArrayList<>();
    List<Prefs.Msg> msgs = new ArrayList<>();
    /** Changes whenever the days or the settings behind them change; TickerView caches on it. */
    String daysKey = "";
    /**
     * Taken from columns 3 and 4 of the theme row on every tick, so occasion and sky themes can
     * change them mid-day.
     */
    int accent, accent2;
    String themeKey = "";
    /** The theme's decoration name (column 8 of its row); "" or "none" for none. */
    private String themeDeco = "";
    /**
     * Loaded from assets once, in the constructor; reload() does not touch them.
     */
    Typeface cairo, cairoBlack, amiri;
    /**
     * light is true when the mean channel of bg1 is over 160. rtl is false only for the "en"
     * language.
     */
    boolean light, rtl = true;
    /**
     * Alpha of the black veil that onDraw paints last. It stays 0 outside NORMAL; nightLevel 40
     * gives (100 − 40) × 255 / 100 = 153.
     */
    int nightDimAlpha;
    /** A full-screen phase or the sleep screen is showing; the ticker hides then. */
    boolean overlayOn;

    /**
     * The gradient ends and the text colour of the current theme. bg2 may be tinted on Fridays.
     */
    private int bg1, bg2, fg;
    /**
     * today == null forces update() to rebuild the events and days.
     */
    private Engine.Day today, tomorrow;
    private Phase phase = Phase.NORMAL;
    /**
     * The event whose window holds the moment, set by phase(); null outside all windows. The
     * full-screen phases read its key and times.
     */
    private Ev cur;
    private boolean asleep;
    /**
     * Decoded on each reload(); null when no file is set or decoding fails.
     */
    private Bitmap logo, background;
    /**
     * QR bitmaps keyed by their text; emptied on reload() and refilled by qr() on demand.
     */
    private final Map<String, Bitmap> qr = new HashMap<>();
    /**
     * One paint shared by every drawing helper. Each helper sets the shader, colour and size it
     * needs before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused bounds for box() and bitmap(), so no rectangle is allocated per draw.
     */
    private final RectF r = new RectF();
    /**
     * Part of daysKey, so each reload() rebuilds the days even when the date has not changed.
     */
    private int reloads;

    /**
     * The typefaces come first; reload() then builds the settings, the days and the first phase.
     */
    public ScreenView(Context c) {
        super(c);
        cairo = Typeface.createFromAsset(c.getAssets(), "fonts/cairo-700.ttf");
        cairoBlack = Typeface.createFromAsset(c.getAssets(), "fonts/cairo-900.ttf");
        amiri = Typeface.createFromAsset(c.getAssets(), "fonts/amiri-700.ttf");
        reload();
    }

    // ───────────────────────────────────────────────────────── state

    /** Re-reads settings, messages and media, and redraws now. */
    void reload() {
        // A new Prefs on each reload, so the values below are read fresh.
        prefs = new Prefs(getContext());
        msgs = prefs.messages();
        rtl = !"en".equals(prefs.lang());
        logo = decode(prefs.logo());
        background = decode(prefs.background());
        // Drops the cached QR bitmaps; the next draw that needs one rebuilds it.
        qr.clear();
        reloads++;
        // Together with reloads++ this makes update() recompute the three days and their events.
        today = null;
        update(now());
        invalidate();
    }

    /**
     * Catches Throwable, which includes running out of memory on a large photo, and returns null
     * so the view draws without the image.
     */
    private static Bitmap decode(java.io.File f) {
        try { return f == null ? null : BitmapFactory.decodeFile(f.getPath()); } catch (Throwable t) { return null; }
    }

    /** Shows the settings hint for 8 seconds. */
    void showGear() { gearUntil = System.currentTimeMillis() + 8000; invalidate(); }

    /** The display clock: corrected device time plus the test offset. */
    long now() { return Clock.now(prefs) + testOffset; }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // n carries the test offset. The clock guard in the next line gets the corrected time
            // without it.
            long n = now();
            Clock.tick(prefs, Clock.now(prefs));
            update(n);
            // The sound logic sees the same moment and phase that the following redraw shows.
            if (sounds != null) try { sounds.tick(ScreenView.this, n, phase); } catch (Throwable ignored) {}
            invalidate();
            // Waits until the next whole second of the display clock. At n % 1000 = 250 it waits
            // 750 ms; at 0 it waits a full second.
            postDelayed(this, 1000 - n % 1000);
        }
    };

    /**
     * Any pending tick is removed before posting, so attaching twice does not start two one-second
     * loops.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(tick); post(tick); }
    /**
     * Stops the loop so a detached view does not keep waking itself.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

    /** Days, events, theme and phase for the moment n. */
    private void update(long n) {
        // Both the date and the reload count go into the key, so the days are rebuilt once per
        // calendar day or after a reload, not every second.
        Calendar c = cal(n);
        String key = Extras.ymd(c) + "|" + reloads;
        if (today == null || !key.equals(daysKey)) {
            daysKey = key;
            // The method and the official table are fetched once and used for all three days.
            Engine.Calc calc = prefs.calc();
            Map<String, String[]> off = prefs.official();
            events = new ArrayList<>();
            Engine.Day[] ds = new Engine.Day[3];
            // Yesterday is kept because a window that opened before midnight, such as isha's
            // after-prayer time, can still hold the moment after it. Tomorrow gives next() a fajr
            // after isha, and gives lastThird() and wakeAt() their fajr.
            for (int i = -1; i <= 1; i++) {
                // Cloned so that adding days never moves c itself.
                Calendar d = (Calendar) c.clone();
                d.add(Calendar.DATE, i);
                // Calendar months start at 0, so one is added for prefs.day().
                ds[i + 1] = prefs.day(calc, off, d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
                for (Engine.Prayer pr : ds[i + 1].prayers) {
                    Ev e = new Ev();
                    e.key = pr.key; e.day = ds[i + 1];
                    e.adhan = at(e.day, pr.adhan);
                    // Without an iqama the event's windows in phase() all start at the adhan.
                    e.iqama = pr.iqama == null ? e.adhan : at(e.day, pr.iqama);
                    if (e.iqama < e.adhan) e.iqama += 24 * 3600_000L;
                    events.add(e);
                }
            }
            today = ds[1]; tomorrow = ds[2];
        }
        // Run every tick, because sky and daynight themes follow the hour and the Friday tint
        // depends on the phase.
        theme(n);
        // The previous phase, which the sleep check below compares with.
        Phase was = phase;
        phase = phase(n);
        // True for every phase except NORMAL; the ticker reads it to hide.
        overlayOn = phase != Phase.NORMAL;
        // Dimming applies only to the normal page at night. Overlays and the sleep screen draw
        // undimmed.
        nightDimAlpha = phase == Phase.NORMAL && prefs.nightDim() && night(n)
                ? (100 - prefs.nightLevel()) * 255 / 100 : 0;
        boolean sl = phase == Phase.SLEEP;
        // Fires the hook when sleep begins or ends, not on every tick.
        if (sl != asleep || (was == Phase.SLEEP) != sl) {
            asleep = sl;
            if (sleepHook != null) sleepHook.onSleep(sl, n);
        }
    }

    /**
     * A Calendar in the default zone at the given millisecond.
     */
    static Calendar cal(long ms) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms); return c; }

    /** Milliseconds of "HH:MM" on a day, in the default zone. */
    static long at(Engine.Day d, String hhmm) {
        // clear() zeroes seconds and milliseconds so the result falls on the exact minute. "13:05"
        // gives 785 minutes, split into hour 13 and minute 5.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(d.y, d.m - 1, d.d, Engine.mins(hhmm) / 60, Engine.mins(hhmm) % 60);
        return c.getTimeInMillis();
    }

    /**
     * Matches by day identity, so only days held in events are found. Returns null when the key is
     * absent, and several callers use the result without checking.
     */
    private Ev ev(String key, Engine.Day d) {
        for (Ev e : events) if (e.day == d && e.key.equals(key)) return e;
        return null;
    }

    /** The next event (adhan) after n, sunrise left out. */
    Ev next(long n) {
        // Sunrise is skipped because it is shown but is not a prayer to count down to.
        for (Ev e : events) if (!e.key.equals("sunrise") && e.adhan > n) return e;
        return null;
    }

    /** Inside [from, to) on the clock of the day, across midnight when from > to. */
    private static boolean between(long n, String from, String to) {
        // Works on minutes of the day. From 22:00 to 05:00, a = 1320 > b = 300, so 23:30 (1410) is
        // inside and 12:00 is not. Equal ends give an empty window.
        Calendar c = cal(n);
        int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int a = Engine.mins(from), b = Engine.mins(to);
        return a <= b ? m >= a && m < b : m >= a || m < b;
    }

    /** From an hour after isha till half an hour before fajr. */
    private boolean night(long n) {
        // Before midnight only the first test can hold, since today's fajr is past. At 02:00 the
        // day has rolled, isha is still ahead, and 02:00 is before fajr at 05:00 minus 30 minutes,
        // so it is night.
        Ev isha = ev("isha", today), fajr = ev("fajr", today);
        return n >= isha.iqama + 3600_000L || n < fajr.adhan - 1800_000L;
    }

    /**
     * Windows run from adhan to the end of the after-prayer time. With the adhan screen 2, iqama
     * at +15, prayer 10, after 5 and iqama_now on: ADHAN 0–2 min, IQAMA 2–15, IQAMA_NOW 15–16,
     * PRAYER 16–25, AFTER 25–30. The first event in list order whose window holds n wins.
     */
    Phase phase(long n) {
        long min = 60_000L;
        cur = null;
        for (Ev e : events) {
            if (e.key.equals("sunrise")) continue;
            // With iqama_now on, the iqama screen lasts one minute past the iqama, inside the
            // prayer time.
            long endIq = e.iqama + (prefs.feature("iqama_now") ? min : 0);
            // The prayer time is counted from the iqama, not from the end of the iqama screen.
            long endPr = e.iqama + prefs.prayerMin() * min;
            long endAf = endPr + prefs.afterMin() * min;
            if (n < e.adhan || n >= endAf) continue;
            cur = e;
            // On Friday the time after the adhan screen and before the iqama is the khutba, not an
            // iqama countdown.
            if (e.key.equals("jumuah") && n >= e.adhan + prefs.adhanScreen() * min && n < e.iqama) return Phase.KHUTBA;
            if (n < e.adhan + prefs.adhanScreen() * min && n < e.iqama) return Phase.ADHAN;
            // With the iqama screen off or set to compact, the countdown appears only in the
            // normal page's clock line.
            if (n < e.iqama) return prefs.feature("iqama_screen") && !prefs.feature("iqama_compact") ? Phase.IQAMA : Phase.NORMAL;
            if (n < endIq) return Phase.IQAMA_NOW;
            if (n < endPr) return Phase.PRAYER;
            // Reached only while n is between the end of the prayer and endAf.
            return prefs.afterMin() > 0 ? Phase.AFTER : Phase.NORMAL;
        }
        long[] eid = eid(n);
        // Checked only when no prayer window holds n, so fajr's own prayer and after-prayer
        // screens come first. Eid lasts until eidPrayerMinutes past the eid prayer.
        if (eid != null && n < eid[1] + prefs.eidPrayerMinutes() * min) return Phase.EID;
        // Sleep needs both the clock window and a moment before wakeAt(), so it ends at whichever
        // comes first.
        if (prefs.sleep() && between(n, prefs.sleepFrom(), prefs.sleepTo()) && n < wakeAt(n)) return Phase.SLEEP;
        return Phase.NORMAL;
    }

    /** On an eid morning: {fajr, the eid prayer}; null on other days or when the feature is off. */
    private long[] eid(long n) {
        // 1 Shawwal (month 10) or 10 Dhu al-Hijjah (month 12), from the Hijri fields of today.
        boolean isEid = (today.hm == 10 && today.hd == 1) || (today.hm == 12 && today.hd == 10);
        if (!isEid || !prefs.feature("eid_mode")) return null;
        Ev fajr = ev("fajr", today), sunrise = ev("sunrise", today);
        String t = prefs.eidPrayerTime();
        // With no time set, the eid prayer is put 25 minutes after sunrise.
        long prayer = t.isEmpty() ? sunrise.adhan + 25 * 60_000L : at(today, t);
        // The eid screen starts only once fajr's iqama has passed.
        return n >= fajr.iqama ? new long[]{fajr.iqama, prayer} : null;
    }

    /** When the sleep that holds dataAt ends: sleep_to, or half an hour before fajr if earlier. */
    long wakeAt(long dataAt) {
        // Finds the next sleep_to after dataAt. With sleep_to 04:00 and dataAt 23:00, today's
        // 04:00 is past, so it moves to tomorrow's 04:00. A fajr at 04:20 then brings it down to
        // 03:50.
        Calendar c = cal(dataAt);
        int to = Engine.mins(prefs.sleepTo());
        c.set(Calendar.HOUR_OF_DAY, to / 60); c.set(Calendar.MINUTE, to % 60);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= dataAt) c.add(Calendar.DATE, 1);
        long wake = c.getTimeInMillis();
        for (Ev e : events) if (e.key.equals("fajr") && e.adhan > dataAt) return Math.min(wake, e.adhan - 1800_000L);
        return wake;
    }

    // ───────────────────────────────────────────────────────── theme

    private void theme(long n) {
        // The chosen theme, which the occasion themes and the sky and daynight keys below may
        // replace.
        String id = prefs.theme();
        Calendar c = cal(n);
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (prefs.feature("occasion_theme") && today != null) {
            // The tests run in order: the 27th night of Ramadan from 18:00, then any Ramadan day,
            // then 1–3 Shawwal and 10–13 Dhu al-Hijjah, then the first nine days of Dhu al-Hijjah,
            // then 1 Muharram.
            if (today.ramadan && today.ramadanDay == 27 && h >= 18) id = "qadr";
            else if (today.ramadan) id = "ramadan";
            else if ((today.hm == 10 && today.hd <= 3) || (today.hm == 12 && today.hd >= 10 && today.hd <= 13)) id = "eid";
            else if (today.hm == 12 && today.hd <= 9) id = "dhulhijja";
            else if (today.hm == 1 && today.hd == 1) id = "hijri";
        }
        if (id.equals("sky")) {
            long[] at = new long[6];
            int k = 0;
            for (int i = 0; i < 6; i++) { Ev e = ev(Prefs.PRAYERS[i].equals("dhuhr") && today.friday ? "jumuah" : Prefs.PRAYERS[i], today); at[i] = e == null ? 0 : e.adhan; }
            // night, dawn (fajr), morning (sunrise), noon (dhuhr), afternoon (asr), sunset (maghrib), night (isha)
            if (n >= at[0]) k = 1;
            // Each passed adhan moves to the next sky. A missing event counts as 0, and n ≥ 0
            // always holds, so that step is always taken.
            if (n >= at[1]) k = 2;
            if (n >= at[2]) k = 3;
            if (n >= at[3]) k = 4;
            if (n >= at[4]) k = 5;
            // After isha k goes back to 0, the same night sky as before fajr.
            if (n >= at[5]) k = 0;
            id = "sky_" + k;
        } else if (id.equals("daynight")) id = h >= 6 && h < 18 ? "light" : "gold";
        // Color.parseColor throws on a malformed colour in the row, so columns 3 to 7 must be
        // valid colour strings.
        String[] t = Content.theme(id);
        themeKey = t[0];
        themeDeco = t[8];
        accent = Color.parseColor(t[3]); accent2 = Color.parseColor(t[4]);
        bg1 = Color.parseColor(t[5]); bg2 = Color.parseColor(t[6]); fg = Color.parseColor(t[7]);
        // For bg1 #f0e8d8, (240 + 232 + 216) / 3 = 229 > 160, so the theme counts as light and
        // text on accent fills turns white.
        light = (Color.red(bg1) + Color.green(bg1) + Color.blue(bg1)) / 3 > 160;
        // Dark themes get a 35% green tint at the bottom on a normal Friday page. Light themes
        // keep their colours.
        if (today != null && today.friday && phase == Phase.NORMAL && prefs.feature("occasion_theme") && !light)
            bg2 = blend(bg2, 0xff0b3d23, .35f);
    }

    /** The page colour along the bottom edge, which the ticker band continues in light themes. */
    int edge() { return bg2; }

    /**
     * Clamps a to [0, 1] and replaces the alpha byte. For example 0.5 gives 127, since 127.5 is
     * truncated.
     */
    static int alpha(int color, float a) { return (color & 0x00ffffff) | ((int) (Math.max(0, Math.min(1, a)) * 255) << 24); }

    /**
     * Mixes each channel linearly: t = 0 gives a, t = 1 gives b. The result is always opaque.
     */
    private static int blend(int a, int b, float t) {
        return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    // ───────────────────────────────────────────────────────── text

    private String L(String key) {
        // Linear search of the label table. Column 1 is used in RTL, column 2 otherwise, and an
        // unknown key comes back unchanged.
        for (String[] l : Content.LABELS) if (l[0].equals(key)) return rtl ? l[1] : l[2];
        return key;
    }

    /**
     * Prayer names go through the same label table.
     */
    private String name(String key) { return L(key); }

    private boolean en() { return !rtl; }

    /**
     * For 12-hour display, "13:05" gives 785 minutes, hour 1, so "1:05 pm". "00:30" has hour 0,
     * shown as 12, with am since 30 < 720.
     */
    private String hhmm(String t) {
        if (t == null || t.isEmpty() || prefs.clock24()) return t;
        int m = Engine.mins(t), h = m / 60 % 12;
        return String.format(Locale.US, "%d:%02d", h == 0 ? 12 : h, m % 60) + " " + L(m < 720 ? "am" : "pm");
    }

    /**
     * Rounds up to whole seconds, so 59001 ms shows "01:00" and a negative value "00:00". Hours
     * appear only from 3600 s, as "1:00:00".
     */
    static String left(long ms) {
        long s = Math.max(0, (ms + 999) / 1000);
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Draws one line, shrunk to fit maxW; align -1 left, 0 centre, 1 right (of x). */
    private float text(Canvas c, String s, float x, float y, float size, int color, int align, Typeface tf, float maxW) {
        // Text is passed through Extras.bidi before measuring, so the width is that of the string
        // actually drawn.
        if (s == null || s.isEmpty()) return 0;
        s = Extras.bidi(s);
        p.setShader(null);
        p.setTypeface(tf);
        // The user's font scale is applied before measuring, so maxW holds for the scaled size.
        p.setTextSize(size * prefs.fontScale() / 100f);
        float w = p.measureText(s);
        if (maxW > 0 && w > maxW) { p.setTextSize(p.getTextSize() * maxW / w); w = maxW; }
        p.setColor(color);
        p.setTextAlign(align < 0 ? Paint.Align.LEFT : align > 0 ? Paint.Align.RIGHT : Paint.Align.CENTER);
        c.drawText(s, x, y, p);
        return w;
    }

    /** Wraps s into lines of at most maxW and draws them centred; returns the height used. */
    private float para(Canvas c, String s, float cx, float y, float size, int color, Typeface tf, float maxW, int maxLines) {
        // Wraps greedily on spaces. A single word wider than maxW still gets its own line, which
        // text() then shrinks. Lines past maxLines are not drawn, and the height returned counts
        // only drawn lines at 1.45 times the scaled size.
        p.setTypeface(tf);
        p.setTextSize(size * prefs.fontScale() / 100f);
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : s.split(" ")) {
            String t = line.length() == 0 ? w : line + " " + w;
            if (p.measureText(t) > maxW && line.length() > 0) { lines.add(line.toString()); line = new StringBuilder(w); }
            else line = new StringBuilder(t);
        }
        if (line.length() > 0) lines.add(line.toString());
        float lh = p.getTextSize() * 1.45f;
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) text(c, lines.get(i), cx, y + i * lh, size, color, 0, tf, maxW);
        return n * lh;
    }

    /**
     * The rectangle is filled with the given colour; any shader left on the paint is cleared
     * first.
     */
    private void box(Canvas c, float x, float y, float w, float h, int color, float rad) {
        p.setShader(null);
        p.setColor(color);
        r.set(x, y, x + w, y + h);
        c.drawRoundRect(r, rad, rad, p);
    }

    /**
     * Cached per text. A failed encoding returns null and is not cached, so it is tried again on
     * the next draw. Each module becomes a 4×4 black square on white.
     */
    private Bitmap qr(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        Bitmap b = qr.get(text);
        if (b != null) return b;
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            int w = m.getWidth(), h = m.getHeight(), q = 4;
            b = Bitmap.createBitmap(w * q, h * q, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            Canvas c = new Canvas(b);
            Paint k = new Paint();
            k.setColor(Color.BLACK);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (m.get(x, y)) c.drawRect(x * q, y * q, x * q + q, y * q + q, k);
            qr.put(text, b);
        } catch (Exception e) { return null; }
        return b;
    }

    /**
     * With a null source rectangle the whole bitmap is scaled into the target box.
     */
    private void bitmap(Canvas c, Bitmap b, float x, float y, float w, float h) {
        r.set(x, y, x + w, y + h);
        c.drawBitmap(b, null, r, p);
    }

    // ───────────────────────────────────────────────────────── draw

    private float W, H;

    @Override protected void onDraw(Canvas c) {
        // Guards the case of a draw arriving before prefs has been set.
        if (prefs == null) return;
        long n = now();
        // Makes sure the days exist before the layouts read today.
        if (today == null) update(n);
        // The design canvas: 1080 units on the short side, scaled into the margins.
        float m = 1f - prefs.margin() / 100f * 2f;
        // The margin is taken on every side. At margin 3 the usable area is 94% of each dimension.
        float avW = getWidth() * m, avH = getHeight() * m;
        // The screen counts as portrait only when it is more than 5% taller than wide.
        boolean portrait = avH > avW * 1.05f;
        // A 1080×1920 portrait view with no margin gives H = 1920 and scale 1. The clamps keep odd
        // shapes within 1500–2400 (portrait) or 1280–2600 (landscape), and the leftover area is
        // letterboxed.
        if (portrait) { W = 1080f; H = Math.max(1500f, Math.min(2400f, avH * W / avW)); }
        else { H = 1080f; W = Math.max(1280f, Math.min(2600f, avW * H / avH)); }
        // The smaller ratio fits both axes, and the translate before the scale centres the design.
        float s = Math.min(avW / W, avH / H);
        // The black fill covers the letterbox bands around the design.
        c.drawColor(Color.BLACK);
        c.save();
        c.translate((getWidth() - W * s) / 2f, (getHeight() - H * s) / 2f);
        c.scale(s, s);
        // Moves the whole design by up to 2 units every two minutes, through 25 positions. Slot 7
        // gives x 7 % 5 − 2 = 0 and y (7 / 5) % 5 − 2 = −1.
        if (prefs.feature("pixel_shift")) {
            long slot = n / 120_000L;
            c.translate((float) (slot % 5) - 2f, (float) (slot / 5 % 5) - 2f);
        }
        // The page goes down first, then the phase's screen over it.
        page(c);
        switch (phase) {
            case ADHAN: adhan(c, n); break;
            case IQAMA: iqama(c, n); break;
            case KHUTBA: khutba(c); break;
            case IQAMA_NOW: iqamaNow(c); break;
            case PRAYER: prayer(c); break;
            case AFTER: after(c); break;
            case EID: eidScreen(c, n); break;
            case SLEEP: sleepScreen(c, n); break;
            // NORMAL picks big mode first, then the sidebar layout, then classic.
            default:
                if (prefs.feature("big_mode")) big(c, n);
                else if ("sidebar".equals(prefs.layout())) sidebar(c, n, portrait);
                else classic(c, n, portrait);
        }
        // The urgent notice is drawn over every phase, including sleep.
        urgent(c, n);
        // The hint uses wall-clock time, so the test offset does not stretch or cut it.
        if (System.currentTimeMillis() < gearUntil && prefs.feature("gear_hint")) {
            box(c, W / 2f - 260, 14, 520, 70, alpha(accent, .92f), 35);
            text(c, rtl ? "⚙ الإعدادات — اضغط OK" : "⚙ Settings — press OK", W / 2f, 62, 36, light ? Color.WHITE : Color.BLACK, 0, cairo, 480);
        }
        // Painted last so the night veil darkens everything, the urgent notice included.
        if (nightDimAlpha > 0) c.drawColor(Color.argb(nightDimAlpha, 0, 0, 0));
        c.restore();
    }

    /** The page: theme gradient, or the background photo dimmed. */
    private void page(Canvas c) {
        // A vertical gradient from bg1 at the top to bg2 at the bottom.
        p.setShader(new android.graphics.LinearGradient(0, 0, 0, H, bg1, bg2, android.graphics.Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);
        p.setShader(null);
        // The photo appears only on the normal page. It is scaled to cover the design, cropped by
        // centring, and darkened by bgDim percent. Overlay phases get the decoration instead.
        if (background != null && phase == Phase.NORMAL) {
            float sc = Math.max(W / background.getWidth(), H / background.getHeight());
            float bw = background.getWidth() * sc, bh = background.getHeight() * sc;
            bitmap(c, background, (W - bw) / 2f, (H - bh) / 2f, bw, bh);
            c.drawColor(Color.argb(prefs.bgDim() * 255 / 100, 0, 0, 0));
        } else decoration(c);
    }

    /** The decoration names in the order THEMES first gives them. */
    private static final List<String> DECOS = new ArrayList<>();
    static { for (String[] t : Content.THEMES) if (!t[8].isEmpty() && !t[8].equals("none") && !DECOS.contains(t[8])) DECOS.add(t[8]); }

    /**
     * The decoration behind the page (bg_pattern, bg_deco): a plain placeholder, one faint shape in
     * the accent colour. Each name gets its own: the first one named in THEMES a triangle, the
     * next a three-pointed star, then a square, a four-pointed star, and so on.
     */
    private void decoration(Canvas c) {
        // "theme" takes the current theme's own decoration name; any other value names one
        // directly.
        String name = "theme".equals(prefs.deco()) ? themeDeco : prefs.deco();
        if ("none".equals(prefs.pattern()) || name.isEmpty() || name.equals("none")) return;
        int i = DECOS.indexOf(name);
        // Names not found in any theme are hashed to 0–19. The mask keeps the hash non-negative,
        // so the shape can have up to 12 points.
        if (i < 0) i = (name.hashCode() & 0x7fffffff) % 20;
        int points = 3 + i / 2;
        boolean star = i % 2 == 1;
        float cx = W / 2f, cy = H / 2f, rad = H * .46f;
        android.graphics.Path path = new android.graphics.Path();
        for (int k = 0; k < points * 2; k++) {
            // The first vertex points straight up.
            double a = Math.PI * k / points - Math.PI / 2;
            // Odd vertices of a plain polygon sit at rad × cos(π/points), on the straight edge
            // between their neighbours, which gives a regular polygon; for 4 points that is 0.707
            // × rad. Stars pull them in to 0.4 × rad.
            float rr = k % 2 == 1 ? (star ? rad * .4f : rad * (float) Math.cos(Math.PI / points)) : rad;
            float x = cx + rr * (float) Math.cos(a), y = cy + rr * (float) Math.sin(a);
            if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        p.setShader(null);
        p.setColor(alpha(accent, .08f));
        c.drawPath(path, p);
    }

    /**
     * Secondary text, the foreground at 72% opacity.
     */
    private int text2() { return alpha(fg, .72f); }
    /**
     * Card fill: a faint black on light themes, a faint white on dark ones.
     */
    private int card() { return light ? alpha(Color.BLACK, .06f) : alpha(Color.WHITE, .07f); }

    /** Name, date line, logo, warnings and the corner QR. */
    private float header(Canvas c, long n) {
        // In RTL the name and logo start at the right edge and the dates sit at the left; in LTR
        // the sides swap.
        float x = rtl ? W - 40 : 40;
        int al = rtl ? 1 : -1;
        float lw = 0;
        if (logo != null) {
            // The logo's height follows the logo size setting, and its width keeps the image's
            // aspect ratio.
            float lh = prefs.logoSize() * .75f, lwid = lh * logo.getWidth() / logo.getHeight();
            bitmap(c, logo, rtl ? W - 40 - lwid : 40, 20, lwid, lh);
            lw = lwid + 24;
        }
        // The name is moved past the logo, toward the inside of the page.
        text(c, prefs.name(), x - (rtl ? lw : -lw), 82, 64, accent, al, cairoBlack, W * .5f);
        text(c, prefs.subtitle(), x - (rtl ? lw : -lw), 132, 32, text2(), al, cairo, W * .5f);
        Calendar k = cal(n);
        // The weekday index from today is looked up in a Monday-first table; the day, month and
        // year come from the display clock.
        String g = en() ? WD_EN[today.weekday] + " " + k.get(Calendar.DAY_OF_MONTH) + " " + (k.get(Calendar.MONTH) + 1) + "/" + k.get(Calendar.YEAR)
                : MonthTable.WD[today.weekday] + " " + k.get(Calendar.DAY_OF_MONTH) + " " + MonthTable.MONTHS[k.get(Calendar.MONTH)] + " " + k.get(Calendar.YEAR);
        String hj = today.hd + " " + MonthTable.HMONTHS[today.hm - 1] + " " + today.hy + (rtl ? " هـ" : " AH");
        float qx = 0;
        // The QR needs the cloud page and its QR switch both on, and a URL. qx then moves the date
        // lines clear of it.
        if (prefs.feature("cloud") && prefs.feature("cloud_qr") && Cloud.pageUrl(prefs) != null) {
            Bitmap b = qr(Cloud.pageUrl(prefs));
            if (b != null) { bitmap(c, b, rtl ? 30 : W - 150, 24, 120, 120); qx = 140; }
        }
        float dx = rtl ? 40 + qx : W - 40 - qx;
        text(c, g, dx, 80, 36, fg, -al, cairo, W * .4f);
        text(c, hj, dx, 128, 32, accent2, -al, cairo, W * .4f);
        // Warnings of the clock guard and the ministry check, small under the header.
        String w = Clock.problem(prefs, Clock.now(prefs));
        // The ministry warning is checked at the display-clock moment, while the clock guard above
        // uses the corrected time.
        String o = Checks.tvWarning(prefs, n);
        // With both messages they are joined behind the clock icon; with one only that one is
        // shown; with neither, nothing is drawn.
        String warn = w != null && o != null ? "🕐 " + w + " · " + o : w != null ? "🕐 " + w : o;
        if (warn != null) text(c, warn, W / 2f, 178, 28, 0xffff6b5a, 0, cairo, W * .9f);
        // Days to Ramadan or an eid.
        if (prefs.feature("show_countdown")) {
            String cd = countdown(n);
            if (cd != null) text(c, cd, W / 2f, 132, 30, accent2, 0, cairo, W * .3f);
        }
        // The height of the header. Layouts start their content below it.
        return 190;
    }

    /** "13 days to Ramadan" up to 30 days ahead, from the Hijri dates Engine gives. */
    private String countdown(long n) {
        // Counts from tomorrow up to 30 days ahead and returns on the first start of Ramadan or an
        // eid. A start 13 days out fills {n} with 13.
        Engine.Calc calc = prefs.calc();
        for (int i = 1; i <= 30; i++) {
            // A fresh calendar for each day, since add() changes the object in place.
            Calendar d = cal(n);
            d.add(Calendar.DATE, i);
            int[] h = Engine.hijriFor(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH), calc.hijriAdjust, prefs.confirmed());
            String x = h[1] == 9 && h[2] == 1 ? (rtl ? "رمضان" : "Ramadan")
                    : h[1] == 10 && h[2] == 1 ? (rtl ? "عيد الفطر" : "Eid al-Fitr")
                    : h[1] == 12 && h[2] == 10 ? (rtl ? "عيد الأضحى" : "Eid al-Adha") : null;
            if (x != null) return "⏳ " + L("days_to").replace("{n}", String.valueOf(i)).replace("{x}", x);
        }
        return null;
    }

    /**
     * In 12-hour mode hour 0 shows as 12 am and 13 as 1 pm, still padded to two digits.
     * sleepScreen relies on the first five characters being "HH:MM".
     */
    private String clockText(long n) {
        Calendar k = cal(n);
        int h = k.get(Calendar.HOUR_OF_DAY);
        String ampm = "";
        if (!prefs.clock24()) { ampm = " " + L(h < 12 ? "am" : "pm"); h = h % 12 == 0 ? 12 : h % 12; }
        return String.format(Locale.US, prefs.seconds() ? "%02d:%02d:%02d" : "%02d:%02d", h, k.get(Calendar.MINUTE), k.get(Calendar.SECOND)) + ampm;
    }

    /** The line under the clock: the next adhan, or the iqama of the prayer under way. */
    private String nextLine(long n) {
        // Between a prayer's adhan and iqama the line counts down to the iqama, adding the
        // straighten-rows call in the last minute. Otherwise it shows the next adhan, or nothing.
        if (cur != null && n < cur.iqama && n >= cur.adhan)
            return L("iqama_in") + " " + left(cur.iqama - n) + (cur.iqama - n < 60_000 ? " — " + L("straighten") : "");
        Ev nx = next(n);
        if (nx == null) return "";
        return L("next") + ": " + name(nx.key) + " — " + L("in") + " " + left(nx.adhan - n);
    }

    /** Iftar countdown in Ramadan, the last hour before maghrib. */
    private String iftar(long n) {
        // Shown only in Ramadan, with the switch on, during the hour before maghrib.
        if (!today.ramadan || !prefs.feature("iftar_countdown")) return null;
        Ev mg = ev("maghrib", today);
        return n < mg.adhan && n >= mg.adhan - 3600_000L ? L("iftar_in") + " " + left(mg.adhan - n) : null;
    }

    /**
     * The second line sits 0.55 of the clock size below it at 22% of that size, and shows the
     * iftar countdown instead of the next prayer when there is one.
     */
    private void clockBlock(Canvas c, long n, float cx, float y, float w, float size) {
        String ift = iftar(n);
        text(c, clockText(n), cx, y, size, fg, 0, cairoBlack, w);
        text(c, ift != null ? "🌅 " + ift : nextLine(n), cx, y + size * .55f, size * .22f, ift != null ? accent : accent2, 0, cairo, w);
    }

    /** The six tiles in a row (or grid), the next one lit, pre-adhan in accent. */
    private void tiles(Canvas c, long n, float x, float y, float w, float h, boolean column) {
        // Sunrise gets a tile only when the setting shows it.
        List<Engine.Prayer> list = new ArrayList<>();
        for (Engine.Prayer pr : today.prayers) if (!pr.key.equals("sunrise") || prefs.sunrise()) list.add(pr);
        Ev nx = next(n);
        int k = list.size();
        float gap = 14;
        for (int i = 0; i < k; i++) {
            Engine.Prayer pr = list.get(rtl && !column ? i : i);
            float tx, ty, tw, th;
            // In a column each tile gets an equal share of the height after the gaps. In an RTL
            // row, tiles are placed from the right: with w = 1000, five tiles and gap 14, each is
            // 188.8 wide and the first starts at x + 811.2.
            if (column) { tw = w; th = (h - gap * (k - 1)) / k; tx = x; ty = y + i * (th + gap); }
            else { tw = (w - gap * (k - 1)) / k; th = h; ty = y; tx = rtl ? x + w - (i + 1) * tw - i * gap : x + i * (tw + gap); }
            Ev e = ev(pr.key, today);
            // next() never returns sunrise, so the sunrise tile is never lit.
            boolean isNext = nx != null && e != null && nx == e;
            boolean pre = isNext && nx.adhan - n <= prefs.preAdhan() * 60_000L;
            box(c, tx, ty, tw, th, pre ? alpha(accent, .9f) : isNext ? alpha(accent, .28f) : card(), 22);
            // A pre-adhan tile has an accent fill, so its text takes the contrasting colour of the
            // theme.
            int col = pre ? (light ? Color.WHITE : Color.BLACK) : fg;
            float cx = tx + tw / 2f;
            if (column) {
                text(c, name(pr.key), rtl ? tx + tw - 24 : tx + 24, ty + th * .62f, th * .36f, col, rtl ? 1 : -1, cairo, tw * .4f);
                text(c, hhmm(pr.adhan), cx + (rtl ? -tw * .05f : tw * .05f), ty + th * .64f, th * .46f, pre ? col : accent, 0, cairoBlack, tw * .35f);
                if (prefs.showIqama() && pr.iqama != null)
                    text(c, hhmm(pr.iqama), rtl ? tx + 24 : tx + tw - 24, ty + th * .62f, th * .3f, col, rtl ? -1 : 1, cairo, tw * .22f);
            } else {
                text(c, name(pr.key), cx, ty + th * .26f, th * .17f, col, 0, cairo, tw * .9f);
                text(c, hhmm(pr.adhan), cx, ty + th * .58f, th * .27f, pre ? col : accent, 0, cairoBlack, tw * .92f);
                if (prefs.showIqama() && pr.iqama != null)
                    text(c, L("iqama") + " " + hhmm(pr.iqama), cx, ty + th * .84f, th * .13f, col, 0, cairo, tw * .9f);
            }
        }
    }

    /**
     * The bottom leaves 72 units for the ticker band when it shows, plus 20 more.
     */
    private void classic(Canvas c, long n, boolean portrait) {
        float top = header(c, n);
        float bottom = H - (prefs.showTicker() ? 72 : 0) - 20;
        // Portrait stacks the clock, a 700-tall column of tiles, and the card from top + 1070.
        // slide() draws nothing when less than 120 remains.
        if (portrait) {
            clockBlock(c, n, W / 2f, top + 230, W * .9f, 220);
            tiles(c, n, 30, top + 340, W - 60, 700, true);
            if (prefs.showSlides()) slide(c, n, 30, top + 1070, W - 60, bottom - top - 1070);
            return;
        }
        // Landscape puts a 230-tall row of tiles at the bottom, the clock in a 46% half on the
        // reading-start side, and the card on the other side.
        float tilesH = 230;
        float mid = bottom - tilesH - 24 - top;
        float half = W * .46f;
        float cx = rtl ? W - 40 - half / 2f : 40 + half / 2f;
        clockBlock(c, n, cx, top + mid * .58f, half, 230);
        if (prefs.showSlides()) slide(c, n, rtl ? 40 : W - 40 - (W - half - 120), top + 10, W - half - 120, mid - 20);
        tiles(c, n, 40, bottom - tilesH, W - 80, tilesH, false);
    }

    /**
     * In portrait this layout is the same as classic.
     */
    private void sidebar(Canvas c, long n, boolean portrait) {
        if (portrait) { classic(c, n, true); return; }
        float top = header(c, n);
        float bottom = H - (prefs.showTicker() ? 72 : 0) - 20;
        float colW = W * .36f;
        // The tile column runs the full height on the reading-start side, and the clock and the
        // card share the rest.
        tiles(c, n, rtl ? 40 : W - 40 - colW, top, colW, bottom - top, true);
        float restW = W - colW - 120, rx = rtl ? 40 + colW + 40 : 40;
        clockBlock(c, n, rx + restW / 2f, top + 230, restW, 220);
        // The card starts below the clock's next-prayer line.
        if (prefs.showSlides()) slide(c, n, rx, top + 390, restW, bottom - top - 390);
    }

    /** Only the clock and the times, very large, no cards. */
    private void big(Canvas c, long n) {
        // The same bottom margin as the other layouts, so the ticker band stays free.
        float bottom = H - (prefs.showTicker() ? 72 : 0) - 20;
        // The clock clears the settings pill above it, and its next-prayer line the tiles below.
        clockBlock(c, n, W / 2f, H * .34f, W * .94f, 330);
        // Tiles form a column in portrait (W < H) and a row otherwise.
        tiles(c, n, 30, H * .54f, W - 60, bottom - H * .54f, W < H);
    }

    // ───────────────────────────────────────────────────────── cards

    /** The card texts of the moment: {title, body, source-or-QR-text, kind}. */
    List<String[]> cards(long n) {
        // Each entry is {title, body, third line or QR text, kind}; slide() uses the kind to
        // choose how to draw it.
        List<String[]> out = new ArrayList<>();
        String iso = today.date();
        Calendar k = cal(n);
        int hour = k.get(Calendar.HOUR_OF_DAY);
        for (Prefs.Msg m : msgs) {
            // Inactive or blank messages never make a card; dhikr messages are left out.
            if (!m.active || m.text.trim().isEmpty() || m.type.equals("dhikr")) continue;
            // ISO dates compare correctly as strings, so a message stops after its until date.
            if (!m.until.isEmpty() && m.until.compareTo(iso) < 0) continue;
            if (m.type.equals("janaza")) {
                // A janaza card shows only on its own date.
                if (!m.date.equals(iso)) continue;
                out.add(new String[]{"🕊 " + L("janaza"), m.text, m.at.isEmpty() ? L("inna_lillah") : L("janaza_after") + " " + name(m.at), "janaza"});
            } else if (m.type.equals("lesson")) {
                if (!m.date.isEmpty() && !m.date.equals(iso)) continue;
                if (m.weekday >= 0 && m.weekday != today.weekday) continue;
                out.add(new String[]{"📚 " + (m.title.isEmpty() ? L("lesson_today") : m.title), m.text, m.at, "lesson"});
            } else {
                // General messages show from their date on; an empty date means from now.
                if (!m.date.isEmpty() && m.date.compareTo(iso) > 0) continue;
                out.add(new String[]{m.title.isEmpty() ? L(m.type.equals("announce") ? "announce" : m.type) : m.title, m.text, "", m.type});
            }
        }
        String coll = Extras.collectionLine(prefs, today, en());
        if (coll != null) out.add(new String[]{"💰", coll, "", "collection"});
        if (prefs.projectShow() && !prefs.str("project_title", "").trim().isEmpty()) {
            // Only the digits count, so "12 500" gives 12500. Anything unparseable gives 0.
            String raised = Extras.money(digits(prefs.str("project_raised", "0"))), goal = Extras.money(digits(prefs.str("project_goal", "0")));
            out.add(new String[]{"🏗 " + L("project") + ": " + prefs.str("project_title", ""),
                    L("raised") + " " + raised + " " + L("da") + (goal.equals("0") ? "" : " " + L("goal") + " " + goal + " " + L("da")),
                    prefs.feature("project_qr") ? prefs.str("project_qr_text", "").trim() : "", "project"});
        }
        // The khutba title shows only on a Friday whose date matches the saved khutba date.
        if (prefs.feature("khutba_title_show") && today.friday && iso.equals(prefs.str("khutba_date", "")) && !prefs.str("khutba_title", "").trim().isEmpty())
            out.add(new String[]{"🕋 " + (rtl ? "موضوع خطبة الجمعة" : "Today's khutbah"), prefs.str("khutba_title", ""), "", "khutba"});
        if (today.ramadan) {
            String kh = Extras.khatmLine(prefs, today.ramadanDay, en());
            if (kh != null) out.add(new String[]{L("tarawih") + (today.tarawih != null ? " " + hhmm(today.tarawih) : ""), kh, "", "khatm"});
            // From the evening of day 20 the card names the coming night, day + 1, so day 20
            // evening shows night 21. Odd nights add the Laylat al-Qadr line.
            if (prefs.feature("last_ten") && today.ramadanDay >= 20 && hour >= 18) {
                int night = today.ramadanDay + 1;
                String q = Prefs.time(prefs.str("qiyam_time", ""));
                // With no qiyam time set, the start of the night's last third is shown.
                if (q.isEmpty()) q = lastThird();
                out.add(new String[]{rtl ? "🌙 ليلة " + night + " من رمضان" : "🌙 Night " + night + " of Ramadan",
                        (night % 2 == 1 ? (rtl ? "تحرّوا ليلة القدر في الوتر من العشر الأواخر — " : "Seek Laylat al-Qadr in the odd nights — ") : "")
                                + (rtl ? "القيام: " : "Qiyam: ") + q, "", "lastten"});
            }
        }
        // Cards added at index 0 end up first. Adding the Friday hour, then duha, then eid leaves
        // them in the order eid, duha, hour.
        if (today.friday && prefs.feature("friday_hour")) {
            Ev mg = ev("maghrib", today);
            if (n >= mg.adhan - 3600_000L && n < mg.adhan)
                out.add(0, new String[]{rtl ? "🕰 ساعة الاستجابة" : "🕰 The hour of answer", rtl ? "آخر ساعة من يوم الجمعة — أكثروا الدعاء" : "The last hour of Friday — make much du'a", "", "hour"});
        }
        String duha = duha(n);
        if (duha != null) out.add(0, new String[]{rtl ? "☀ صلاة الضحى" : "☀ Duha prayer", duha, "", "duha"});
        if (today.hm == 10 && today.hd == 1 || today.hm == 12 && today.hd == 10)
            if (prefs.feature("eid_mode")) out.add(0, new String[]{"🎉 " + (rtl ? "عيد مبارك" : "Eid Mubarak"), rtl ? "تقبّل الله منا ومنكم" : "May Allah accept from us and from you", "", "eid"});
        if (prefs.hadithOfDay()) {
            // Indexed by the day number, so one hadith holds all day and the next comes the
            // following day.
            String[] h = Content.HADITHS[(int) (Engine.epochDay(today.y, today.m, today.d) % Content.HADITHS.length)];
            out.add(new String[]{"📜 " + L("hadith_day"), h[0], h[1], "hadith"});
        }
        if (prefs.feature("asma_husna")) {
            String[] a = Content.ASMA[(int) (Engine.epochDay(today.y, today.m, today.d) % Content.ASMA.length)];
            out.add(new String[]{"✨ " + (rtl ? "من أسماء الله الحسنى" : "A name of Allah"), a[0], a[1], "asma"});
        }
        if (prefs.adhkarByTime()) {
            // 04–11 morning, 15–20 evening, 21–04 sleep, and the rest (11–15, 20–21) general. The
            // chosen dua changes each minute.
            String cat = hour >= 4 && hour < 11 ? "morning" : hour >= 15 && hour < 20 ? "evening" : hour >= 21 || hour < 4 ? "sleep" : "general";
            List<String[]> d = new ArrayList<>();
            for (String[] x : Content.DUAS) if (x[0].equals(cat) && !prefs.disabledDuas().contains(x[1])) d.add(x);
            if (!d.isEmpty()) { String[] x = d.get((int) (n / 60_000L % d.size())); out.add(new String[]{L(cat) + " — " + x[1], x[2], (x[3] + " " + x[4]).trim(), "dua"}); }
        }
        if (today.friday && prefs.fridayContent()) {
            String[] f = Content.FRIDAY_SUNNAH[(int) (n / 60_000L % Content.FRIDAY_SUNNAH.length)];
            out.add(new String[]{L("friday") + " — " + f[0], f[1], "", "friday"});
            if (prefs.kahf()) { String[] kf = Content.KAHF[(int) (n / 60_000L % Content.KAHF.length)]; out.add(new String[]{L("kahf"), kf[0], kf[1], "kahf"}); }
        }
        if (prefs.fasting()) {
            // tomorrow's weekday 0 is Monday and 3 is Thursday, in the Monday-first numbering.
            if (tomorrow.weekday == 0 || tomorrow.weekday == 3) out.add(new String[]{L("fasting"), L(tomorrow.weekday == 0 ? "fasting_tomorrow_mon" : "fasting_tomorrow_thu"), "", "fast"});
            for (String[] f : Content.FAST_REMINDERS)
                if (Integer.parseInt(f[0]) == today.hm && Integer.parseInt(f[1]) == today.hd) out.add(new String[]{L("fasting"), rtl ? f[2] : f[3], "", "fast"});
        }
        if (prefs.events()) {
            for (String[] e : Content.ISLAMIC) if (Integer.parseInt(e[0]) == today.hm && Integer.parseInt(e[1]) == today.hd) out.add(new String[]{"📅 " + L("today"), rtl ? e[2] : e[3], "", "event"});
            if (prefs.national()) for (String[] e : Content.NATIONAL) if (Integer.parseInt(e[0]) == today.m && Integer.parseInt(e[1]) == today.d) out.add(new String[]{"🇩🇿 " + L("today"), rtl ? e[2] : e[3], "", "event"});
        }
        // The fallback card means the list is never empty, which the modulo in slide() needs.
        if (out.isEmpty()) { String[] x = Content.CARDS[(int) (n / 60_000L % Content.CARDS.length)]; out.add(new String[]{"", x[0], x[1], "card"}); }
        return out;
    }

    /**
     * Strips every non-digit before parsing; an empty or too-long result gives 0.
     */
    private static long digits(String s) { try { return Long.parseLong(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; } }

    /** Start of the last third of tonight, from maghrib to tomorrow's fajr. */
    private String lastThird() {
        // Maghrib 19:00 and tomorrow's fajr 05:00 span 10 hours, so the last third begins 3 h 20
        // min before fajr, at 01:40.
        Ev mg = ev("maghrib", today), fj = ev("fajr", tomorrow);
        Calendar k = cal(fj.adhan - (fj.adhan - mg.adhan) / 3);
        return String.format(Locale.US, "%02d:%02d", k.get(Calendar.HOUR_OF_DAY), k.get(Calendar.MINUTE));
    }

    /** From sunrise: the countdown to duha, then for a while the line that its time has come. */
    private String duha(long n) {
        if (!prefs.feature("duha")) return null;
        Ev sr = ev("sunrise", today);
        // The delay is clamped to 5–40 minutes (default 15) and the message time to 5–120 (default
        // 30). A 06:30 sunrise gives a countdown until 06:45, then the message until 07:15.
        long start = sr.adhan + Prefs.clamp(prefs.num("duha_after", 15), 5, 40) * 60_000L;
        long show = Prefs.clamp(prefs.num("duha_show", 30), 5, 120) * 60_000L;
        if (n >= sr.adhan && n < start) return (rtl ? "صلاة الضحى بعد " : "Duha in ") + left(start - n);
        if (n >= start && n < start + show)
            return rtl ? "دخل وقت صلاة الضحى — «صلاة الأوّابين حين ترمض الفصال» رواه مسلم" : "The time of Duha has come";
        return null;
    }

    /**
     * The card changes every slideSeconds. At 10 s with three cards each shows for 10 s in turn.
     * The accent bar sits on the reading-start edge.
     */
    private void slide(Canvas c, long n, float x, float y, float w, float h) {
        if (h < 120) return;
        List<String[]> all = cards(n);
        String[] cd = all.get((int) (n / 1000L / prefs.slideSeconds() % all.size()));
        box(c, x, y, w, h, card(), 30);
        box(c, rtl ? x + w - 10 : x, y + 30, 10, h - 60, accent, 5);
        float qw = 0;
        // Only project cards turn their third field into a QR, drawn on the far side, and the text
        // area narrows by its width.
        if (!cd[2].isEmpty() && cd[3].equals("project")) {
            Bitmap b = qr(cd[2]);
            if (b != null) { qw = Math.min(h - 80, w * .3f); bitmap(c, b, rtl ? x + 30 : x + w - 30 - qw, y + (h - qw) / 2f, qw, qw); qw += 30; }
        }
        float tx = rtl ? x + qw : x, tw = w - qw;
        text(c, cd[0], tx + tw / 2f, y + 66, 40, accent, 0, cairo, tw - 60);
        // Names of Allah are drawn large in Amiri. The line count is what fits in the card below
        // the title.
        float used = para(c, cd[1], tx + tw / 2f, y + 140, cd[3].equals("asma") ? 90 : 44, fg, cd[3].equals("asma") ? amiri : cairo, tw - 80, (int) ((h - 190) / 66));
        // The source line follows the body and is held at least 30 units above the card's bottom.
        if (!cd[2].isEmpty() && !cd[3].equals("project")) text(c, cd[2], tx + tw / 2f, Math.min(y + h - 30, y + 150 + used + 20), 30, text2(), 0, cairo, tw - 80);
    }

    // ───────────────────────────────────────────────────────── full screens

    private void title(Canvas c, String s, float y, float size) { text(c, s, W / 2f, y, size, accent, 0, cairoBlack, W * .9f); }

    /**
     * Gives today's janaza notices for this prayer, or for any prayer when none is named. A notice
     * for dhuhr also shows at jumuah.
     */
    private List<String> janaza(String prayer) {
        List<String> out = new ArrayList<>();
        if (!prefs.feature("janaza_overlay")) return out;
        for (Prefs.Msg m : msgs)
            if (m.active && m.type.equals("janaza") && m.date.equals(today.date()) && (m.at.isEmpty() || m.at.equals(prayer) || (prayer.equals("jumuah") && m.at.equals("dhuhr"))))
                out.add("🕊 " + L("janaza") + ": " + m.text);
        return out;
    }

    private void adhan(Canvas c, long n) {
        title(c, L("adhan_now") + " " + name(cur.key), H * .16f, 74);
        // The adhan time is rebuilt from minutes since the day's midnight, so an adhan at 13:05
        // gives 785 and is shown in the chosen clock format.
        text(c, hhmm(Engine.fromMins((int) ((cur.adhan - at(cur.day, "00:00")) / 60_000L))), W / 2f, H * .3f, 110, fg, 0, cairoBlack, W * .5f);
        float y = H * .42f;
        int takbir = prefs.takbir();
        for (String[] a : Content.ADHAN) {
            // The fajr row ("prayer is better than sleep") is said at the Fajr adhan only.
            if (a[0].equals("fajr") && !cur.key.equals("fajr")) continue;
            // Only the takbir row at the top of the list takes the count from the takbir setting;
            // every other row uses the count in its own entry.
            int times = a[0].equals("takbir") && y == H * .42f ? takbir : Integer.parseInt(a[2]);
            String line = rtl ? a[1] : a[4];
            text(c, line + (times > 1 ? " ×" + times : ""), W / 2f, y, 40, fg, 0, amiri, W * .8f);
            y += 52;
            // Rows stop at 80% of the height so the dua and footer still fit.
            if (y > H * .8f) break;
        }
        para(c, L("adhan_dua"), W / 2f, y + 30, 32, accent2, amiri, W * .8f, 2);
        overlayFooter(c, n, cur.key);
    }

    /**
     * In the last minute the countdown turns accent and the call to straighten the rows replaces
     * the texts. Earlier, a between-adhan-and-iqama text rotates every 20 s, with the first sunnah
     * row found for this prayer. The phone alert appears in the last three minutes.
     */
    private void iqama(Canvas c, long n) {
        long left = cur.iqama - n;
        title(c, L("iqama_in") + " — " + name(cur.key), H * .17f, 66);
        text(c, left(left), W / 2f, H * .42f, 260, left < 60_000 ? accent : fg, 0, cairoBlack, W * .8f);
        if (left < 60_000) title(c, L("straighten"), H * .56f, 56);
        else {
            String[] b = Content.BETWEEN[(int) (n / 20_000L % Content.BETWEEN.length)];
            para(c, rtl ? b[0] : b[2], W / 2f, H * .56f, 42, accent2, amiri, W * .8f, 2);
            for (String[] s : Content.SUNNAH) if (s[0].equals(cur.key)) { para(c, rtl ? s[1] : s[3], W / 2f, H * .7f, 34, text2(), cairo, W * .8f, 2); break; }
        }
        if (prefs.feature("phone_alert") && left < 3 * 60_000L) alert(c);
        overlayFooter(c, n, cur.key);
    }

    /**
     * The page is almost blacked out during the khutba.
     */
    private void khutba(Canvas c) {
        c.drawColor(Color.argb(235, 0, 0, 0));
        text(c, L("khutba"), W / 2f, H * .45f, 64, accent, 0, cairoBlack, W * .9f);
        para(c, L("khutba_hadith"), W / 2f, H * .58f, 34, alpha(Color.WHITE, .7f), amiri, W * .8f, 2);
        if (prefs.feature("phone_alert")) alert(c);
    }

    /**
     * The text comes from the first or second entry of the iqama table, by language.
     */
    private void iqamaNow(Canvas c) {
        text(c, rtl ? Content.IQAMA_NOW[0] : Content.IQAMA_NOW[1], W / 2f, H * .45f, 150, accent, 0, cairoBlack, W * .9f);
        text(c, L("straighten"), W / 2f, H * .62f, 60, fg, 0, cairo, W * .9f);
        if (prefs.feature("phone_alert")) alert(c);
    }

    /**
     * With dimming on, the screen is nearly black and the line is faint white.
     */
    private void prayer(Canvas c) {
        if (prefs.dimPrayer()) c.drawColor(Color.argb(240, 0, 0, 0));
        text(c, L("prayer_now") + " — " + name(cur.key), W / 2f, H * .52f, 64, prefs.dimPrayer() ? alpha(Color.WHITE, .35f) : accent, 0, cairo, W * .9f);
    }

    /**
     * The tashriq takbir shows from 9 to 13 Dhu al-Hijjah; on the 13th only after fajr, dhuhr,
     * jumuah or asr. The duas stop at 86% of the height.
     */
    private void after(Canvas c) {
        title(c, L("after_prayer"), H * .14f, 64);
        float y = H * .27f;
        if (prefs.feature("takbir_tashriq") && (today.hm == 12 && today.hd >= 9 && today.hd <= 13)
                && !(today.hd == 13 && !cur.key.equals("fajr") && !cur.key.equals("dhuhr") && !cur.key.equals("jumuah") && !cur.key.equals("asr"))) {
            y += para(c, "الله أكبر، الله أكبر، لا إله إلا الله، والله أكبر، الله أكبر، ولله الحمد", W / 2f, y, 46, accent2, amiri, W * .85f, 2) + 20;
        }
        for (String[] d : Content.DUAS) {
            if (!d[0].equals("after_prayer") || prefs.disabledDuas().contains(d[1])) continue;
            y += para(c, d[2] + (d[3].isEmpty() ? "" : " (" + d[3] + ")"), W / 2f, y, 38, fg, amiri, W * .85f, 2) + 14;
            if (y > H * .86f) break;
        }
    }

    /**
     * Before the eid prayer a large countdown shows; after it, the greeting.
     */
    private void eidScreen(Canvas c, long n) {
        long[] e = eid(n);
        title(c, "🎉 " + (rtl ? "عيد مبارك" : "Eid Mubarak"), H * .18f, 84);
        para(c, "الله أكبر، الله أكبر، الله أكبر، لا إله إلا الله، والله أكبر، الله أكبر، ولله الحمد", W / 2f, H * .32f, 50, fg, amiri, W * .85f, 2);
        if (n < e[1]) {
            text(c, rtl ? "صلاة العيد بعد" : "Eid prayer in", W / 2f, H * .55f, 50, accent2, 0, cairo, W * .8f);
            text(c, left(e[1] - n), W / 2f, H * .72f, 180, accent, 0, cairoBlack, W * .8f);
        } else text(c, rtl ? "تقبّل الله منا ومنكم" : "May Allah accept from us and from you", W / 2f, H * .62f, 80, accent, 0, cairoBlack, W * .9f);
    }

    /**
     * The clock moves each minute. Slot 3 gives x = 0.2 + 51/100 = 0.71 W and y = 0.25 + 9/100 =
     * 0.34 H, keeping it within 20–79% across and 25–74% down.
     */
    private void sleepScreen(Canvas c, long n) {
        c.drawColor(Color.BLACK);
        // A small clock that wanders, so nothing burns in.
        long slot = n / 60_000L;
        float x = W * (.2f + (slot * 37 % 60) / 100f), y = H * (.25f + (slot * 53 % 50) / 100f);
        text(c, clockText(n).substring(0, 5), x, y, 90, alpha(Color.WHITE, .35f), 0, cairoBlack, 0);
    }

    /**
     * A red pill near the bottom asking for phones to be silenced.
     */
    private void alert(Canvas c) {
        box(c, W * .15f, H * .80f, W * .7f, 90, 0xffc62828, 45);
        text(c, "📵 " + L("silence"), W / 2f, H * .80f + 62, 46, Color.WHITE, 0, cairoBlack, W * .66f);
    }

    /**
     * Notices stack upward from 90% of the height, 48 units apart.
     */
    private void overlayFooter(Canvas c, long n, String prayer) {
        float y = H * .9f;
        for (String j : janaza(prayer)) { text(c, j, W / 2f, y, 36, fg, 0, cairo, W * .9f); y -= 48; }
    }

    /** The urgent notice over everything, red. */
    private void urgent(Canvas c, long n) {
        // Read at the corrected time without the test offset; null means no notice is shown.
        String u = prefs.urgent(Clock.now(prefs));
        if (u == null) return;
        box(c, 0, H * .36f, W, 230, 0xf0c62828, 0);
        text(c, "🚨 " + u, W / 2f, H * .36f + 140, 70, Color.WHITE, 0, cairoBlack, W * .94f);
    }
}
