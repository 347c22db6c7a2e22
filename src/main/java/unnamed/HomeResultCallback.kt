/*
 * Acts on HomeFragment's activity results, chosen by index. A granted VPN permission goes on to
 * connecting. A picked file is read whole as text and handed to importServersJson, and read or
 * parse failures are shown as an error toast.
 */
package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeFragment
import org.json.JSONException
import java.io.IOException

/** Activity results of HomeFragment: 0 the VPN permission, 1 the picked servers file. */
class HomeResultCallback(val fragment: HomeFragment, val index: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // A cancelled or refused result does nothing for either index.
        if (result.resultCode != Activity.RESULT_OK) return
        when (index) {
            0 -> fragment.onConnectClicked()
            1 -> {
                val uri = result.data?.data ?: return
                val context = fragment.requireContext()
                try {
                    // A missing data URI or a null stream ends quietly, with no message.
                    val text = context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: return
                    fragment.importServersJson(text)
                } catch (e: IOException) {
                    ServiceConfigurator.showToast(context, e.message ?: e.toString(), 0, 4, false, 10)
                } catch (e: JSONException) {
                    ServiceConfigurator.showToast(context, context.getString(R.string.message_import_failed), 0, 4, false, 10)
                }
            }
        }
    }
}
