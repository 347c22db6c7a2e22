package unnamed

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AlertDialog

object AlertDialogHelper {
    /** A button is added only when its label is given; [defaultsMask] marks the arguments the caller left at default. */
    @JvmStatic
    fun buildDialog(
        activity: Activity, icon: Drawable?, title: String?, message: String?,
        negativeLabel: String?, negativeAction: Runnable?,
        positiveLabel: String?, positiveAction: Runnable?,
        cancelable: Boolean, defaultsMask: Int,
    ): AlertDialog = AlertDialog.Builder(activity).apply {
        setIcon(icon)
        setTitle(title)
        setMessage(message)
        setCancelable(cancelable)
        if (negativeLabel != null) setNegativeButton(negativeLabel) { _, _ -> negativeAction?.run() }
        if (positiveLabel != null) setPositiveButton(positiveLabel) { _, _ -> positiveAction?.run() }
    }.create()
}
