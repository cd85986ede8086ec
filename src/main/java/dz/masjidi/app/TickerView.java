/*
 * Draws the scrolling ticker band at the bottom of the screen layout, using ScreenView's prefs,
 * messages, colours and typeface. text assembles the strip from active dhikr messages and the
 * built-in lines. build renders that strip once into bitmap tiles. onDraw computes the band
 * position, rebuilds the tiles only when a cache key changes, and then draws the band, an accent
 * rule, the moving tiles and the night dimming. It then asks for the next animation frame.
 */
package dz.masjidi.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Scrolling marquee drawn as text over a translucent band. Text is pre-rendered into
 * <= 2048px-wide Bitmap tiles so strips of any length stay within bitmap size limits. */
public class TickerView extends View {

    private final ScreenView s;
    private static final int TILE = 2048;
    private final List<Bitmap> tiles = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint band = new Paint();
    /**
     * The cache key of the last build; starting empty forces a build on the first visible frame.
     */
    private String key = "";
    /**
     * The width of one full cycle of the text, including its trailing separator.
     */
    private float stripW = 0f;
    /**
     * The time origin for the scroll phase, so the position depends on elapsed time rather than on
     * the frame count.
     */
    private long t0 = System.nanoTime();

    public TickerView(Context c, ScreenView s) { super(c); this.s = s; }

    /** Where the band sits for the current screen. Returns [top, bottom, scale]. */
    private float[] geometry() {
        Prefs p = s.prefs;
        int sw = getWidth(), sh = getHeight();
        // The margin is a percentage applied to each side, for example margin 5 gives m = 0.9.
        float m = 1f - p.margin() / 100f * 2f;
        float avW = sw * m, avH = sh * m;
        // The layout counts as portrait only when the available height exceeds the width by more
        // than 5%.
        boolean portrait = avH > avW * 1.05f;
        float designW, designH;
        // One design side is fixed at 1080 and the other follows the aspect ratio within a clamp,
        // for example 1920x1080 landscape gives designW 1920 and a scale of 1.
        if (portrait) { designW = 1080f; designH = Math.max(1500f, Math.min(2400f, avH * designW / avW)); }
        else          { designH = 1080f; designW = Math.max(1280f,  Math.min(2600f, avW * designH / avH)); }
        float scale = Math.min(avW / designW, avH / designH);
        float contentH = designH * scale, oy = (sh - contentH) / 2f;
        // The band is the last 80 (portrait) or 72 (landscape) design units, for example 1080-72 =
        // 1008 to 1080 at scale 1 with no margin.
        float top = (designH - (portrait ? 80f : 72f)) * scale + oy;
        return new float[]{ top, oy + contentH, scale };   // top, bottom, scale
    }

    private String text() {
        StringBuilder sb = new StringBuilder();
        List<String> items = new ArrayList<>();
        for (Prefs.Msg mm : s.msgs) if (mm.active && mm.type.equals("dhikr") && !mm.text.trim().isEmpty())
            items.add(mm.text.trim());
        // The built-in lines are added when there are no custom items or when ticker_custom_only
        // is off, so custom-only applies only if at least one custom item exists.
        if (items.isEmpty() || !s.prefs.bool("ticker_custom_only", false))
            for (String m : Content.TICKER) items.add(m);
        // The separator also follows the last item, so the end of the strip joins its start.
        for (String it : items) { sb.append(it); sb.append("      ✦      "); }
        return sb.toString();
    }

