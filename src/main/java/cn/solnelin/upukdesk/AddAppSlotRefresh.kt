/*
 * Callback that makes the held MainActivity re-run refreshApps when invoked.
 */
package cn.solnelin.upukdesk

// 回调：刷新应用列表
class AddAppSlotRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshApps()
    }
}
