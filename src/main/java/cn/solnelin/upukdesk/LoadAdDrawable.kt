package cn.solnelin.upukdesk

import android.graphics.drawable.Drawable

// 加载配置中的广告图片
suspend fun MainActivity.loadAdDrawable(): Drawable =
    loadDrawable(config.adImage)
