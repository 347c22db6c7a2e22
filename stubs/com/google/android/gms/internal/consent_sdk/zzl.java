// Stand-in for the User Messaging Platform consent SDK (not served): ads can never be requested unless a test sets zzl.canRequestAds.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

/** The consent information (ConsentInformation). */
public class zzl implements ConsentInformation {
    static final zzl instance = new zzl();
    /** Only tests set this. */
    public static boolean canRequestAds = false;
    public int consentStatus = 0;

    /** canRequestAds. */
    public boolean a() {
        return canRequestAds;
    }

    /** requestConsentInfoUpdate: the update succeeds without a consent form. */
    public void c(Activity activity, ConsentRequestParameters params,
                  OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        consentStatus = 1;
        if (success != null) success.onConsentInfoUpdateSuccess();
    }

    /** reset: the consent status is unknown again. */
    public void d() {
        consentStatus = 0;
    }
}
