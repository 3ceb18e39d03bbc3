/*
 * Drives the explorer tab of MainActivity, ExplorerActivity and ViewAllActivity through their
 * views in a landscape 1920x1080 configuration, using settle to wait until the expected rows
 * appear. The helpers read what is on screen: rows lists a RecyclerView's laid-out children, texts
 * gathers the visible TextView texts under a view, and titles reads the channel adapter's data.
 * Opening a country, language or list is checked through the intent the app starts. Paging is
 * checked through the page query parameters the app sends to the web API.
 */
package com.renmeren.roseradio

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.ui.activity.ExplorerActivity
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.ui.activity.ViewAllActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The explorer tab, ExplorerActivity and ViewAllActivity, on the device's 1920x1080 screen. */
@Config(qualifiers = "w1920dp-h1080dp-land")
class ExplorerTest : AppTest() {
    private lateinit var screen: Activity
    private val list get() = screen.findViewById<RecyclerView?>(R.id.rv_list)
    /**
     * Returns an empty list rather than failing while the screen has no rv_list or its adapter is
     * not a RadioChannelAdapter, so wait conditions can poll it early.
     */
    private val titles get() = (list?.adapter as? RadioChannelAdapter)?.arr?.map { it.title } ?: emptyList()

    /**
     * Only children that are currently laid out count, so rows off screen are missing; with no
     * list the result is empty.
     */
    private fun rows(rv: RecyclerView? = list) = rv?.let { (0 until it.childCount).map { i -> it.getChildAt(i) } } ?: emptyList()
    /**
     * Hidden TextViews are skipped so that texts matches what the user sees; the walk is depth
     * first, in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun rowTexts(rv: RecyclerView? = list) = rows(rv).flatMap { texts(it) }
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun modes() = rowTexts(screen.findViewById(R.id.rv_mode_list))

    /**
     * A mode row is found by its single visible text, so a name shown twice picks the first row;
     * "Country" is both the first mode and the last genre.
     */
    private fun pickMode(name: String, until: () -> Boolean) =
        tap(rows(screen.findViewById(R.id.rv_mode_list)).first { texts(it) == listOf(name) }, until)

    private fun row(name: String, rv: RecyclerView? = list) = rows(rv).first { texts(it) == listOf(name) }

    /**
     * until() is evaluated only once rv_list exists, so it may dereference the list.
     */
    private fun open(cls: Class<out Activity>, intent: Intent, until: () -> Boolean) {
        screen = start(cls, intent)
        settle(5000) { list != null && until() }
    }

    private fun explorer(title: String, key: String, id: Int, until: () -> Boolean = { titles.isNotEmpty() }) =
        open(ExplorerActivity::class.java,
            Intent(app, ExplorerActivity::class.java).putExtra(ExplorerActivity.TITLE, title).putExtra(key, id), until)

    private fun openExplorerTab() {
        screen = start(MainActivity::class.java)
        // Waits for all ten modes and the first six countries, so both the menu and the first page
        // have loaded.
        tap(screen.findViewById(R.id.ll_explorer)) { modes().size == 10 && rowTexts().take(6) == countries }
    }

    private fun assertOpened(cls: Class<*>, title: String, vararg ids: Pair<String, Int>): Intent {
        val intent = startedActivity()!!
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(title, intent.getStringExtra(ExplorerActivity.TITLE))
        // The default of -1 makes a missing extra fail against any real id, and the key serves as
        // the assertion message.
        ids.forEach { (key, id) -> assertEquals(key, id, intent.getIntExtra(key, -1)) }
        return intent
    }

    private val countries = listOf("South Korea", "Japan", "United States", "France", "Germany", "Brazil")
    private val jazz = listOf("Berlin Jazz Lounge", "Boston Jazz Lounge", "Incheon Jazz Lounge", "Osaka Jazz Lounge",
        "Sapporo Rock Wave", "Seoul Jazz Lounge")

