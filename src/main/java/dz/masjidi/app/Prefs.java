/*
 * Reads and writes the app's settings in the "masjidi" SharedPreferences store, where numbers and
 * switches are kept as strings and turned back into typed values with defaults and clamped ranges.
 * Most getters go through str, num, dbl or bool, and many also check Pro.active so that paid
 * options fall back to free values without changing what is stored. The FEATURES table gives each
 * feature switch its default, and feature() combines that default with the Pro gate. Messages and
 * the archive are JSON arrays stored as strings, while the logo, background, audio and official
 * timetable are files in the app's private files directory. calc() and day() build the Engine
 * inputs from these settings, the official table, confirmed dates and the iqama rules.
 */
package dz.masjidi.app;

import android.content.Context;
import android.content.SharedPreferences;

import dz.masjidi.core.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed access to the app's SharedPreferences.
 */
final class Prefs {

  // ----------------------------------------------------------------- constants

  static final String[] PRAYERS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
  /**
   * Default iqama delays in minutes, by the same index as PRAYERS, so index 1 (sunrise) is 0 and
   * calc() never reads it.
   */
  static final int[] IQAMA_DEF = {20, 0, 10, 10, 5, 10};

  // key, label, help, default
  static final String[][] FEATURES = {
    {"remote_enabled", "📱 التحكم من التيليفون", "صفحة في التيليفون (نفس الـ Wi‑Fi) للجنازة والإعلانات والإقامة. مطفية = حتى جهاز ما يقدر يدخل.", "0"},
    {"remote_files", "📁 رفع الملفات من التيليفون", "الشعار، الخلفية، الأذان، التلاوة ورزنامة الوزارة من التيليفون.", "1"},
    {"remote_backup", "💾 النسخ من التيليفون", "تنزيل نسخة احتياطية وترجيعها من التيليفون.", "1"},
    {"remote_helper", "🤝 دخول المساعد", "QR ثاني للمؤذن ولا القيّم: يزيد الجنازة والإعلانات والإعلان العاجل برك — ما يقدرش يبدّل المواقيت ولا الصور ولا الإعدادات.", "0"},
    {"cloud", "🌐 صفحة الجامع على الإنترنت", "المصلين يمسحو QR ويشوفو المواقيت والجمعة والدروس والإعلانات، ويجيهم تنبيه في التيليفون. والإمام يتحكم من أي بلاصة. يحتاج إنترنت في الشاشة.", "0"},
    {"msg_archive", "📦 أرشيف الإعلانات", "الإعلانات والجنازات اللي تتمسح تروح للأرشيف، وترجعوها بضغطة (من التلفاز ولا التيليفون).", "1"},
    {"sync_master", "🔗 هذي الشاشة رئيسية", "الشاشات الأخرى في المسجد (مصلى النساء، المدخل…) ياخذو منها الإعدادات والإعلانات وحدهم.", "0"},
    {"sync_follow", "🔗 هذي الشاشة تابعة", "تاخذ كلش من الشاشة الرئيسية كل دقيقة (الترتيب والصوت يبقاو تاعها).", "0"},
    {"urgent", "🚨 الإعلان العاجل", "«سيارة سادّة الباب»، «طفل تلف»… شريط أحمر كبير فوق كلش مع رنّة، ويروح وحدو بعد الدقايق اللي تختارو.", "1"},
    {"collection", "💰 حصيلة الصندوق", "بعد ما تحسبو الصندوق تكتبوها: «جمعنا اليوم … دج — جزاكم الله خيراً» تبان 3 أيام، وتتزاد للمشروع إذا حبيتو.", "1"},
    {"month_table", "📄 جدول الشهر للطباعة", "من التيليفون: جدول المواقيت والإقامة تاع الشهر في ورقة A4، تطبعوه ولا تبعثوه PDF في الواتساب.", "1"},
    {"auto_restart", "🛡 يعاود يتحل وحدو كي يطيح", "إذا طاح ولا تسكّر ولا حد خرج منو، التطبيق يرجع وحدو (بعد 3 ثواني، ولا بعد 10 دقايق إذا خرجتو منو).", "1"},
    {"settings_autoclose", "⏱ الإعدادات ترجع للشاشة وحدها", "إذا قعدت الإعدادات محلولة 10 دقايق بلا ما حد يقيسها.", "1"},
    {"gear_hint", "⚙ زر الإعدادات الكبير", "أي زر في الريموت يبيّن «الإعدادات — اضغط OK» فوق الشاشة.", "1"},
    {"pixel_shift", "🔲 حماية الشاشة من الحرق", "الشاشة تتحرك بضع بكسلات كل دقيقتين (ما يبانش).", "1"},
    {"clock_guard", "🕐 حارس الساعة", "بعد انقطاع الضو الساعة تكمّل من آخر وقت صحيح بلا إنترنت، وتبان علامة حتى تتصحح. كي تحلّو لوحة التيليفون تتصحح وحدها.", "1"},
    {"force_tz", "🌍 توقيت الجزائر دايماً", "حتى إذا الـ TV Box مضبوط على توقيت بلاد أخرى، الساعة والمواقيت يبقاو بتوقيت الجزائر.", "1"},
    {"tv_power", "🔌 التلفاز يطفى ويشعل وحدو", "مع «وقت النوم»: الجهاز يطفى الشاشة (والتلفاز إذا يقبل HDMI‑CEC) ويشعلها قبل الفجر. يطلب إذن مرة وحدة.", "0"},
    {"official_check", "✅ مراجعة المواقيت مع الوزارة", "يقارن الحساب مع رزنامة الوزارة: إذا كاين فرق كبير ولا الرزنامة قربت تكمل، يبيّنلكم ويقترح التصحيح.", "1"},
    {"iqama_rules", "⏱ قواعد الإقامة", "تدوير الإقامة لـ 5 ولا 10 دقايق (12:45 بدل 12:43)، ودقائق خاصة برمضان. تتضبط في «⏰ المواقيت والإقامة».", "1"},
    {"iqama_screen", "🕌 شاشة الإقامة", "بين الأذان والإقامة: عدّاد «الإقامة بعد…» مع الأدعية. مطفية = تبقى الشاشة العادية (بعدّاد الإقامة في البطاقة) حتى تبدا الصلاة.", "1"},
    {"iqama_now", "📣 «قد قامت الصلاة»", "وقت الإقامة: «قد قامت الصلاة — استووا واعتدلوا» بخط كبير. مطفية = تروح الشاشة طول لـ«الصلاة قائمة».", "1"},
    {"phone_alert", "📵 تنبيه «أغلقوا الهواتف»", "تنبيه أحمر كبير: آخر الدقايق قبل الإقامة، كي تبدا الصلاة، ووقت خطبة الجمعة.", "1"},
    {"iqama_beep", "🔔 «تين» قبل الإقامة", "رنّة خفيفة قبل الإقامة (دقيقة ولا قل): يسمعوها اللي في الميضة ولا برا القاعة.", "0"},
    {"friday_hour", "🕰 ساعة الاستجابة يوم الجمعة", "آخر ساعة قبل المغرب يوم الجمعة: «ساعة الاستجابة — أكثروا الدعاء».", "1"},
    {"duha", "☀ تذكير صلاة الضحى", "من الشروق: «صلاة الضحى بعد…» بعدّاد حتى ترتفع الشمس، ومن بعد «دخل وقت صلاة الضحى» مع الحديث. الدقايق تتضبط في «⏰ المواقيت والإقامة».", "1"},
    {"khatm", "📖 الختمة في التراويح", "في رمضان: «تراويح الليلة: الجزء 14»، وليلة الختم «ختم القرآن الليلة». تتضبط في «🌙 التقويم ورمضان».", "0"},
    {"janaza_overlay", "🕊 الجنازة في شاشة الأذان والإقامة", "تتكتب الجنازة تحت الأذان والإقامة تاع الصلاة اللي عليها.", "1"},
    {"khutba_title_show", "🕋 موضوع خطبة الجمعة", "يبان يوم الجمعة إذا تكتب (من التيليفون).", "1"},
    {"show_countdown", "⏳ عدّاد رمضان والعيد", "«باقي X يوم على رمضان» فوق الشاشة.", "1"},
    {"eid_mode", "🎉 شاشة العيد", "صباح العيد: التكبيرات وعدّاد صلاة العيد، ومن بعد «تقبّل الله منا ومنكم».", "1"},
    {"occasion_theme", "🌙 تيمة المناسبات (أوتوماتيك)", "رمضان بالفوانيس، ليلة القدر بالنور، العيد بالفرحة، العشر الأوائل من ذي الحجة، ورأس السنة الهجرية — تتبدّل وحدها وترجع وحدها. والجمعة لمسة خضراء خفيفة.", "1"},
    {"takbir_tashriq", "📿 تكبير أيام التشريق", "من فجر عرفة حتى عصر آخر أيام التشريق: التكبير في أذكار بعد الصلاة.", "1"},
    {"iftar_countdown", "🌅 عدّاد الإفطار", "في رمضان، ساعة قبل المغرب: «باقي على الإفطار» بعدّاد كبير.", "1"},
    {"last_ten", "🌙 العشر الأواخر", "ليالي 21–30: رقم الليلة، تذكير الوتر وليلة القدر، ووقت القيام.", "1"},
    {"asma_husna", "✨ أسماء الله الحسنى", "اسم كل نهار مع معناه، يرجع في البطاقة كيما حديث اليوم.", "1"},
    {"project_qr", "▦ QR للتبرع", "QR على بطاقة المشروع: الناس يمسحوه ويلقاو الحساب جاهز. (اكتبو نصو في الإعلانات ← المشروع)", "1"},
    {"big_mode", "👓 الشاشة البعيدة (كبار السن)", "غير الساعة والمواقيت بخط كبير بزاف، بلا بطاقات. للقاعات الكبار ولا الشاشات البعيدة.", "0"},
    {"iqama_compact", "⏱ عدّاد الإقامة على الشاشة العادية", "بين الأذان والإقامة: تبقى الشاشة العادية والبطاقة تولّي «الإقامة بعد…» بدل شاشة الأدعية. آخر دقيقة تبان «استووا».", "0"},
    {"cloud_qr", "▦ QR صغير في الزاوية", "QR ثابت فوق في الزاوية: المصلين يمسحوه ويتبعو الجامع (المواقيت، الجمعة، الدروس، التنبيهات). يبان كي «🌐 صفحة الجامع» مشعولة.", "1"},
  };
  // index where each group of FEATURES starts
  static final int[] FEATURE_GROUPS = {0, 11, 20};

