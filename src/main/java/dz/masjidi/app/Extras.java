/*
 * Builds display lines for four screen extras and stores the operator's inputs for them in prefs.
 * urgent() and collection() write the values that later reads rely on: urgent_text and
 * urgent_until, and collection_amount and collection_date plus a running project_raised total that
 * collectionLine() shows for up to two days. khatmLine() maps a tarawih night number to a hizb
 * range from the start juz and the hizbs per night. bidi() fixes the visual order of digits and
 * Latin text inside Arabic lines. money() and ymd() supply the number and date formats that the
 * others store and match.
 */
package dz.masjidi.app;

import android.content.SharedPreferences;

import dz.masjidi.core.Engine;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Urgent announcement, collection logging, khatm hizb-per-night and the RTL
 * number embedding. Each reads prefs and returns a display line.
 */
final class Extras {

    // ── Urgent announcement ──────────────────────────────────────
    // A short message shown on the screen until it expires.
    static final int[] URGENT_MINUTES = {5, 10, 15, 30, 60};

    /** Shows the urgent announcement for the given minutes; minutes <= 0 clears it. */
    static String urgent(Prefs p, String text, int minutes) {
        // Whitespace runs collapse to one space before the emptiness and 160-character checks, so
        // text made only of spaces is rejected.
        String t = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (minutes <= 0) {
            // Clearing only resets the expiry to 0; the old text stays stored and the text
            // argument is not checked.
            p.edit().putString("urgent_until", "0").commit();
            return "⏹ الإعلان العاجل تنحّى من الشاشة";
        }
        if (t.isEmpty()) throw new IllegalArgumentException("اكتبوا نص الإعلان العاجل");
        if (t.length() > 160) t = t.substring(0, 160);
        // For example, 200 minutes becomes 120. The expiry uses Clock.now(p), while urgent_id
        // takes the device wall clock, so the id changes with each posting even for the same text.
        minutes = Prefs.clamp(minutes, 1, 120);
        p.edit()
            .putString("urgent_text", t)
            .putString("urgent_until", String.valueOf(Clock.now(p) + minutes * 60000L))
            .putString("urgent_id", String.valueOf(System.currentTimeMillis()))
            .commit();
        return "🚨 راهو على الشاشة " + Checks.mins(minutes);
    }

    // ── Collection logging ───────────────────────────────────────
    static String collection(Prefs p, String digits, boolean project) {
        long amount;
        // All non-digits are dropped, so "1 500 DA" gives 1500; null, no digits at all, or more
        // digits than a long holds fall to -1 and are rejected.
        try { amount = Long.parseLong(digits.replaceAll("[^0-9]", "")); }
        catch (Exception ignored) { amount = -1; }
        if (amount <= 0) throw new IllegalArgumentException("اكتبوا المبلغ بالأرقام (دج)");
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(Clock.now(p));
        SharedPreferences.Editor e = p.edit()
            .putString("collection_amount", String.valueOf(amount))
            .putString("collection_date", ymd(now));
        long total = 0;
        if (project) {
            // A stored total that cannot be read restarts the project count at 0 plus this amount.
            try { total = Long.parseLong(p.str("project_raised", "0").replaceAll("[^0-9]", "")); }
            catch (Exception ignored) {}
            total += amount;
            e.putString("project_raised", String.valueOf(total));
        }
        // Amount, date and updated total go in one commit, so collectionLine never pairs a new
        // amount with an old date.
        e.commit();
        return "💰 تسجّلت " + money(amount) + " دج"
            + (project ? " — المشروع ولّى " + money(total) + " دج" : "");
    }

    /** Line announcing the last collection, shown on the day of it and up to two days after. */
    static String collectionLine(Prefs p, Engine.Day d, boolean en) {
        if (!p.feature("collection")) return null;
        String date = p.str("collection_date", "");
        String amount = p.str("collection_amount", "");
        // Amounts longer than 15 digits are stored by collection() but never shown here.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !amount.matches("\\d{1,15}")) return null;
        // ago counts days from the collection date to the screen day; a negative value (a future
        // date) or anything over two days shows nothing.
        int ago = Checks.daysBetween(date, d.date());
        if (ago < 0 || ago > 2) return null;
        String when = en ? (ago == 0 ? "today" : ago == 1 ? "yesterday" : "")
                         : (ago == 0 ? "اليوم" : ago == 1 ? "البارح" : "");
        if (ago == 2) {
            // Two days back, the weekday name replaces the empty word; adding 3 and the double
            // modulo keep the index in 0..6 even when the day number is negative.
            int wd = (int) ((((Checks.epoch(date) + 3L) % 7L) + 7L) % 7L);
            when = en ? "on " + ScreenView.WD_EN[wd] : "يوم " + MonthTable.WD[wd];
        }
        // The project title is added only when projectShow() allows it and the title is not blank.
        String project = p.projectShow() ? p.str("project_title", "").trim() : "";
        return en ?
            "💰 Collected " + when + ": " + money(Long.parseLong(amount)) + " DA"
                + (project.isEmpty() ? "" : " for " + project) + " — may Allah reward you"
            : "💰 جمعنا " + when + " " + money(Long.parseLong(amount)) + " دج"
                + (project.isEmpty() ? "" : " لـ" + project) + " — جزاكم الله خيراً";
    }