    @Test
    fun explorerTabOffersCountriesLanguagesAndGenresAndOpensTheTappedOne() {
        openExplorerTab()
        assertEquals(listOf("Country", "Language", "Pop", "Rock", "Jazz", "Classical", "News", "Talk", "Dance", "Country"), modes())
        assertEquals(countries, rowTexts().take(6))
        assertTrue(list!!.layoutManager is GridLayoutManager)
        row("Japan").performClick()
        assertOpened(ExplorerActivity::class.java, "Japan", ExplorerActivity.REGION_ID to 2)

        pickMode("Language") { rowTexts() == listOf("Korean", "Japanese", "English", "French", "German") }
        row("English").performClick()
        assertOpened(ExplorerActivity::class.java, "English", ExplorerActivity.LANGUAGE_ID to 3)

        pickMode("Jazz") { titles == jazz }
        assertEquals(jazz, titles)
        assertEquals("Jazz", text(R.id.tv_sub_header))
        // On the Jazz channel list, the toggle switches the layout to a grid and its label reads
        // Grid.
        tap(screen.findViewById(R.id.iv_top_view_type)) { list!!.layoutManager is GridLayoutManager }
        assertEquals("Grid", text(R.id.iv_top_view_type))
    }

    @Test
    fun theExplorerTabComesBackWithItsGenresAfterAnotherTab() {
        openExplorerTab()
        pickMode("Jazz") { titles == jazz }
        tap(screen.findViewById(R.id.ll_home)) { text(R.id.tv_header) == "Home" }
        // Coming back to the tab must keep the Jazz mode and its channels instead of resetting to
        // countries.
        tap(screen.findViewById(R.id.ll_explorer)) { text(R.id.tv_sub_header) == "Jazz" && titles == jazz }
        assertEquals("Jazz", text(R.id.tv_sub_header))
        assertEquals(jazz, titles)
        pickMode("Country") { rowTexts().take(6) == countries }
        assertEquals(countries, rowTexts().take(6))
    }

