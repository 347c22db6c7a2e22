// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served): no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    /** Answers a load: there is never an ad. */
    public static void noAd(AdLoadCallback<?> callback) {
        if (callback != null) callback.onAdFailedToLoad(LoadAdError.noFill());
    }
}
