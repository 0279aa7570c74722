/*
 * Text watcher that filters activity.channels by the typed query and pushes the matching names
 * into the list adapter. The filtered Channel list is also stored in the shared Ref, keeping it in
 * step with the adapter rows by index.
 */
package cn.solnelin.upukdesk

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import kotlin.jvm.internal.Ref

// 限定 ArrayAdapter 内容过滤：只保留含关键词的选项
class ChannelSearchWatcher(
    private val shown: Ref.ObjectRef<List<ConfigApi.Channel>>,
    private val activity: MainActivity,
    private val adapter: ArrayAdapter<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Runs once the edit is applied; the other two callbacks do nothing.
     */
    override fun afterTextChanged(s: Editable?) {
        // The query is trimmed, and a null or blank query shows all channels; for example, " tv "
        // matches "TV One" because case is ignored.
        val q = s?.toString()?.trim() ?: ""
        shown.element = if (q.isEmpty()) activity.channels
            else activity.channels.filter { it.name.contains(q, ignoreCase = true) }
        // Clearing and then adding in order means adapter position i names shown.element[i].
        adapter.clear()
        adapter.addAll(shown.element.map { it.name })
        adapter.notifyDataSetChanged()
    }
}
