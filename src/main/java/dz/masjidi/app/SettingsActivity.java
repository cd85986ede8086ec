/*
 * The settings screen on the TV, built in code like the other screens and driven with the remote's
 * D-pad: one scrolling column of sections, each row a focusable field, switch, choice or button.
 * Text fields save as they are typed, in the same string form the rest of the code reads. A PIN,
 * when set, is asked first. Actions that can fail (urgent notice, collection, moon, cloud link…)
 * show the message the code itself throws. With settings_autoclose on, ten idle minutes return to
 * the display.
 */
package dz.masjidi.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

/** The TV settings. */
public class SettingsActivity extends Activity {
    /**
     * Ten minutes in milliseconds (10 × 60 000 = 600 000); the idle delay before close runs,
     * counted again from each user interaction.
     */
    private static final long IDLE = 10 * 60_000L;
    /**
     * Read once in onCreate; every row reads its starting value from it and writes changes
     * straight back.
     */
    private Prefs prefs;
    /**
     * The one vertical column every row goes into; rows appear in the order label, field, check,
     * choice, button and input are called, so build's call order is the screen's order.
     */
    private LinearLayout col;
    /** The last action's answer, shown at the top. */
    TextView status;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; idle and onDestroy use it only for close.
     */
    private final Handler handler = new Handler();
    /**
     * Leaving the activity is all that autoclose does; the display underneath shows again.
     */
    private final Runnable close = new Runnable() { @Override public void run() { finish(); } };

    /** An archived message made live again for the given day: shown, and no longer out of date. */
    static Prefs.Msg revive(Prefs.Msg m, String todayIso) {
        // A fresh Msg is filled field by field, so the archived object passed in is left as it
        // was.
        Prefs.Msg o = new Prefs.Msg();
        o.type = m.type; o.text = m.text; o.title = m.title; o.at = m.at; o.weekday = m.weekday;
        // YYYY-MM-DD strings sort as text in calendar order, so a date before today moves to today
        // while an empty or later date is kept.
        o.date = !m.date.isEmpty() && m.date.compareTo(todayIso) < 0 ? todayIso : m.date;
        // An end date already past is cleared so the revived message does not expire at once; an
        // empty or later end date stays.
        o.until = !m.until.isEmpty() && m.until.compareTo(todayIso) < 0 ? "" : m.until;
        // Set whatever the archived copy held, so a message that was hidden comes back shown.
        o.active = true;
        return o;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Guard.install(this);
        prefs = new Prefs(this);
        ScrollView sv = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(48, 32, 48, 48);
        col.setBackgroundColor(0xff101418);
        sv.addView(col);
        setContentView(sv);
        // status is the column's first child, so gate and rebuild add it back first after clearing
        // and it stays at the top.
        status = label("", 20, 0xffffd166);
        // An empty stored PIN skips the gate; the PIN is only checked here, so a PIN typed in the
        // PIN field applies the next time the screen opens.
        if (prefs.pin().isEmpty()) build(); else gate();
        // Starts the autoclose timer even before any key is pressed.
        idle();
    }

    @Override public void onUserInteraction() { super.onUserInteraction(); idle(); }

    private void idle() {
        // Removing first keeps at most one close pending; the feature is read on every call, so
        // turning it off stops the timer at the next key press.
        handler.removeCallbacks(close);
        if (prefs.feature("settings_autoclose")) handler.postDelayed(close, IDLE);
    }

    /**
     * A pending close would otherwise still run finish after the activity is gone.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(close); super.onDestroy(); }

    // ───────────────────────────────────────────────────────── rows

    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        // Every row's text goes through Extras.bidi before display; label is also the base of
        // section and the hint lines.
        t.setText(Extras.bidi(s));
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.END);
        col.addView(t);
        return t;
    }

    private void section(String title) {
        TextView t = label(title, 26, 0xffd4af37);
        // Extra top padding is what visually separates one section from the rows above it.
        t.setPadding(0, 36, 0, 8);
    }

    /**
     * The status line is shared by every screen and survives rebuild, so messages posted after a
     * rebuild still show.
     */
    private void say(String s) { status.setText(Extras.bidi(s)); status.requestFocus(); }

