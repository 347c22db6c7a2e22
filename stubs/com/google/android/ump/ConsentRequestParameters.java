// Stand-in for the User Messaging Platform consent SDK (not served): ads can never be requested unless a test sets zzl.canRequestAds.
package com.google.android.ump;

public class ConsentRequestParameters {
    public final boolean tagForUnderAgeOfConsent;

    public ConsentRequestParameters(Builder builder) {
        this.tagForUnderAgeOfConsent = builder.a;
    }

    public static class Builder {
        /** Tag for users under the age of consent. */
        public boolean a;

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
