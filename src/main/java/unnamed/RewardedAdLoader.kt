/*
 * Tracks one rewarded-ad load for HomeFragment. Construction turns the loading indicator on.
 * Either callback stores the ad, or null on failure, in the fragment and then clears the loading
 * flag and the indicator.
 */
package unnamed

import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeFragment
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Rewarded ad load for adding time; the progress bar shows until the load answers. */
class RewardedAdLoader(val fragment: HomeFragment) : RewardedAdLoadCallback() {
    init {
        fragment.setAdLoading(true)
    }

    override fun onAdLoaded(ad: RewardedAd) {
        fragment.rewardedAd = ad
        done()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        fragment.rewardedAd = null
        // The toast needs an attached fragment for its context, so a failure after detaching only
        // clears state; 0 is a short toast and 4 the error type.
        if (fragment.isAdded) ServiceConfigurator.showToast(fragment.requireContext(), fragment.getString(R.string.message_no_ad_available), 0, 4, false, 10)
        done()
    }

    private fun done() {
        fragment.rewardedLoading = false
        fragment.setAdLoading(false)
    }
}