  // ---------------------------------------------------------------- internals

  final Context ctx;
  /**
   * Every getter and the generated codes read from and write to this one store, so callers see
   * each other's changes.
   */
  private final SharedPreferences sp;

  /**
   * The store is opened in MODE_PRIVATE under the name "masjidi". The context is kept so file()
   * can reach the app's files directory.
   */
  Prefs(Context ctx) {
    this.ctx = ctx;
    sp = ctx.getSharedPreferences("masjidi", Context.MODE_PRIVATE);
  }

  /**
   * Returns def instead of null, so callers can always call trim() or matches() on the result.
   */
  String str(String k, String def) {
    String v = sp.getString(k, def);
    return v == null ? def : v;
  }

  /**
   * Surrounding spaces are trimmed before parsing. Any value that does not parse, such as "abc" or
   * "", gives def.
   */
  int num(String k, int def) {
    try {
      return Integer.parseInt(str(k, String.valueOf(def)).trim());
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * A comma is accepted as the decimal mark, so "36,75" reads as 36.75. Text that parses to NaN or
   * Infinity gives def.
   */
  double dbl(String k, double def) {
    try {
      double v = Double.parseDouble(str(k, String.valueOf(def)).trim().replace(',', '.'));
      return Double.isNaN(v) || Double.isInfinite(v) ? def : v;
    } catch (Exception e) {
      return def;
    }
  }

  // Booleans are stored as "1"/"0" strings.
  boolean bool(String k, boolean def) {
    // Only the exact string "1" counts as true. "true" or "yes" read as false, and def only
    // applies when the key is absent.
    return "1".equals(str(k, def ? "1" : "0"));
  }

  /**
   * Each call returns a new editor, and nothing is written until the caller calls commit() or
   * apply() on it.
   */
  SharedPreferences.Editor edit() {
    return sp.edit();
  }

  /**
   * Gives every stored entry, including the keys that local() keeps on this screen.
   */
  Map<String, ?> all() {
    return sp.getAll();
  }

  // ---------------------------------------------------------------- generated

  /** 6-digit sync code, generated once and persisted. */
  String syncCode() {
    // Any stored value that is not exactly six digits is replaced, so a missing or damaged code
    // regenerates on the next call.
    String c = str("sync_code", "");
    if (!c.matches("\\d{6}")) {
      // The random value runs from 0 to 999999 and is zero-padded, so 4271 becomes "004271".
      c = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
      // commit() writes synchronously, so a second call right after reads back the same code
      // instead of making a new one.
      sp.edit().putString("sync_code", c).commit();
    }
    return c;
  }

  /** Token protecting the mobile control page. */
  String remoteToken() { return token("remote_token"); }

  /** Separate token for the helper role. */
  String helperToken() { return token("helper_token"); }

  /**
   * Creates the token on first use and stores it under key. Any stored value shorter than 16
   * characters is treated as missing and replaced.
   */
  private String token(String key) {
    String t = str(key, "");
    if (t.length() < 16) {
      // 20 chars from an alphabet without look-alike characters
      SecureRandom rnd = new SecureRandom();
      StringBuilder sb = new StringBuilder();
      // The alphabet has no i, l, o, 0 or 1.
      String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
      for (int i = 0; i < 20; i++) sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
      t = sb.toString();
      sp.edit().putString(key, t).commit();
    }
    return t;
  }

  String name() { return str("masjid_name", "مسجد الرحمة"); }
  String subtitle() { return str("masjid_subtitle", ""); }
  String lang() { return str("language", "ar"); }

  // ------------------------------------------------------------------- plan

  boolean pro() { return Pro.active(this); }

  /** Theme actually in effect. Free plan → djazair unless the chosen theme is free. */
  String theme() {
    // The stored choice is never overwritten, so a Pro theme chosen earlier comes back once Pro is
    // active again.
    String t = str("theme", "djazair");
    return pro() || Pro.FREE_THEMES.contains(t) ? t : "djazair";
  }

  /**
   * This follows the same rule as theme(), with "classic" as the fallback.
   */
  String layout() {
    String l = str("layout", "classic");
    return pro() || Pro.FREE_LAYOUTS.contains(l) ? l : "classic";
  }

  /**
   * Unlike theme and layout, these two are returned without a Pro check.
   */
  String pattern() { return str("bg_pattern", "geometric"); }
  String deco() { return str("bg_deco", "theme"); }

  // --------------------------------------------------------------- display

  boolean clock24() { return bool("clock_24h", true); }
  boolean seconds() { return bool("show_seconds", true); }
  boolean sunrise() { return bool("show_sunrise", true); }
  boolean showIqama() { return bool("show_iqama_times", true); }
  boolean showSlides() { return bool("show_slides", true); }
  boolean showTicker() { return bool("show_ticker", true); }
  boolean hadithOfDay() { return bool("hadith_of_day", true); }
  boolean adhkarByTime() { return bool("adhkar_by_time", true); }
  boolean fridayContent() { return bool("friday_content", true); }
  boolean kahf() { return bool("show_kahf", false); }
  boolean fasting() { return bool("fasting_reminder", true); }
  boolean events() { return bool("show_events", true); }
  boolean national() { return bool("events_national", true); }
  /**
   * Out-of-range values are clamped instead of rejected. For example, a stored 90 gives 60 and -5
   * gives 0.
   */
  int daysAhead() { return clamp(num("events_days_ahead", 10), 0, 60); }
  boolean dimPrayer() { return bool("dim_during_prayer", true); }
  boolean alertSound() { return bool("alert_sound", true); }
  /**
   * This needs both the user's switch and an active Pro plan.
   */
  boolean adhanAudio() { return bool("adhan_audio", false) && pro(); }
  int volume() { return clamp(num("volume", 80), 0, 100); }

  int preAdhan() { return clamp(num("pre_adhan_minutes", 5), 0, 30); }
  int adhanScreen() { return clamp(num("adhan_screen_minutes", 4), 1, 10); }
  int prayerMin() { return clamp(num("prayer_minutes", 10), 3, 40); }
  int afterMin() { return clamp(num("after_prayer_minutes", 7), 0, 30); }
  /**
   * Any value other than 2, including bad text, gives 4.
   */
  int takbir() { return num("adhan_takbir", 4) == 2 ? 2 : 4; }
  int slideSeconds() { return clamp(num("slide_seconds", 15), 5, 120); }
  int tickerSpeed() { return clamp(num("ticker_speed", 90), 30, 250); }
  int fontScale() { return clamp(num("font_scale", 100), 80, 130); }
  int logoSize() { return clamp(num("logo_size", 130), 80, 220); }
  int bgDim() { return clamp(num("background_dim", 65), 0, 95); }
  int margin() { return clamp(num("screen_margin", 0), 0, 8); }
  boolean nightDim() { return bool("night_dim", false); }
  int nightLevel() { return clamp(num("night_dim_level", 55), 20, 100); }
  boolean sleep() { return bool("sleep_enabled", false); }
  /**
   * Stored text such as "23h30" is normalised to "23:30". An unparseable value like "25:00" turns
   * into "" and then back into the default.
   */
  String sleepFrom() { String s = time(str("sleep_from", "23:30")); return s.isEmpty() ? "23:30" : s; }
  String sleepTo() { String s = time(str("sleep_to", "04:00")); return s.isEmpty() ? "04:00" : s; }
  /** Minutes of Quran before Fajr. Pro-only, free → off. */
  int quranFajr() { return pro() ? clamp(num("quran_before_fajr", 0), 0, 60) : 0; }
  /**
   * Without Pro this is 0 whatever is stored. With Pro it is limited to 0..90 minutes.
   */
  int quranJumuah() { return pro() ? clamp(num("quran_before_jumuah", 0), 0, 90) : 0; }
  /**
   * Returns "" when no valid time is stored. There is no default time here.
   */
  String eidPrayerTime() { return time(str("eid_prayer_time", "")); }
  int eidPrayerMinutes() { return clamp(num("eid_prayer_minutes", 35), 15, 90); }

  /** Whether the project is shown; Pro only. */
  boolean projectShow() { return bool("project_show", false) && pro(); }

  // ---------------------------------------------------------------- sync

  /** The PIN; empty if none is set. */
  String pin() { return str("pin", ""); }

  /**
   * Keys that belong to this screen and are not shared by sync: secrets,
   * sync/clock/remote/tvp/cloud keys and the screen's own display settings.
   */
  static boolean local(String k) {
    // Keys that Backup.secret reports are kept off sync before any other check.
    if (Backup.secret(k)) return true;
    if (k.startsWith("sync_") || k.startsWith("clock_") || k.startsWith("remote_")) return true;
    // "cloud" has no underscore, so it matches both the "cloud" feature switch and keys such as
    // "cloud_qr".
    if (k.startsWith("tvp_") || k.startsWith("cloud")) return true;
    switch (k) {
      case "layout":
      case "screen_margin":
      case "font_scale":
      case "logo_size":
      case "tv_power":
      case "big_mode":
      case "moon_undo":
      // Sleep, dimming, sound and ticker settings belong to the screen, not the masjid.
      case "sleep_enabled":
      case "sleep_from":
      case "sleep_to":
      case "night_dim":
      case "night_dim_level":
      case "volume":
      case "alert_sound":
      case "adhan_audio":
      case "quran_before_fajr":
      case "quran_before_jumuah":
      case "show_ticker":
      case "ticker_speed":
      case "msg_archive_list":  // an archive is each screen's own history
      // The watchdog's view of this screen, and whether it already asked for the overlay.
      case "wd_front":
      case "wd_at":
      case "overlay_asked":
        return true;
      // Any key not matched above is shared with the other screens.
      default:
        return false;
    }
  }

  // ---------------------------------------------------------------- archive

  /** Archived messages, newest first. Capped at 60. */
  List<Msg> archive() { return parseMsgs(str("msg_archive_list", "[]")); }

  /** Prepend to the archive when the archive feature is on. */
  void archiveAdd(Msg m) {
    // With the archive switched off, the message is dropped and the stored list is left as it is.
    if (!feature("msg_archive")) return;
    List<Msg> all = archive();
    all.add(0, m);
    while (all.size() > 60) all.remove(all.size() - 1);
    edit().putString("msg_archive_list", toJson(all)).apply();
  }

  /**
   * The list is written as given, replacing the whole stored archive. apply() saves in the
   * background.
   */
  void saveArchive(List<Msg> all) { edit().putString("msg_archive_list", toJson(all)).apply(); }

  // ------------------------------------------------------------------ gate

  /** Pro features are off without Pro; listed features follow the user's
   *  switch (or their default); anything else is on. */
  boolean feature(String key) {
    // The Pro gate is checked first, so a Pro feature is off without Pro even if its switch is on.
    if (Pro.FEATURES.contains(key) && !pro()) return false;
    // The table's fourth column gives the default. For example, "cloud" with nothing stored reads
    // "0" and is off.
    for (String[] f : FEATURES) if (f[0].equals(key)) return bool(key, "1".equals(f[3]));
    // Keys not in FEATURES, such as plain Pro keys when Pro is active, count as switched on.
    return true;
  }

  // -------------------------------------------------------------- private files

  File file(String name) { return new File(ctx.getFilesDir(), name); }

  /**
   * The mosque's logo. Pro-only: free → null.
   */
  File logo() {
    // Returns null when the file is missing or Pro is off, so callers must handle null either way.
    File f = file("logo.png");
    return f.exists() && pro() ? f : null;
  }

  File background() {
    File f = file("background.jpg");
    return f.exists() && pro() ? f : null;
  }

  /**
   * Audio is stored as name + ".audio" and is not gated by Pro, unlike the logo and background.
   */
  File audio(String name) {
    File f = file(name + ".audio");
    return f.exists() ? f : null;
  }

  // ------------------------------------------------------------ official times

  /** Parsed official monthly table: date -> 6 "HH:MM" (fajr..isha). Empty if none. */
  Map<String, String[]> official() {
    // On an exception, the days already added to out are still returned, so a late parse error can
    // give a partly filled map.
    Map<String, String[]> out = new HashMap<>();
    try {
      File f = file("official.json");
      if (!f.exists()) return out;
      // The whole file is read into one buffer sized to its length. The loop repeats because a
      // single read() may return fewer bytes than asked.
      byte[] buf = new byte[(int) f.length()];
      FileInputStream in = new FileInputStream(f);
      int got = 0;
      while (got < buf.length) {
        int n = in.read(buf, got, buf.length - got);
        if (n < 0) break;
        got += n;
      }
      in.close();
      JSONObject root = new JSONObject(new String(buf, "UTF-8"));
      Iterator<String> it = root.keys();
      while (it.hasNext()) {
        String date = it.next();
        JSONArray a = root.optJSONArray(date);
        // Keys must look like YYYY-MM-DD with month 01-12 and day 01-31, and their value must be
        // an array. Other entries are skipped without failing the whole file.
        if (a == null || !date.matches("\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])")) continue;
        String[] prayers = new String[6];
        for (int i = 0; i < 6; i++) {
          String t = a.optString(i, "").trim();
          // A slot that is missing or not a valid 24-hour HH:MM becomes "", so one bad time blanks
          // only that prayer and not the whole day.
          prayers[i] = t.matches("([01]\\d|2[0-3]):[0-5]\\d") ? t : "";
        }
        out.put(date, prayers);
      }
    } catch (Exception ignored) {}
    return out;
  }

  // ----------------------------------------------------------------- messages

  List<Msg> messages() { return parseMsgs(str("messages", "[]")); }

  /**
   * Missing fields take the Msg defaults. If any element is not an object, parsing stops and only
   * the messages before it are returned.
   */
  static List<Msg> parseMsgs(String json) {
    List<Msg> list = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(json);
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Msg m = new Msg();
        m.type = o.optString("type", "announce");
        m.text = o.optString("text", "");
        m.title = o.optString("title", "");
        m.at = o.optString("at", "");
        m.date = o.optString("date", "");
        m.until = o.optString("until", "");
        // -1 is the default when no weekday is given.
        m.weekday = o.optInt("weekday", -1);
        m.active = o.optBoolean("active", true);
        list.add(m);
      }
    } catch (Exception ignored) {}
    return list;
  }

