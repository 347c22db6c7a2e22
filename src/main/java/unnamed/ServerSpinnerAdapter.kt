package unnamed

import android.content.Context
import com.bd.rstun.R
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/** Server rows; each carries (host, port), whose reachability refreshStats measures. */
class ServerSpinnerAdapter(
    context: Context, val hostPorts: List<Pair<Any, Any>>, flags: IntArray, names: Array<String>, infos: Array<String>,
    val onStatsChanged: Runnable,
) : NetworkSpinnerAdapter(context, flags, names, infos) {
    val stats = arrayOfNulls<String>(hostPorts.size)

    override fun statOf(position: Int) = stats.getOrNull(position) ?: ""

    /** Times a TCP connect to every row off the main thread, then reports through onStatsChanged. */
    fun refreshStats() = thread {
        hostPorts.forEachIndexed { i, pair ->
            val host = pair.first.toString()
            val port = (pair.second as Number).toInt()
            if (host.isEmpty() || port <= 0) return@forEachIndexed
            stats[i] = try {
                val start = System.currentTimeMillis()
                Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
                "${System.currentTimeMillis() - start} ms"
            } catch (e: IOException) {
                context.getString(R.string.label_server_offline)
            }
        }
        onStatsChanged.run()
    }
}
