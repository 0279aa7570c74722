/*
 * Builds a launcher screen entirely in code: a column holding a settings link, a weather line, a
 * scrolling notice, an ad image, a row of shortcuts, a rotating channel tile and a four-column app
 * grid. onCreate and onRestart load a config on the IO dispatcher into `config`, then show() fills
 * every view from it on the main thread. show() cancels the weather, wallpaper, ad and channel
 * coroutines it started last time (kept in jobs) before starting new ones, so a reload never
 * leaves two rotations running. The user's chosen packages live in the private "upukdesk"
 * preferences, written by pickApps and read by refreshApps and the settings dialog.
 */
package cn.solnelin.upukdesk

import android.app.*
import android.content.*
import android.graphics.*
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.*
import android.text.TextUtils
import android.view.View
import android.widget.*
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.*
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*

// 桌面，界面在代码中构建
class MainActivity : Activity() {
    // One tile per launcher activity; pkg is the key used both to launch and to match the chosen
    // set.
    class AppEntry(val label: String, val pkg: String, val icon: Drawable)

    // Replaced whole after each load; it stays the default Config() until the first load returns.
    var config = ConfigApi.Config()
    // A getter, so it always reads the channels of the current config.
    val channels get() = config.channels
    private val scope = MainScope()
    // Loaded on first use and then shared by every TextView that text() makes.
    private val face by lazy { ResourcesCompat.getFont(this, R.font.ukij_tuz) }
    private lateinit var shortcuts: LinearLayout
    private lateinit var apps: GridLayout
    private lateinit var ad: ImageView
    private lateinit var weather: TextView
    private lateinit var notice: TextView
    private lateinit var channel: TextView
    private val jobs = ArrayList<Job>()
    // Keeps the update prompt to once per activity instance, although show() runs again after each
    // reload.
    private var updateAsked = false

    fun uy(): Typeface? = face
    // For example, at density 2.0 an input of 8 gives 16; fractions are truncated.
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    // Null when the key is absent, which gives an empty set.
    fun selectedPkgs(): Set<String> = prefs().getStringSet("selected_pkgs", null) ?: emptySet()
    private fun prefs() = getSharedPreferences("upukdesk", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        weather = text("")
        // A marquee scrolls only on a single line while the view is selected; -1 repeats it
        // forever.
        notice = text("").apply { setSingleLine(); ellipsize = TextUtils.TruncateAt.MARQUEE; marqueeRepeatLimit = -1; isSelected = true }
        ad = ImageView(this).apply { setOnClickListener { open(config.adLink) } }
        shortcuts = LinearLayout(this)
        channel = text("").apply { setOnClickListener { openChannels() } }
        apps = GridLayout(this).apply { columnCount = 4 }
        val settings = text("⚙ تەڭشەك").apply { setOnClickListener { openSettings() } }
        setContentView(column(settings, weather, notice, ad, shortcuts, channel, apps))
        // MainScope runs on the main thread, so only the load moves to IO, and the assignment and
        // show() happen back on the UI thread.
        scope.launch { config = withContext(Dispatchers.IO) { loadConfigWithPing() }; show() }
    }

    // Returning from the stopped state reloads through loadFreshConfig rather than the ping
    // variant.
    override fun onRestart() {
        super.onRestart()
        scope.launch { config = withContext(Dispatchers.IO) { loadFreshConfig() }; show() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun text(s: String) = TextView(this).apply { text = s; textSize = 18f; typeface = uy() }

    private fun open(url: String) {
        // A URL that no installed app can handle is ignored silently.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { }
    }

    // True only when the package has a launch intent, which has then been started; callers fall
    // back to a URL on false.
    private fun start(pkg: String) = packageManager.getLaunchIntentForPackage(pkg)?.let { startActivity(it) } != null

    private fun show() {
        notice.text = config.notice
        notice.visibility = if (config.notice.isEmpty()) View.GONE else View.VISIBLE
        jobs.forEach { it.cancel() }
        jobs.clear()
        jobs += scope.launch {
            val w = withContext(Dispatchers.IO) { fetchWeather() }
            // A null result leaves the line blank. Otherwise it reads the city, two spaces, then
            // both parts of the pair, for example "X  -3°C ☀️".
            weather.text = if (w == null) "" else "${config.weatherCity}  ${w.first} ${w.second}"
        }
        // 壁纸轮播，失败的跳过
        jobs += scope.launch {
            // Each pass tries every URL. A failed one is skipped without waiting, and if no URL
            // loads in a whole pass (or the list is empty) the loop ends instead of spinning with
            // no delay.
            do {
                var shown = false
                for (url in config.wallpapers) {
                    window.decorView.background = try { withContext(Dispatchers.IO) { loadWallpaperDrawable(url) } } catch (e: IOException) { continue }
                    shown = true
                    delay(config.wallpaperSeconds * 1000L)
                }
            } while (shown)
        }
        // Hidden first, so an old ad does not stay up when the new config has none or its image
        // fails.
        ad.visibility = View.GONE
        if (config.adImage.isNotEmpty()) jobs += scope.launch {
            // A load failure returns from the coroutine, leaving the ad hidden.
            ad.setImageDrawable(try { withContext(Dispatchers.IO) { loadAdDrawable() } } catch (e: IOException) { return@launch })
            ad.visibility = View.VISIBLE
        }
        shortcuts.removeAllViews()
        for (s in config.shortcuts) shortcuts.addView(text(s.label).apply { setOnClickListener { if (!start(s.pkg)) open(s.url) } })
        channel.visibility = if (channels.isEmpty()) View.GONE else View.VISIBLE
        jobs += scope.launch {
            // The list is captured once. With 3 channels, i++ % size gives 0, 1, 2, 0 and so on. A
            // logo that fails to load clears the icon, but the name is still shown.
            val list = channels
            var i = 0
            while (list.isNotEmpty()) {
                val ch = list[i++ % list.size]
                val logo = try { withContext(Dispatchers.IO) { loadDrawable(ch.logo) } } catch (e: IOException) { null }
                channel.text = ch.name
                channel.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null)
                delay(config.channelSeconds * 1000L)
            }
        }
        refreshApps()
        askUpdate()
    }

    private fun openChannels() {
        // A shared holder that starts as the full list. The click handler reads shown.element at
        // click time, so whatever list is stored there then decides which URL opens. The search
        // watcher gets the same holder.
        val shown = Ref.ObjectRef<List<ConfigApi.Channel>>()
        shown.element = channels
        val adapter = ChannelAdapter(this, channels.map { it.name }.toMutableList())
        val search = EditText(this).apply { typeface = uy(); hint = "ئىزدەش" }
        search.addTextChangedListener(ChannelSearchWatcher(shown, this, adapter))
        val list = ListView(this).apply { this.adapter = adapter }
        val dialog = AlertDialog.Builder(this).setView(column(search, list)).show()
        list.setOnItemClickListener { _, _, pos, _ -> open(shown.element[pos].url); dialog.dismiss() }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } }

