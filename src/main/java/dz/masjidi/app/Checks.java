/*
 * Compares a stored official timetable, keyed by ISO date with six times per day, against times
 * computed by Engine for the same dates, and turns the comparison into suggested per-prayer
 * adjustments and user-facing warnings. official builds a Report that describe formats as text,
 * applySuggestion writes back into the *_adjust preferences, and tvWarning reduces to a single
 * on-screen line. Date arithmetic goes through epoch and daysBetween, which map malformed dates to
 * sentinel values instead of throwing.
 */
package dz.masjidi.app;

import android.content.SharedPreferences;

import dz.masjidi.core.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * ─── فحوصات حية ───
 * • رزنامة الوزارة: لكل تاريخ 6 مواقيت رسمية، تتقارن مع الحساب ويتحسب الفرق والتعديل المقترح.
 * • تحذيرات كي الرزنامة قريبة تكمل ولا كملت، ولا كي الفرق كبير.
 */
final class Checks {
    /** مقارنة رزنامة الوزارة بالحساب لكل صلاة. */
    static final class Report {
        int days;
        String first = "", last = "";
        int[] suggest = new int[6];     // التعديل المقترح (الوسيط)
        int[] now = new int[6];         // الفرق مع التعديل الحالي
        int worst = 0;                  // أكبر فرق (الحالي)
        /**
         * Stays -1 when no prayer had any usable difference, in which case worst stays 0.
         */
        int worstIdx = -1;
        int daysLeft = Integer.MAX_VALUE; // كم بقى حتى تكمل الرزنامة
        List<String> warnings = new ArrayList<>();
    }

    static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    static Report official(Prefs pr, long nowMs) {
        Map<String, String[]> off = pr.official();
        if (off.isEmpty()) return null;
        Report r = new Report();
        // TreeSet sorts the keys; with zero-padded YYYY-MM-DD strings lexical order is date order,
        // so first and last are the earliest and latest dates.
        TreeSet<String> dates = new TreeSet<>(off.keySet());
        r.days = dates.size();
        r.first = dates.first();
        r.last = dates.last();
        Engine.Calc c = pr.calc();
        // الفرق بين الوزارة والحساب لكل صلاة على كل تاريخ
        List<List<Integer>> diffs = new ArrayList<>();
        for (int i = 0; i < 6; i++) diffs.add(new ArrayList<Integer>());
        int n = 0;
        for (String date : dates.descendingSet()) {
            // Iterating newest first means the cap keeps the most recent dates, and n++ before the
            // test lets exactly 62 through.
            if (n++ >= 62) break; // آخر 62 تاريخ فقط
            // Keys are taken as YYYY-MM-DD; year, month and day are cut at fixed offsets.
            int y = Integer.parseInt(date.substring(0, 4));
            int mo = Integer.parseInt(date.substring(5, 7));
            int d = Integer.parseInt(date.substring(8, 10));
            String[] mine = Engine.times(c, y, mo, d);
            String[] theirs = off.get(date);
            for (int i = 0; i < 6; i++) {
                // A missing time, or one not exactly five characters like HH:MM, is skipped for
                // that prayer only, so prayers can end up with different sample counts.
                if (theirs[i] == null || theirs[i].length() != 5) continue;
                int dd = Engine.mins(theirs[i]) - Engine.mins(mine[i]);
                // Example: official 00:05 against computed 23:58 gives 5 − 1438 = −1433, which is
                // wrapped to +7.
                if (dd > 720) dd -= 1440; else if (dd < -720) dd += 1440; // ما يتكسرش عند منتصف الليل
                diffs.get(i).add(dd);
            }
        }
        for (int i = 0; i < 6; i++) {
            List<Integer> l = diffs.get(i);
            if (l.isEmpty()) continue;
            Integer[] a = l.toArray(new Integer[0]);
            Arrays.sort(a);
            // Median of the sorted differences; with an even count it takes the upper middle, e.g.
            // [−1, 0, 2, 3] gives 2.
            int med = a[a.length / 2];
            // Example: a median of 45 suggests 30, and a median of 4 with a current adjustment of
            // 3 gives now = 1.
            r.suggest[i] = Prefs.clamp(med, -30, 30); // محصور بين −30 و+30
            r.now[i] = med - c.adjust[i];             // الفرق مع التعديل الحالي
            // worst keeps the signed value with the largest magnitude; because the test is strict,
            // a tie keeps the earlier prayer.
            if (Math.abs(r.now[i]) > Math.abs(r.worst)) { r.worst = r.now[i]; r.worstIdx = i; }
        }
        // متى تكمل الرزنامة
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        String todayIso = String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
        // Days from today to the last timetable date: negative means it has already ended, 0 means
        // today is its last day.
        r.daysLeft = daysBetween(todayIso, r.last);
        if (r.daysLeft < 0) r.warnings.add("📄 رزنامة الوزارة كملت في " + r.last + " — الشاشة راهي بالحساب. زيدو الشهر الجديد.");
        else if (r.daysLeft <= 5) r.warnings.add("📄 رزنامة الوزارة تكمل بعد " + (r.daysLeft == 0 ? "اليوم" : r.daysLeft == 1 ? "نهار" : r.daysLeft == 2 ? "يومين" : r.daysLeft + " يام") + " (" + r.last + ") — حضّرو الشهر الجديد.");
        // At least 3 minutes of absolute difference triggers the warning; worstIdx is set here
        // because a nonzero worst only comes from a prayer that updated it.
        if (Math.abs(r.worst) >= 3) r.warnings.add("⚠ الحساب يبعد على الوزارة بـ " + mins(Math.abs(r.worst))
                + " في " + NAMES[r.worstIdx]
                + " — البلدية ولا الإحداثيات ماشي صحيحة؟ ولا طبّقو «التعديل المقترح» باش كي تكمل الرزنامة يبقاو المواقيت صحاح.");
        return r;
    }

