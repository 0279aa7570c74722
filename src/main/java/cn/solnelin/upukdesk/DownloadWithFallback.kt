package cn.solnelin.upukdesk

import java.io.File

// 下载：HTTPS 失败时改用 HTTP 重试
fun MainActivity.downloadWithFallback(url: String): File = try {
    downloadToFile(url)
} catch (e: Exception) {
    if (url.startsWith("https://")) downloadToFile(url.replace("https://", "http://"))
    else throw e
}
