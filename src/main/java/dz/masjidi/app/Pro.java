/*
 * The plan gate. active() asks the billing service whether the Pro plan is paid. The free plan
 * keeps the themes and layouts named in FREE_THEMES and FREE_LAYOUTS, and the feature switches in
 * FEATURES are off on it whatever their stored value; Prefs applies both rules.
 */
package dz.masjidi.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the free plan keeps, and whether Pro is paid. */
final class Pro {
    private Pro() {}

    /** Theme keys open on the free plan; djazair is the fallback. */
    static final List<String> FREE_THEMES = Collections.unmodifiableList(Arrays.asList(
            "djazair", "gold", "light", "contrast", "emerald", "night"));
    /** Layout keys open on the free plan; classic is the fallback. */
    static final List<String> FREE_LAYOUTS = Collections.singletonList("classic");
    /** Feature switches that need Pro: the web page, multi-screen sync, the helper and the project QR. */
    static final Set<String> FEATURES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "cloud", "cloud_qr", "sync_master", "sync_follow", "remote_helper", "project_qr")));

    static boolean active(Prefs p) { return billing.Billing.paid(p.ctx); }
}
