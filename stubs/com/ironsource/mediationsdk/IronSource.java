// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}
}
