// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk.utils;

/** Listener for the mediation's availability. */
public interface h {
    /** Not available, with the reason. */
    void a(String reason);

    /** Availability is being checked again. */
    void c();
}
