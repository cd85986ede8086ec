/*
 * Shows the full-screen prayer display: a ScreenView with a TickerView layered above it, kept on,
 * shown over the lock screen, and with the system bars hidden. Work runs from a main-thread
 * Handler. syncTick pulls from a sync master every 60 s in follow mode, and cloudTick runs
 * Cloud.tick and re-posts itself. Both use worker threads, and each calls screen.reload on the UI
 * thread when new data arrives. syncRemote starts or stops the RemoteServer from the settings. A
 * sleep hook powers the TV down until the next wake time. onDestroy sets stopped so a finishing
 * cloud worker won't schedule again, then drops the pending ticks.
 */
package dz.masjidi.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

/** The full-screen prayer display + ticker + hidden settings gear. */
public class ScreenActivity extends Activity {
    private ScreenView screen;
    private Sounds sounds;
    private RemoteServer remote;
    /**
     * Set on the main thread and cleared on the worker thread, so it is volatile. While true, a
     * new pull is skipped rather than overlapped.
     */
    private volatile boolean syncBusy;
    /**
     * Works like syncBusy for Cloud.tick. It is cleared on both the success and the failure path.
     */
    private volatile boolean cloudBusy;
    /**
     * Read by the cloud worker after Cloud.tick returns, which may be after onDestroy.
     */
    private volatile boolean stopped;
    /**
     * True from the moment the sleep hook hands the TV to TvPower until the next wake. This stops
     * sleepUntil from running again on every sleep callback, and it lets a wake call wakeUp only
     * when the TV was actually powered down.
     */
    private boolean tvOff;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Guard.install(this);
        Watchdog.screenAlive = true;
        Watchdog.schedule(this);

        /* Correct the clock and time zone before the first paint. */
        Clock.check(new Prefs(this), false);
        Clock.applyTimeZone(new Prefs(this));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A launch with wake=true, for example from SplashActivity passing its extras along, turns
        // the display and the TV back on at once.
        if (getIntent().getBooleanExtra("wake", false)) wakeUp();

        screen = new ScreenView(this);
        screen.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        sounds = new Sounds(this);
        screen.sounds = sounds;
        /* A test time is only honoured when dev_test is enabled. */
        long test = getIntent().getLongExtra("test_time_ms", 0);
        // testOffset shifts the display clock. For example, a test_time_ms one hour ahead of now
        // gives an offset of 3,600,000 ms. The pref must equal exactly "1".
        if (test > 0 && "1".equals(new Prefs(this).str("dev_test", ""))) {
            screen.testOffset = test - System.currentTimeMillis();
        }

