/*
 * Computes one day's prayer schedule from solar-position formulas, then builds it into a Day with
 * iqama times, imsak, weekday, Hijri date and Ramadan data. day() is the entry point: it calls
 * times() for six local "HH:MM" strings in KEYS order and applies manual entries or minute
 * adjustments. It then derives the remaining fields, getting the Hijri date from hijriFor().
 * Gregorian dates are carried as day counts since 1970-01-01 (epochDay/ymd), so date offsets and
 * override lookups are plain integer arithmetic. All clock values are minutes-of-day strings
 * wrapped modulo 1440.
 */
package dz.masjidi.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Moteur de calcul en Java pur (aucune dépendance Android) afin que le même
 * code tourne dans l'app ET dans les tests JVM.
 */
public final class Engine {
    private Engine() {}

    public static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};

    private static final double DEG = Math.PI / 180.0;

    /**
     * Floor-based wrap, so negatives wrap too: fixH(-1.5) gives 22.5.
     */
    private static double fixA(double a) { return a - Math.floor(a / 360.0) * 360.0; }
    private static double fixH(double h) { return h - Math.floor(h / 24.0) * 24.0; }
    private static double dsin(double d) { return Math.sin(d * DEG); }
    private static double dcos(double d) { return Math.cos(d * DEG); }
    private static double dtan(double d) { return Math.tan(d * DEG); }
    /**
     * Clamping keeps rounding drift just past ±1 from making asin/acos return NaN.
     */
    private static double darcsin(double x) { return Math.asin(Math.max(-1.0, Math.min(1.0, x))) / DEG; }
    private static double darccos(double x) { return Math.acos(Math.max(-1.0, Math.min(1.0, x))) / DEG; }
    private static double darctan2(double y, double x) { return Math.atan2(y, x) / DEG; }
    private static double darccot(double x) { return Math.atan(1.0 / x) / DEG; }

    /**
     * Julian day at midnight of a Gregorian date; January and February count as months 13 and 14
     * of the previous year, and B applies the Gregorian century correction.
     */
    private static double julian(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        double A = Math.floor(y / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + B - 1524.5;
    }

    /**
     * Returns {declination in degrees, equation of time in hours}; D counts days from the
     * 2451545.0 epoch, and right ascension is turned from degrees into hours by /15.
     */
    private static double[] sunPos(double jd) {
        double D = jd - 2451545.0;
        double g = fixA(357.529 + 0.98560028 * D);
        double q = fixA(280.459 + 0.98564736 * D);
        double L = fixA(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
        double e = 23.439 - 0.00000036 * D;
        double ra = darctan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
        ra = fixH(ra);
        double decl = darcsin(dsin(e) * dsin(L));
        double eq = q / 15.0 - ra;
        return new double[] {decl, eq};
    }

    /**
     * Solar noon in hours at longitude 0; t is a day fraction near the event, so the sun position
     * is sampled close to that moment.
     */
    private static double midDay(double jd, double t) {
        return fixH(12.0 - sunPos(jd + t)[1]);
    }

    private static double angleTime(double jd, double lat, double angle, int direction, double t) {
        double decl = sunPos(jd + t)[0];
        double noon = midDay(jd, t);
        // Cosine of the hour angle at which the sun sits angle degrees below the horizon (negative
        // angle means above).
        double cosH = (-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat));
        // The sun never reaches that angle on this day (possible at high latitudes), so solar noon
        // is returned instead.
        if (cosH > 1 || cosH < -1) return noon;
        double H = darccos(cosH) / 15.0;
        return fixH(direction < 0 ? noon - H : noon + H);
    }

    private static double asrTime(double jd, double lat, int factor, double t) {
        double decl = sunPos(jd + t)[0];
        // Asr altitude from shadow factor plus tangent of the noon zenith distance; e.g.
        // |lat-decl|=45°, factor 1: arccot(2)≈26.57°, passed as -26.57 so angleTime treats it as
        // above the horizon.
        double angle = -darccot(factor + dtan(Math.abs(lat - decl)));
        return angleTime(jd, lat, angle, 1, t);
    }

    /** Arrondi banker (half-even), comme rint. */
    private static long pyRound(double v) { return (long) Math.rint(v); }

    /**
     * Truncates hours and rounds minutes half-even, carrying 60 into the hour: 23.999 gives h=23,
     * m=60, then "00:00".
     */
    private static String hhmm(double hours) {
        long h = (long) hours;
        long m = pyRound((hours - h) * 60.0);
        if (m >= 60) { m -= 60; h = (h + 1) % 24; }
        if (h >= 24) h -= 24;
        return String.format(Locale.US, "%02d:%02d", h, m);
    }

    /** "HH:MM" -> minutes. */
    public static int mins(String t) {
        // Expects exactly "HH:MM" with the colon at index 2; other text makes parseInt throw.
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3, 5));
    }

    public static String fromMins(int m) {
        // Double modulo normalises negatives and overflow: -10 gives "23:50", 1500 gives "01:00".
        m = ((m % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /** Horaires calculés du jour, ordre KEYS. */
    public static String[] times(Calc c, int y, int m, int d) {
        double jd = julian(y, m, d);
        double lt = c.lat;
        double[] t = new double[6];
        // Estimated day fractions are 5h for fajr, 6h sunrise, noon, 13h asr, 18h maghrib and
        // isha; 0.833° covers refraction and the sun's radius at sunrise and sunset.
        t[0] = angleTime(jd, lt, c.fajrAngle, -1, 5.0 / 24.0);
        t[1] = angleTime(jd, lt, 0.833, -1, 6.0 / 24.0);
        t[2] = midDay(jd, 0.5);
        t[3] = asrTime(jd, lt, c.asrFactor, 13.0 / 24.0);
        t[4] = angleTime(jd, lt, 0.833, 1, 18.0 / 24.0);
        // A positive interval places isha that many minutes after maghrib (90 gives maghrib +
        // 1.5h) and ignores ishaAngle.
        if (c.ishaInterval > 0) {
            t[5] = fixH(t[4] + c.ishaInterval / 60.0);
        } else {
            t[5] = angleTime(jd, lt, c.ishaAngle, 1, 18.0 / 24.0);
        }
        String[] out = new String[6];
        // Converts longitude-0 time to local: add tz hours, subtract 1h per 15° east; with the
        // defaults, noon 12.05 becomes 12.05+1-0.204≈12.85, "12:51".
        for (int i = 0; i < 6; i++) out[i] = hhmm(fixH(t[i] + c.tz - c.lng / 15.0));
        return out;
    }

    // ---- Hijri tabulaire ----
    private static final long HJD_EPOCH = 1948440L;
    private static final long HJD_OFFSET = 10632L;
    private static final long HJD_CYCLE = 10631L;

    /**
     * Tabular Gregorian-to-Hijri conversion returning {year, month, day}; the day number is built
     * like julian() but with floor division, then split into 30-year cycles of HJD_CYCLE days.
     */
    public static int[] g2h(int gy, int gm, int gd) {
        if (gm < 3) { gy -= 1; gm += 12; }
        long A = fd(gy, 100L);
        long B = 2L - A + fd(A, 4L);
        long jd = (long)(365.25 * (gy + 4716)) + (long)(30.6001 * (gm + 1)) + gd + B - 1524L;
        long days = jd - HJD_EPOCH + HJD_OFFSET;
        long cycle = fd(days - 1L, HJD_CYCLE);
        long cday = days - HJD_CYCLE * cycle + 354L;
        long j = fd((10985L - cday), 5316L) * fd((50L * cday), 17719L)
               + fd(cday, 5670L) * fd((43L * cday), 15238L);
        cday = cday - fd((30L - j), 15L) * fd((17719L * j), 50L)
                    - fd(j, 16L) * fd((15238L * j), 43L) + 29L;
        long hm = fd(24L * cday, 709L);
        long hd = cday - fd((709L * hm), 24L);
        long hy = 30L * cycle + j - 30L;
        return new int[] {(int) hy, (int) hm, (int) hd};
    }

    /** Division entière arrondie vers -inf. */
    private static long fd(long a, long b) {
        long q = a / b;
        // Java division truncates toward zero, so one is subtracted when signs differ and a
        // remainder exists: fd(-7,2) is -4.
        if ((a % b != 0) && ((a < 0) != (b < 0))) q -= 1;
        return q;
    }

    // ---- jours grégoriens depuis 1970-01-01 ----
    public static long epochDay(int y, int m, int d) {
        long yy = m <= 2 ? y - 1 : y;
        long era = fd(yy, 400L);
        long yoe = yy - 400 * era;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    /**
     * Inverse of epochDay; months come back March-based (mp 0..11), and January and February move
     * into the next year.
     */
    public static int[] ymd(long ez) {
        long z = ez + 719468;
        long era = fd(z, 146097L);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp + (mp < 10 ? 3 : -9);
        if (m <= 2) y += 1;
        return new int[] {(int) y, (int) m, (int) d};
    }

    private static int[] g2hEd(long ez) {
        int[] ymd = ymd(ez);
        return g2h(ymd[0], ymd[1], ymd[2]);
    }

    /**
     * Date Hijri affichée : plage d'un début de mois saisi (ramadan, aïds),
     * sinon algorithme avec ajustement.
     */
    public static int[] hijriFor(int y, int m, int d, int adjust, Map<String, List<String>> overrides) {
        // Each override key holds ISO dates starting a 30-day range; the third field shifts the
        // origin, so an eid_adha date becomes day 10 of month 12 (origin 9 days earlier).
        long ez = epochDay(y, m, d);
        // plage (clé, mois hy, offset index)
        String[][] ranges = {
            {"ramadan_start", "9", "0"},
            {"eid_fitr", "10", "0"},
            {"eid_adha", "12", "9"},
        };
        List<Long> eids = parse(overrides, "eid_fitr");
        for (String[] rg : ranges) {
            for (long start : parse(overrides, rg[0])) {
                long origin = start - Integer.parseInt(rg[2]);
                long idx = ez - origin;
                if (idx < 0 || idx >= 30) continue;
                if (rg[0].equals("ramadan_start")) {
                    boolean shadowed = false;
                    // A Ramadan range ends once an eid_fitr date after its origin has been
                    // reached, leaving later days to the eid_fitr range.
                    for (long e : eids) if (origin < e && e <= ez) { shadowed = true; break; }
                    if (shadowed) continue; // shawwal saisi ⇒ on est en shawwal
                }
                // The year is taken from the tabular date 15 days into the range, away from both
                // month edges.
                return new int[] {g2hEd(origin + 15)[0], Integer.parseInt(rg[1]), (int) idx + 1};
            }
        }
        // No range covers this day: the tabular date is shifted by adjust days.
        return g2hEd(ez + adjust);
    }

    private static List<Long> parse(Map<String, List<String>> overrides, String key) {
        List<Long> out = new ArrayList<>();
        // A null map or key yields an empty list; entries whose first ten characters don't parse
        // as YYYY-MM-DD are dropped silently.
        if (overrides == null || overrides.get(key) == null) return out;
        for (String iso : overrides.get(key)) {
            try {
                out.add(epochDay(Integer.parseInt(iso.substring(0, 4)),
                                 Integer.parseInt(iso.substring(5, 7)),
                                 Integer.parseInt(iso.substring(8, 10))));
            } catch (Exception ignored) {}
        }
        return out;
    }

    // ---- le triplet adhan + iqama (+ jumua/tarawih) ----
    public static Day day(Calc c, int y, int m, int d, Map<String, List<String>> hijriOverrides,
                          String[] manualOverride) {
        String[] base = times(c, y, m, d);
        // Couche « horaires manuels » : une heure saisie remplace le calcul pour
        // cette prière et pour ce jour ; les autres restent calculées. L'ajustement
        // en minutes ne s'applique qu'en l'absence de saisie.
        for (int i = 0; i < 6; i++) {
            // A non-null array needs at least six slots; only 5-character entries replace a
            // time, and a prayer without one still takes c.adjust.
            if (manualOverride != null && manualOverride[i] != null && manualOverride[i].length() == 5) {
                base[i] = manualOverride[i];
            } else if (c.adjust[i] != 0) base[i] = fromMins(mins(base[i]) + c.adjust[i]);
        }
        Day day = new Day();
        day.y = y; day.m = m; day.d = d;
        // Imsak is taken from fajr after overrides and adjustments, c.imsak minutes earlier.
        day.imsak = fromMins(mins(base[0]) - c.imsak);
        long ez = epochDay(y, m, d);
        // 1970-01-01 was a Thursday, so +3 maps epoch day 0 to index 3; double modulo handles
        // negative days.
        day.weekday = (int) (((ez + 3) % 7 + 7) % 7); // lundi=0 … dimanche=6
        day.friday = day.weekday == 4;
        int[] hj = hijriFor(y, m, d, c.hijriAdjust, hijriOverrides);
        day.hy = hj[0]; day.hm = hj[1]; day.hd = hj[2];
        // "on" forces Ramadan and "off" suppresses it; any other value follows Hijri month 9.
        day.ramadan = c.ramadanMode.equals("on") || (!c.ramadanMode.equals("off") && hj[1] == 9);
        // Forced Ramadan outside month 9 gets ramadanDay 0.
        day.ramadanDay = day.ramadan && hj[1] == 9 ? hj[2] : 0;

        for (int i = 0; i < 6; i++) {
            Prayer p = new Prayer();
            p.key = KEYS[i];
            p.adhan = base[i];
            if (i == 1) {
                p.iqama = null; // lever = pas d'iqama
            } else if (i == 2 && day.friday) {
                p.key = "jumuah";
                // Without a 5-character jumuahTime the computed dhuhr is used; iqama always
                // follows after khutba minutes.
                p.adhan = (c.jumuahTime == null || c.jumuahTime.length() != 5) ? base[2] : c.jumuahTime;
                p.iqama = fromMins(mins(p.adhan) + c.khutba);
            } else {
                String fixed = c.iqamaFixed[i];
                // A fixed iqama is used only 1–180 minutes after adhan, compared without midnight
                // wrap: adhan 13:05, fixed 13:30 gives 25 and is used; 12:50 gives -15 and falls
                // back to adhan + iqama[i].
                int rel = (fixed != null && fixed.length() == 5) ? mins(fixed) - mins(base[i]) : 0;
                p.iqama = (fixed != null && fixed.length() == 5 && rel > 0 && rel <= 180)
                        ? fixed : fromMins(mins(base[i]) + c.iqama[i]);
            }
            day.prayers[i] = p;
        }
        if (day.ramadan && c.tarawih >= 0) {
            // Tarawih counts from isha's iqama; a negative tarawih setting disables it.
            day.tarawih = fromMins(mins(day.prayers[5].iqama) + c.tarawih);
        }
        return day;
    }

    // ---- types de données ----
    public static final class Prayer {
        public String key, adhan, iqama;
    }

    public static final class Day {
        public int y, m, d, weekday, hy, hm, hd, ramadanDay;
        public boolean friday, ramadan;
        public String imsak, tarawih;
        /**
         * Filled by day() in KEYS order, with index 1 (sunrise) carrying a null iqama, or index 2
         * keyed "jumuah" on Fridays.
         */
        public Prayer[] prayers = new Prayer[6];

        public String date() {
            return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
        }
    }

    /** Paramètres du calcul (valeurs par défaut). */
    public static final class Calc {
        public double lat = 36.7538, lng = 3.0588, tz = 1.0;
        public double fajrAngle = 18.0, ishaAngle = 17.0;
        public double ishaInterval = 0.0;   // 0 = angle ; sinon minutes après maghrib
        public int asrFactor = 1, imsak = 10;
        public int[] adjust = new int[6];       // manuel, en minutes, ordre KEYS
        /**
         * Minutes after adhan, in KEYS order; the sunrise slot is never read.
         */
        public int[] iqama = {20, 0, 10, 10, 5, 10};
        /**
         * Empty strings fail the 5-character checks, so no fixed iqama is applied.
         */
        public String[] iqamaFixed = {"", "", "", "", "", ""};
        public String jumuahTime = "";
        public int khutba = 30;
        public int hijriAdjust = 0;
        public String ramadanMode = "auto";  // auto | on | off
        public int tarawih = -1;             // iqama d'isha + X min
    }
}
