/*
 * Comparator that orders AppEntry values by their label, using natural ordering through
 * compareValues.
 */
package cn.solnelin.upukdesk

// 按应用标签排序
class AppEntryLabelComparator : Comparator<MainActivity.AppEntry> {
    override fun compare(first: MainActivity.AppEntry, second: MainActivity.AppEntry): Int {
        return compareValues(first.label, second.label)
    }
}
