/*
 * Drives every audio cue from ScreenView's event list on each tick. For each prayer event, the
 * adhan, the pre-adhan beep, the iqama and the iqama reminder each fire once inside a 20-second
 * window, and a dated key in the played set stops them from repeating. quranTick runs first on
 * each tick: it loops a Quran track before Fajr or Jumu'ah, fades it out, and stops it before the
 * adhan. An urgent notice rings once when it first shows. Custom files play through held
 * MediaPlayers so a later sound can stop them. Asset beeps play fire-and-forget and release
 * themselves on completion.
 */
package dz.masjidi.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Plays the adhan and the Quran from custom audio files when configured, otherwise
 * short beeps from the assets. All wrapped so a decode failure can never take down
 * the screen.
 *
 * Fires: adhan at adhan time, iqama at iqama time, "pre" warning N minutes before
 * adhan. Deduped by day+prayer+kind, and stale keys are dropped.
 */
final class Sounds {
    /**
     * Keys look like "<day date>-<prayer>-<kind>". Pruning reads the first 10 characters as a
     * yyyy-MM-dd date.
     */
    private final Set<String> played = new HashSet<>();
    private final Context ctx;

    /* The adhan player is held so it can be stopped before another sound starts. */
    private MediaPlayer adhan;
    /* The Quran player is held like the adhan so it stops cleanly before the call. */
    private MediaPlayer quran;
    /**
     * The day date plus prayer key of the Quran session now playing. Empty when none is playing.
     */
    private String quranId = "";
    /** The urgent_id of the notice that has already rung. */
    private String urgentRung = "";

    Sounds(Context c) { ctx = c; }

