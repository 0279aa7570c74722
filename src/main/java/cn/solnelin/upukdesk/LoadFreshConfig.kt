package cn.solnelin.upukdesk

// 重新加载配置
suspend fun MainActivity.loadFreshConfig(): ConfigApi.Config =
    ConfigApi.load(this)
