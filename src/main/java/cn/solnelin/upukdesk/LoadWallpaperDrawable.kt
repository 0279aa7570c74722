package cn.solnelin.upukdesk

import android.graphics.drawable.Drawable

// 按地址加载壁纸图片
suspend fun MainActivity.loadWallpaperDrawable(url: String): Drawable =
    loadDrawable(url)
