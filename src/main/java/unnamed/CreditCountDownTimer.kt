package unnamed

import android.os.CountDownTimer
import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeFragment

/** Counts the time credit down each second, storing what is left as userTime; at zero the tunnel is stopped. */
class CreditCountDownTimer(millis: Long, val fragment: HomeFragment) : CountDownTimer(millis, 1000) {
    override fun onTick(millisUntilFinished: Long) = show(millisUntilFinished)

    override fun onFinish() {
        show(0)
        if (fragment.isAdded) {
            fragment.stopVpnConnection()
            ServiceConfigurator.showToast(fragment.requireContext(), fragment.getString(R.string.message_time_credit_over), 0, 4, false, 10)
        }
    }

    private fun show(left: Long) {
        fragment.lastTimerValue = left
        fragment.kvPreferences.l(left, "userTime")
        fragment.tvTimeCredit.text = ResultUtils.formatDuration(left)
    }
}