        TickerView ticker = new TickerView(this, screen);
        ticker.setFocusable(false);   /* no focusable views: keys reach the activity's onKeyDown */
        FrameLayout root = new FrameLayout(this);
        // The ticker is added second, so it draws above the screen.
        root.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(ticker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        screen.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { openSettings(); return true; }
        });
        setContentView(root);
        hideBars();
        /* Show the gear briefly at open so the settings stay findable. */
        screen.showGear();

        /* Server mode follows the settings; RemoteServer can ask us to re-check it. */
        RemoteServer.sync = new Runnable() { @Override public void run() { syncRemote(); } };
        // Runs once now so the server matches the settings at launch.
        syncRemote();

        /* Track manual time corrections AND timezone changes for as long as the screen lives. */
        IntentFilter tf = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        tf.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Unregistered in onDestroy.
        registerReceiver(timeChanged, tf);

        /* When the screen goes to sleep, power the TV down until the next wake time;
           when it wakes, bring the TV back on. */
        screen.sleepHook = new ScreenView.SleepHook() {
            @Override public void onSleep(boolean asleep, long dataAt) {
                // On waking, wakeUp runs only if this hook had powered the TV down, and tvOff is
                // then reset.
                if (!asleep) { if (tvOff) wakeUp(); tvOff = false; return; }
                if (tvOff || !screen.prefs.feature("tv_power")) return;
                tvOff = true;
                long wakeAt = screen.wakeAt(dataAt);
                // dataAt minus the phone time is the skew between the display's clock and the
                // phone clock, and subtracting it converts wakeAt. Example: data 10 minutes ahead
                // of the phone and a 05:00 wakeAt give 04:50 on the phone clock.
                long wall = wakeAt - (dataAt - System.currentTimeMillis());  /* target → phone clock */
                /* Keep the screen on only if TvPower could not schedule the sleep. */
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                // If sleepUntil returns false, the flag cleared just above is restored so the
                // screen stays on.
                if (!TvPower.sleepUntil(ScreenActivity.this, wall)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };

        /* Sync the follower and run the cloud tick, off the main thread. */
        handler.post(syncTick);
        askOverlayOnce();
        // The first cloud run starts 3 s after launch. syncTick started immediately.
        handler.postDelayed(cloudTick, 3000);
    }

    /* The cloud tick: runs off the main thread and re-posts itself after Cloud.nextPoll.
       Re-checked every 15s while cloud is off, not linked, or in follow mode. */
    private final Runnable cloudTick = new Runnable() {
        @Override public void run() {
            Prefs p = new Prefs(ScreenActivity.this);
            // Follow mode excludes cloud polling, so a following screen only takes data from its
            // master.
            boolean ready = !cloudBusy && p.feature("cloud") && Cloud.linked(p) && !p.feature("sync_follow");
            if (ready) {
                cloudBusy = true;
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            if (Cloud.tick(p, false)) runOnUiThread(new Runnable() {
                                @Override public void run() { screen.reload(); }
                            });
                        } catch (Throwable t) {
                            /* Reset state so the next run isn't dropped as busy. */
                            cloudBusy = false;
                            // A busy or not-ready pass may have queued a 15 s copy, so it is
                            // removed here to leave a single chain. Handler calls are allowed from
                            // this worker thread.
                            handler.removeCallbacks(cloudTick);
                            if (!stopped) handler.postDelayed(cloudTick, Cloud.nextPoll);
                            return;
                        }
                        cloudBusy = false;
                        handler.removeCallbacks(cloudTick);  /* drop any pending copy before re-posting */
                        if (stopped) return;
                        handler.postDelayed(cloudTick, Cloud.nextPoll);
                    }
                }, "masjidi-cloud").start();
            } else {
                // Covers every not-ready case, including a cloud call still in flight.
                handler.postDelayed(this, 15000);
            }
        }
    };

    /** On Android 10+ asks once for the draw-over-other-apps permission, so the screen can
        come back on its own after a power cut. */
    private void askOverlayOnce() {
        // Below API 29, or when the permission is already granted, nothing is asked.
        if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(this)) return;
        Prefs p = new Prefs(this);
        if ("1".equals(p.str("overlay_asked", ""))) return;
        // The flag is stored before the launch, so a failed or dismissed request is never
        // repeated.
        p.edit().putString("overlay_asked", "1").apply();
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "اسمحو لـ «مسجدي» بالعرض فوق التطبيقات — باش الشاشة تتحل وحدها بعد انقطاع الضو",
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    /**
     * A later wake intent on the running screen also clears tvOff, so the next sleep can power the
     * TV down again.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if (i.getBooleanExtra("wake", false)) { wakeUp(); tvOff = false; } }

    private void wakeUp() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        TvPower.wake(ScreenActivity.this);
    }

    private void syncRemote() {
        Prefs p = new Prefs(this);
        /* The server is needed for the remote control AND for acting as the sync master. */
        boolean want = p.feature("remote_enabled") || p.feature("sync_master");
        // Creates at most one server. RemoteServer.current points to the live instance.
        if (want && remote == null) {
            remote = new RemoteServer(this, new Runnable() { @Override public void run() { screen.reload(); } });
            remote.start();
            RemoteServer.current = remote;
        } else if (!want && remote != null) {
            remote.stop();
            // The static is cleared only if it still refers to this server, not to one another
            // screen installed.
            if (RemoteServer.current == remote) RemoteServer.current = null;
            remote = null;
        }
    }

    /**
     * Built while the activity is being constructed on the main thread, so every posted tick runs
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable syncTick = new Runnable() {
        @Override public void run() {
            Prefs p = new Prefs(ScreenActivity.this);
            // The 60 s reschedule below happens whether or not a pull was started.
            if (p.feature("sync_follow") && !syncBusy) {
                syncBusy = true;
                new Thread(new Runnable() { @Override public void run() {
                    try { if (SyncClient.pull(p)) runOnUiThread(new Runnable() {
                        @Override public void run() { screen.reload(); } }); } catch (Throwable ignored) {}
                    // The catch swallows every failure, so this line always runs and the next tick
                    // can pull again.
                    syncBusy = false;
                } }, "masjidi-sync").start();
            }
            handler.postDelayed(this, 60000);
        }
    };

    private void hideBars() {
        // Immersive sticky mode lets swiped-in bars hide again. onWindowFocusChanged reapplies the
        // flags whenever focus returns.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hideBars(); }

    /** re-read when the wall clock is corrected, or when the zone itself changes. */
    private final BroadcastReceiver timeChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            Prefs p = new Prefs(ScreenActivity.this);
            // Only a manual clock change goes to Clock.systemChanged. Both actions re-apply the
            // zone.
            if (Intent.ACTION_TIME_CHANGED.equals(i.getAction())) Clock.systemChanged(p);
            Clock.applyTimeZone(p);
            screen.reload();      /* redraw against the corrected wall clock right now */
        }
    };

    void openSettings() { startActivity(new Intent(this, SettingsActivity.class)); }

    /** Menu, OK/Enter, Settings and S open Settings; any other key shows the gear,
        and Back is swallowed. */
    @Override public boolean onKeyDown(int k, KeyEvent e) {
        if (k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_DPAD_CENTER
                || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER
                || k == KeyEvent.KEYCODE_SETTINGS || k == KeyEvent.KEYCODE_S) { openSettings(); return true; }
        // Any other key makes the gear visible so the settings can be found.
        screen.showGear();
        if (k == KeyEvent.KEYCODE_BACK) return true;   /* kiosk: never let the remote close the screen */
        return super.onKeyDown(k, e);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        int a = e.getAction();
        if (a == MotionEvent.ACTION_UP) {
            /* A tap on the visible gear (top centre) opens Settings. */
            long now = System.currentTimeMillis();
            // The gear area is the top 14% of the height and the middle half of the width. On a
            // 1920×1080 view that is y below 151.2 and x between 480 and 1440.
            if (now < screen.gearUntil && screen.prefs.feature("gear_hint")
                    && e.getY() < screen.getHeight() * 0.14f
                    && Math.abs(e.getX() - screen.getWidth() / 2f) < screen.getWidth() * 0.25f) {
                openSettings();
                return true;
            }
            // Other releases show the gear and still pass the event on, so long-click keeps
            // working.
            screen.showGear();
        }
        return super.dispatchTouchEvent(e);
    }

    @Override protected void onResume() {
        // Re-reads the settings on return, for example from SettingsActivity: the zone, the data
        // and whether the server should run.
        super.onResume(); Watchdog.front(this, true); Clock.applyTimeZone(new Prefs(this)); screen.reload(); syncRemote();
    }
    @Override protected void onPause() { Watchdog.front(this, false); super.onPause(); }

    @Override protected void onDestroy() {
        Watchdog.screenAlive = false;
        sounds.release();
        if (remote != null) remote.stop();
        if (RemoteServer.current == remote) RemoteServer.current = null;
        RemoteServer.sync = null;
        // Set before the callbacks are removed, so a cloud worker that finishes later also stops
        // re-posting.
        stopped = true;                  /* a finishing cloud call sees this and stops re-posting */
        handler.removeCallbacks(syncTick);
        handler.removeCallbacks(cloudTick);
        // Wrapped in a try so an unregister failure can't stop super.onDestroy from running.
        try { unregisterReceiver(timeChanged); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
