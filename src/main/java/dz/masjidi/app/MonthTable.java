/*
 * Renders one month of prayer times as a standalone right-to-left HTML page. The month comes from
 * a "yyyy-MM" string or, failing that, from the month containing now. Each day's row is built from
 * the Engine.Day that Prefs returns for it. The rows are then wrapped in a header, an inline
 * stylesheet, previous/next links that carry the key parameter, and a footer naming where the
 * times come from.
 */
package dz.masjidi.app;

import android.util.Base64;

import dz.masjidi.core.Engine;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** Builds the printable Arabic/RTL month table as HTML. */
final class MonthTable {
  /**
   * Gregorian month names indexed 0–11, so 1-based month numbers are reduced by one before lookup.
   */
  static final String[] MONTHS =
      {"جانفي", "فيفري", "مارس", "أفريل", "ماي", "جوان", "جويلية", "أوت", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
  /**
   * Hijri month names indexed by Engine.Day.hm - 1; an hm outside 1–12 throws
   * ArrayIndexOutOfBoundsException.
   */
  static final String[] HMONTHS =
      {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال",
          "ذو القعدة", "ذو الحجة"};
  /**
   * Weekday names starting Monday, indexed directly by Engine.Day.weekday.
   */
  static final String[] WD = {"الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد"};

  /**
   * Replaces "&" first so the entities produced by the later replacements are not escaped a second
   * time; "a<b" becomes "a&lt;b".
   */
  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Renders a month's prayer-times table as styled, print-ready RTL HTML. */
  static String html(Prefs p, String ym, long now, String key) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH) + 1;
    // A malformed or out-of-range ym is ignored in favour of now's month: "2024-13" matches the
    // pattern but fails the range check, and "2024-3" fails the pattern.
    if (ym != null && ym.matches("\\d{4}-\\d{2}")) {
      int yy = Integer.parseInt(ym.substring(0, 4)), mm = Integer.parseInt(ym.substring(5, 7));
      if (yy >= 2000 && yy <= 2100 && mm >= 1 && mm <= 12) { y = yy; m = mm; }
    }
    Calendar first = Calendar.getInstance();
    // Clearing first leaves the calendar at midnight of day one with no fields carried over from
    // the current time; for 2024-02 getActualMaximum gives 29.
    first.clear();
    first.set(y, m - 1, 1);
    int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
    Engine.Calc calc = p.calc();
    Map<String, String[]> official = p.official();
    boolean iqama = p.showIqama();
    // Built from now rather than the displayed month, so the today highlight appears only when the
    // current month is shown.
    String todayKey = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    StringBuilder rows = new StringBuilder();
    // hg1 keeps the first day's Hijri month and hg2 the last day's, so a month spanning two Hijri
    // months gets a header range.
    String hg1 = null, hg2 = null;
    boolean isOfficial = false;
    for (int d = 1; d <= days; d++) {
      Engine.Day r = p.day(calc, official, y, m, d);
      String iso = String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
      // One day with an official entry is enough to switch the footer source line for the whole
      // month.
      if (official.containsKey(iso)) isOfficial = true;
      String hj = r.hd + " " + HMONTHS[r.hm - 1];
      if (hg1 == null) hg1 = HMONTHS[r.hm - 1] + " " + r.hy;
      hg2 = HMONTHS[r.hm - 1] + " " + r.hy;
      // Yields classes such as "fri today ram"; a leading space when the day is not Friday is
      // harmless in a class list.
      StringBuilder tr = new StringBuilder("<tr class=\"").append(r.friday ? "fri" : "")
          .append(iso.equals(todayKey) ? " today" : "").append(r.ramadan ? " ram" : "").append("\">");
      tr.append("<td><b>").append(d).append("</b> ").append(WD[r.weekday]).append("</td><td class=h>").append(hj).append("</td>");
      // Six prayer cells match the six time headers after the day and Hijri columns; r.prayers
      // must hold at least six entries.
      for (int i = 0; i < 6; i++) {
        Engine.Prayer t = r.prayers[i];
        tr.append("<td><b>").append(t.adhan).append("</b>");
        // The iqama time is added only when the preference is on and that prayer has one; CSS
        // shows it as a small block under the adhan.
        if (iqama && t.iqama != null) tr.append("<i>").append(t.iqama).append("</i>");
        tr.append("</td>");
      }
      tr.append("</tr>\n");
      rows.append(tr);
    }
    // For example, the two names joined with a dash when the month starts in one Hijri month and
    // ends in the next.
    String hg = hg1.equals(hg2) ? hg1 : hg1 + " — " + hg2;
    String logoHtml = "";
    try {
      File lf = p.logo();
      // The logo is embedded only below 614400 bytes; any exception while reading it leaves the
      // header without an image.
      if (lf != null && lf.length() < 600 * 1024)
        logoHtml = "<img src=\"data:image/png;base64," + Base64.encodeToString(Backup.read(lf), Base64.NO_WRAP) + "\" alt=\"\">";
    } catch (Exception ignored) {}
    // Cloned so first stays unchanged; Calendar.add carries across years, so January 2025 gives a
    // previous month of 2024-12.
    Calendar prev = (Calendar) first.clone();
    prev.add(Calendar.MONTH, -1);
    Calendar next = (Calendar) first.clone();
    next.add(Calendar.MONTH, 1);
    String prevYm = String.format(Locale.US, "%04d-%02d", prev.get(Calendar.YEAR), prev.get(Calendar.MONTH) + 1);
    String nextYm = String.format(Locale.US, "%04d-%02d", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1);
    // Chooses between the official-calendar and astronomical-calculation source texts shown in the
    // footer.
    String src = isOfficial ? "حسب رزنامة وزارة الشؤون الدينية" : "حسب الحساب الفلكي";
    StringBuilder h = new StringBuilder();
    // The name and subtitle are escaped because they come from preferences; the print media rule
    // hides the navigation bar so only the table is printed.
    h.append("<!doctype html><html lang=ar dir=rtl><head><meta charset=utf-8>")
      .append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
      .append("<title>").append(esc(p.name())).append(" — ").append(MONTHS[m - 1]).append(" ").append(y).append("</title>")
      .append("<style>@font-face{font-family:Cairo;src:url(/font.ttf);font-weight:700}@font-face{font-family:Cairo;src:url(/font-b.ttf);font-weight:900}")
      .append("@page{size:A4;margin:9mm}*{box-sizing:border-box}body{margin:0;font:700 12px/1.25 Cairo,sans-serif;color:#1a1405;background:#fff}")
      .append(".bar{position:sticky;top:0;display:flex;gap:8px;padding:10px;background:#0e0c07}")
      .append(".bar a,.bar button{flex:1;text-align:center;background:#d4af37;color:#1a1405;border:0;border-radius:10px;padding:10px;font:900 15px Cairo,sans-serif;text-decoration:none}")
      .append(".bar a{background:#26200f;color:#fff}.pg{max-width:190mm;margin:0 auto;padding:10px}")
      .append("header{display:flex;align-items:center;gap:12px;border-bottom:3px solid #d4af37;padding-bottom:8px;margin-bottom:8px}")
      .append("header img{height:62px}h1{margin:0;font:900 24px Cairo,sans-serif}header p{margin:0;color:#6b5d35}")
      .append("header .m{margin-inline-start:auto;text-align:left}header .m b{display:block;font:900 20px Cairo,sans-serif;color:#9a7b16}")
      .append("table{width:100%;border-collapse:collapse}th{background:#1a1405;color:#f7e08f;font-weight:900;padding:5px 2px}")
      .append("td{border-bottom:1px solid #e6dcc0;padding:3px 2px;text-align:center}td:first-child{text-align:right;white-space:nowrap}")
      .append("td b{font-weight:900;font-size:13px}td i{display:block;font-style:normal;color:#9a7b16;font-size:10.5px}")
      .append(".h{color:#6b5d35;font-size:11px}tr.fri td{background:#faf3dc}tr.ram td:first-child{border-right:4px solid #d4af37}")
      .append("tr.today td{background:#f3e3a8}footer{margin-top:8px;display:flex;justify-content:space-between;color:#6b5d35;font-size:11px}")
      .append("@media print{.bar{display:none}.pg{padding:0}}</style></head><body>")
      .append("<div class=bar><a href=\"?k=").append(key).append("&ym=").append(prevYm).append("\">→ ").append(MONTHS[prev.get(Calendar.MONTH)]).append("</a>")
      .append("<button onclick=\"print()\">🖨 اطبع / PDF</button>")
      .append("<a href=\"?k=").append(key).append("&ym=").append(nextYm).append("\">").append(MONTHS[next.get(Calendar.MONTH)]).append(" ←</a></div>")
      .append("<div class=pg><header>").append(logoHtml)
      .append("<div><h1>").append(esc(p.name())).append("</h1><p>").append(esc(p.subtitle())).append("</p></div>")
      .append("<div class=m><b>").append(MONTHS[m - 1]).append(" ").append(y).append("</b>").append(hg).append("</div></header>")
      .append("<table><tr><th>اليوم</th><th>الهجري</th><th>الفجر</th><th>الشروق</th><th>الظهر</th><th>العصر</th><th>المغرب</th><th>العشاء</th></tr>")
      .append(rows).append("</table>")
      .append("<footer><span>").append(src).append(iqama ? " · الإقامة بالذهبي تحت الأذان" : "")
      .append(" · الجمعة ملوّنة</span><span>مسجدي — صدقة جارية</span></footer>")
      .append("</div></body></html>");
    // The finished document, which references its two fonts by root-relative URL.
    return h.toString();
  }
}