    private fun launchables(): List<AppEntry> {
        val pm = packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { AppEntry(it.loadLabel(pm).toString(), it.activityInfo.packageName, it.loadIcon(pm)) }
            .sortedWith(AppEntryLabelComparator())
    }

    fun refreshApps() {
        // associateBy keeps the last entry when a package has several launcher activities, so each
        // package gets at most one tile.
        val all = launchables().associateBy { it.pkg }
        val wanted = config.deskApps + selectedPkgs()
        apps.removeAllViews()
        // Iterating the keys keeps the launchables order. Wanted packages that are not installed
        // are dropped.
        for (e in all.keys.filter { it in wanted }.map { all[it] }.map(AppEntryIdentity)) {
            apps.addView(text(e.label).apply { setCompoundDrawablesWithIntrinsicBounds(null, e.icon, null, null); setOnClickListener { start(e.pkg) } })
        }
        // The add tile is always last; the callback runs when the picker dialog is dismissed.
        apps.addView(text("＋ ئەپ قوشۇش").apply { setOnClickListener { pickApps(AddAppSlotRefresh(this@MainActivity)) } })
    }

    private fun openSettings() {
        val count = text("${selectedPkgs().size} ئەپ تاللانغان")
        val choose = text("ئەپ تاللاش ›").apply { setOnClickListener { pickApps(SettingsCountRefresh(count, this@MainActivity)) } }
        AlertDialog.Builder(this).setView(column(count, choose)).show()
    }

    // Each toggle writes the whole set at once, so any way of closing keeps the changes. The
    // copies are needed because a set from getStringSet must not be modified.
    private fun pickApps(onClose: () -> Unit) {
        val all = launchables()
        val chosen = HashSet(selectedPkgs())
        AlertDialog.Builder(this)
            .setMultiChoiceItems(all.map { it.label }.toTypedArray(), all.map { it.pkg in chosen }.toBooleanArray()) { _, i, on ->
                if (on) chosen.add(all[i].pkg) else chosen.remove(all[i].pkg)
                prefs().edit().putStringSet("selected_pkgs", HashSet(chosen)).apply()
            }
            .setOnDismissListener { onClose() }
            .show()
    }

    private fun askUpdate() {
        // Prompts only when the config's versionCode is above the installed one and an APK URL is
        // given; an equal code asks nothing.
        if (updateAsked || config.versionCode <= BuildConfig.VERSION_CODE || config.apkUrl.isEmpty()) return
        updateAsked = true
        AlertDialog.Builder(this).setMessage("يېڭى نەشرى ${config.versionName} بار، يېڭىلامسىز؟")
            .setPositiveButton("ھەئە") { _, _ ->
                val pd = ProgressDialog.show(this, null, "چۈشۈرۈۋاتىدۇ…")
                scope.launch { downloadAndInstall(pd, config.apkUrl) }
            }
            .setNegativeButton("ياق", null).show()
    }

    // createFromStream gives null for undecodable data. That is turned into IOException, so
    // callers catch network and decode failures alike.
    fun loadDrawable(url: String): Drawable =
        URL(url).openStream().use { Drawable.createFromStream(it, url) } ?: throw IOException(url)

    fun downloadToFile(url: String): File {
        // The file has a fixed name in the cache, so each download overwrites the last.
        val file = File(cacheDir, "update.apk")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    fun installApk(file: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(this, "$packageName.fileprovider", file) else Uri.fromFile(file)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
