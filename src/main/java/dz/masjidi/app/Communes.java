/*
 * Reads commune rows from the communes.tsv asset once, caches them in a static list, and answers
 * distance questions over them. all() loads and caches the rows, and nearest() calls it first, so
 * callers need no separate setup step. nearest() and wilayaFor() both measure with km(), a flat
 * equirectangular approximation. nearest() writes each distance into the shared cached objects
 * before sorting its own copy of the list.
 */
package dz.masjidi.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Communes loaded from the assets, with distance lookups. */
final class Communes {
    static final class C {
        /**
         * dist holds only the distance computed by the most recent nearest() call; loading leaves
         * it at 0.
         */
        String wilaya, ar, latin; double lat, lng; double dist;
        String key() { return wilaya + "/" + latin; }
    }

    private static List<C> all;

    private Communes() {}

    /**
     * Synchronized so concurrent first callers parse the asset only once; whatever list results,
     * even empty or partial after an error, stays cached for the life of the process.
     */
    static synchronized List<C> all(Context app) {
        if (all != null) return all;
        List<C> out = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                app.getAssets().open("communes.tsv"), "UTF-8"));
            for (String line; (line = br.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] p = line.split("\t");
                // Rows need five tab-separated fields (wilaya, Arabic name, Latin name, latitude,
                // longitude); shorter rows are skipped. A field that fails to parse ends reading,
                // and rows already added are kept.
                if (p.length < 5) continue;
                C c = new C();
                c.wilaya = p[0]; c.ar = p[1]; c.latin = p[2];
                c.lat = Double.parseDouble(p[3]); c.lng = Double.parseDouble(p[4]);
                out.add(c);
            }
            br.close();
        } catch (Exception ignored) {}
        all = out;
        return all;
    }

    /** km via a local equirectangular projection (degrees to radians by 0.017453292519943295) */
    static double km(double la1, double lo1, double la2, double lo2) {
        // The longitude difference is shrunk by the cosine of the mean latitude; at 36° one degree
        // of longitude counts about 0.81 of one degree of latitude.
        double x = (lo2 - lo1) * 0.017453292519943295 * Math.cos((la1 + la2) / 2 * 0.017453292519943295);
        double y = (la2 - la1) * 0.017453292519943295;
        return 6371.0 * Math.sqrt(x * x + y * y);
    }

    /** Nearest-first, up to limit */
    static List<C> nearest(Context app, double la, double lo, int limit) {
        List<C> all = new ArrayList<>(Communes.all(app));
        for (C c : all) c.dist = km(la, lo, c.lat, c.lng);
        Collections.sort(all, new Comparator<C>() {
            @Override public int compare(C a, C b) { return Double.compare(a.dist, b.dist); }
        });
        // The result is a view of the sorted copy; a limit above the size returns every commune.
        return all.subList(0, Math.min(limit, all.size()));
    }

    /**
     * Wilaya for a commune: the nearest among its current best wilaya (which gets a
     * 40 km head start) and the wilayas numbered above 58.
     */
    static int wilayaFor(C c) {
        // Example: own wilaya at 70 km counts as 30, so a candidate numbered above 58 at 25 km
        // replaces it while one at 35 km does not. If the own wilaya is missing from the list, the
        // first candidate above 58 wins.
        int best = Integer.parseInt(c.wilaya);
        double bd = Double.MAX_VALUE;
        for (String[] w : Content.WILAYAS) {
            int n = Integer.parseInt(w[0]);
            if (n != best && n <= 58) continue;
            double d = km(c.lat, c.lng, Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            if (n == best) d -= 40;              // own wilaya wins near-ties
            if (d < bd) { bd = d; best = n; }
        }
        return best;
    }
}
