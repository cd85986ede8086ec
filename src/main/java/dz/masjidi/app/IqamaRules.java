/*
 * Rewrites the iqama strings of an Engine.Day in place when the iqama_rules feature is on. Each of
 * slots 0 and 2 to 5 that has an iqama and is not jumuah is checked. A configured fixed iqama
 * falling 1 to 180 minutes after adhan is left as it is. Otherwise the iqama becomes adhan plus
 * the calc offset, or plus the Ramadan override, then rounded up by round(). If any iqama changed
 * during Ramadan, tarawih is recomputed from the new iqama of slot 5.
 */
package dz.masjidi.app;

import dz.masjidi.core.Engine;

/**
 * Optional iqama rules from prefs: fixed iqama times are kept, per-prayer
 * Ramadan offsets replace the usual ones, and the result can be rounded up
 * to a multiple of 5, 10 or 15 minutes. Jumuah iqama is left alone.
 */
final class IqamaRules {
    static final int[] ROUNDS = {0, 5, 10, 15};

    /**
     * Stored values outside ROUNDS, such as 7, mean no rounding.
     */
    static int round(Prefs p) {
        int r = p.num("iqama_round", 0);
        for (int ok : ROUNDS) if (r == ok) return r;
        return 0;   // any other value: no rounding
    }

    /** Rewrite d's iqamas per the active rules. Returns nothing; mutates d. */
    static void apply(Prefs p, Engine.Calc c, Engine.Day d) {
        if (!p.feature("iqama_rules")) return;
        int r = round(p);
        boolean ramadan = d.ramadan;
        boolean changed = false;
        for (int i = 0; i < 6; i++) {
            if (i == 1) continue;                                         // index 1 is never touched
            Engine.Prayer pr = d.prayers[i];
            if (pr.iqama == null || pr.key.equals("jumuah")) continue;
            String fixed = c.iqamaFixed[i];
            // A fixed value must be 5 characters long; one at or before adhan, or over 180 minutes
            // after it, is ignored and the offset is used instead.
            if (fixed != null && fixed.length() == 5) {
                int gap = Engine.mins(fixed) - Engine.mins(pr.adhan);
                if (gap > 0 && gap <= 180) continue;                      // a fixed iqama within 3h of adhan stays
            }
            int off = c.iqama[i];
            if (ramadan) {
                // per-prayer Ramadan offset, used only when set to a number
                String v = p.str(Prefs.PRAYERS[i] + "_iqama_ramadan", "").trim();
                // Only one or two digits are accepted, clamped to 90; blank or other text keeps
                // the calc offset.
                if (v.matches("\\d{1,2}")) off = Prefs.clamp(Integer.parseInt(v), 0, 90);
            }
            int m = Engine.mins(pr.adhan) + off;
            // Example: adhan at 767 minutes plus 10 gives 777; with r = 5, (777+4)/5*5 = 780.
            if (r > 0) m = (m + r - 1) / r * r;                          // round up
            String v = Engine.fromMins(m);
            if (!v.equals(pr.iqama)) { pr.iqama = v; changed = true; }
        }
        // tarawih follows the iqama of prayers[5]
        if (changed && ramadan && c.tarawih >= 0)
            d.tarawih = Engine.fromMins(Engine.mins(d.prayers[5].iqama) + c.tarawih);
    }
}
