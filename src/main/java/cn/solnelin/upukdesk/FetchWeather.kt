package cn.solnelin.upukdesk

// 按配置的城市获取天气
suspend fun MainActivity.fetchWeather(): Pair<String, String>? =
    ConfigApi.weather(config.weatherCity)
