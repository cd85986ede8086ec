/*
 * Shows a SplashView, then hands off to ScreenActivity when the view reports it is done, after 12
 * s, on a non-Back key or on a finger lift. The launch intent's extras are passed along, and the
 * gone flag makes sure only the first trigger acts.
 */
package dz.masjidi.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Splash screen — full-screen, tap or press a key to skip, auto-dismiss after 12s. */
public class SplashActivity extends Activity {
    private SplashView view;
    /**
     * Several triggers can fire, such as the timer after a tap, and go() must launch the screen
     * only once.
     */
    private boolean gone;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Guard.install(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view = new SplashView(this);
        view.setOnDone(new Runnable() { @Override public void run() { go(); } });
        setContentView(view);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        view.postDelayed(new Runnable() { @Override public void run() { go(); } }, 12_000);
    }

    private void go() {
        if (gone) return; gone = true;
        // Carries the extras on, such as wake and test_time_ms, which ScreenActivity reads.
        startActivity(new Intent(this, ScreenActivity.class).putExtras(getIntent()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Back is consumed without leaving, and every other key skips the splash.
     */
    @Override public boolean onKeyDown(int k, KeyEvent e) { if (k != KeyEvent.KEYCODE_BACK) go(); return true; }
    @Override public boolean onTouchEvent(MotionEvent e) { if (e.getAction() == MotionEvent.ACTION_UP) go(); return true; }
}
