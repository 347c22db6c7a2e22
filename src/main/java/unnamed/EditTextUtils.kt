package unnamed

import android.widget.EditText

object EditTextUtils {
    @JvmStatic
    fun textOf(editText: EditText): String = editText.text?.toString() ?: ""
}
