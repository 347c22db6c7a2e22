package unnamed

import android.content.Context

object PrefsUtil {
    /** The name of the app's default shared preferences. */
    @JvmStatic
    fun getPrefsName(context: Context): String = context.packageName + "_preferences"
}