    /** (Re)render the strip as a row of width-capped bitmap tiles. */
    private void build(float bandH, float scale) {
        // The old tiles are recycled before new ones are made, so bitmap memory does not build up
        // across rebuilds.
        for (Bitmap b : tiles) b.recycle();
        tiles.clear();
        String txt = Extras.bidi(text());
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(s.cairo); p.setTextSize(34f * scale * s.prefs.fontScale() / 100f);
        p.setColor(s.accent2 | 0xff000000);           // text drawn opaque
        // A minimum of 1 keeps the later modulo and tile loops well defined for empty text.
        stripW = Math.max(1f, p.measureText(txt));    // includes the trailing "  ✦  " gap → seamless loop
        Paint.FontMetrics fm = p.getFontMetrics();
        // This moves the baseline so the text is centred vertically in the band.
        float ty = bandH / 2f - (fm.ascent + fm.descent) / 2f;
        int th = Math.max(1, (int) Math.ceil(bandH));
        try {
            // For example, a strip 5000 px wide gives tiles 2048, 2048 and 904 px wide, each drawn
            // at -x so it shows its own slice.
            for (float x = 0; x < stripW; x += TILE) {
                int tw = Math.max(1, (int) Math.min(TILE, Math.ceil(stripW - x)));
                Bitmap b = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                new Canvas(b).drawText(txt, -x, ty, p);
                tiles.add(b);
            }
        } catch (Throwable t) { tiles.clear(); }       // allocation failure → band only
    }

    @Override protected void onDraw(Canvas c) {
        if (s.prefs == null || !s.prefs.showTicker() || s.overlayOn) {
            // While hidden, the view polls every 500 ms instead of animating every frame.
            postInvalidateDelayed(500);   // hidden: check again later
            return;
        }

        // 1. The reserved band.
        float[] g = geometry();
        float top = g[0], bot = g[1], scale = g[2], bandH = bot - top;

        // 2. Tiles cached on everything that changes the text or its look.
        String key = getWidth() + "x" + getHeight() + "|" + s.daysKey + "|"
                + s.accent2 + "|" + s.themeKey + "|" + s.msgs.size() + "|"
                + s.prefs.fontScale() + "|" + text().hashCode();
        if (!key.equals(this.key)) { this.key = key; build(bandH, scale); }

        // 3. The band itself (light mode: a solid tint of the page).
        int e = s.edge();
        band.setColor(s.light ? Color.argb(235, Color.red(e), Color.green(e), Color.blue(e))
                : Color.argb(150, 0, 0, 0));
        c.drawRect(0, top, getWidth(), bot, band);
        // the thin accent rule where the strip meets the content above
        band.setColor(ScreenView.alpha(s.accent, .45f));
        c.drawRect(0, top, getWidth(), top + Math.max(1f, 2f * scale), band);

        // 4. The marquee: phase from elapsed time, tiles blitted across the width,
        //    modulo the strip length. Only tiles inside the view are drawn.
        if (!tiles.isEmpty()) {
            float sp = s.prefs.tickerSpeed() * scale;
            // The offset is elapsed seconds times the scaled speed, wrapped by stripW, for example
            // speed 60 at scale 1 after 10 s gives 600 px.
            float off = (float) (((System.nanoTime() - t0) / 1e9 * sp) % stripW);
            c.save();
            c.clipRect(0, top, getWidth(), bot);
            // Copies repeat every stripW until they cover the width. RTL starts at off-stripW, so
            // the text moves right; LTR starts at -off, so it moves left.
            for (float x = s.rtl ? off - stripW : -off; x < getWidth(); x += stripW) {
                float tx = x;
                for (Bitmap b : tiles) {
                    // Tiles lying fully outside the view are skipped.
                    if (tx + b.getWidth() > 0 && tx < getWidth()) c.drawBitmap(b, tx, top, bitmapPaint);
                    tx += b.getWidth();
                }
            }
            c.restore();
        }

        // 5. Night dimming: darken the ticker band as well.
        if (s.nightDimAlpha > 0) {
            band.setColor(Color.argb(s.nightDimAlpha, 0, 0, 0));
            c.drawRect(0, top, getWidth(), bot, band);
        }

        // Asking for the next frame unconditionally keeps the marquee animating.
        postInvalidateOnAnimation();
    }
}
