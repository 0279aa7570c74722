/*
 * Downloads an APK on the IO dispatcher, then dismisses the dialog and starts installation; any
 * exception also dismisses the dialog and is reported by toast.
 */
package cn.solnelin.upukdesk

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程下载，完成后安装
suspend fun MainActivity.downloadAndInstall(pd: ProgressDialog, url: String) {
    try {
        val file = withContext(Dispatchers.IO) { downloadWithFallback(url) }
        pd.dismiss()
        // The size uses integer division, so a 1.5 MB file shows as 1.
        toast("چۈشۈرۈلدى: ${file.length() / 1024 / 1024} MB — قاچىلاش ئېچىلىدۇ")
        installApk(file)
    } catch (e: Exception) {
        pd.dismiss()
        toast("چۈشۈرۈشتە خاتالىق: ${e.javaClass.simpleName}: ${e.message}")
    }
}
