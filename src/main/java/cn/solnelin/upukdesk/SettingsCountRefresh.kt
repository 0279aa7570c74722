/*
 * Callback pairing a selection-count label with an app list refresh.
 */
package cn.solnelin.upukdesk

import android.widget.TextView

// 更新选中计数，再刷新应用列表
class SettingsCountRefresh(private val selCount: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The count is read from selectedPkgs() at call time, so it shows the latest selection.
        selCount.text = "${activity.selectedPkgs().size} ئەپ تاللانغان"
        activity.refreshApps()
    }
}
