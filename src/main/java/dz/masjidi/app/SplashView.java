/*
 * Plays a fixed timed splash animation entirely inside onDraw: each frame takes the milliseconds
 * elapsed since construction and turns them into per-element progress through span and the easing
 * helpers. Apart from cached layout and bitmaps, no animation state is kept between frames.
 * prepare rebuilds positions, the scaled logo and the processed photo only when the view size
 * changes, and the constructor fixes the day or night palette once. The helpers share one Paint,
 * RectF and Path, so each sets the attributes it needs and clears its shader afterwards. Once
 * elapsed time reaches DURATION, frames stop being requested and finish fires the setOnDone
 * callback once.
 */
package dz.masjidi.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import dz.masjidi.core.Engine;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Animated splash drawn with Canvas: a sky (twinkling stars at night, drifting
 * orbs by day), the mosque photo, the basmala, the logo with a glint, the
 * taglines, then the two byline words popping in letter by letter with a comet
 * streak each, and a final fade. Everything is computed from elapsed time.
 */
public class SplashView extends View {

    /**
     * Total run in milliseconds; the exit fade (9100 + 500) ends exactly here, so the last frame
     * is fully covered before finish runs.
     */
    static final long DURATION = 9600;

    static final String BISM = "﷽";
    static final String NAME = "developer.example";
    static final String SITE = "mosque.example";
    /**
     * Each row holds x as a width fraction, y as a height fraction below 0.55, a size factor in
     * 0.5..1.5 and a twinkle phase in radians; the fixed seed 7 gives the same sky on every
     * launch.
     */
    private final float[][] stars = new float[70][4];   // deterministic sky dust
    private final Typeface cairo, amiriBold, poppins;
    /**
     * Rebuilt from src on every size change and recycled before replacement.
     */
    private Bitmap logo;      // source scaled to the logo box
    /**
     * Full decoded logo kept only as the source for rescaling; null when the asset could not be
     * decoded.
     */
    private Bitmap src;
    private Bitmap photo;     // mosque frame (brand/mosque.jpg), half resolution

    // Precomputed geometry (recomputed on size change)
    private int lastW, lastH;
    /**
     * Example: 1080x1920 gives min(1080, 3413) / 100 = 10.8; 2400x1080 gives min(2400, 1920) / 100
     * = 19.2, so very wide screens do not stretch the layout.
     */
    private float unitX;           // 1% of the width, capped at a 16:9 frame
    private float bismY, logoX, logoY, logoW, logoH;
    private float tagY, lineY, waqfY, duaY, wordY, capY;
    private float sepX, word1X, word2X;
    private float nameSize;

    /**
     * The timeline starts at construction, not at the first draw, so any delay before the first
     * frame skips that much of the animation.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Set by finish so onDone runs at most once even if more frames are drawn after the end.
     */
    private boolean done;
    private Runnable onDone;

    // Reused drawing tools
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for every bitmap; callers restore alpha to 255 and clear the xfermode after use because
     * logo, photo and glint share it.
     */
    private final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * pm, scratch and tmpRect are overwritten by each user before reading, so no helper may rely
     * on their earlier contents.
     */
    private final PathMeasure pm = new PathMeasure();
    private final Path scratch = new Path();
    private final RectF tmpRect = new RectF();

