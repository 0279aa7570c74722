/*
 * Fetches launcher settings from a server, keeps the raw JSON in SharedPreferences and turns it
 * into an immutable Config with defaults and clamped intervals. load calls the shared httpGet
 * helper, falls back to the cached body when the request fails or returns nothing, and returns a
 * default Config when no usable JSON remains. ping reports device model, brand, SDK level and app
 * version and ignores errors. weather finds coordinates from a built-in table or a geocoding
 * lookup, then asks Open-Meteo for the current temperature and a weather code shown as an emoji.
 * Every network call blocks the calling thread.
 */
package cn.solnelin.upukdesk

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ConfigApi {
    // 所有机型都走 HTTPS
    val BASE: String get() = "https://launcher.example"

    data class Shortcut(val label: String, val pkg: String, val url: String)
    data class Channel(val id: Long, val name: String, val url: String, val logo: String)
    /**
     * Each default here is also the result when neither the network nor the cache yields parseable
     * JSON.
     */
    data class Config(
        val wallpapers: List<String> = emptyList(),
        val shortcuts: List<Shortcut> = emptyList(),
        val notice: String = "",
        val weatherCity: String = "قەشقەر",
        val channelSeconds: Int = 40,
        val wallpaperSeconds: Int = 300,
        val channels: List<Channel> = emptyList(),
        val deskApps: List<String> = emptyList(),  // 桌面显示的应用
        val adImage: String = "",                  // 广告图
        val adLink: String = "",                   // 广告跳转链接
        val versionCode: Int = 0,                  // 最新版本号
        val versionName: String = "",
        val apkUrl: String = ""
    )

    // 按 URL 原协议请求（HTTPS 失败时由调用方处理，例如使用缓存）
    fun httpGetSameScheme(url: String): String {
        return httpGet(url)
    }

    // 拉配置 + 缓存（网络失败用上次缓存）
    fun load(ctx: Context): Config {
        val sp = ctx.getSharedPreferences("upukdesk", Context.MODE_PRIVATE)
        // Any exception, including a non-2xx status thrown by httpGet, becomes null, so control
        // goes to the cache branch below.
        val raw = try { httpGetSameScheme("$BASE/api/launcher/config") } catch (e: Exception) { null }
        val json = if (!raw.isNullOrEmpty()) {
            // The body is stored before parsing, so the cache holds the latest non-empty response
            // whether or not parse accepts it.
            sp.edit().putString("config_json", raw).apply()
            raw
        } else sp.getString("config_json", null)
        // A parse exception also gives the default Config, so load does not throw.
        return if (json.isNullOrEmpty()) Config() else try { parse(json) } catch (e: Exception) { Config() }
    }

    // 上报心跳（型号、品牌、SDK 版本），失败忽略
    fun ping() {
        try {
            val m = java.net.URLEncoder.encode(android.os.Build.MODEL ?: "?", "UTF-8")
            val b = java.net.URLEncoder.encode(android.os.Build.BRAND ?: "?", "UTF-8")
            // This call uses a 4000 ms timeout instead of the 8000 ms default, so a slow server
            // delays the heartbeat less.
            httpGet("$BASE/api/launcher/ping?model=$m&brand=$b&sdk=${android.os.Build.VERSION.SDK_INT}&ver=${BuildConfig.VERSION_NAME}", 4000)
        } catch (e: Exception) { }
    }

    private fun parse(raw: String): Config {
        val o = JSONObject(raw)
        val wp = ArrayList<String>()
        o.optJSONArray("wallpapers")?.let { a -> for (i in 0 until a.length()) wp.add(a.optString(i)) }
        val sc = ArrayList<Shortcut>()
        o.optJSONArray("shortcuts")?.let { a ->
            for (i in 0 until a.length()) {
                val x = a.optJSONObject(i) ?: continue
                // Shortcuts whose trimmed label is empty are dropped; pkg and url may stay empty.
                val label = x.optString("label").trim(); if (label.isEmpty()) continue
                sc.add(Shortcut(label, x.optString("pkg").trim(), x.optString("url").trim()))
            }
        }
        val ch = ArrayList<Channel>()
        o.optJSONArray("channels")?.let { a ->
            for (i in 0 until a.length()) {
                val x = a.optJSONObject(i) ?: continue
                // Channels need a non-empty URL; a missing id becomes 0 through optLong.
                val url = x.optString("url").trim(); if (url.isEmpty()) continue
                ch.add(Channel(x.optLong("id"), x.optString("name"), url, x.optString("logo")))
            }
        }
        val deskApps = ArrayList<String>()
        o.optJSONArray("desk_apps")?.let { a ->
            for (i in 0 until a.length()) { val k = a.optString(i).trim(); if (k.isNotEmpty()) deskApps.add(k) }
        }
        // A missing key, or a value that is blank after trimming, both fall back to the same
        // default city.
        val weatherCity = o.optString("weather_city", "قەشقەر").trim().ifEmpty { "قەشقەر" }
        return Config(
            wp, sc, o.optString("notice").trim(), weatherCity,
            o.optInt("channel_seconds", 40).coerceIn(10, 600),
            o.optInt("wallpaper_seconds", 300).coerceIn(60, 3600),
            ch, deskApps,
            o.optString("ad_image").trim(), o.optString("ad_link").trim(),
            o.optInt("version_code", 0), o.optString("version_name").trim(),
            o.optString("apk_url").trim()
        )
    }

    // 天气（open-meteo），返回 (温度, 天气码emoji)，失败返回 null
    // 内置城市坐标，已知城市不必联网查地理编码
    private val cityCoords = mapOf(
        "قەشقەر" to doubleArrayOf(39.47, 75.99), "ئۈرۈمچى" to doubleArrayOf(43.83, 87.62),
        "خوتەن" to doubleArrayOf(37.11, 79.92), "ئاقسۇ" to doubleArrayOf(41.17, 80.26),
        "كورلا" to doubleArrayOf(41.76, 86.15), "غۇلجا" to doubleArrayOf(43.92, 81.28),
        "قۇمۇل" to doubleArrayOf(42.83, 93.51), "تۇرپان" to doubleArrayOf(42.95, 89.19),
        "ئاتۇش" to doubleArrayOf(39.72, 76.17), "ئالتاي" to doubleArrayOf(47.84, 88.14),
        "سايباغ" to doubleArrayOf(43.80, 87.58), "كۇيتۇن" to doubleArrayOf(44.33, 84.90),
        "ئورۇمچى" to doubleArrayOf(43.83, 87.62), "پەيزىۋات" to doubleArrayOf(40.28, 80.99),
        "يېڭىسار" to doubleArrayOf(38.42, 76.99), "يوپۇرغا" to doubleArrayOf(38.93, 77.42),
        "مەكىت" to doubleArrayOf(38.91, 76.70), "گۇما" to doubleArrayOf(37.11, 79.92)
    )

    fun weather(city: String): Pair<String, String>? {
        return try {
            // The lookup uses the trimmed name, so surrounding spaces still match the table.
            val coords = cityCoords[city.trim()]
            val lat: Double; val lon: Double
            if (coords != null) { lat = coords[0]; lon = coords[1] }
            else {
                // 未知城市再查地理编码
                val geo = httpGet("https://geocoding.open-meteo.com/v1/search?name=${java.net.URLEncoder.encode(city, "UTF-8")}&count=1&language=zh")
                // An empty geocoding result returns null without asking for a forecast.
                val gr = JSONObject(geo).optJSONArray("results")?.optJSONObject(0) ?: return null
                lat = gr.optDouble("latitude"); lon = gr.optDouble("longitude")
            }
            val wx = httpGet("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code")
            val cur = JSONObject(wx).optJSONObject("current") ?: return null
            // If the field is missing the value is 99; toInt truncates toward zero, so -3.7
            // becomes -3°C.
            val t = cur.optDouble("temperature_2m", 99.0).toInt()
            val code = cur.optInt("weather_code", 0)
            Pair("${t}°C", codeEmoji(code))
        } catch (e: Exception) { null }
    }

    // WMO 天气码→emoji
    private fun codeEmoji(c: Int): String = when {
        // Codes that match no branch, such as 3, 49..50, 68..70, 78..79, 83..84, 87..94 or
        // negative values, fall through to the last emoji.
        c == 0 -> "\u2600\uFE0F"
        c in 1..2 -> "\uD83C\uDF24\uFE0F"
        c in 45..48 -> "\uD83C\uDF2B\uFE0F"
        c in 51..67 -> "\uD83C\uDF27\uFE0F"
        c in 71..77 -> "\uD83C\uDF28\uFE0F"
        c in 80..82 -> "\uD83C\uDF27\uFE0F"
        c in 85..86 -> "\uD83C\uDF28\uFE0F"
        c >= 95 -> "\u26C8\uFE0F"
        else -> "\u2601\uFE0F" // ☁️ 多云/阴
    }

    private fun httpGet(url: String, timeout: Int = 8000): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        // The same value limits both connecting and reading, so a request can take about twice the
        // timeout in total.
        conn.connectTimeout = timeout; conn.readTimeout = timeout
        conn.setRequestProperty("User-Agent", "UpukDesk/1.2")
        try {
            // Throwing on any status outside 2xx lets callers treat HTTP errors like network
            // failures in their own catch blocks.
            if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
            // The body is read with the reader's default charset and closed by use before
            // disconnect runs in finally.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }
}
