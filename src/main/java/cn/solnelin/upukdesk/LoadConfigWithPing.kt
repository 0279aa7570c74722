/*
 * Fetches the config; only failures from load reach the caller.
 */
package cn.solnelin.upukdesk

// 先尝试 ping（忽略失败），再加载配置
suspend fun MainActivity.loadConfigWithPing(): ConfigApi.Config {
    try { ConfigApi.ping() } catch (e: Exception) {}
    return ConfigApi.load(this)
}
