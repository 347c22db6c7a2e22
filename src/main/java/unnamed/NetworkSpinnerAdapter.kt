/*
 * Binds parallel arrays to spinner rows: one position indexes flags, names and infos alike, but
 * only names sets the row count, so the other arrays must be at least as long. getView fills the
 * row's four views, taking the fourth text from statOf, which subclasses override.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bd.rstun.R

/** Spinner rows of icon, name and info. */
open class NetworkSpinnerAdapter(
    val context: Context, val flags: IntArray, val names: Array<String>, val infos: Array<String>,
) : BaseAdapter() {
    override fun getCount() = names.size

    override fun getItem(position: Int): Any = names[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Empty here, so the stat text stays blank unless a subclass overrides this.
     */
    open fun statOf(position: Int) = ""

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when the spinner passes a recycled row, inflating a new one only
        // otherwise.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_home_spinner, parent, false)
        view.requireViewById<ImageView>(R.id.iv_item_flag).setImageResource(flags[position])
        view.requireViewById<TextView>(R.id.tv_item_name).text = names[position]
        view.requireViewById<TextView>(R.id.tv_item_info).text = infos[position]
        view.requireViewById<TextView>(R.id.tv_item_stat).text = statOf(position)
        return view
    }
}