    /** وصف نصي للتعديل: "الفجر −2، الظهر +1" */
    static String describe(int[] a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) if (a[i] != 0) {
            if (s.length() > 0) s.append("، ");
            s.append(NAMES[i]).append(' ').append(a[i] > 0 ? "+" : "−").append(Math.abs(a[i]));
        }
        return s.length() == 0 ? "ما كاين حتى فرق ✔" : s.toString();
    }

    static String applySuggestion(Prefs pr, Report r) {
        SharedPreferences.Editor ed = pr.edit();
        // All six suggestions are written, including zeros, so a prayer with no usable data has
        // its adjustment reset to 0.
        for (int i = 0; i < 6; i++) ed.putString(Prefs.PRAYERS[i] + "_adjust", String.valueOf(r.suggest[i]));
        ed.commit();
        return "✔ تطبّق التعديل: " + describe(r.suggest);
    }

    /** رسالة تحذير للشاشة (رزنامة كملت + فرق كبير) */
    static String tvWarning(Prefs pr, long nowMs) {
        if (!pr.feature("official_check")) return null;
        Report r = official(pr, nowMs);
        // Only the combined case reaches the screen: the timetable has ended and the difference is
        // at least 3 minutes; either condition alone gives null.
        if (r != null && r.daysLeft < 0 && Math.abs(r.worst) >= 3)
            return "⚠ رزنامة الوزارة كملت (فرق " + mins(Math.abs(r.worst)) + ") — زيدو الشهر الجديد";
        return null;
    }

    /**
     * 1 and 2 take their own word forms, 3 to 10 the plural, and larger counts the singular,
     * following Arabic number agreement.
     */
    static String mins(int m) { return (m == 1 ? "دقيقة" : m == 2 ? "دقيقتين" : m <= 10 ? (m + " دقايق") : (m + " دقيقة")); }

    /** فرق بالأيام بين تاريخين ISO. كي الفرق يفوت ±1000000 (تاريخ غالط) يرجع 1000000. */
    static int daysBetween(String from, String to) {
        long d = epoch(to) - epoch(from);
        // When either date is malformed, epoch returns BAD, the difference jumps far past the
        // bound, and 1,000,000 is returned, which callers read as a timetable far from ending
        // rather than ended.
        return d > 1_000_000 || d < -1_000_000 ? 1_000_000 : (int) d;
    }

    /** رقم اليوم لتاريخ YYYY-MM-DD. كي التاريخ غالط يرجّع BAD. */
    static long epoch(String iso) {
        if (iso == null || !iso.matches("\\d{4}-\\d{2}-\\d{2}")) return BAD;
        int mo = Integer.parseInt(iso.substring(5, 7));
        int d = Integer.parseInt(iso.substring(8, 10));
        // Month 1–12 and day 1–31 are the only range checks made before Engine.epochDay is called.
        if (mo < 1 || mo > 12 || d < 1 || d > 31) return BAD;
        return Engine.epochDay(Integer.parseInt(iso.substring(0, 4)), mo, d);
    }

    static final long BAD = 100_000_000L; // قيمة التاريخ الغالط
}