    void tick(ScreenView sv, long now, ScreenView.Phase ph) {
        Prefs p = sv.prefs;
        quranTick(sv, now);
        // An urgent notice rings once when it first shows, not again while it stays up.
        String urgentId = p.str("urgent_id", "");
        if (p.urgent(Clock.now(p)) != null && !urgentId.equals(urgentRung)) { urgentRung = urgentId; ping(p); }
        for (ScreenView.Ev e : sv.events) {
            if (e.key.equals("sunrise")) continue;
            // Example: preAdhan 10 puts preAt 600,000 ms before the adhan.
            long preAt = e.adhan - p.preAdhan() * 60_000L;
            // Outside the span from the pre-adhan beep to the end of the iqama's 20 s window: not
            // due yet, or too old to still matter, so an old event can't fire again.
            if (now < preAt - 1000 || now > Math.max(e.adhan, e.iqama) + 20_000) continue;
            String base = e.day.date() + "-" + e.key;

            /* Adhan. The custom file plays whether or not the optional beeps are enabled. */
            if (now >= e.adhan && now < e.adhan + 20_000 && played.add(base + "-adhan")) {
                File f = null;
                if (p.adhanAudio()) {
                    /* Optional distinct Fajr call, otherwise the normal adhan for every prayer. */
                    String which = "adhan";
                    if (e.key.equals("fajr") && p.audio("adhan_fajr") != null) which = "adhan_fajr";
                    f = p.audio(which);
                }
                // Any held adhan is stopped first, so only one custom call plays. Without a file
                // the call falls back to a beep, and only when alert sounds are on.
                if (f != null) { stopAdhan(); adhan = playFile(f, p.volume(), false); }
                else if (p.alertSound()) playAsset("sounds/beep.wav", p.volume());
            }

            /* The two beeps stay behind the alert_sound setting. */
            if (!p.alertSound()) continue;

            // Pre-adhan warning, preAdhan() minutes before the call.
            if (p.preAdhan() > 0 && now >= preAt && now < preAt + 20_000
                    && played.add(base + "-pre")) {
                playAsset("sounds/beep.wav", p.volume());
            }

            // Iqama — only when it comes after the adhan.
            if (e.iqama > e.adhan && now >= e.iqama && now < e.iqama + 20_000
                    && played.add(base + "-iqama")) {
                stopAdhan();                 /* iqama mustn't talk over a call to prayer */
                playAsset("sounds/iqama.wav", p.volume());
            }
        }

        /* Iqama reminder: one beep iqama_beep_seconds (15–300, default 60) before the iqama,
           only for prayers whose iqama is further than that after the adhan. */
        if (p.feature("iqama_beep")) {
            // Example: a stored value of 10 is raised to 15, giving a 15,000 ms lead. 500 is
            // capped to 300,000 ms.
            long win = Prefs.clamp(p.num("iqama_beep_seconds", 60), 15, 300) * 1000L;
            for (ScreenView.Ev e : sv.events) {
                // With the default 60 s, a prayer qualifies only if its iqama is more than a
                // minute after its adhan.
                if (e.key.equals("sunrise") || !(e.iqama > e.adhan + win)) continue;
                long at = e.iqama - win;
                if (now >= at && now < at + 20_000 && played.add(e.day.date() + "-" + e.key + "-iqbeep"))
                    playAsset("sounds/beep.wav", p.volume());
            }
        }

        // Pruning starts only above 60 keys. cut is yesterday's date, so keys dated yesterday or
        // today stay, and older or shorter keys are removed.
        if (played.size() > 60) {                       // drop anything older than yesterday
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(now - 24 * 3_600_000L);
            String cut = String.format(Locale.US, "%04d-%02d-%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            Iterator<String> it = played.iterator();
            while (it.hasNext()) { String k = it.next(); if (k.length() < 10 || k.substring(0, 10).compareTo(cut) < 0) it.remove(); }
        }
    }

    /** Loops the Quran track for the configured minutes before Fajr and Jumu'ah, and stops
        it just before the adhan. The volume fades out over the last 20 s. Off when no
        track is provisioned. */
    private void quranTick(ScreenView sv, long now) {
        Prefs p = sv.prefs;
        File track = p.audio("quran");
        String due = ""; long adhanAt = 0;
        // The first event whose lead window contains now decides the session. Events with no lead
        // are skipped.
        if (track != null) for (ScreenView.Ev e : sv.events) {
            int lead = e.key.equals("fajr") ? p.quranFajr()
                     : e.key.equals("jumuah") ? p.quranJumuah() : 0;
            if (lead <= 0) continue;
            long start = e.adhan - lead * 60_000L;
            // The window closes 1 s before the adhan, so the track is stopped before the adhan cue
            // can start.
            if (now >= start && now < e.adhan - 1000) { due = e.day.date() + e.key; adhanAt = e.adhan; break; }
        }
        if (due.isEmpty()) { stopQuran(); return; }
        // A new session replaces the player. The same session keeps it running across ticks.
        if (!due.equals(quranId)) { stopQuran(); quranId = due; quran = playFile(track, p.volume(), true); }
        if (quran != null) {
            float base = Math.max(0f, Math.min(1f, p.volume() / 100f));
            // Example: 10 s before the adhan the ramp is 0.5, so volume 80 plays at 0.4. More than
            // 20 s out, the ramp is capped at 1.
            float ramp = Math.min(1f, (adhanAt - now) / 20_000f);   /* 1→0 over the last 20 s */
            try { quran.setVolume(base * ramp, base * ramp); } catch (Exception ignored) {}
        }
    }

    private void stopQuran() {
        // Both the stop and the release run even when stop throws.
        if (quran != null) { try { quran.stop(); } catch (Exception ignored) {} quran.release(); quran = null; }
        quranId = "";
    }

    private void stopAdhan() {
        if (adhan != null) { try { adhan.stop(); } catch (Exception ignored) {} adhan.release(); adhan = null; }
    }

    /**
     * Only the held Quran and adhan players are stopped. Asset players release themselves.
     */
    void release() { stopQuran(); stopAdhan(); }    /* ScreenActivity.onDestroy — no foreground audio leaks */

    /** Plays the iqama sound once at the current volume. */
    void ping(Prefs p) { playAsset("sounds/iqama.wav", p.volume()); }

    /** Plays a custom audio file. Holds the player so it can be stopped; returns null
        if it won't play. */
    private MediaPlayer playFile(File f, int volume, boolean loop) {
        MediaPlayer mp = null; FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            mp = new MediaPlayer();
            mp.setDataSource(in.getFD());
            // The 0–100 volume is mapped to a 0–1 gain and clamped: 50 gives 0.5, 150 gives 1.0.
            float g = Math.max(0f, Math.min(1f, volume / 100f)); mp.setVolume(g, g);
            mp.setLooping(loop);
            // A player whose prepare or start fails is released in the catch, and null is
            // returned.
            mp.prepare(); mp.start();
            return mp;
        } catch (Exception e) { if (mp != null) mp.release(); return null; }
        finally { if (in != null) { try { in.close(); } catch (Exception ignored) {} } }
    }

    /**
     * The player is not kept, so stopAdhan and release can't cut an asset sound short.
     */
    private void playAsset(String path, int volume) {
        MediaPlayer mp = null;
        try {
            final AssetFileDescriptor afd = ctx.getAssets().openFd(path);
            mp = new MediaPlayer();
            // Release in the completion callback so nothing leaks.
            try { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
            finally { afd.close(); }
            float g = Math.max(0f, Math.min(1f, volume / 100f));
            mp.setVolume(g, g);
            final MediaPlayer done = mp;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Releases the player when playback ends. A failure before start is released in
                // the catch.
                @Override public void onCompletion(MediaPlayer m) { done.release(); }
            });
            mp.prepare(); mp.start();
        } catch (Exception ignored) { if (mp != null) mp.release(); }
    }
}
