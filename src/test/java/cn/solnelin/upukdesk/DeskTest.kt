/*
 * Robolectric tests run MainActivity against StubServer and swap the config path it serves: it is
 * reset to stubs/config.json before each test, or pointed at JSON written by serve. Because config
 * and images load on IO threads, await polls while idling the main looper. Helpers walk the view
 * tree and read started activities, dialogs and toasts through shadows. apps() registers launcher
 * activities with the shadow package manager; this must happen before desk() creates the activity
 * so they appear in its grid and picker.
 */
package cn.solnelin.upukdesk

import android.app.AlertDialog
import android.content.*
import android.graphics.drawable.BitmapDrawable
import android.os.*
import android.view.*
import android.widget.*
import java.io.File
import java.nio.file.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeskTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val prefs get() = ctx.getSharedPreferences("upukdesk", Context.MODE_PRIVATE)
    private lateinit var d: MainActivity

    /**
     * serve changes a static, so each test starts from the default file again.
     */
    @Before fun server() { StubServer.config = Paths.get("stubs/config.json") }

    /**
     * Polls for up to 10 s, idling the main looper so posted coroutine work runs, then asserts so
     * that a timeout fails the test.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) { looper.idle(); Thread.sleep(10) }
        assertTrue(what())
    }
    private fun serve(json: String) { StubServer.config = Files.writeString(Paths.get("target/served.json"), json) }
    /**
     * Ready once the first load has replaced the default Config(); a load that yields the default
     * makes this time out.
     */
    private fun desk() { d = Robolectric.setupActivity(MainActivity::class.java); await { d.config != ConfigApi.Config() } }
    /**
     * Depth-first, with each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
    private fun all(w: Window = d.window) = views(w.decorView)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Throws NoSuchElementException when no TextView starts with s.
     */
    private fun List<View>.text(s: String) = filterIsInstance<TextView>().first { it.text.startsWith(s) }
    /**
     * Requires the exact text and isShown, so views that are GONE or under a hidden parent do not
     * count.
     */
    private fun List<View>.has(s: String) = any { it is TextView && it.text == s && it.isShown }
    /**
     * Takes the intent off the queue, giving null when nothing was started.
     */
    private fun started() = shadowOf(d).nextStartedActivity
    private fun apps(vararg labels: String) = labels.forEach {
        // For example, "Zoo" becomes package com.example.zoo and keeps "Zoo" as its label.
        val c = ComponentName("com.example." + it.lowercase(), "Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(c).nonLocalizedLabel = it
        shadowOf(ctx.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    /**
     * Toggles item i in the latest dialog. Dismissing it runs the picker's close callback, and
     * idling lets the refresh finish.
     */
    private fun pick(i: Int) = dialog().run { listView.performItemClick(null, i, 0); dismiss(); looper.idle() }

    @Test fun startsInTheAppFont() {
        desk()
        assertTrue(ctx is UpukApp && d.uy() != null)
        assertTrue(all().filterIsInstance<TextView>().all { it.typeface === d.uy() })
    }

    @Test fun configPingAndReload() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        d = c.get()
        await { all().has("سالام") }
        // The last ping must carry the device model, the brand and SDK level "35".
        assertEquals(listOf(Build.MODEL, Build.BRAND, "35"), StubServer.pings.last().let { listOf(it["model"], it["brand"], it["sdk"]) })
        serve("""{"shortcuts":[{"label":"Maps","url":"geo:0,0"}]}""")
        // Stopping and restarting the activity goes through onRestart, the reload path.
        c.stop().restart()
        await { all().has("Maps") }
        assertFalse(all().has(""))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        assertTrue(ConfigApi.BASE.startsWith("https:"))
    }

    @Test fun loadParsesThenFallsBackToCacheThenDefaults() {
        // Expects 1 to become 10 and 9999 to become 3600, a blank city to fall back to قەشقەر, one
        // of the two partial shortcuts to be kept, and the empty channel to be dropped.
        serve("""{"channel_seconds":1,"wallpaper_seconds":9999,"weather_city":" ","shortcuts":[{"pkg":"a"},{"label":"A"}],"channels":[{}]}""")
        val c = ConfigApi.load(ctx)
        assertEquals(listOf(10, 3600, 1, 0, "قەشقەر"), listOf(c.channelSeconds, c.wallpaperSeconds, c.shortcuts.size, c.channels.size, c.weatherCity))
        // A missing file gives a 404, so load must return the cached copy; once the preferences
        // are cleared, only defaults remain.
        StubServer.config = Paths.get("none")
        assertEquals(c, ConfigApi.load(ctx))
        prefs.edit().clear().commit()
        assertEquals(ConfigApi.Config(), ConfigApi.load(ctx))
    }

    /**
     * A city found in the stub's places table gets its reading; an unknown one gives null.
     */
    @Test fun weatherGeocodesOtherCities() =
        assertEquals(listOf("5°C" to "\uD83C\uDF27\uFE0F", null), listOf("بىشكەك", "Atlantis").map(ConfigApi::weather))

    @Test fun showsNoticeWeatherAndAd() {
        desk()
        await { all().has("قەشقەر  -3°C \u2600\uFE0F") }
        assertTrue(all().has("سالام"))
        // The first ImageView in the tree is the ad; it stays GONE until its image loads.
        val ad = all().filterIsInstance<ImageView>()[0]
        await { ad.isShown }
        ad.performClick()
        assertEquals("https://launcher.example/offer", started().dataString)
    }

    @Test fun wallpapersTurnSkippingFailures() {
        desk()
        fun width() = all().firstNotNullOfOrNull { it.background as? BitmapDrawable }?.bitmap?.width
        // Bitmap widths tell the wallpapers apart; idleFor advances the looper clock past the
        // delay without real waiting.
        await { width() == 8 }
        looper.idleFor(Duration.ofSeconds(300))
        await { width() == 9 }
    }

    @Test fun shortcutsStartTheAppElseOpenTheUrl() {
        // Movies is installed, so its shortcut starts the app; News is not, so its URL opens.
        apps("Movies")
        desk()
        all().text("Movies").performClick()
        assertEquals("com.example.movies", started().component?.packageName)
        all().text("News").performClick()
        assertEquals("https://launcher.example/news", started().dataString)
    }

    @Test fun channelTileTurnsAndTheListSearches() {
        desk()
        // compoundDrawables[0] is the left drawable, so this waits for the logo as well as the
        // name.
        await { all().any { it is TextView && it.text == "XJTV 1" && it.compoundDrawables[0] != null } }
        looper.idleFor(Duration.ofSeconds(40))
        await { all().has("XJTV 2") }
        all().text("XJTV").performClick()
        val box = all(dialog().window!!)
        val list = box.filterIsInstance<ListView>()[0]
        val search = box.filterIsInstance<EditText>()[0]
        // Going back to "kash" after the wider query checks that the list narrows again.
        for ((q, n) in listOf("kash" to 1, " " to 3, "kash" to 1)) { search.setText(q); assertEquals(n, list.count) }
        list.performItemClick(null, 0, 0)
        // Position 0 of the filtered list opens /3, so the click must use the filtered channels
        // rather than the full list.
        assertEquals("https://launcher.example/3", started().dataString)
    }

    @Test fun deskShowsConfiguredAndChosenAppsByLabel() {
        apps("mail", "Zoo", "Other")
        prefs.edit().putStringSet("selected_pkgs", setOf("com.example.zoo")).commit()
        desk()
        val grid = all().filterIsInstance<GridLayout>()[0]
        // drop(1) skips the grid itself; Other is neither configured nor chosen, so it has no
        // tile.
        assertEquals(listOf("Zoo", "mail", "＋ ئەپ قوشۇش"), views(grid).drop(1).map { (it as TextView).text.toString() })
        grid.getChildAt(1).performClick()
        assertEquals("com.example.mail", started().component?.packageName)
    }

    @Test fun pickerKeepsTheChoiceAndRefreshes() {
        apps("Mail", "Other")
        desk()
        all().text("＋").performClick()
        pick(1)
        assertEquals(setOf("com.example.other"), d.selectedPkgs())
        assertTrue(all().has("Other"))
        all().text("⚙").performClick()
        val settings = all(dialog().window!!)
        settings.text("ئەپ تاللاش").performClick()
        pick(0)
        // The count view in the already open settings dialog must show 2 after the picker closes.
        assertTrue(settings.has("2 ئەپ تاللانغان"))
    }

    @Test fun updateDownloadsAndInstalls() {
        desk()
        // The served default config offers a newer version, so the latest dialog is the update
        // prompt.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { shadowOf(d).peekNextStartedActivity() != null }
        val install = started()
        assertEquals("application/vnd.android.package-archive", install.type)
        // The bytes read through the install intent's content URI must equal the served APK.
        assertArrayEquals(File("stubs/app.apk").readBytes(), ctx.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun failedHttpsDownloadToastsAndNoPromptWhenCurrent() {
        // The download is expected to fail with a toast and start no install.
        serve("""{"version_code":31,"apk_url":"https://localhost/app.apk"}""")
        desk()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast()?.startsWith("چۈشۈرۈشتە") == true }
        assertNull(started())
        val asked = ShadowDialog.getShownDialogs().size
        serve("""{"version_code":30,"apk_url":"https://launcher.example/app.apk"}""")
        desk()
        // Version 30 must open no new dialog.
        assertEquals(asked, ShadowDialog.getShownDialogs().size)
    }
}