    // ── Khatm: hizb per night (1–4) ──────────────────────────────
    static int perNight(Prefs p) { return Prefs.clamp(p.num("khatm_hizb_per_night", 2), 1, 4); }

    static int startJuz(Prefs p) { return Prefs.clamp(p.num("khatm_start_juz", 1), 1, 30); }

    /**
     * What tonight's tarawih reads: a whole juz when two hizbs start on a juz
     * boundary, otherwise the hizb range with its juz, e.g. "X–Y (juz n)".
     */
    static String khatmLine(Prefs p, int taraweehNum, boolean en) {
        if (!p.feature("khatm")) return null;
        if (taraweehNum < 1 || taraweehNum > 30) return null;
        int per = perNight(p);
        // Hizbs run 1..60, two per juz. Example: start juz 1, 3 per night, night 2 gives start 4
        // and end 6, covering juz 2 and 3, shown as Hizb 4–6 (Juz 2–3).
        int start = (startJuz(p) - 1) * 2 + (taraweehNum - 1) * per + 1;
        int end = Math.min(60, start + per - 1);
        if (start > 60) return null;                      // started at juz 30 with 4/night
        // (h+1)/2 turns a hizb number into its juz: hizbs 5 and 6 both give juz 3.
        int juzA = (start + 1) / 2, juzB = (end + 1) / 2;
        String band;
        if (en) {
            // Two hizbs that start on an odd number make exactly one juz, so only the juz is
            // named; night 3 from juz 1 shows Juz 3.
            band = (per == 2 && start % 2 == 1) ?
                "Juz " + juzA :
                "Hizb " + start + (end > start ? "–" + end : "")
                    + " (Juz " + juzA + (juzB > juzA ? "–" + juzB : "") + ")";
        } else {
            band = (per == 2 && start % 2 == 1) ?
                "الجزء " + juzA :
                (end > start ? "الأحزاب " + start + "–" + end : "الحزب " + start)
                    + " (الجزء " + juzA + (juzB > juzA ? "–" + juzB : "") + ")";
        }
        // Reaching hizb 60 marks the khatm night; at 2 per night from juz 1 this is night 30, with
        // hizbs 59–60.
        if (end >= 60)
            return en ? "🌟 Tonight's tarawih: " + band
                          + " — completion of the Quran (khatm), insha'Allah"
                      : "🌟 تراويح الليلة: " + band + " — ختم القرآن الليلة إن شاء الله،"
                          + " احضروا دعاء الختم";
        return (en ? "📖 Tonight's tarawih: " : "📖 تراويح الليلة: ") + band;
    }

    // ── Numbers in Arabic lines ──────────────────────────────────
    /** One word of digits or Latin letters, inner punctuation allowed, not ending in punctuation other than %. */
    private static final String
        WORD = "[0-9A-Za-z\u0660-\u0669\u00C0-\u024F]"
        + "(?:[0-9A-Za-z\u0660-\u0669\u00C0-\u024F.,:/\\-%\u00D7_@#'\u2019\u2010\u2011]*"
        + "[0-9A-Za-z\u0660-\u0669\u00C0-\u024F%])?";

    /** A signed run of such words separated by single spaces. */
    private static final Pattern NUM_RUN = Pattern.compile(
        "(?:[+\\-\u2212](?=[0-9\u0660-\u0669]))?" + WORD
        + "(?: " + WORD + ")*");

    /**
     * In a line containing Arabic, wraps each number/Latin run in U+202A LRE … U+202C PDF
     * followed by U+200F RLM, so the run keeps its order and its place in the line.
     * Lines without Arabic and lines already holding an LRE are returned as they are.
     */
    static String bidi(String s) {
        if (s == null || s.isEmpty()) return s;
        if (s.indexOf('\u202A') >= 0) return s;            // already processed
        boolean arabic = false;
        // Only the basic Arabic block U+0600–U+06FF counts, and the loop stops at the first such
        // character.
        for (int i = 0; i < s.length() && !arabic; i++) {
            char c = s.charAt(i);
            arabic = c >= 0x0600 && c <= 0x06FF;
        }
        if (!arabic) return s;                             // English line: untouched
        Matcher m = NUM_RUN.matcher(s);
        StringBuffer sb = new StringBuffer();
        // A sign joins a run only when a digit follows it, so a hyphen before a Latin word stays
        // outside. quoteReplacement keeps any $ or backslash in the match literal.
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "\u202A" + m.group() + "\u202C\u200F"));
        m.appendTail(sb);
        return sb.toString();
    }

    static String money(long n) {
        String s = String.valueOf(n); StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose remaining count is a multiple of three, so
            // 1234567 becomes 1.234.567.
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return b.toString();
    }
    static String ymd(Calendar c) {
        // Locale.US keeps ASCII digits, which the \d checks in collectionLine need; Calendar.MONTH
        // is zero-based, hence the +1.
        return String.format(Locale.US, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
