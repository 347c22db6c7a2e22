package unnamed

import com.bd.rstun.presentation.home.HomeFragment
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Interstitial ad load of HomeFragment: keeps the ad, or none when the load fails. */
class AdLoadCallback(val kind: Int, val fragment: HomeFragment) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        fragment.interstitialAd = ad
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        fragment.interstitialAd = null
    }
}
