package unnamed

import android.content.Intent
import com.bd.rstun.presentation.home.HomeFragment

/** Deferred actions of HomeFragment: 3 server stats changed, 4 tunnel settings for lazy(), 5 restart after an import. */
class LambdaCallback(val fragment: HomeFragment, val index: Int) : () -> ConfigValue, Runnable {
    override fun invoke(): ConfigValue {
        check(index == 4) { "LambdaCallback $index gives no value" }
        return ConfigValue(fragment.requireContext())
    }

    override fun run() {
        when (index) {
            3 -> fragment.viewModel.refreshEvent.postValue(true)
            5 -> fragment.requireActivity().run {
                // The imported files are read when the app starts, so the task is started anew.
                val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
                finishAffinity()
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
}
