/*
 * Decides, from plain numbers only, which offset the clock guard should apply, and returns it with
 * an estimate flag. It derives the earliest time that could now be true from the last recorded
 * reading, lg, and calls the system clock plausible when it is no earlier than the build floor and
 * no more than TOL behind lg.
 */
package dz.masjidi.app;

/**
 * قواعد حارس الساعة — دالة نقية بلا Context ولا Prefs.
 */
final class ClockRules {
    static final long DAY = 24 * 3600_000L;
    static final long TOL = 10 * 60_000L;
    /** فرق صغير يتحسب كيف كيف */
    static final long NEAR = 120_000L;

    private ClockRules() {}

    /**
     * @param forced   ساعة السيستم تبدّلت
     * @param sameBoot نفس الإقلاع تاع آخر قراءة
     * @param sys      ساعة السيستم الحالية
     * @param el       الوقت منذ الإقلاع
     * @param off      الفرق الحالي
     * @param est      الفرق الحالي تقديري
     * @param seenSys  آخر وقت شافو (مع الفرق)
     * @param seenEl   الوقت منذ الإقلاع عند seenSys
     * @param build    وقت البناء
     * @return [الفرق الجديد، تقديري 0|1]
     */
    static long[] decide(boolean forced, boolean sameBoot, long sys, long el,
                         long off, boolean est, long seenSys, long seenEl, long build) {
        // With no earlier reading there is nothing to compare against, so the stored offset and
        // flag are kept.
        if (seenSys <= 0) return new long[]{off, est ? 1 : 0};
        long floor = build - DAY;
        // أقل وقت ممكن حسب آخر قراءة
        long lg = sameBoot ? seenSys + Math.max(0, el - seenEl) : seenSys + el;
        boolean logical = sys >= floor && sys >= lg - TOL;

        if (forced) {
            // A changed system clock that looks plausible is accepted with no offset; otherwise
            // the offset lifts the shown time to lg and keeps the current estimate flag, or marks
            // it an estimate after a reboot, where lg is only a lower bound.
            if (logical) return new long[]{0, 0};
            return new long[]{lg - sys, est || !sameBoot ? 1 : 0};
        }
        // A plausible clock ends an estimate.
        if (est && logical) return new long[]{0, 0};

        long corrected = sys + off; // الساعة مع الفرق الحالي

        if (sameBoot) {
            // Example: off 0, sys 1,030,100 and lg 1,030,000 differ by 100 ms, within NEAR, so the
            // offset is kept.
            if (Math.abs(corrected - lg) <= NEAR) return new long[]{off, est ? 1 : 0};
            if (!est && logical && Math.abs(sys - lg) <= NEAR) return new long[]{0, 0};
            return new long[]{lg - sys, est ? 1 : 0};
        }

        // إقلاع جديد
        if (logical) {
            // After a reboot, a plausible clock keeps a known offset only if it is within a DAY
            // and does not put the time more than TOL behind lg; otherwise the raw clock is used.
            if (Math.abs(off) > DAY || corrected < lg - TOL) return new long[]{0, 0};
            return new long[]{off, 0};
        }
        // الساعة ماشي معقولة: فرق تقديري
        return new long[]{lg - sys, 1};
    }
}
