/*
 * Starts the app under Robolectric, its host here, the way the TV launcher does: the launcher
 * intent opens SplashActivity, a key skips it, and ScreenActivity follows with the splash's extras.
 * The screen is drawn to a PNG (-Dpng, re-saved every few seconds), and the phone RemoteServer
 * keeps answering for -Dseconds. -Dpass sets the imam's password so the phone can log in. Run it
 * with: mvn test -Dtest=Start -Dpng=screen.png -Dseconds=120 -Dpass=1234
 */
package dz.masjidi.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Start {
    @Test public void start() throws Exception {
        String png = System.getProperty("png", "target/screen.png");
        long seconds = Long.getLong("seconds", 0);
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.edit().putString("remote_enabled", "1").commit();
        String pass = System.getProperty("pass", "");
        if (!pass.isEmpty()) p.edit().putString("imam_pass", pass).commit();

        ScreenActivity screen = launch();
        RemoteServer rs = RemoteServer.current;
        System.out.println("remote: " + (rs == null ? "off" : "http://127.0.0.1:" + rs.port + "/?k=" + p.remoteToken()));
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            for (int i = 0; i < 20; i++) {
                Thread.sleep(seconds > 0 ? 100 : 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            save(screen.getWindow().getDecorView(), png);
        } while (System.currentTimeMillis() < end);
        System.out.println("saved " + png);
    }

    /** The TV launcher's intent opens SplashActivity; a key skips it to the ScreenActivity it starts. */
    static ScreenActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ScreenActivity.class, next).setup().get();
    }

    static void save(View v, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
