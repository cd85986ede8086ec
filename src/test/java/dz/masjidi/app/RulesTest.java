/*
 * The rules the jobs rest on: the day's computation, Hijri overrides, iqama rules, the clock guard,
 * the watchdog, the CSV import, text shaping, backups, communes and what the cloud accepts.
 */
package dz.masjidi.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dz.masjidi.core.Engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class runs under Robolectric so that Prefs can be built on an Android application context
 * and its editor's commit() writes synchronously before the next assertion reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit makes a new instance for each test method, so p is built again for every test, and
     * each test that depends on a key writes it first.
     */
    private final Prefs p = new Prefs(RuntimeEnvironment.getApplication());

    /**
     * 2026-12-25 is a Friday, so slot 2 carries the key jumuah with an iqama 30 minutes after its
     * adhan. On Saturday 2026-12-26 the same slot is dhuhr. Slot 1 has no iqama, and imsak falls
     * 10 minutes before slot 0's adhan.
     */
    @Test public void dayKeepsOrderAndAppliesJumuahFixedIqamaManualAndRamadan() {
        Engine.Calc c = new Engine.Calc();
        Engine.Day fri = Engine.day(c, 2026, 12, 25, null, null);
        assertTrue(fri.friday);
        // Compares the neighbouring pairs (0,1) to (4,5), so the six adhan times must rise
        // strictly in minutes.
        for (int i = 1; i < 6; i++)
            assertTrue(Engine.mins(fri.prayers[i - 1].adhan) < Engine.mins(fri.prayers[i].adhan));
        assertEquals("jumuah", fri.prayers[2].key);
        assertEquals(Engine.fromMins(Engine.mins(fri.prayers[2].adhan) + 30), fri.prayers[2].iqama);
        assertNull(fri.prayers[1].iqama);
        assertEquals(Engine.fromMins(Engine.mins(fri.prayers[0].adhan) - 10), fri.imsak);
        // With an interval of 90, Isha is no longer computed from the sun; it becomes Maghrib's
        // adhan + 90.
        c.ishaInterval = 90;
        c.iqamaFixed[3] = Engine.fromMins(Engine.mins(fri.prayers[3].adhan) + 25);
        // A fixed Maghrib iqama 5 minutes before its adhan is not kept; the assertion below
        // expects adhan + 5 instead.
        c.iqamaFixed[4] = Engine.fromMins(Engine.mins(fri.prayers[4].adhan) - 5);
        c.ramadanMode = "on";
        c.tarawih = 20;
        // Moves Fajr 7 minutes later than the default Calc gives for the same day, as checked a
        // few lines down.
        c.adjust[0] = 7;
        Engine.Day d = Engine.day(c, 2026, 12, 26, null, null);
        assertEquals(Engine.fromMins(Engine.mins(d.prayers[4].adhan) + 90), d.prayers[5].adhan);
        assertEquals("dhuhr", d.prayers[2].key);
        assertEquals(c.iqamaFixed[3], d.prayers[3].iqama);                  // within 3 h: kept
        assertEquals(Engine.fromMins(Engine.mins(d.prayers[4].adhan) + 5), d.prayers[4].iqama);
        assertTrue(d.ramadan);
        // Ramadan mode "on" marks the day as Ramadan while ramadanDay stays 0, and tarawih is set
        // 20 minutes after Isha's iqama.
        assertEquals(0, d.ramadanDay);
        assertEquals(Engine.fromMins(Engine.mins(d.prayers[5].iqama) + 20), d.tarawih);
        // Only the non-null entries of a manual array replace computed adhans; null slots keep the
        // computed times, adjustments included.
        String[] manual = {"06:00", null, null, null, null, null};
        Engine.Day m = Engine.day(c, 2026, 12, 26, null, manual);
        assertEquals("06:00", m.prayers[0].adhan);
        assertEquals(Engine.mins(Engine.day(new Engine.Calc(), 2026, 12, 26, null, null).prayers[0].adhan) + 7,
                Engine.mins(d.prayers[0].adhan));
        // An entry for Isha alone leaves Fajr's adjustment in place.
        assertEquals(d.prayers[0].adhan, Engine.day(c, 2026, 12, 26, null, new String[]{null, null, null, null, null, "20:00"}).prayers[0].adhan);
        // epochDay and ymd must be inverses; this round trip checks the same date as the days
        // above.
        assertArrayEquals(new int[]{2026, 12, 26}, Engine.ymd(Engine.epochDay(2026, 12, 26)));
    }

    /**
     * hijriFor returns an array whose [1] is the Hijri month and [2] the day. Taking 2027-02-08 as
     * day 1 of month 9, 2027-03-08 is day 29: 21 days to Feb 28 plus 8 in March. The list "bad",
     * "2027-05-16" shows that an unreadable entry is skipped and a later valid one still counts.
     */
    @Test public void hijriOverridesStartRamadanAndTheEids() {
        Map<String, List<String>> o = new HashMap<>();
        o.put("ramadan_start", Collections.singletonList("2027-02-08"));
        o.put("eid_fitr", Collections.singletonList("2027-03-09"));
        o.put("eid_adha", Arrays.asList("bad", "2027-05-16"));
        assertEquals(9, Engine.hijriFor(2027, 2, 8, 0, o)[1]);
        assertEquals(1, Engine.hijriFor(2027, 2, 8, 0, o)[2]);
        assertEquals(29, Engine.hijriFor(2027, 3, 8, 0, o)[2]);
        int[] fitr = Engine.hijriFor(2027, 3, 9, 0, o);
        assertEquals(10, fitr[1]);
        assertEquals(1, fitr[2]);
        int[] adha = Engine.hijriFor(2027, 5, 16, 0, o);
        assertEquals(12, adha[1]);
        assertEquals(10, adha[2]);
        // A shift of 1 on Aug 1 must equal an unshifted Aug 2 with no overrides at all. So the
        // shift adds days, null overrides are accepted, and the spring overrides leave August
        // alone.
        int[] plain = Engine.hijriFor(2027, 8, 1, 0, o), shifted = Engine.hijriFor(2027, 8, 1, 1, o);
        assertArrayEquals(Engine.hijriFor(2027, 8, 2, 0, null), shifted);
        assertFalse(Arrays.equals(plain, shifted));
    }

    @Test public void iqamaRulesRoundAndTakeTheRamadanOffsetButKeepFixedAndJumuah() {
        // iqama_rules "1" switches the rules on. The Maghrib offset "abc" is unreadable, and the
        // assertions expect Maghrib to come out as adhan + 5 before rounding.
        p.edit().putString("iqama_rules", "1").putString("iqama_round", "15")
                .putString("isha_iqama_ramadan", "3").putString("maghrib_iqama_ramadan", "abc").commit();
        Engine.Calc c = new Engine.Calc();
        c.ramadanMode = "on";
        c.tarawih = 0;
        Engine.Day d = Engine.day(c, 2026, 12, 25, null, null);
        // Jumuah's iqama is taken before apply so the assertion further down can show that apply
        // leaves it untouched.
        String jumuah = d.prayers[2].iqama;
        // A fixed Fajr iqama at adhan + 22 must come back exactly, neither rounded nor offset.
        c.iqamaFixed[0] = Engine.fromMins(Engine.mins(d.prayers[0].adhan) + 22);
        d = Engine.day(c, 2026, 12, 25, null, null);
        IqamaRules.apply(p, c, d);
        assertEquals(c.iqamaFixed[0], d.prayers[0].iqama);
        assertEquals(jumuah, d.prayers[2].iqama);
        int isha = Engine.mins(d.prayers[5].adhan) + 3;
        // (x + 14) / 15 * 15 rounds up to the next quarter hour. For example, an Isha of 20:03 + 3
        // = 1206 minutes gives 1220 / 15 = 81, so 1215 minutes, which is 20:15.
        assertEquals(Engine.fromMins((isha + 14) / 15 * 15), d.prayers[5].iqama);
        int maghrib = Engine.mins(d.prayers[4].adhan) + 5;
        assertEquals(Engine.fromMins((maghrib + 14) / 15 * 15), d.prayers[4].iqama);
        // Because tarawih is 0, tarawih must follow Isha's iqama after rounding, so apply also
        // moves tarawih.
        assertEquals(d.prayers[5].iqama, d.tarawih);
        p.edit().putString("iqama_round", "7").commit();
        // A rounding step of 7 is not accepted, and round gives 0.
        assertEquals(0, IqamaRules.round(p));
    }

    @Test public void clockGuardAcceptsPlausibleClocksAndLiftsImplausibleOnes() {
        // decide returns {offset, flag}, and a flag of 1 marks the time as an estimate. build is
        // the build time, and seen is a last reading 5 days after it.
        long build = 1_800_000_000_000L, seen = build + 5 * ClockRules.DAY, h = 3600_000L;
        assertArrayEquals(new long[]{42, 1}, ClockRules.decide(false, true, seen, 0, 42, true, 0, 0, build));
        // A clock one hour past the last reading is plausible, so no offset is applied and the
        // time is not an estimate.
        assertArrayEquals(new long[]{0, 0}, ClockRules.decide(true, true, seen + h, 2 * h, 0, false, seen, h, build));
        // The system clock jumped back a year: the offset lifts it to the last reading.
        long back = seen - 365 * ClockRules.DAY;
        // The 4th and 8th arguments differ by h, so the clock is lifted to seen + h. For that, the
        // offset must be seen + h − back.
        assertArrayEquals(new long[]{seen + h - back, 0}, ClockRules.decide(true, true, back, 2 * h, 0, false, seen, h, build));
        // A new boot with a clock before the build: an estimate from the last reading.
        assertArrayEquals(new long[]{seen + 60_000 - 1000, 1}, ClockRules.decide(false, false, 1000, 60_000, 0, false, seen, 5, build));
        // The same seen as a backward jump is an estimate too.
        assertArrayEquals(new long[]{seen + 60_000 - 1000, 1}, ClockRules.decide(true, false, 1000, 60_000, 0, false, seen, 5, build));
        // A new boot with a plausible clock drops an offset of more than a day.
        assertArrayEquals(new long[]{0, 0}, ClockRules.decide(false, false, seen + h, 60_000, 2 * ClockRules.DAY, false, seen, 5, build));
        // An offset of 5000 ms, well under a day, survives the new boot unchanged.
        assertArrayEquals(new long[]{5000, 0}, ClockRules.decide(false, false, seen + h, 60_000, 5000, false, seen, 5, build));
    }

    @Test public void watchdogLaunchesOnlyWhenTheScreenIsGone() {
        // The first two flags must both be true to launch, and with "1" the third flag must be
        // false. With "0", the launch depends on the gap between the 5th and 6th values: 500_000
        // is below the 600_000 limit and gives false, and 700_000 reaches it and gives true even
        // with the third flag set.
        assertFalse(Watchdog.shouldLaunch(false, true, false, "", 0, 0, 600_000));
        assertFalse(Watchdog.shouldLaunch(true, false, false, "", 0, 0, 600_000));
        assertTrue(Watchdog.shouldLaunch(true, true, false, "1", 0, 0, 600_000));
        assertFalse(Watchdog.shouldLaunch(true, true, true, "1", 0, 0, 600_000));
        assertFalse(Watchdog.shouldLaunch(true, true, false, "0", 1_000_000, 1_500_000, 600_000));
        assertTrue(Watchdog.shouldLaunch(true, true, true, "0", 1_000_000, 1_700_000, 600_000));
        assertFalse(Watchdog.shouldLaunch(true, true, false, "0", 1_000_000, 900_000, 600_000));   // earlier boot
        assertTrue(Watchdog.shouldLaunch(true, true, false, "", 0, 0, 600_000));
    }

    /**
     * The header is quoted and the columns are split by tabs. Times written as 6.10, 12h40 or
     * 15:20 become HH:MM, and dates in ISO, dd.mm.yyyy or dd/mm/yyyy form are read. The row with
     * 25:00 and the row for 31 February are counted as bad, not dropped silently.
     */
    @Test public void officialReadsTabsQuotesAndDateFormsAndCountsBadRows() throws Exception {
        String csv = "\"التاريخ\"\t\"الفجر\"\t\"الظهر\"\t\"العصر\"\t\"المغرب\"\t\"العشاء\"\n"
                + "2026-01-05\t6.10\t12h40\t15:20\t17:45\t19:05\n"
                + "06.01.2026\t06:11\t12:41\t15:21\t17:46\t19:06\n"
                + "07/01/2026\t06:12\t25:00\t15:22\t17:47\t19:07\n"
                + "31/02/2026\t06:12\t12:42\t15:22\t17:47\t19:07\n";
        Official.Result r = Official.parse(csv.getBytes("UTF-8"));
        assertNull(r.error);
        assertEquals(2, r.ok);
        assertEquals(2, r.bad);
        JSONObject j = new JSONObject(r.json);
        assertEquals("06:10", j.getJSONArray("2026-01-05").getString(0));
        // Each day's array keeps slot 1 empty, and the second time column lands in slot 2.
        assertEquals("", j.getJSONArray("2026-01-05").getString(1));
        assertEquals("12:40", j.getJSONArray("2026-01-05").getString(2));
        assertTrue(j.has("2026-01-06"));
        assertNull(Official.date("1999-01-01"));
        // A comma-separated file that has only a two-column header reports the error "header"
        // instead of a count.
        assertEquals("header", Official.parse("التاريخ,الفجر\n".getBytes("UTF-8")).error);
    }

    @Test public void textShapingTimesMoneyAndDayCounts() {
        // time trims the input and zero-pads the hour. 24:00 is out of range and gives an empty
        // string.
        assertEquals("09:05", Prefs.time(" 9h05 "));
        assertEquals("", Prefs.time("24:00"));
        // The digits are grouped in threes from the right with dots, so 999 needs no separator.
        assertEquals("1.234.567", Extras.money(1234567));
        assertEquals("999", Extras.money(999));
        // In the escaped text the time is wrapped in U+202A … U+202C, and a U+200F mark is added
        // at the end. Text in Latin letters comes back unchanged.
        assertEquals("\u0635\u0644\u0627\u0629 \u202A12:30\u202C\u200F", Extras.bidi("\u0635\u0644\u0627\u0629 12:30"));
        assertEquals("Dhuhr 12:30", Extras.bidi("Dhuhr 12:30"));
        // 2026 is not a leap year, so Feb 27 to Mar 2 is 3 days: Feb 28, Mar 1, Mar 2. An
        // impossible month 13 yields the value 1_000_000.
        assertEquals(3, Checks.daysBetween("2026-02-27", "2026-03-02"));
        assertEquals(1_000_000, Checks.daysBetween("2026-13-01", "2026-03-02"));
    }

    @Test public void backupLeavesSecretsOutAndPartialRestoreTakesOnlyTimes() throws Exception {
        p.edit().putString("masjid_name", "الأول").putString("pin", "1234").putString("fajr_adjust", "2")
                .putString("sync_addr", "x").commit();
        // The export leaves the pin key out, so a restore can never bring a pin back.
        byte[] bk = Backup.export(p, false);
        assertFalse(new String(bk, "UTF-8").contains("\"pin\""));
        p.edit().putString("masjid_name", "الثاني").putString("fajr_adjust", "5").putString("pin", "9999").commit();
        // A partial restore reports one setting. It brings fajr_adjust back to 2 and keeps the
        // newer name.
        assertTrue(Backup.restore(p, bk, false).contains("1 إعداد"));
        assertEquals("2", p.str("fajr_adjust", ""));
        assertEquals("الثاني", p.name());
        p.edit().putString("theme_extra", "y").commit();
        // A full restore brings the name back and clears theme_extra, a key absent from the file.
        // pin and sync_addr keep their current values.
        Backup.restore(p, bk, true);
        assertEquals("الأول", p.name());
        assertEquals("", p.str("theme_extra", ""));
        assertEquals("9999", p.str("pin", ""));
        assertEquals("x", p.str("sync_addr", ""));
        // A file whose app field names another app must throw IllegalArgumentException with that
        // message; reaching the next statement fails the test.
        try { Backup.restore(p, "{\"app\":\"other\",\"prefs\":{}}".getBytes("UTF-8"), true); throw new AssertionError(); }
        catch (IllegalArgumentException e) { assertEquals("ماشي ملف نسخة مسجدي", e.getMessage()); }
    }

    @Test public void communesSortByDistanceAndNewWilayasWinTheirSeats() {
        // The three communes nearest the given point must come back sorted by rising distance, and
        // the first is in wilaya 16.
        List<Communes.C> near = Communes.nearest(RuntimeEnvironment.getApplication(), 36.75, 3.06, 3);
        assertEquals("16", near.get(0).wilaya);
        assertTrue(near.get(0).dist <= near.get(1).dist && near.get(1).dist <= near.get(2).dist);
        Communes.C c = new Communes.C();
        c.wilaya = "28"; c.lat = 35.2167; c.lng = 4.1833;                    // Bou Saada, once M'Sila's
        // The same stored code 28 gives a different wilaya depending on the coordinates, so
        // wilayaFor looks at the position, not only at the stored code.
        assertEquals(68, Communes.wilayaFor(c));
        c.lat = 35.7056; c.lng = 4.5419;                                     // M'Sila itself
        assertEquals(28, Communes.wilayaFor(c));
    }

    @Test public void cloudTakesOnlySafeUrlsKeysAndMessages() throws Exception {
        assertTrue(Cloud.okUrl("https://example.org/x"));
        // Plain http is accepted for a 192.168 address with a port but refused for a public host.
        assertTrue(Cloud.okUrl("http://192.168.1.5:8080"));
        assertFalse(Cloud.okUrl("http://example.org"));
        assertTrue(Cloud.remoteKeyOk("masjid_name"));
        assertFalse(Cloud.remoteKeyOk("imam_pass"));
        assertFalse(Cloud.remoteKeyOk("sync_addr"));
        // Key names are case-sensitive here: "Theme" is refused.
        assertFalse(Cloud.remoteKeyOk("Theme"));
        assertNull(Cloud.msg(new JSONObject("{\"type\":\"dhikr\",\"text\":\"x\"}")));
        char[] big = new char[400];
        Arrays.fill(big, 'a');
        // A lesson of 400 characters is cut to 300, and only the date part of "at" is kept. A
        // message of type dhikr gives null.
        Prefs.Msg m = Cloud.msg(new JSONObject().put("type", "lesson").put("text", new String(big)).put("at", "2026-01-01T10:00"));
        assertEquals(300, m.text.length());
        assertEquals("2026-01-01", m.at);
    }
}
