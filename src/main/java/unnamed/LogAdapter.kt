package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import com.bd.rstun.R
import com.bd.rstun.presentation.home.LogFragment
import com.welrovio.common.vpnstatus.VpnStatus
import java.text.DateFormat
import java.util.Date
import java.util.LinkedList

/**
 * The lines VpnStatus logs while this adapter listens, each with its time. Handler messages: 0 a new
 * line, 1 the log was cleared, 2 the time format changed (0 none, 1 time, 2 date and time),
 * 3 the log level changed; all of them run on the main thread.
 */
class LogAdapter(val context: Context) : BaseAdapter(), LogListener {
    private val entries = ArrayList<Pair<Long, String>>()
    var timeFormat = 1
    var logLevel = 4
    val handler: Handler? = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            0 -> entries.add(msg.obj as Pair<Long, String>)
            1 -> entries.clear()
        }
        notifyDataSetChanged()
        true
    }

    init {
        VpnStatus.addLogListener(this)
    }

    override fun onLogMessage(msg: String) {
        handler?.obtainMessage(0, System.currentTimeMillis() to msg)?.sendToTarget()
    }

    override fun onClear() {
        handler?.sendEmptyMessage(1)
    }

    override fun getCount() = entries.size

    override fun getItem(position: Int): String {
        val (time, line) = entries[position]
        val format = when (timeFormat) {
            0 -> return line
            1 -> DateFormat.getTimeInstance(DateFormat.SHORT)
            else -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        }
        return format.format(Date(time)) + " " + line
    }

    override fun getItemId(position: Int) = entries[position].first

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (convertView as? TextView ?: TextView(context)).apply { text = getItem(position) }
}

/** Copies the long-clicked line to the clipboard. */
class LogItemLongClickListener(val fragment: LogFragment) : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>, view: View?, position: Int, id: Long): Boolean {
        val context = fragment.requireContext()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("log", parent.getItemAtPosition(position) as String))
        context.showMessage(context.getString(R.string.message_copied))
        return true
    }
}

/** Shows the view model's log lines in the fragment's log_view. */
class LogsObserver(val fragment: LogFragment) : (MutableList<LinkedList<String>>) -> Unit {
    override fun invoke(logs: MutableList<LinkedList<String>>) {
        fragment.logView?.text = logs.flatten().joinToString("\n")
    }
}
