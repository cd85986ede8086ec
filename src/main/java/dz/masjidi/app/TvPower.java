/*
 * Puts a TV panel to sleep at night and wakes it again using device-admin rights and alarms.
 * request opens the system prompt to enable the Admin receiver, and granted checks whether that
 * worked. sleepUntil works only with admin rights: it schedules an alarm that brings
 * ScreenActivity back with a "wake" extra, then locks the screen. alarm picks the strongest alarm
 * type the API level and permissions allow. wake briefly lights the panel, and release gives up
 * the admin rights.
 */
package dz.masjidi.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

/** TV extras: device-admin screen-off at night, self-wake alarms. */
final class TvPower {
    private TvPower() {}

    static ComponentName admin(Context c) { return new ComponentName(c, Admin.class); }

    static boolean granted(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin(c));
    }

    static boolean request(Activity a) {
        try {
            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(a));
            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "مسجدي يطفي الشاشة في وقت النوم ويشعلها قبل الفجر. ما ياخذ حتى صلاحية أخرى.");
            a.startActivity(i);
            // True means only that the prompt was opened, not that the user granted admin.
            return true;
        } catch (Exception e) { return false; }
    }

    static void release(Context c) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null && dpm.isAdminActive(admin(c))) dpm.removeActiveAdmin(admin(c));
        } catch (Exception ignore) {}
    }

    /** Alarm to re-open the activity, then turn the panel off. Only if admin granted. */
    static boolean sleepUntil(Context c, long whenMs) {
        if (!granted(c)) return false;
        try {
            Intent wake = new Intent(c, ScreenActivity.class);
            wake.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            wake.putExtra("wake", true);
            // The fixed request code 21 means every call reuses one PendingIntent, so a new alarm
            // replaces the earlier wake time.
            PendingIntent pi = PendingIntent.getActivity(c, 21, wake,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            // The alarm is set before lockNow so the wake is scheduled before the panel turns off.
            alarm((AlarmManager) c.getSystemService(Context.ALARM_SERVICE), whenMs, pi);
            ((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            return true;
        } catch (Exception e) { return false; }
    }

    static void alarm(AlarmManager am, long when, PendingIntent pi) {
        // On API 31+ without exact-alarm permission, the code falls back to an inexact alarm.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);   // inexact fallback
        } else if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /** Turn the panel on with a short wake lock that is released after 15 s. */
    static void wake(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // A timed acquire releases the wake lock on its own after 15 s.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "masjidi:wake").acquire(15_000);
        } catch (Exception ignore) {}
    }

    /**
     * This empty receiver exists to be named as the device-admin component.
     */
    public static class Admin extends DeviceAdminReceiver {}
}
