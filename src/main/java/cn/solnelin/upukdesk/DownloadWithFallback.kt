package cn.solnelin.upukdesk

import java.io.File

// 下载：只走原协议，HTTPS 失败不改用 HTTP
fun MainActivity.downloadWithFallback(url: String): File = downloadToFile(url)