    @Test
    fun theCountryGridOfTheOpenedTabPagesOnFromPageOne() {
        screen = start(MainActivity::class.java)
        pagesAsked("/region") { pages ->
            tap(screen.findViewById(R.id.ll_explorer)) { rowTexts().take(6) == countries }
            // Opening the tab requests page 0 of /region exactly once.
            assertEquals(listOf("0"), pages)
            // the first page fits on the screen: the user drags the grid up at its end
            val t = SystemClock.uptimeMillis()
            // DOWN at y 600 and MOVE and UP at y 300, all with the same timestamp, drag the grid
            // 300 pixels up at its end.
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)) {
                list!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
            }
            settle(5000) { "New Zealand" in rowTexts() }
            // The drag leads to exactly one more request, for page 1, and that page adds New
            // Zealand.
            assertEquals(listOf("0", "1"), pages)
            assertTrue("New Zealand" in rowTexts())
        }
    }

    @Test
    fun aCountryWithRegionsShowsItsRegionsAndStationsAndBackClosesIt() {
        explorer("South Korea", ExplorerActivity.REGION_ID, 1) { rows().size == 2 }
        assertEquals("South Korea", text(R.id.tv_sub_header))
        val (byRegion, stations) = rows()
        // The region row shows its header, its View all link and the three regions in order.
        assertEquals(listOf("By region", "View all", "Seoul", "Busan", "Incheon"), texts(byRegion))
        assertEquals("Stations", stations.findViewById<TextView>(R.id.tv_nm).text.toString())
        // Uses itemCount rather than rows, because the station carousel may lay out fewer than its
        // 15 items.
        assertEquals(15, stations.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)

        row("Busan", byRegion.findViewById(R.id.rv_list)).performClick()
        assertOpened(ExplorerActivity::class.java, "Busan", ExplorerActivity.REGION_ID to 102)
        screen.findViewById<View>(R.id.ll_back).performClick()
        // Back finishes the activity instead of navigating within it.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRegionWithoutSubRegionsOrALanguageShowsItsChannelList() {
        // With no sub-regions the screen is a plain channel list, so titles come from the
        // RadioChannelAdapter.
        explorer("United States", ExplorerActivity.REGION_ID, 3)
        assertEquals(listOf("Boston Classic FM", "Boston Dance Beat", "Boston Jazz Lounge", "Boston Pop Hits"), titles)
        explorer("French", ExplorerActivity.LANGUAGE_ID, 4)
        assertEquals("French", text(R.id.tv_sub_header))
        assertEquals(listOf("Paris Country Road", "Paris News Radio", "Paris Rock Wave", "Paris Talk Live"), titles)
    }

    @Test
    fun viewAllLinksOpenTheRegionGridAndTheStationList() {
        explorer("South Korea", ExplorerActivity.REGION_ID, 1) { rows().size == 2 }
        val (byRegion, stations) = rows()
        byRegion.findViewById<View>(R.id.tv_all).performClick()
        // Both View all links open ViewAllActivity with the same region id; only the title tells
        // them apart.
        val regions = assertOpened(ViewAllActivity::class.java, "By region", ExplorerActivity.REGION_ID to 1)
        stations.findViewById<View>(R.id.tv_all).performClick()
        val channels = assertOpened(ViewAllActivity::class.java, "Stations", ExplorerActivity.REGION_ID to 1)

        // The captured intents are started here, so each screen is built from the extras its link
        // put in.
        open(ViewAllActivity::class.java, regions) { rowTexts().size == 3 }
        assertEquals("By region", text(R.id.tv_title))
        assertEquals(listOf("Seoul", "Busan", "Incheon"), rowTexts())
        assertTrue(list!!.layoutManager is GridLayoutManager)

        open(ViewAllActivity::class.java, channels) { titles.isNotEmpty() }
        assertEquals("Stations", text(R.id.tv_title))
        assertEquals(15, titles.size)
        screen.findViewById<View>(R.id.ll_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aResetWhileTheNextPageLoadsStartsAgainFromTheFirstPage() {
        open(ViewAllActivity::class.java, Intent(app, ViewAllActivity::class.java).putExtra(ExplorerActivity.TITLE, "Stations")
            .putExtra(ExplorerActivity.MENU_TYPE, RoseRadioSubMenu.MENU_TYPE.CHANNEL_INFO)) { titles.size == 30 }
        // The first page has 30 titles. Scrolling to the last one requests page 1, and a refresh
        // made while that request is still pending must restart at page 0 and end with one page
        // again.
        pagesAsked("/channel") { pages ->
            list!!.smoothScrollToPosition(29)
            settle(5000) { pages.isNotEmpty() }
            screen.findViewById<View>(R.id.iv_top_refresh).performClick()
            settle(5000) { pages.size == 2 && titles.size == 30 }
            // The extra wait catches a late page-1 answer that would push the list past 30.
            settle(300)
            assertEquals(listOf("1", "0"), pages)
            assertEquals(30, titles.size)
        }
    }

    @Test
    fun aListThatCameWholeAsksForNoFurtherPage() {
        explorer("Japanese", ExplorerActivity.LANGUAGE_ID, 2)
        pagesAsked("/channel") { pages ->
            val viewAll = Intent(app, ViewAllActivity::class.java).putExtra(ExplorerActivity.TITLE, "Stations")
                .putExtra(ExplorerActivity.MENU_TYPE, RoseRadioSubMenu.MENU_TYPE.CHANNEL_INFO).putExtra(ExplorerActivity.REGION_ID, 1)
            // The null pass checks the list explorer already shows; the second pass opens the
            // region's station list in ViewAllActivity.
            for (intent in listOf(null, viewAll)) {
                if (intent != null) open(ViewAllActivity::class.java, intent) { titles.isNotEmpty() }
                pages.clear()
                list!!.smoothScrollToPosition(titles.size - 1)
                // The wait ends early only if a request is made, which is the failing case.
                settle(1000) { pages.isNotEmpty() }
                assertEquals(emptyList<String>(), pages)
            }
        }
    }
}
