/*
 * Relaunches the screen when it should be showing but is not. schedule sets a repeating alarm that
 * delivers this receiver. The screen side calls front to record whether it is in front, along with
 * a timestamp, in Prefs. onReceive reads that record, the in-memory screenAlive flag and the
 * interactive state, and passes them to shouldLaunch. When that returns true, it starts
 * SplashActivity.
 */
package dz.masjidi.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/** Auto-restart: every 2 min a repeating alarm checks whether the screen should be
 * relaunched, and if so opens SplashActivity. */
public class Watchdog extends BroadcastReceiver {

    /**
     * 2 × 60 × 1000 = 120000 ms between checks.
     */
    static final long EVERY = 2 * 60 * 1000;           // check cadence
    /**
     * As a static field it starts false in each new process, so after a restart it reads as not
     * alive.
     */
    static volatile boolean screenAlive;

    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // ELAPSED_REALTIME is a non-wakeup alarm, so checks happen only while the device is
            // awake; the first one fires one interval from now.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + EVERY, EVERY, pending(c));
        } catch (Throwable ignore) {}
    }

    private static PendingIntent pending(Context c) {
        // The fixed request code 11 with FLAG_UPDATE_CURRENT means repeated schedule calls replace
        // the same alarm.
        return PendingIntent.getBroadcast(c, 11, new Intent(c, Watchdog.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** Records whether the screen is in front, stamped with elapsedRealtime()
     * (monotonic, survives wall-clock jumps). */
    static void front(Context c, boolean isFront) {
        // Both values are stored as strings and parsed back in onReceive.
        new Prefs(c).edit().putString("wd_front", isFront ? "1" : "0")
                .putString("wd_at", String.valueOf(SystemClock.elapsedRealtime())).apply();
    }

    /** Pure decision function. Front ping "1" → launch only if the screen isn't alive;
     * "0" → launch once the screen has been away for at least staleAfterMs;
     * no ping → fall back to the screenAlive flag. */
    static boolean shouldLaunch(boolean enabled, boolean uiInteractive, boolean liveFlag,
                                String front, long pingAt, long nowElapsed, long staleAfterMs) {
        // When the feature is off or the display is off, nothing is ever launched.
        if (!enabled || !uiInteractive) return false;
        if ("1".equals(front)) return !liveFlag;   // in front: launch only if it's not alive
        if ("0".equals(front)) {                   // left the front
            // For example pingAt 1,000,000 and nowElapsed 1,700,000 with a 600,000 ms limit give
            // 700,000 ≥ 600,000, so the screen is launched.
            return pingAt > 0 && nowElapsed >= pingAt                     // reboot guard: ping must be from this boot
                    && (nowElapsed - pingAt) >= staleAfterMs;             // …and away long enough
        }
        return !liveFlag;                          // no ping recorded → trust the flag
    }

    @Override public void onReceive(Context c, Intent i) {
        try {
            Prefs p = new Prefs(c);
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // With no PowerManager, the device is treated as interactive.
            boolean interactive = pm == null || pm.isInteractive();
            long pingAt = 0;
            // A missing or bad stamp parses to 0, which makes the "0" branch never launch.
            try { pingAt = Long.parseLong(p.str("wd_at", "0")); } catch (Exception ignore) {}
            // The default is 10 min, or 600000 ms, once multiplied below.
            long awayMin = 10;   // how long the screen may be away before a relaunch (min)
            try { awayMin = Long.parseLong(p.str("wd_away_min", "10")); } catch (Exception ignore) {}
            if (!shouldLaunch(p.feature("auto_restart"), interactive, screenAlive,
                    p.str("wd_front", ""), pingAt, SystemClock.elapsedRealtime(), awayMin * 60000L)) return;

            // Launch through SplashActivity.
            Intent launch = new Intent(c, SplashActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(launch);
        } catch (Throwable ignore) {}
    }
}
