/*
 * Keeps a correction offset that is added to the system clock, so the screen shows a plausible
 * time after the clock runs backwards, is changed by hand, or restarts after a power cut. Its
 * state lives in clock_* preferences: the offset, whether it is an estimate, and the last time
 * seen with its elapsed realtime and boot count. tick runs each cycle and calls check when time
 * jumps backwards; check and systemChanged hand the decision to ClockRules.decide, while
 * fromServer sets a known offset. With the clock_guard feature off, every entry point returns
 * early and offset reads as 0.
 */
package dz.masjidi.app;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

/**
 * ━━━ حارس الساعة ━━━
 * يحفظ فرق (offset) على ساعة الجهاز ويصلّحو كي الساعة ترجع للور ولا تتبدّل،
 * ولا كي يجي وقت من السيرفر. القرار في ClockRules.
 */
final class Clock {
    static final long TOL = 10 * 60_000L;          // تفاوت مقبول (10 دقايق)
    static final long DAY = 24 * 3600_000L;        // يوم بالميلي ثانية

    private Clock() {}

    static long offset(Prefs pr) {
        if (!pr.feature("clock_guard")) return 0;
        // A missing or unparseable stored value counts as 0 through num.
        return num(pr, "clock_offset");
    }
    static long now(Prefs pr) { return System.currentTimeMillis() + offset(pr); }
    private static long num(Prefs pr, String k) {
        try { return Long.parseLong(pr.str(k, "0")); } catch (Exception e) { return 0; }
    }

    /** عدد الإقلاعات (API 24+)، 0 كي ما يتعرفش. */
    static long bootCount(Context c) {
        // BOOT_COUNT only exists from API 24; returning 0 marks the count as unknown, which makes
        // check fall back to elapsed realtime to judge the boot.
        if (Build.VERSION.SDK_INT < 24) return 0;
        try { return Settings.Global.getInt(c.getContentResolver(),
                Settings.Global.BOOT_COUNT, 0); }
        catch (Throwable t) { return 0; }
    }

    private static void save(Prefs pr, long off, boolean est, long seenMs, long elapsed) {
        // Every save clears clock_back and records the seen time, elapsed realtime and boot count,
        // so the next check measures from this moment.
        pr.edit().putString("clock_offset", String.valueOf(off)).putString("clock_est", est ? "1" : "0")
                .putString("clock_back", "0").putString("clock_seen", String.valueOf(seenMs))
                .putString("clock_seen_el", String.valueOf(elapsed))
                .putString("clock_boot", String.valueOf(bootCount(pr.ctx))).commit();
    }

    /** يحط فرق معروف (ماشي تقديري). */
    static void setOffset(Prefs pr, long newOff) {
        // The seen time is stored already corrected by the new offset, the same way tick and check
        // record it.
        save(pr, newOff, false, System.currentTimeMillis() + newOff, SystemClock.elapsedRealtime());
    }

    /** يعاود يقرر الفرق حسب ClockRules ويحفظو. */
    static void check(Prefs pr, boolean sysChanged) {
        if (!pr.feature("clock_guard")) return;
        long sys = System.currentTimeMillis();
        long el = SystemClock.elapsedRealtime();
        long seenEl = num(pr, "clock_seen_el");
        long boot = bootCount(pr.ctx);
        long savedBoot = num(pr, "clock_boot");
        // نفس الإقلاع: بعدد الإقلاعات كي يكون، وإلا بالوقت منذ الإقلاع
        boolean sameBoot = (boot > 0 && savedBoot > 0) ? boot == savedBoot
                : (seenEl > 0 && el >= seenEl);
        // The last argument is the build timestamp that ClockRules uses as its floor: a system
        // time more than a DAY before it is treated as implausible.
        long[] r = ClockRules.decide(sysChanged, sameBoot, sys, el, num(pr, "clock_offset"),
                "1".equals(pr.str("clock_est", "0")), num(pr, "clock_seen"), seenEl, Content.BUILD_MS);
        long off = r[0];
        // r[1] == 1 stores the offset as an estimate, and the seen time saved is the corrected
        // clock, sys plus the new offset.
        save(pr, off, r[1] == 1, sys + off, el);
    }

    /** يفرض المنطقة الزمنية المحسوبة (GMT±hh:mm) كي الجهاز على منطقة أخرى ولا فيها توقيت صيفي. */
    static void applyTimeZone(Prefs pr) {
        if (!pr.feature("force_tz")) return;
        // Example: tz 1.0 gives 60 minutes and GMT+01:00; tz −3.5 gives −210 and GMT-03:30.
        int min = (int) Math.round(pr.calc().tz * 60);
        String id = String.format(Locale.US, "GMT%s%02d:%02d", min < 0 ? "-" : "+",
                Math.abs(min) / 60, Math.abs(min) % 60);
        TimeZone want = TimeZone.getTimeZone(id);
        // The default is replaced only when the raw offset differs or the current zone observes
        // daylight saving, so a zone that is already correct and fixed is not reset on every call.
        if (TimeZone.getDefault().getRawOffset() != want.getRawOffset()
                || TimeZone.getDefault().useDaylightTime())
            TimeZone.setDefault(want);
    }

    /** كل دورة: كي الساعة رجعت للور بأكثر من TOL يعاود يقرر، وإلا يحدّث آخر وقت شافو كل دقيقة. */
    static void tick(Prefs pr, long now) {
        if (!pr.feature("clock_guard")) return;
        long seen = num(pr, "clock_seen");
        if (seen > 0 && now < seen - TOL) { check(pr, true); return; } // رجعة في الزمن
        // Writes at most once a minute and uses apply instead of commit, so each cycle avoids a
        // blocking write; while seen is still 0 the first tick always writes.
        if (now - seen >= 60_000L)
            pr.edit().putString("clock_seen", String.valueOf(now))
                     .putString("clock_seen_el", String.valueOf(SystemClock.elapsedRealtime()))
                     .putString("clock_boot", String.valueOf(bootCount(pr.ctx))).apply();
    }

    /** ساعة السيستم تبدّلت. */
    static void systemChanged(Prefs pr) { check(pr, true); }

    /** وقت من السيرفر: يصلّح الفرق كي يبعد بأكثر من دقيقة ولا كي الساعة تقديرية. */
    static void fromServer(Prefs pr, long srvNow) {
        if (srvNow <= 0 || !pr.feature("clock_guard")) return;
        // Server times below this fixed bound, one DAY before the build value that check passes to
        // ClockRules, are ignored.
        if (srvNow < Content.BUILD_MS - DAY) return;
        long diff = srvNow - now(pr);
        // An estimated offset is replaced even when the server agrees within a minute, because
        // setOffset saves the offset as known and clears the estimate flag.
        if (Math.abs(diff) > 60_000L || "1".equals(pr.str("clock_est", "0")))
            setOffset(pr, srvNow - System.currentTimeMillis());
    }

    /** مشكل في الساعة؟ null معناها لاباس. */
    static String problem(Prefs pr, long now) {
        if (!pr.feature("clock_guard")) return null;
        // Same fixed bound as fromServer: a corrected time below it is reported as an outdated
        // device date.
        if (now < Content.BUILD_MS - DAY) return "التاريخ تاع الجهاز قديم";
        if ("1".equals(pr.str("clock_est", "0"))) return "الساعة تقديرية بعد انقطاع الضو";
        return null;
    }
}
