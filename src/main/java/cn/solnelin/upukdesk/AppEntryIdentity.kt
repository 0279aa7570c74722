/*
 * Singleton function that narrows a nullable AppEntry to non-null; a null entry throws
 * NullPointerException instead of passing through.
 */
package cn.solnelin.upukdesk

// 断言条目非空并原样返回
object AppEntryIdentity : (MainActivity.AppEntry?) -> MainActivity.AppEntry {
    override fun invoke(entry: MainActivity.AppEntry?): MainActivity.AppEntry {
        return entry!!
    }
}
