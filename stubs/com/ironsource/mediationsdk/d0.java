// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk;

/** Holder of the mediation state that the availability timer reports to. */
public class d0 {
    public final E a;

    public d0(E a) {
        this.a = a;
    }
}
