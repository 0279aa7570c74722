/*
 * List adapter for channel name strings that reuses the platform single-line row and restyles each
 * row with the activity's typeface, 16sp text and padding.
 */
package cn.solnelin.upukdesk

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ChannelAdapter(private val activity: MainActivity, list: List<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
    /**
     * super.getView inflates or recycles simple_list_item_1, whose root is a TextView, so the cast
     * holds; styling runs on every call and covers both fresh and recycled rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent) as TextView
        v.typeface = activity.uy(); v.textSize = 16f
        v.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10))
        return v
    }
}
