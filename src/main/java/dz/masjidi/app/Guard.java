/*
 * Installed as the default uncaught-exception handler, it wraps whichever handler was there
 * before. When the auto_restart feature is on, each crash adds its timestamp to a comma-separated
 * list in the "guard" prefs, which keeps only entries from the last ten minutes, and the error
 * text is stored as well. An alarm then reopens SplashActivity in a fresh task, with a longer
 * delay after repeated crashes. The process is killed at the end so the alarm starts a new one.
 */
package dz.masjidi.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

/**
 * Restarts the app after an uncaught exception: records the crash and schedules
 * the splash screen again, waiting longer after three crashes in ten minutes.
 */
final class Guard implements Thread.UncaughtExceptionHandler {
    private final Context app;
    private final Thread.UncaughtExceptionHandler prev;

    private Guard(Context c, Thread.UncaughtExceptionHandler prev) { app = c; this.prev = prev; }

    static void install(Context c) {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof Guard) return;           // once is enough
        // The application context is kept so the static handler holds no activity.
        Thread.setDefaultUncaughtExceptionHandler(new Guard(c.getApplicationContext(), prev));
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        // With the feature off, handling is left entirely to the previous handler, or to nothing
        // if there was none.
        if (!new Prefs(app).feature("auto_restart")) {
            if (prev != null) prev.uncaughtException(t, e);
            return;
        }
        try {
            SharedPreferences s = app.getSharedPreferences("guard", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            StringBuilder crashes = new StringBuilder();
            int recent = 0;
            // Splitting an empty string yields one empty entry, which fails to parse and is
            // skipped; only stamps under ten minutes old are kept and counted.
            for (String c : s.getString("crashes", "").split(",")) {
                try {
                    long ms = Long.parseLong(c);
                    if (now - ms < 10 * 60000L) { recent++; crashes.append(ms).append(','); }
                } catch (Exception ignored) {}
            }
            crashes.append(now);
            // commit rather than apply, because the process is killed moments later.
            s.edit().putString("crashes", crashes.toString()).putString("last_error", String.valueOf(e)).commit();

            // Three or more crashes in ten minutes: restart after five minutes instead of three seconds.
            Intent i = new Intent(app, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // CANCEL_CURRENT replaces any restart still pending from an earlier crash;
            // FLAG_IMMUTABLE exists only from API 23.
            int f = PendingIntent.FLAG_CANCEL_CURRENT |
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pi = PendingIntent.getActivity(app, 7, i, f);
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // recent counts earlier crashes only: with three stamps already in the window, this
            // crash waits 300000 ms; otherwise it waits 3000 ms.
            long delay = recent < 3 ? 3000L : 300000L;
            // ELAPSED_REALTIME does not wake the device, so the restart may wait until the device
            // is awake.
            if (am != null)
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pi);
        } catch (Throwable ignored) {}
        // Other previous handlers still run, but one from com.android.internal is skipped; either
        // way the process ends below.
        if (prev != null && !prev.getClass().getName().contains("com.android.internal"))
            prev.uncaughtException(t, e);
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
