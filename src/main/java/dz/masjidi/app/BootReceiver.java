/*
 * On any broadcast it receives, it re-arms the Watchdog schedule and then launches SplashActivity;
 * NEW_TASK is required because a receiver's Context is not an Activity.
 */
package dz.masjidi.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * بعد الإقلاع: يبرمج الـ Watchdog ويفتح SplashActivity بـ NEW_TASK.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Watchdog.schedule(c);
        Intent s = new Intent(c, SplashActivity.class);
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(s);
    }
}
