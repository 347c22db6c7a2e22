// Stand-in for the User Messaging Platform consent SDK (not served): ads can never be requested unless a test sets UserMessagingPlatform.canRequestAds.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    /** Only tests set this. */
    public static boolean canRequestAds = false;

    private static final ConsentInformation consentInformation = new ConsentInformation() {
        /** requestConsentInfoUpdate: the update succeeds without a consent form. */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            if (success != null) success.onConsentInfoUpdateSuccess();
        }

        @Override
        public void reset() {}

        @Override
        public boolean canRequestAds() {
            return canRequestAds;
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }
}
