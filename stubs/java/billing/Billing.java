/*
 * STAND-IN for the app store's billing service, which can't be had here. It keeps no purchases and
 * answers every question with "unpaid"; nothing in the app can change that. Only code among the
 * tests may flip the private field, by reflection, to see the paid plan.
 */
package billing;

import android.content.Context;

public final class Billing {
    private static volatile boolean paid;

    private Billing() {}

    /** Whether the Pro plan is paid for on this device. */
    public static boolean paid(Context c) { return paid; }
}
