/*
 * Records a moon-sighting confirmation for Ramadan, Eid al-Fitr or Eid al-Adha. A named action
 * supplies a day offset that is added to today or to an optional base date. The resulting date is
 * merged into a comma-separated list stored under a per-event preference key. Before overwriting,
 * apply keeps the old value in moon_undo, so undo can restore only the most recent apply.
 */
package dz.masjidi.app;

import dz.masjidi.core.Engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Manual moon-sighting confirmations for the start of Ramadan and the two Eids. */
final class Moon {
  private Moon() {}

  /** {action, label, confirmed key suffix, day offset}. */
  static final String[][] ACTIONS = {
      {"ramadan_today", "🌙 اليوم أول رمضان", "ramadan_start", "0"},
      {"ramadan_tomorrow", "🌙 رمضان يبدا غدوة", "ramadan_start", "1"},
      {"fitr_tomorrow", "🎉 عيد الفطر غدوة", "eid_fitr", "1"},
      {"fitr_after", "📅 رمضان يكمّل 30 — العيد بعد غدوة", "eid_fitr", "2"},
      {"dhulhijja_today", "🐑 اليوم أول ذي الحجة", "eid_adha", "9"},
      {"dhulhijja_tomorrow", "🐑 ذو الحجة يبدا غدوة", "eid_adha", "10"},
  };
  /**
   * Starts with Sunday so that Calendar.DAY_OF_WEEK - 1 indexes it, with Sunday = 1 giving entry
   * 0.
   */
  private static final String[] WD = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

  static String apply(Prefs p, String action) {
    return apply(p, action, null);
  }

  /** eventOn: optional yyyy-MM-dd base date used instead of today; the action's offset is added to it. */
  static String apply(Prefs p, String action, String eventOn) {
    String[] act = null;
    // An unknown action leaves act null and throws.
    for (String[] a : ACTIONS) if (a[0].equals(action)) act = a;
    if (act == null) throw new IllegalArgumentException("ما فهمناش");
    Calendar base = Calendar.getInstance();
    base.setTimeInMillis(Clock.now(p));
    // A matching eventOn replaces the clock time with that date at noon; one that does not match
    // the pattern is silently ignored.
    if (eventOn != null && eventOn.matches("\\d{4}-\\d{2}-\\d{2}")) {
      base.clear();
      base.set(Integer.parseInt(eventOn.substring(0, 4)), Integer.parseInt(eventOn.substring(5, 7)) - 1,
          Integer.parseInt(eventOn.substring(8, 10)), 12, 0);
    }
    // For example, fitr_after with eventOn 2025-03-29 adds 2 days and gives 2025-03-31.
    base.add(Calendar.DAY_OF_MONTH, Integer.parseInt(act[3]));
    String iso = String.format(Locale.US, "%04d-%02d-%02d", base.get(Calendar.YEAR), base.get(Calendar.MONTH) + 1,
        base.get(Calendar.DAY_OF_MONTH));

    String ck = "confirmed_" + act[2];
    String prev = p.str(ck, "");
    // An empty stored value yields a single empty token, which fails the date pattern below and is
    // dropped.
    String[] ex = prev.split("[,; ]+");
    // Keep earlier confirmations that belong to other years (more than 60 days away), at most 6 in total.
    List<String> keep = new ArrayList<>();
    for (String s : ex) {
      s = s.trim();
      // For example, a stored 2024-04-10 is 355 days from 2025-03-31 and is kept, while a stored
      // 2025-03-30 lies within 60 days and is replaced by the new date.
      if (s.matches("\\d{4}-\\d{2}-\\d{2}") && Math.abs(days(s) - days(iso)) > 60) keep.add(s);
    }
    keep.add(iso);
    while (keep.size() > 6) keep.remove(0);
    StringBuilder joined = new StringBuilder();
    for (String s : keep) joined.append(joined.length() > 0 ? "," : "").append(s);
    // commit writes synchronously; moon_undo holds the key, a "|" separator, and the unchanged
    // previous raw value.
    p.edit().putString("moon_undo", ck + "|" + prev).putString(ck, joined.toString()).commit();

    String day = WD[base.get(Calendar.DAY_OF_WEEK) - 1] + " " + iso;
    if (act[2].equals("ramadan_start"))
      return "✔ أول رمضان: " + day + " — الهجري والتراويح والإمساك تصححو";
    if (act[2].equals("eid_fitr")) return "✔ عيد الفطر: " + day + " — تقبّل الله صيامكم";
    return "✔ عيد الأضحى: " + day + " (عرفة نهار قبلو)";
  }

  static String undo(Prefs p) {
    String s = p.str("moon_undo", "");
    int i = s.indexOf('|');
    // Only keys shaped like confirmed_<name> are restored, so a missing or malformed marker throws
    // instead of writing an arbitrary key.
    if (i < 0 || !s.substring(0, i).matches("confirmed_[a-z_]{1,30}"))
      throw new IllegalArgumentException("ما كاين والو باش نرجعوه");
    // Removing the marker makes a second undo throw until another apply runs.
    p.edit().putString(s.substring(0, i), s.substring(i + 1)).remove("moon_undo").commit();
    return "↩ رجعنا كيما كان";
  }

  /**
   * Expects an already validated yyyy-MM-dd string; the day difference is taken between
   * Engine.epochDay values.
   */
  private static long days(String iso) {
    return Engine.epochDay(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)),
        Integer.parseInt(iso.substring(8, 10)));
  }
}
