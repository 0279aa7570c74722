/*
 * Application subclass that sets up MultiDex on pre-Lollipop devices before other app code loads.
 */
package cn.solnelin.upukdesk

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex

// API 21 以下需手动安装 MultiDex
class UpukApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            // Runs after super so the base context exists; an exception from install is swallowed
            // and startup continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) MultiDex.install(this)
        } catch (e: Exception) {}
    }
}