  /**
   * Replaces the whole stored list, in the same JSON form that parseMsgs reads back.
   */
  void saveMessages(List<Msg> list) { edit().putString("messages", toJson(list)).apply(); }

  /**
   * Writes every field of each message under the same names parseMsgs reads, so a message survives
   * a save and reload unchanged.
   */
  static String toJson(List<Msg> list) {
    JSONArray a = new JSONArray();
    try {
      for (Msg m : list) {
        JSONObject o = new JSONObject();
        o.put("type", m.type);
        o.put("text", m.text);
        o.put("title", m.title);
        o.put("at", m.at);
        o.put("date", m.date);
        o.put("until", m.until);
        o.put("weekday", m.weekday);
        o.put("active", m.active);
        a.put(o);
      }
    } catch (Exception ignored) {}
    return a.toString();
  }

  // -------------------------------------------------------------------- duas

  Set<String> disabledDuas() {
    // The stored value is a comma-separated list. Entries are trimmed and blanks dropped, so "a,
    // b,,c" gives {a, b, c}.
    Set<String> out = new HashSet<>();
    for (String s : str("disabled_duas", "").split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
    return out;
  }

  // ------------------------------------------------------------------- build

  /**
   * The prayer day for a date, with confirmed dates, official times and
   * iqama rules applied.
   */
  Engine.Day day(Engine.Calc c, Map<String, String[]> official, int y, int m, int d) {
    // The date key is built in the same YYYY-MM-DD form as official() keys. For example, 2025, 3,
    // 7 gives "2025-03-07", and a day with no row passes null.
    Engine.Day out = Engine.day(c, y, m, d, confirmed(),
        official.get(String.format(Locale.US, "%04d-%02d-%02d", y, m, d)));
    // IqamaRules runs after Engine.day so that it adjusts the iqama times Engine has just computed
    // in out.
    IqamaRules.apply(this, c, out);
    return out;
  }

  /** The active urgent message, if any. */
  String urgent(long now) {
    if (!feature("urgent")) return null;
    String t = str("urgent_text", "").trim();
    // An unparseable or missing end time reads as 0, so the message is never active.
    long until; try { until = Long.parseLong(str("urgent_until", "0")); } catch (Exception e) { until = 0; }
    // The message only shows while now is before until, in whatever unit both are stored in, and
    // only when the text is not blank.
    return !t.isEmpty() && now < until ? t : null;
  }

  /** Assemble the Engine calculation settings from preferences. */
  Engine.Calc calc() {
    Engine.Calc c = new Engine.Calc();
    c.lat = dbl("latitude", 36.7538);
    c.lng = dbl("longitude", 3.0588);
    c.tz = dbl("timezone", 1.0);

    String method = str("calculation_method", "ALGERIA");
    // If the stored method matches no row, the Calc defaults for the three angle fields stay
    // unchanged.
    for (String[] m : Content.METHODS) {
      if (m[0].equals(method)) {
        c.fajrAngle = Double.parseDouble(m[1]);
        c.ishaAngle = Double.parseDouble(m[2]);
        c.ishaInterval = Double.parseDouble(m[3]);
      }
    }
    // Only "2" picks factor 2. Any other stored value gives 1.
    c.asrFactor = "2".equals(str("asr_method", "1")) ? 2 : 1;

    c.imsak = clamp(num("imsak_minutes", 10), 0, 30);
    for (int i = 0; i < 6; i++) {
      // Every slot, including sunrise, gets a minute adjustment limited to -30..30.
      c.adjust[i] = clamp(num(PRAYERS[i] + "_adjust", 0), -30, 30);
      if (i == 1) continue; // sunrise has no iqama
      // A stored value is used when present, otherwise the default from IQAMA_DEF at the same
      // index. For example, Maghrib without a stored value gets 5, limited to 0..90.
      c.iqama[i] = clamp(num(PRAYERS[i] + "_iqama", IQAMA_DEF[i]), 0, 90);
      // Gives "" when no valid fixed time is stored.
      c.iqamaFixed[i] = time(str(PRAYERS[i] + "_iqama_fixed", ""));
    }
    c.jumuahTime = time(str("jumuah_time", ""));
    c.khutba = clamp(num("jumuah_khutba_minutes", 30), 5, 90);

    c.hijriAdjust = clamp(num("hijri_adjust", 0), -2, 2);
    c.ramadanMode = str("ramadan_mode", "auto");

    // -1 when Tarawih is switched off.
    c.tarawih = bool("show_tarawih", true) ? clamp(num("tarawih_minutes", 15), 0, 90) : -1;
    return c;
  }

  // ---------------------------------------------------------------- helpers

  static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

  /** Normalise "9:05"/"9h05"/"09.05" to "09:05". Empty if unparseable. */
  static String time(String raw) {
    if (raw == null) return "";
    // 'h', 'H' and '.' all become ':', so "9h05" turns into "9:05" and "09.05" into "09:05".
    raw = raw.trim().replace('.', ':').replace('h', ':').replace('H', ':');
    // A single-digit hour is zero-padded, so "9:05" turns into "09:05".
    if (raw.matches("\\d:\\d\\d")) raw = "0" + raw;
    // Anything that is not a valid 24-hour time, such as "24:00" or "905", gives "".
    return raw.matches("([01]\\d|2[0-3]):[0-5]\\d") ? raw : "";
  }

  /** Confirmed dates per occasion, read from the confirmed_* keys. */
  Map<String, List<String>> confirmed() {
    Map<String, List<String>> out = new HashMap<>();
    for (String type : new String[] {"ramadan_start", "eid_fitr", "eid_adha"}) {
      List<String> list = new ArrayList<>();
      // Dates may be separated by commas, semicolons or spaces, so "2025-03-01; 2025-03-02" gives
      // two entries. Only items shaped like YYYY-MM-DD are kept.
      for (String s : str("confirmed_" + type, "").split("[,; ]+"))
        if (s.trim().matches("\\d{4}-\\d{2}-\\d{2}")) list.add(s.trim());
      // Occasions with no valid date are left out, so the map can be empty.
      if (!list.isEmpty()) out.put(type, list);
    }
    return out;
  }

  /**
   * A message in the messages or archive list. Its field defaults match the fallbacks in
   * parseMsgs.
   */
  static final class Msg {
    String type = "announce";
    String text = "";
    String title = "";
    String at = "";
    String date = "";
    String until = "";
    /**
     * -1 is the default for weekday, used when a message is built without one.
     */
    int weekday = -1;
    /**
     * active is not part of key(), so switching a message on or off keeps its identity. Two
     * messages that are equal in every other field share one key.
     */
    boolean active = true;

    /** Identity string built from all fields except active. */
    String key() { return type + "|" + text + "|" + title + "|" + at + "|" + date + "|" + until + "|" + weekday; }
  }
}
