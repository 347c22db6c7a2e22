// Stand-in for the User Messaging Platform consent SDK (not served): ads can never be requested unless a test sets zzl.canRequestAds.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

/** Entry point of the consent SDK (UserMessagingPlatform). */
public class zzc {
    private static final zzc instance = new zzc();

    public static zzc a(Context context) {
        return instance;
    }

    /** The consent information. */
    public zzl b() {
        return zzl.instance;
    }
}