    public SplashView(Context ctx) {
        super(ctx);
        cairo = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo-700.ttf");
        amiriBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/amiri-700.ttf");
        Typeface pp;
        // A missing or unreadable Poppins asset falls back to bold sans-serif so byline measuring
        // and drawing still work.
        try { pp = Typeface.createFromAsset(ctx.getAssets(), "fonts/poppins-800.ttf"); }
        catch (Exception e) { pp = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); }
        poppins = pp;
        // Raw logo; prepare() scales it per size.
        try (InputStream in = ctx.getAssets().open("brand/logo.png")) {
            // On any decode failure src stays null; prepare then assumes a 1.04 height/width ratio
            // and no logo or glint is drawn.
            src = BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) {
            src = null;
        }
        // Decided once per view, so a splash crossing the day/night boundary keeps its starting
        // theme.
        isNight = isNight(ctx);
        palette = isNight ? NIGHT_PALETTE : DAY_PALETTE;
        Random r = new Random(7);
        for (float[] s : stars) {   // x, y (upper scene), size, phase
            s[0] = r.nextFloat(); s[1] = r.nextFloat() * 0.55f;
            s[2] = 0.5f + r.nextFloat(); s[3] = r.nextFloat() * 6.28f;
        }
    }

    /** Lays out the vertical stack and rebuilds the bitmaps when the size changes. */
    private void prepare(int w, int h) {
        // Called from every onDraw; this cache check makes the layout and bitmap work run only
        // when the size actually changes.
        if (w == lastW && h == lastH) return;
        lastW = w; lastH = h;
        unitX = Math.min(w, h * 16f / 9f) / 100f;
        // Keeps the logo box at the source aspect ratio, e.g. a 400x416 image gives 1.04.
        float logoRatio = src != null ? (float) src.getHeight() / src.getWidth() : 1.04f;
        float logoRefW = unitX * 15.5f, logoRefH = logoRefW * logoRatio;
        // Sums the stacked gaps (16.9 units) plus the logo height, i.e. the height of the block
        // from basmala to dua.
        float contentH = 5.5f * unitX + 1f * unitX + logoRefH + 0.5f * unitX
                + 2.6f * unitX + 2.2f * unitX + 2.4f * unitX + 2.7f * unitX;
        // Centres that block in the height left after reserving 9 units for the byline, but never
        // above 2 units. Example 1080x1920 with ratio 1.04: logo 167.4x174.1, contentH 356.6,
        // startY (1920 - 97.2 - 356.6) / 2 = 733.1.
        float startY = Math.max(unitX * 2f, (h - unitX * 9f - contentH) / 2f);
        bismY = startY + 4.4f * unitX;
        logoY = startY + 5.5f * unitX + 0.6f * unitX;
        logoW = logoRefW; logoH = logoRefH;
        logoX = (w - logoW) / 2f;
        // Each later baseline is an offset from the one above, so a taller logo pushes every
        // tagline down.
        tagY = logoY + logoH + 0.5f * unitX + 1.9f * unitX;
        lineY = tagY + 1.25f * unitX;
        waqfY = lineY + 2.6f * unitX;
        duaY = waqfY + 2.6f * unitX;

        nameSize = 3.0f * unitX;
        // Byline baseline sits 2.6 units plus 0.22 nameSize above the bottom; with unitX 10.8 and
        // nameSize 32.4 that is 1920 - 35.2 = 1884.8.
        wordY = h - unitX * 2.6f - 0.55f * nameSize * 0.4f;   // byline baseline
        capY = wordY - nameSize * 1.05f;                         // caption above each word

        p.setTypeface(poppins); p.setTextSize(nameSize);
        // Only the SITE width is kept; it is needed to end the left-hand word exactly gap pixels
        // before the separator.
        float w2 = p.measureText(SITE);
        float gap = unitX * 3.5f;
        sepX = w / 2f;                          // separator bar is pinned to centre
        // NAME starts gap to the right of the separator and SITE ends gap to its left, so the pair
        // is symmetric about the centre regardless of word lengths.
        word1X = sepX + gap;
        word2X = sepX - gap - w2;

        if (logo != null) logo.recycle();
        logo = null;
        // Sizes are rounded and floored at 1 px so a tiny view still yields a valid bitmap; any
        // failure leaves logo null.
        if (src != null)
            try { logo = Bitmap.createScaledBitmap(src,
                    Math.max(1, Math.round(logoW)), Math.max(1, Math.round(logoH)), true); }
            catch (Throwable swallowed) { logo = null; }
        preparePhoto(w, h);
    }

    /** Decode, cover-crop and fade the mosque frame once per size change
     *  (at half-frame resolution). */
    private void preparePhoto(int w, int h) {
        if (photo != null) { photo.recycle(); }
        photo = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;   // fade needs alpha
            Bitmap raw;
            try (InputStream in = getContext().getAssets().open("brand/mosque.jpg")) {
                raw = BitmapFactory.decodeStream(in, null, o);
            }
            // Half resolution in each axis, at least 1 px, so a quarter of the full-size pixels
            // are processed and stored.
            int pw = Math.max(1, w / 2), ph = Math.max(1, h / 2);
            Bitmap b = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Cover scale takes the larger ratio so the image fills both axes. Example: 2000x1000
            // into 540x960 gives max(0.27, 0.96) = 0.96, a 1920x960 image centred horizontally
            // with 690 px cropped from each side.
            float scale = Math.max(pw / (float) raw.getWidth(), ph / (float) raw.getHeight());
            float dw = raw.getWidth() * scale, dh = raw.getHeight() * scale;
            Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (isNight) {
                // Greyscale, then tinted toward blue with a lifted floor.
                ColorMatrix cmSat = new ColorMatrix();
                cmSat.setSaturation(0.0f);
                ColorMatrix cm = new ColorMatrix(new float[]{
                     0.42f,   0,    0, 0, 22,
                      0,   0.36f,   0, 0, 14,
                      0,      0,  0.62f, 0, 46,
                      0,      0,    0, 1, 0});
                // postConcat applies cm after the saturation matrix, so the tint works on the
                // greyscale result.
                cmSat.postConcat(cm);
                photoPaint.setColorFilter(new ColorMatrixColorFilter(cmSat));
            }
            // With the bottom edge pinned to ph, any extra height is cropped from the top.
            tmpRect.set((pw - dw) / 2f, ph - dh, (pw + dw) / 2f, ph);  // bottom-aligned cover crop
            c.drawBitmap(raw, null, tmpRect, photoPaint);
            raw.recycle();
            Paint v = new Paint();          // the top of the photo fades out
            // The gradient runs from fully transparent at the top to opaque at 45% (day) or 50%
            // (night) of the height; DST_IN keeps the photo scaled by that alpha, so the top fades
            // into the sky.
            v.setShader(new LinearGradient(0, 0, 0, ph * (isNight ? 0.5f : 0.45f),
                    0, 0xFF000000, Shader.TileMode.CLAMP));
            v.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawRect(0, 0, pw, ph, v);
            photo = b;
        } catch (Throwable swallowed) {
            photo = null;
        }
    }

    /**
     * Must be set before the run reaches DURATION, because finish reads onDone only once.
     */
    void setOnDone(Runnable r) { onDone = r; }

    // ── Easings & helpers ─────────────────────────────────────────────
    static float clamp(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Cubic ease-out: fast start, gentle stop; ease(0.5) = 1 - 0.125 = 0.875.
     */
    static float ease(float t) { t = clamp(t); return 1 - (float) Math.pow(1 - t, 3); }
    /**
     * Cubic ease-in-out symmetric about 0.5: inOut(0.25) = 0.0625, inOut(0.75) = 1 - 0.125 / 2 =
     * 0.9375.
     */
    static float inOut(float t) {
        t = clamp(t);
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }
    /**
     * Progress of a window starting at start lasting dur, clamped to 0..1; span(4350, 4100, 500) =
     * 0.5, and any time before start gives 0.
     */
    static float span(long now, long start, long dur) { return clamp((now - start) / (float) dur); }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Replaces the alpha byte with a clamped fraction; withAlpha(0xFF5820B5, 0.5) gives alpha 127,
     * i.e. 0x7F5820B5.
     */
    static int withAlpha(int color, float a) {
        return (color & 0x00FFFFFF) | ((int) (clamp(a) * 255) << 24);
    }
    /* ── Palettes ─────────────────────────────────────────────────────
     *   [basmala, tagline, waqf, dua, captions, name word, site word,
     *    separator, divider line, bg top, bg mid, bg bottom / exit fade] */
    private static final int[] DAY_PALETTE = {
        0xFF5820B5, 0xFF4A4760, 0xFF5820B5, 0xFF3D2F6B, 0xFF8D89A3, 0xFF5820B5,
        0xFF762CEB, 0xFFCDB6F7, 0xFF9B65F5, 0xFFEFE6FF, 0xFFF6F1FF, 0xFFFFFFFF,
    };
    private final boolean isNight;
    private final int[] palette;
    /** Night lies between prayers[4] and prayers[1] of today's timetable; when
     *  that can't be resolved, between 18:00 and 06:00. */
    static boolean isNight(Context ctx) {
        // Applies the stored time zone before Calendar.getInstance, so the hour and minute below
        // come from that zone; any failure is ignored.
        try { Clock.applyTimeZone(new Prefs(ctx)); }
        catch (Throwable ignored) {}
        Calendar cal = Calendar.getInstance();
        try {
            Prefs pr = new Prefs(ctx);
            cal.setTimeInMillis(Clock.now(pr));
            int m = cal.get(Calendar.HOUR_OF_DAY) * 60
                    + cal.get(Calendar.MINUTE);
            Engine.Day d = pr.day(pr.calc(), pr.official(),
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH));
            // Both times are minutes since midnight parsed from the timetable's adhan strings.
            int nightEnd = mins(d.prayers[1].adhan);
            int nightStart = mins(d.prayers[4].adhan);
            // Example: start 19:30 = 1170 and end 05:10 = 310 give night when m >= 1170 or m <
            // 310. An end of 0 or a start not after the end falls through to the fixed hours.
            if (nightEnd > 0 && nightStart > nightEnd) return m >= nightStart || m < nightEnd;
        } catch (Throwable ignored) {}
        // cal holds the Clock.now time if the failure came after it was set, otherwise the default
        // time.
        int m = cal.get(Calendar.HOUR_OF_DAY) * 60
                + cal.get(Calendar.MINUTE);   // fallback: fixed hours
        return m >= 18 * 60 || m < 6 * 60;
    }
    private static int mins(String hhmm) {
        // Expects hour and minute separated by a colon; a malformed value throws and isNight uses
        // the fixed hours.
        String[] pt = hhmm.trim().split(":");
        return Integer.parseInt(pt[0]) * 60 + Integer.parseInt(pt[1]);
    }
    private static final int[] NIGHT_PALETTE = {
        0xFFC4B5FD, 0xFFD9D6E2, 0xFFEBD9AE, 0xFFECE8F7, 0xFF9C98B2, 0xFFFFFFFF,
        0xFFEBD9AE, 0xFF5B4A86, 0xFFEBD9AE, 0xFF1C1436, 0xFF120E24, 0xFF0B0916,
    };

    @Override protected void onDraw(Canvas c) {
        long t = System.currentTimeMillis() - start;
        int w = getWidth(), h = getHeight();
        prepare(w, h);
        // Resets what helpers left on the shared paint (typeface, alignment, alpha, shader) before
        // the background.
        p.reset(); p.setAntiAlias(true);

        // Background gradient.
        p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{palette[9], palette[10], palette[11]},
                isNight ? new float[]{0f, 0.55f, 1f} : new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p); p.setShader(null);
        if (isNight) {
            starsLayer(c, t, w, h);
        } else {
            orbs(c, t, w, h);
        }

        if (photo != null) {
            // Shrinks from 1.12 toward 1.0 over 10 s; since the run ends at 9600 ms, zoom is about
            // 1.00001 on the last frame.
            float zoom = 1.12f - ease(span(t, 0, 10000)) * 0.12f;   // slow settle
            // Fades in over 1.5 s to 16% opacity at night or 50% by day.
            float a = (isNight ? 0.16f : 0.50f) * ease(span(t, 0, 1500));
            bp.setAlpha((int) (a * 255));
            float ay = h * 0.85f;
            c.save();
            // Scaling about a point at 85% of the height keeps the bottom of the photo nearly
            // fixed while the upper part settles.
            c.scale(zoom, zoom, w / 2f, ay);
            tmpRect.set(0, 0, w, h);
            // The half-resolution bitmap is stretched back over the full view.
            c.drawBitmap(photo, null, tmpRect, bp);
            c.restore();
            bp.setAlpha(255);
        }

        if (!isNight) {
            // Day: a soft white glow behind the content and a lighter band at the bottom.
            float sx = w / 2f, sy = h * 0.44f, sr = w * 0.42f;
            p.setShader(new RadialGradient(sx, sy, sr,
                    0xC7FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.save();
            // Stretches the circle vertically into an ellipse; on 1080x1920 the factor is 1.778 x
            // 1.1 x 1.778 ≈ 3.48.
            c.scale(1f, (float) h / w * 1.1f * 16f / 9f, sx, sy);
            c.drawCircle(sx, sy, sr, p);
            c.restore();
            p.setShader(new LinearGradient(0, h * 0.70f, 0, h,
                    0x00FFFFFF, 0xD9FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(0, h * 0.70f, w, h, p);
            p.setShader(null);
        }

        p.setTextAlign(Paint.Align.CENTER);
        float cx = w / 2f;
        arabic(c, BISM, cx, bismY, unitX * 4.6f, amiriBold, palette[0],
                span(t, 300, 900));

        // Logo window runs 900..2300 ms; scale grows from 0.82 to 1.0 about the logo centre.
        float logoReg = span(t, 900, 1400); float lk = ease(logoReg);
        if (logoReg > 0) {
            float sc = 0.82f + 0.18f * lk;
            // Opacity is full once 60% of the window has passed, i.e. at 1740 ms.
            bp.setAlpha((int) (clamp(logoReg / 0.6f) * 255));
            c.save(); c.scale(sc, sc, cx, logoY + logoH / 2f);
            if (logo != null) c.drawBitmap(logo, logoX, logoY, bp);
            c.restore();
            bp.setAlpha(255);
            // The glint runs 2200..3800 ms and is requested only once the logo has begun
            // appearing.
            shine(c, span(t, 2200, 1600));
        }

        arabic(c, "مواقيت الصلاة · الإقامة · أخبار الجامع",
                cx, tagY, unitX * 1.65f, cairo, palette[1],
                span(t, 2400, 800));

        float le = ease(span(t, 2800, 900));
        if (le > 0) {
            // The divider grows outward from the centre to a half-length of 12 units; its
            // thickness is at least 1.5 px.
            float half = unitX * 12 * le;
            p.setShader(new LinearGradient(cx - half, 0, cx + half, 0,
                    new int[]{withAlpha(palette[8], 0), palette[8], withAlpha(palette[8], 0)},
                    null, Shader.TileMode.CLAMP));
            c.drawRect(cx - half, lineY, cx + half, lineY + Math.max(1.5f, unitX * 0.14f), p);
            p.setShader(null);
        }

        arabic(c, "وقفٌ لله تعالى · صدقة جارية",
                cx, waqfY, unitX * 1.5f, cairo, palette[2], span(t, 3100, 800));

        arabic(c, "اللهم اجعله في ميزان حسنات كل من ساهم فيه ولوالديهم",
                cx, duaY, unitX * 1.6f, cairo, palette[3], span(t, 3500, 800));

        // Vertical separator between the two byline words.
        float se = ease(span(t, 4000, 600));
        if (se > 0) {
            // Separator bar grows from its middle, which sits 0.35 nameSize above the byline
            // baseline, to 2.2 units each way.
            float len = unitX * 2.2f * se, mid = wordY - nameSize * 0.35f;
            p.setShader(new LinearGradient(0, mid - len, 0, mid + len,
                    new int[]{withAlpha(palette[7], 0), palette[7], withAlpha(palette[7], 0)},
                    null, Shader.TileMode.CLAMP));
            c.drawRect(sepX - Math.max(0.8f, unitX * 0.06f), mid - len,
                    sepX + Math.max(0.8f, unitX * 0.06f), mid + len, p);
            p.setShader(null);
        }
        p.setTypeface(poppins); p.setTextSize(nameSize);
        // Measured again because the paint was reset this frame; the widths centre each caption
        // over its word and size each comet path.
        float w1end = p.measureText(NAME), w2end = p.measureText(SITE);
        arabic(c, "تصميم وتطوير", word1X + w1end / 2f, capY, unitX * 1.1f, cairo, palette[4],
                span(t, 4100, 500));
        arabic(c, "زوروا موقعنا", word2X + w2end / 2f, capY, unitX * 1.1f, cairo, palette[4],
                span(t, 6200, 500));
        // The second word starts 2100 ms after the first, and its caption and comet are offset by
        // the same amount.
        word(c, t, NAME, word1X, 4350, palette[5]);
        word(c, t, SITE, word2X, 6450, palette[6]);
        // One comet per word, alive only while that word pops in.
        cometRun(c, span(t, 4200, 1900), word1X, w1end);
        cometRun(c, span(t, 6300, 2000), word2X, w2end);

        // Covers the whole view with the last palette colour between 9100 and 9600 ms.
        float fade = span(t, 9100, 500);
        if (fade > 0) {
            p.setColor(withAlpha(palette[11], ease(fade)));
            c.drawRect(0, 0, w, h, p);
        }

        // postInvalidateOnAnimation schedules the next frame; skipping it after DURATION stops the
        // loop.
        if (t >= DURATION) finish(); else postInvalidateOnAnimation();
    }

    /** Centered text that fades in while rising slightly into place. */
    private void arabic(Canvas c, String s, float cx, float y, float size,
                        Typeface tf, int color, float k) {
        if (k <= 0) return;   // not yet on — no saveLayer at alpha 0
        float e = ease(k);
        p.setTypeface(tf); p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
        float tw = p.measureText(s);
        // Layer bounds pad the measured text by one text size sideways and cover glyph height
        // above and below the baseline.
        tmpRect.set(cx - tw / 2f - size, y - size * 1.6f, cx + tw / 2f + size, y + size * 0.9f);
        // The text is drawn opaque inside a layer whose alpha provides the fade.
        int save = c.saveLayerAlpha(tmpRect, (int) (255 * e), Canvas.ALL_SAVE_FLAG);
        p.setColor(color);
        // Starts 0.8 units below its baseline and rises into place as e reaches 1.
        c.drawText(s, cx, y + (1 - e) * unitX * 0.8f, p);
        c.restoreToCount(save);
    }

    /** Byline word: letters pop in one after another (slide, swing and
     *  overshoot, then settle); a trailing dot instead swells and shrinks back. */
    private void word(Canvas c, long t, String s, float x1, long start, int color) {
        if (t < start) return;
        p.setTypeface(poppins); p.setTextSize(nameSize);
        p.setTextAlign(Paint.Align.LEFT); p.setColor(color);
        float cx = x1;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            float w = p.measureText(ch);
            // Only a final dot uses the swell; other dots still get the 150 ms delay but move like
            // letters.
            boolean isDot = ch.equals(".") && i == s.length() - 1;
            // Letters start 95 ms apart: letter i = 4 starts 380 ms after the word, a dot 150 ms
            // later still.
            long s0 = start + (long) i * 95 + (ch.equals(".") ? 150 : 0);
            float k = span(t, s0, isDot ? 500 : 620);
            if (k > 0) {
                float dx = 0, dy, rot, sc, a;
                if (isDot) {   // the trailing dot swells, then shrinks back
                    // Example: k = 0.3 gives ease(0.5) x 1.8 = 1.575; k = 0.6 peaks at 1.8, and
                    // the rest eases back to 1.0.
                    if (k < 0.6f) { sc = ease(k / 0.6f) * 1.8f; }
                    else { sc = lerp(1.8f, 1.0f, ease((k - 0.6f) / 0.4f)); }
                    a = clamp(k / 0.3f);
                    rot = 0;
                    dy = 0;
                } else if (k < 0.65f) {
                    float pe = ease(k / 0.65f);
                    dx = lerp(0.55f, 0.0f, pe) * nameSize;          // slides in horizontally
                    dy = lerp(-1.1f, 0.08f, pe) * nameSize;         // drops from above
                    rot = lerp(-60f, 8f, pe);                       // swings in from the side
                    sc = lerp(0.25f, 1.08f, pe);                    // grows, a touch large
                    a = clamp(k / 0.3f);
                } else {
                    // Settle phase removes the small overshoot in drop, tilt and scale with an
                    // in-out curve.
                    float re = inOut((k - 0.65f) / 0.35f);          // settles square
                    dy = lerp(0.08f, 0.0f, re) * nameSize;
                    rot = lerp(8f, 0f, re);
                    sc = lerp(1.08f, 1.0f, re);
                    a = 1f;
                }
                // Pivot is the glyph's horizontal centre, 0.2 nameSize above the baseline.
                float px = cx + w / 2f, py = wordY - nameSize * 0.2f;
                c.save();
                c.translate(dx, dy);
                c.rotate(rot, px, py);
                c.scale(sc, sc, px, py);
                p.setAlpha((int) (a * 255));
                c.drawText(ch, cx, wordY, p);
                c.restore(); p.setAlpha(255);
            }
            // Advances by the unscaled glyph width, so animation never shifts later letters.
            cx += w;
        }
    }

    /** One comet per word: a short streak riding a looping curve over the
     *  word, fading in at the start and out at the end. */
    private void cometRun(Canvas c, float k, float wx, float ww) {
        // Nothing is drawn outside the open window, so the comet vanishes at both ends.
        if (k <= 0 || k >= 1) return;
        float midY = wordY - nameSize;
        scratch.reset();
        // Three cubic segments: a rise from below-left over the word, a loop back down, then an
        // exit past the right end, all scaled by the word width.
        scratch.moveTo(wx - ww * 0.10f, midY + nameSize * 1.2f);
        scratch.cubicTo(wx + ww * 0.10f, midY - nameSize * 0.9f,
                wx + ww * 0.55f, midY - nameSize * 0.9f, wx + ww * 0.62f, midY + nameSize * 0.6f);
        scratch.cubicTo(wx + ww * 0.70f, midY + nameSize * 2.0f,
                wx + ww * 0.30f, midY + nameSize * 1.9f, wx + ww * 0.45f, midY + nameSize * 1.0f);
        scratch.cubicTo(wx + ww * 0.60f, midY + nameSize * 0.1f,
                wx + ww * 0.95f, midY - nameSize * 0.4f, wx + ww * 1.05f, midY + nameSize * 0.6f);
        pm.setPath(scratch, false);
        float len = pm.getLength();
        float e = inOut(k);
        // Fades in over the first 8% and out over the last 15%; k = 0.9 gives (1 - 0.9) / 0.15 ≈
        // 0.67.
        float alpha = k < 0.08f ? k / 0.08f : (k > 0.85f ? (1 - k) / 0.15f : 1f);
        float[] pos = new float[2], tan = new float[2];
        // The head moves along the path by arc length through an in-out curve, slowing near both
        // ends.
        pm.getPosTan(len * e, pos, tan);
        float ang = (float) Math.toDegrees(Math.atan2(tan[1], tan[0]));
        float tail = unitX * 2.6f, th = unitX * 0.55f,
                rad = th / 2f;
        // White comet at night, violet by day; the head is always white.
        int ink = isNight ? 0xFFFFFFFF : 0xFF9B65F5;

        c.save();
        // Rotating by the tangent angle aligns the streak with the direction of travel, so the
        // tail trails behind the head.
        c.rotate(ang, pos[0], pos[1]);
        // Tail is transparent, reaches the ink colour at 70% and turns white at the head.
        p.setShader(new LinearGradient(pos[0] - tail, 0, pos[0], 0,
                new int[]{withAlpha(ink, 0), withAlpha(ink, alpha), withAlpha(0xFFFFFFFF, alpha)},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        tmpRect.set(pos[0] - tail, pos[1] - rad, pos[0], pos[1] + rad);
        c.drawRoundRect(tmpRect, rad, rad, p);
        p.setShader(null);
        c.restore();
    }

    /** Day sky: two soft coloured glows (top right, bottom left) drifting slowly. */
    private void orbs(Canvas c, long t, int w, int h) {
        float a = ease(span(t, 0, 1200)) * 0.55f;
        double secs = t / 1000f;
        // Horizontal drift spans 0..3 units with a period of about 18 s; vertical spans 0..2 units
        // over about 21 s, so the two rarely line up.
        float driftX = unitX * 3f * ((float) Math.sin(0.35 * secs) * 0.5f + 0.5f);
        float driftY = unitX * 2f * ((float) Math.sin(secs * 0.3) * 0.5f + 0.5f);
        // Top-right glow centred 7 units beyond the right edge, radius 26 units; the bottom-left
        // one sits 4 units in and 18 units above the bottom, radius 21.
        p.setShader(new RadialGradient(w - 8f * unitX + unitX * 15f + driftX,
                -12f * unitX + 15f * unitX + driftY, unitX * 26f,
                withAlpha(0xFFC9A8FF, a), 0x00C9A8FF, Shader.TileMode.CLAMP));
        // A full-view rect lets the radial shader paint the glow, which fades to transparent at
        // its radius.
        c.drawRect(0, 0, w, h, p);
        p.setShader(new RadialGradient(-8f * unitX + unitX * 12f + driftX,
                h - 6f * unitX - 12f * unitX + driftY, unitX * 21f,
                withAlpha(0xFFE4D4FF, a), 0x00E4D4FF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
    }

    // Night sky: twinkling stars across the upper scene; the larger ones are tinted.
    private void starsLayer(Canvas c, long t, int w, int h) {
        float a = ease(span(t, 0, 1500));
        for (float[] s : stars) {
            // Twinkle factor oscillates between 0.45 and 1.0 with a period of about 4.4 s; each
            // star's phase offsets its cycle.
            float tw = 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(t / 700.0 + s[3]));
            // Size factors above 1.25 (roughly the upper quarter of 0.5..1.5) get the violet tint.
            p.setColor(withAlpha(s[2] > 1.25f ? 0xFFC4B5FD : 0xFFFFFFFF, 0.7f * tw * a));
            // Radius scales with the size factor but never drops below 0.8 px.
            c.drawCircle(s[0] * w, s[1] * h, Math.max(0.8f, unitX * 0.09f * s[2]), p);
        }
    }

    /** Glint: one soft highlight sweeping across the logo, masked to its shape. */
    private void shine(Canvas c, float k) {
        if (k <= 0 || k >= 1 || logo == null) return;
        tmpRect.set(logoX, logoY, logoX + logoW, logoY + logoH);
        // An offscreen layer bounded by the logo box keeps the band and mask separate from what is
        // already drawn.
        int save = c.saveLayer(tmpRect, null, Canvas.ALL_SAVE_FLAG);
        // The band centre travels from 0.4 logo widths left of the logo to 0.4 widths past its
        // right edge.
        float x = logoX - logoW * 0.4f + logoW * 1.8f * inOut(k);
        c.save(); c.rotate(-18f, x, logoY + logoH / 2f);
        p.setShader(new LinearGradient(x - logoW * 0.12f, 0, x + logoW * 0.12f, 0,
                new int[]{0x00000000, 0x6EFFFFFF, 0xBEFFFFFF, 0x6EFFFFFF, 0x00000000},
                new float[]{0f, 0.35f, 0.5f, 0.65f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(x - logoW * 0.20f, logoY - logoH, x + logoW * 0.20f, logoY + logoH * 2f, p);
        p.setShader(null); c.restore();
        // DST_IN keeps the band only where the logo is opaque, so the glint follows the logo
        // shape.
        bp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(logo, logoX, logoY, bp);
        bp.setXfermode(null);
        c.restoreToCount(save);
    }

    void finish() {
        // The done flag makes repeated calls a no-op after the first.
        if (done) return; done = true;
        if (onDone != null) onDone.run();
    }

    @Override protected void onDetachedFromWindow() {
        // Free the view's bitmaps.
        super.onDetachedFromWindow();
        // Recycles every bitmap this view owns and drops the references.
        if (logo != null) { logo.recycle(); }
        if (src != null) { src.recycle(); }
        if (photo != null) { photo.recycle(); }
        logo = src = photo = null;
    }
}