    /** A text field for one pref, saved as it is typed. */
    EditText field(final String key, String title, String def, boolean number) {
        label(title, 18, Color.WHITE);
        String hint = Hints.get(key);
        // Hints is optional per key; with no hint only the title line is added.
        if (hint != null) label(hint, 14, 0xff9aa5b1);
        EditText e = new EditText(this);
        // The pref key is stored as the view's tag.
        e.setTag(key);
        e.setSingleLine(true);
        // The text is set before the watcher is added, so loading the stored value writes nothing.
        e.setText(prefs.str(key, def));
        e.setTextColor(Color.WHITE);
        // Signed numbers let adjustments below zero be typed, e.g. a minute offset of −2.
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke stores the trimmed text, so typing 1234 stores 1, 12, 123 and then
            // 1234; emptying the field stores "" rather than removing the key.
            @Override public void afterTextChanged(Editable s) { prefs.edit().putString(key, s.toString().trim()).apply(); }
        });
        col.addView(e);
        return e;
    }

    /** A switch stored as "1"/"0". */
    CheckBox check(final String key, String title, boolean def, String help) {
        CheckBox c = new CheckBox(this);
        c.setTag(key);
        c.setText(Extras.bidi(title));
        c.setTextColor(Color.WHITE);
        c.setTextSize(18);
        // setChecked runs before the listener exists, so showing the stored state writes nothing.
        c.setChecked(prefs.bool(key, def));
        // Stored as the strings "1"/"0", not a boolean, matching how the feature rows' defaults
        // are written.
        c.setOnCheckedChangeListener((v, on) -> prefs.edit().putString(key, on ? "1" : "0").apply());
        col.addView(c);
        if (help != null) label(help, 14, 0xff9aa5b1);
        return c;
    }

    /** A choice among keys with labels; onPick runs after the key is stored. */
    Spinner choice(final String key, String title, final String[] keys, String[] labels, String def, final Runnable onPick) {
        label(title, 18, Color.WHITE);
        String hint = Hints.get(key);
        if (hint != null) label(hint, 14, 0xff9aa5b1);
        Spinner s = new Spinner(this);
        s.setTag(key);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        String now = prefs.str(key, def);
        // If the stored value matches no key, nothing is selected here and the spinner shows its
        // first entry without storing it.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(now)) s.setSelection(i, false);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // A Spinner reports a selection when it is first laid out; this equality check
                // stops that report from writing and from running onPick, which often calls
                // rebuild and would otherwise make a new spinner that reports again.
                if (keys[i].equals(prefs.str(key, def))) return;
                // Written with commit before onPick runs, so the callback reads the new key.
                prefs.edit().putString(key, keys[i]).commit();
                if (onPick != null) onPick.run();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        col.addView(s);
        return s;
    }

    /**
     * An action returns a message for the status line, or null to leave it unchanged, and may
     * throw to show its error instead.
     */
    interface Act { String run() throws Exception; }

    /** A button whose action's answer, or error message, is shown at the top. */
    Button button(String title, final Act act) {
        Button b = new Button(this);
        b.setText(Extras.bidi(title));
        b.setAllCaps(false);
        b.setOnClickListener(v -> {
            // Runs on the UI thread during the click; a thrown exception's message is shown after
            // ✖, or a fixed word when the message is null.
            try { String r = act.run(); if (r != null) say(r); }
            catch (Exception e) { say("✖ " + (e.getMessage() == null ? "خطأ" : e.getMessage())); }
        });
        col.addView(b);
        return b;
    }

    /** Runs slow network work off the main thread and shows its answer. */
    private void background(final Act act) {
        // The placeholder shows at once; the real answer replaces it when the thread finishes.
        say("⏳ …");
        new Thread(() -> {
            String r;
            // Errors are turned into the same ✖ message form that button uses.
            try { r = act.run(); } catch (Exception e) { r = "✖ " + (e.getMessage() == null ? "خطأ" : e.getMessage()); }
            final String out = r;
            // Views may only be touched on the UI thread, so the answer is posted there; actions
            // that change rows must post their own rebuild too.
            runOnUiThread(() -> { if (out != null) say(out); });
        }, "masjidi-settings").start();
    }

    private void qr(String text) {
        try {
            // Asking for 0×0 lets the library return its natural size, one cell per module.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            // Each module becomes a 6×6 pixel square, so a 29-cell matrix gives a 174×174 bitmap.
            int q = 6;
            Bitmap b = Bitmap.createBitmap(m.getWidth() * q, m.getHeight() * q, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < b.getHeight(); y++)
                for (int x = 0; x < b.getWidth(); x++) b.setPixel(x, y, m.get(x / q, y / q) ? Color.BLACK : Color.WHITE);
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(b);
            iv.setAdjustViewBounds(true);
            // The view is sized to the bitmap itself; any failure above is swallowed and simply
            // adds no image.
            col.addView(iv, new LinearLayout.LayoutParams(b.getWidth(), b.getHeight()));
        } catch (Exception ignored) {}
    }

    // ───────────────────────────────────────────────────────── screens

    private void gate() {
        label("🔒 الإعدادات — اكتبو الرمز", 26, 0xffd4af37);
        final EditText pin = new EditText(this);
        // Digits only, shown as a password.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTextColor(Color.WHITE);
        col.addView(pin);
        button("دخول", () -> {
            // A wrong PIN leaves the gate in place and only shows the error.
            if (!pin.getText().toString().trim().equals(prefs.pin())) return "✖ الرمز غالط";
            status.setText("");
            // The gate's rows are dropped and status is re-added before build, the same steps
            // rebuild takes.
            col.removeAllViews();
            col.addView(status);
            build();
            return null;
        });
        // Focus starts in the PIN field so digits can be entered straight away.
        pin.requestFocus();
    }

    /**
     * Rows reflect prefs only when built, so every change that alters which rows exist or what
     * labels say calls this; text in input() rows is not stored and is lost.
     */
    private void rebuild() { col.removeAllViews(); col.addView(status); build(); }

    private void build() {
        label("⚙ إعدادات " + prefs.name(), 30, 0xffd4af37);
        button("↩ رجوع للشاشة", () -> { finish(); return null; });
        place();
        times();
        calendar();
        look();
        features();
        messages();
        notices();
        official();
        phone();
        sync();
        cloud();
        power();
        // Placed last; an emptied field stores "" and so removes the gate next time.
        field("pin", "🔒 رمز الإعدادات", "", true);
    }

    private void place() {
        section("🕌 المسجد والمكان");
        field("masjid_name", "اسم المسجد", prefs.name(), false);
        field("masjid_subtitle", "السطر الصغير (الحي، المدينة)", "", false);
        // No onPick, so the language change does not rebuild this screen.
        choice("language", "اللغة", new String[]{"ar", "en"}, new String[]{"العربية", "English"}, "ar", null);
        String[] ids = new String[Content.WILAYAS.length], names = new String[ids.length];
        // Each WILAYAS row supplies the id at [0], shown with its name at [1], e.g. "16 — …".
        for (int i = 0; i < ids.length; i++) { ids[i] = Content.WILAYAS[i][0]; names[i] = Content.WILAYAS[i][0] + " — " + Content.WILAYAS[i][1]; }
        choice("wilaya_id", "الولاية", ids, names, "16", () -> {
            // The chosen wilaya's coordinates at [3] and [4] replace latitude and longitude and
            // the commune is dropped, then rebuild recomputes the commune list around the new
            // place.
            for (String[] w : Content.WILAYAS) if (w[0].equals(prefs.str("wilaya_id", "16")))
                prefs.edit().putString("latitude", w[3]).putString("longitude", w[4]).remove("commune").commit();
            rebuild();
        });
        // The communes nearest the current place, nearest first.
        final List<Communes.C> near = new ArrayList<>(Communes.nearest(this, prefs.dbl("latitude", 36.7538), prefs.dbl("longitude", 3.0588), 40));
        if (!near.isEmpty()) {
            String[] ck = new String[near.size() + 1], cl = new String[ck.length];
            // An empty key with a dash lets the commune be cleared.
            ck[0] = ""; cl[0] = "—";
            // Each label adds the distance rounded to a whole number of kilometres.
            for (int i = 0; i < near.size(); i++) { ck[i + 1] = near.get(i).key(); cl[i + 1] = near.get(i).ar + " (" + Math.round(near.get(i).dist) + " كم)"; }
            choice("commune", "البلدية", ck, cl, "", () -> {
                // Picking the dash matches no commune, so only the empty key is stored; otherwise
                // the commune sets latitude, longitude and its wilaya.
                for (Communes.C c : near) if (c.key().equals(prefs.str("commune", "")))
                    prefs.edit().putString("latitude", String.valueOf(c.lat)).putString("longitude", String.valueOf(c.lng))
                            .putString("wilaya_id", String.valueOf(Communes.wilayaFor(c))).commit();
                rebuild();
            });
        }
        // Editing these by hand does not rebuild, so the commune list follows them only at the
        // next rebuild.
        field("latitude", "خط العرض", "36.7538", false);
        field("longitude", "خط الطول", "3.0588", false);
        field("timezone", "المنطقة الزمنية", "1", false);
    }

    private void times() {
        section("⏰ المواقيت والإقامة");
        String[] ms = new String[Content.METHODS.length];
        // Method names serve as both stored keys and labels.
        for (int i = 0; i < ms.length; i++) ms[i] = Content.METHODS[i][0];
        choice("calculation_method", "طريقة الحساب", ms, ms, "ALGERIA", null);
        choice("asr_method", "العصر", new String[]{"1", "2"}, new String[]{"الجمهور", "الحنفي"}, "1", null);
        // Six prayers share these rows; the one at index 1 gets only its minute adjustment, no
        // iqama fields.
        for (int i = 0; i < 6; i++) {
            String k = Prefs.PRAYERS[i], n = Checks.NAMES[i];
            field(k + "_adjust", n + " — تعديل (دقائق)", "0", true);
            if (i == 1) continue;
            // The default delay comes from IQAMA_DEF at the same index.
            field(k + "_iqama", n + " — الإقامة بعد (دقائق)", String.valueOf(Prefs.IQAMA_DEF[i]), true);
            field(k + "_iqama_fixed", n + " — إقامة بساعة ثابتة", "", false);
            if (prefs.feature("iqama_rules")) field(k + "_iqama_ramadan", n + " — الإقامة في رمضان", "", true);
        }
        if (prefs.feature("iqama_rules")) {
            String[] r = new String[IqamaRules.ROUNDS.length];
            for (int i = 0; i < r.length; i++) r[i] = String.valueOf(IqamaRules.ROUNDS[i]);
            // Round steps are shown and stored as their decimal strings, default "0".
            choice("iqama_round", "تدوير الإقامة (دقائق)", r, r, "0", null);
        }
        field("iqama_beep_seconds", "«تين» قبل الإقامة (ثواني)", "60", true);
        field("jumuah_time", "وقت الجمعة", "", false);
        field("jumuah_khutba_minutes", "مدة الخطبة", "30", true);
        field("pre_adhan_minutes", "تنبيه قبل الأذان (دقائق)", "5", true);
        field("adhan_screen_minutes", "شاشة الأذان (دقائق)", "4", true);
        field("prayer_minutes", "مدة الصلاة (دقائق)", "10", true);
        field("after_prayer_minutes", "أذكار بعد الصلاة (دقائق)", "7", true);
        choice("adhan_takbir", "التكبير الأول", new String[]{"4", "2"}, new String[]{"4 مرات", "2 مرات"}, "4", null);
        field("duha_after", "الضحى بعد الشروق (دقائق)", "15", true);
        field("duha_show", "سطر الضحى يبقى (دقائق)", "30", true);
        field("eid_prayer_time", "وقت صلاة العيد", "", false);
        field("eid_prayer_minutes", "مدة صلاة العيد", "35", true);
        field("qiyam_time", "وقت القيام", "", false);
    }

    private void calendar() {
        section("🌙 التقويم ورمضان");
        field("hijri_adjust", "تعديل الهجري (أيام)", "0", true);
        choice("ramadan_mode", "رمضان", new String[]{"auto", "on", "off"}, new String[]{"تلقائي", "مفعّل", "مطفي"}, "auto", null);
        check("show_tarawih", "وقت التراويح", true, Hints.get("show_tarawih"));
        field("tarawih_minutes", "التراويح بعد إقامة العشاء (دقائق)", "15", true);
        field("imsak_minutes", "الإمساك قبل الفجر (دقائق)", "10", true);
        field("khatm_start_juz", "الختمة: أول جزء", "1", true);
        field("khatm_hizb_per_night", "الختمة: أحزاب كل ليلة", "2", true);
        // Builds the keys confirmed_ramadan_start, confirmed_eid_fitr and confirmed_eid_adha; the
        // text is stored with no format check.
        for (String t : new String[]{"ramadan_start", "eid_fitr", "eid_adha"}) field("confirmed_" + t, "تاريخ مؤكد: " + t, "", false);
        // Each ACTIONS row gives the code at [0] passed to Moon.apply and the button title at [1].
        for (final String[] a : Moon.ACTIONS) button(a[1], () -> Moon.apply(prefs, a[0]));
        button("↩ رجّع آخر رؤية", () -> Moon.undo(prefs));
    }

    private void look() {
        section("🎨 الشكل");
        boolean pro = prefs.pro();
        List<String> tk = new ArrayList<>(), tl = new ArrayList<>();
        for (String[] t : Content.THEMES) {
            // Themes whose tenth column is "1" are left out of the list.
            if ("1".equals(t[9])) continue;
            boolean free = pro || Pro.FREE_THEMES.contains(t[0]);
            // Locked themes are still offered and stored if picked; only the label marks them Pro.
            tk.add(t[0]); tl.add(t[1] + (free ? "" : " 🔒 Pro"));
        }
        choice("theme", "التيمة", tk.toArray(new String[0]), tl.toArray(new String[0]), "djazair", null);
        String[] lk = new String[ScreenView.LAYOUTS.length], ll = new String[lk.length];
        // Layouts are marked the same way, from LAYOUTS' key and label columns and the free list.
        for (int i = 0; i < lk.length; i++) { lk[i] = ScreenView.LAYOUTS[i][0]; ll[i] = ScreenView.LAYOUTS[i][1] + (pro || Pro.FREE_LAYOUTS.contains(lk[i]) ? "" : " 🔒 Pro"); }
        choice("layout", "الترتيب", lk, ll, "classic", null);
        if (!pro) label("🔒 التيمات والترتيبات المقفولة تحتاج Pro: الشاشة تبقى على «جامع الجزائر» و«كلاسيكي».", 14, 0xff9aa5b1);
        field("font_scale", "حجم الكتابة (80–130)", "100", true);
        field("logo_size", "حجم الشعار", "130", true);
        field("screen_margin", "الهامش (0–8)", "0", true);
        field("background_dim", "تغميق الخلفية", "65", true);
        field("slide_seconds", "البطاقة (ثواني)", "15", true);
        field("ticker_speed", "سرعة الشريط", "90", true);
        // Key and default pairs; the key itself is also used as the switch's title.
        String[][] bools = {{"clock_24h", "1"}, {"show_seconds", "1"}, {"show_sunrise", "1"}, {"show_iqama_times", "1"},
                {"show_slides", "1"}, {"show_ticker", "1"}, {"ticker_custom_only", "0"}, {"hadith_of_day", "1"},
                {"adhkar_by_time", "1"}, {"friday_content", "1"}, {"show_kahf", "0"}, {"fasting_reminder", "1"},
                {"show_events", "1"}, {"events_national", "1"}, {"dim_during_prayer", "1"}, {"alert_sound", "1"},
                {"adhan_audio", "0"}, {"night_dim", "0"}, {"sleep_enabled", "0"}};
        for (String[] k : bools) check(k[0], k[0], "1".equals(k[1]), Hints.get(k[0]));
        field("volume", "الصوت", "80", true);
        field("night_dim_level", "ضو الليل", "55", true);
        field("sleep_from", "النوم من", "23:30", false);
        field("sleep_to", "النوم حتى", "04:00", false);
    }

    private void features() {
        for (int g = 0; g < Prefs.FEATURE_GROUPS.length; g++) {
            // Group 0 and 1 get their own headings; every later group gets the third one.
            section(g == 0 ? "✨ ميزات اختيارية — التحكم والمسجد" : g == 1 ? "✨ ميزات اختيارية — الجهاز" : "✨ ميزات اختيارية — الشاشة");
            // FEATURE_GROUPS holds start indices into FEATURES; a group ends where the next starts
            // or at the end, so starts 0, 5, 9 over 14 features give 0–4, 5–8, 9–13.
            int end = g + 1 < Prefs.FEATURE_GROUPS.length ? Prefs.FEATURE_GROUPS[g + 1] : Prefs.FEATURES.length;
            for (int i = Prefs.FEATURE_GROUPS[g]; i < end; i++) {
                String[] f = Prefs.FEATURES[i];
                boolean locked = Pro.FEATURES.contains(f[0]) && !prefs.pro();
                // A feature row gives the key at [0], title at [1], help at [2] and default
                // "1"/"0" at [3].
                CheckBox c = check(f[0], f[1] + (locked ? " 🔒 Pro" : ""), "1".equals(f[3]), f[2]);
                // Shown off without storing it, so the mosque's choice is back once it pays.
                if (locked) { c.setOnCheckedChangeListener(null); c.setChecked(false); c.setEnabled(false); }
            }
        }
    }

    private void messages() {
        section("📢 الإعلانات");
        // Loaded once per build; the buttons below use indices into this list, which is why each
        // change ends in rebuild.
        final List<Prefs.Msg> list = prefs.messages();
        for (int i = 0; i < list.size(); i++) {
            final int at = i;
            Prefs.Msg m = list.get(i);
            label((m.active ? "● " : "○ ") + m.type + ": " + m.text + (m.date.isEmpty() ? "" : " — " + m.date), 16, Color.WHITE);
            button(m.active ? "إخفاء" : "إظهار", () -> { list.get(at).active = !list.get(at).active; prefs.saveMessages(list); rebuild(); return null; });
            // Removing shifts the later indices, so the list is saved and the rows rebuilt before
            // another press can use a stale index.
            button("🗑 مسح", () -> { prefs.archiveAdd(list.remove(at)); prefs.saveMessages(list); rebuild(); return "تنحّى ✔"; });
        }
        final String[] types = {"announce", "lesson", "janaza", "dhikr", "ayah", "hadith"};
        label("➕ إعلان جديد", 18, 0xffd4af37);
        final Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types));
        col.addView(type);
        // These inputs are not bound to prefs; their text is read only when the add button is
        // pressed.
        final EditText text = input("النص"), title = input("العنوان (اختياري)"), at = input("بعد صلاة (fajr, dhuhr…)"), date = input("التاريخ YYYY-MM-DD");
        button("زيد", () -> {
            // Throwing here shows the message through button's error path and stores nothing.
            if (text.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("اكتبوا النص");
            Prefs.Msg m = new Prefs.Msg();
            m.type = types[type.getSelectedItemPosition()];
            m.text = text.getText().toString().trim(); m.title = title.getText().toString().trim();
            m.at = at.getText().toString().trim(); m.date = date.getText().toString().trim();
            // Checks the shape only; a value such as 2024-13-45 passes.
            if (!m.date.isEmpty() && !m.date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("التاريخ لازم YYYY-MM-DD");
            // A janaza notice without a date is given today's date.
            if (m.type.equals("janaza") && m.date.isEmpty()) m.date = today();
            // Messages are re-read rather than using list, then the new one is appended and the
            // whole list saved.
            List<Prefs.Msg> l = prefs.messages(); l.add(m); prefs.saveMessages(l);
            rebuild();
            return "تحفظ ✔";
        });
        if (prefs.feature("msg_archive")) {
            final List<Prefs.Msg> arch = prefs.archive();
            if (!arch.isEmpty()) label("📦 الأرشيف", 18, 0xffd4af37);
            // At most the first 15 archived entries get a restore button.
            for (int i = 0; i < Math.min(15, arch.size()); i++) {
                final int k = i;
                label(arch.get(i).type + ": " + arch.get(i).text, 15, 0xffc8ccd0);
                button("↩ رجّع", () -> {
                    // The entry leaves the archive and a revived copy joins the live messages.
                    Prefs.Msg m = arch.remove(k);
                    prefs.saveArchive(arch);
                    List<Prefs.Msg> l = prefs.messages(); l.add(revive(m, today())); prefs.saveMessages(l);
                    rebuild();
                    return "رجع ✔";
                });
            }
        }
    }

    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(0xff6b7480);
        col.addView(e);
        return e;
    }

    /**
     * Uses the app clock's current day, not the device's date directly; this string is what revive
     * compares with and what a dateless janaza gets.
     */
    private String today() { return Extras.ymd(ScreenView.cal(Clock.now(prefs))); }

    private void notices() {
        if (prefs.feature("urgent")) {
            section("🚨 الإعلان العاجل");
            final EditText t = input("النص");
            // One button per duration in URGENT_MINUTES; the notice text is read when the button
            // is pressed.
            for (final int m : Extras.URGENT_MINUTES) button(m + " د", () -> Extras.urgent(prefs, t.getText().toString(), m));
            // Empty text with zero minutes is what stops the notice.
            button("⏹ نحّي", () -> Extras.urgent(prefs, "", 0));
        }
        if (prefs.feature("collection")) {
            section("💰 حصيلة الصندوق");
            final EditText a = input("المبلغ (دج)");
            a.setInputType(InputType.TYPE_CLASS_NUMBER);
            button("سجّل", () -> Extras.collection(prefs, a.getText().toString(), false));
            // The two buttons differ only in the last flag, which also adds the amount to the
            // project.
            button("سجّل وزيد للمشروع", () -> Extras.collection(prefs, a.getText().toString(), true));
        }
        section("🏗 المشروع");
        // Unlike the feature rows, this switch stays usable on the free plan; only its title is
        // marked.
        check("project_show", "بطاقة المشروع" + (prefs.pro() ? "" : " 🔒 Pro"), false, Hints.get("project_show"));
        field("project_title", "المشروع", "", false);
        field("project_goal", "المبلغ اللازم", "", true);
        field("project_raised", "تجمع لدروك", "", true);
        field("project_account", "الحساب", "", false);
        field("project_qr_text", "نص الـ QR", "", false);
    }

    private void official() {
        section("✅ رزنامة الوزارة");
        Checks.Report r = Checks.official(prefs, Clock.now(prefs));
        // No report means no calendar is stored, so only the upload hint is shown.
        if (r == null) { label("ما كاينش رزنامة — ارفعوها من التيليفون (CSV).", 16, 0xff9aa5b1); return; }
        label("📄 " + r.days + " يوم (" + r.first + " → " + r.last + ")", 16, Color.WHITE);
        label("الفرق دروك: " + Checks.describe(r.now) + "\nالتعديل المقترح: " + Checks.describe(r.suggest), 16, Color.WHITE);
        for (String w : r.warnings) label(w, 16, 0xffff8a65);
        final Checks.Report rep = r;
        // Rebuilding after applying makes the difference lines above show the new offsets.
        button("✔ طبّق التعديل المقترح", () -> { String s = Checks.applySuggestion(prefs, rep); rebuild(); return s; });
        // Removing both the file and its count is what makes the next report empty.
        button("🗑 نحّي الرزنامة", () -> { prefs.file("official.json").delete(); prefs.edit().remove("official_count").commit(); rebuild(); return "تنحّى ✔"; });
    }

    private void phone() {
        section("📱 التيليفون");
        // Shown even when remote control is off, so the password can be set first.
        field("imam_pass", "كلمة سر الإمام", "", false);
        RemoteServer rs = RemoteServer.current;
        if (!prefs.feature("remote_enabled") || rs == null || rs.url() == null) {
            label("شعلو «📱 التحكم من التيليفون» فوق، ومن بعد ارجعو هنا.", 16, 0xff9aa5b1);
            return;
        }
        label(rs.url(), 16, Color.WHITE);
        qr(rs.url());
        if (prefs.feature("remote_helper")) {
            // Everything from "k=" to the end of the URL is replaced by the helper token, giving a
            // second link for the helper.
            String h = rs.url().replaceAll("k=.*$", "k=" + prefs.helperToken());
            label("🤝 المساعد: " + h, 16, Color.WHITE);
            qr(h);
        }
    }

    private void sync() {
        // On the free plan both switches are locked, so the heading says why nothing follows.
        section("🔗 الشاشات" + (prefs.pro() ? "" : " 🔒 Pro"));
        // Nothing else is built on the free plan, whatever the sync switches hold.
        if (!prefs.pro()) return;
        // The address part is added only when the server is running and an IP is known.
        if (prefs.feature("sync_master")) label("رمز الربط: " + prefs.syncCode() + (RemoteServer.current != null && RemoteServer.ip() != null
                ? " — العنوان: " + RemoteServer.ip() + ":" + RemoteServer.current.port : ""), 20, Color.WHITE);
        if (!prefs.feature("sync_follow")) return;
        field("sync_addr", "عنوان الشاشة الرئيسية", "", false);
        field("sync_code_master", "رمز الشاشة الرئيسية", "", true);
        button("🔍 دوّر", () -> {
            background(() -> {
                // The first found screen wins: [0] is its address, [1] its name.
                List<String[]> found = SyncClient.discover();
                if (found.isEmpty()) return "ما لقينا حتى شاشة رئيسية";
                prefs.edit().putString("sync_addr", found.get(0)[0]).commit();
                // rebuild is posted before background posts the answer, so both run on the UI
                // thread in that order and the message lands in the freshly rebuilt status.
                runOnUiThread(this::rebuild);
                return "✔ لقينا «" + found.get(0)[1] + "» " + found.get(0)[0];
            });
            return null;
        });
        button("🔄 زامن دروك", () -> { background(() -> { SyncClient.pull(prefs); return prefs.str("sync_status", ""); }); return null; });
        // Reflects sync_status as of this build; it changes only on the next rebuild.
        label(prefs.str("sync_status", ""), 16, 0xff9aa5b1);
    }

    private void cloud() {
        section("🌐 صفحة الجامع");
        if (!prefs.feature("cloud")) { label("شعلو «🌐 صفحة الجامع على الإنترنت» فوق.", 16, 0xff9aa5b1); return; }
        label(prefs.str("cloud_status", ""), 16, 0xff9aa5b1);
        if (Cloud.linked(prefs)) {
            // The number is appended only when Cloud.num is not empty.
            label(Cloud.pageUrl(prefs) + (Cloud.num(prefs).isEmpty() ? "" : " — رقم " + Cloud.num(prefs)), 16, Color.WHITE);
            qr(Cloud.pageUrl(prefs));
            button("🔄 بعث دروك", () -> { background(() -> { Cloud.tick(prefs, true); return prefs.str("cloud_status", ""); }); return null; });
            // Unlinking is followed by rebuild, which shows the registration fields again.
            button("✖ فك الربط", () -> { Cloud.unlink(prefs); rebuild(); return "✔ تفك الربط"; });
            return;
        }
        final EditText url = input("عنوان المنصة");
        // Pre-filled from the stored platform URL or the default; nothing is saved until
        // registration runs.
        url.setText(prefs.str("cloud_url", Cloud.DEFAULT_URL));
        final EditText code = input("رمز التسجيل");
        button("سجّل الشاشة", () -> {
            // Both values are read on the UI thread before the work moves to another thread.
            final String u = url.getText().toString(), k = code.getText().toString();
            background(() -> {
                // If registration throws, the rebuild below is never posted and the error message
                // is shown instead.
                Cloud.register(prefs, u, k);
                runOnUiThread(this::rebuild);
                return prefs.str("cloud_status", "");
            });
            return null;
        });
    }

    private void power() {
        section("🔌 التلفاز");
        // The permission state is read when the section is built; release is followed by rebuild
        // so this line updates.
        label(TvPower.granted(this) ? "✔ الإذن معطى" : "الإذن ما زال ما تعطاش", 16, Color.WHITE);
        // A false result means the permission page could not be opened; success shows nothing.
        button("اطلب الإذن", () -> TvPower.request(this) ? null : "✖ ما قدرناش نحلّو صفحة الإذن");
        button("نحّي الإذن", () -> { TvPower.release(this); rebuild(); return "✔"; });
    }
}
