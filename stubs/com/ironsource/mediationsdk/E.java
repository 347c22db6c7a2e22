// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.utils.h;

import java.util.ArrayList;

/** Mediation state: h no-internet notice given, n availability listeners, t availability checked. */
public class E {
    public boolean h;
    public final ArrayList<h> n = new ArrayList<>();
    public boolean t;
}
