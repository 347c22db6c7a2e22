package unnamed

import android.os.CountDownTimer
import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeFragment

/** While an ad reward is still valid ("timerAdHome"), the add-time button waits and shows the time left. */
class AdCountDownTimer(millis: Long, val fragment: HomeFragment) : CountDownTimer(millis, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        fragment.btnAddTime.isEnabled = false
        fragment.btnAddTime.text = ResultUtils.formatDuration(millisUntilFinished)
    }

    override fun onFinish() {
        fragment.btnAddTime.isEnabled = true
        fragment.btnAddTime.setText(R.string.label_add_time)
    }
}
