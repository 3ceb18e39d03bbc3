/*
 * Robolectric tests of favorites on the home tab, the settings tab and SearchActivity, driven
 * through the screens' views. Favorites are checked on screen and through the web API's
 * my/favorite answer. Settings are checked through the stored preference, the broadcast sent and
 * the shared value written. Search is checked through the titles in rv_list after each query, page
 * or filter.
 */
package com.renmeren.roseradio

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.host.SharedValuesProviderStandIn
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.ui.activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FavoriteSettingSearchTest : ScreenSteps() {
    private fun openHome(): MainActivity {
        val activity = start(MainActivity::class.java)
        // Waits until rv_list has at least one item; a missing list or adapter counts as zero.
        settle(5000) { (activity.findViewById<RecyclerView>(R.id.rv_list)?.adapter?.itemCount ?: 0) > 0 }
        layOut(activity.window.decorView)
        return activity
    }

    /**
     * Channel ids in the order the web API lists them under radioChannels.
     */
    private fun favoriteIds() = webApi("my/favorite").getAsJsonArray("radioChannels").map { it.asJsonObject["id"].asInt }

    /** SearchActivity as the device starts it, with its query extra. */
    private fun search(query: String): SearchActivity {
        // The query arrives in the QueryResult extra.
        val activity = start(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra(SearchActivity.QueryResult, query))
        settle(3000) { (activity.findViewById<RecyclerView>(R.id.rv_list)?.adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    /**
     * Sends the search result broadcast; SearchActivity acts only on type ROSE_RADIO, as the
     * OTHER_APP case in the paging test shows.
     */
    private fun searchResult(query: String? = null, isBack: Boolean = false, type: String = "ROSE_RADIO") =
        app.sendBroadcast(Intent("com.renmeren.common.ROSE_SEARCH_RESULT").putExtra("type", type).putExtra("query", query).putExtra("isBack", isBack))

    private fun text(activity: SearchActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun favoriteToggleClearsTheFavoriteAndTheHomeFavoritesReload() {
        val activity = openHome()
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)
        // The second mode row is Favorite, as the header check below confirms.
        activity.findViewById<RecyclerView>(R.id.rv_mode_list).getChildAt(1).performClick()
        settle(3000) { list.titles() == listOf("Seoul Classic FM", "Osaka Pop Hits", "Busan Rock Wave") }
        assertEquals("Favorite", activity.findViewById<TextView>(R.id.tv_sub_header).text.toString())
        layOut(activity.window.decorView)

        val toggle = list.getChildAt(0).findViewById<View>(R.id.rl_fav)
        // The first favorite starts out marked, so the click below clears it.
        assertTrue(toggle.isSelected)
        toggle.performClick()
        // a channel starts playing before the favorite is answered
        list.getChildAt(1).performClick()
        settle(3000) { !toggle.isSelected }
        // Channel 1 is removed from the saved favorites, leaving 5 and 12.
        assertEquals(listOf(5, 12), favoriteIds())
        settle(3000) { list.titles().size == 2 }
        assertEquals(listOf("Osaka Pop Hits", "Busan Rock Wave"), list.titles())
    }

    @Test
    fun favoriteToggleWhileLoggedOutOnlyAsksToLogIn() {
        val activity = openHome()
        val toggle = activity.findViewById<RecyclerView>(R.id.rv_list).getChildAt(0).findViewById<View>(R.id.rl_fav)
        // The user is logged out only after the home screen has loaded, so the list was filled
        // while signed in.
        logOut()
        toggle.performClick()
        settle(500)
        assertEquals("Log in to use this function.", toast())
        assertFalse(toggle.isSelected)
        // Nothing was sent: the web API still holds all three favorites.
        assertEquals(listOf(1, 5, 12), favoriteIds())
    }

    @Test
    fun settingsTabKeepsAutoPlayAndSetsTheCharset() {
        val activity = openHome()
        activity.findViewById<View>(R.id.ll_my_setting).performClick()
        settle(3000) { activity.findViewById<View>(R.id.rl_auto_play) != null }
        val charset = activity.findViewById<TextView>(R.id.tv_charset)
        assertEquals("UTF-8", charset.text.toString())

        activity.findViewById<View>(R.id.rl_auto_play).performClick()
        // One tap turns auto-play on, both in the view and in the stored preference.
        assertTrue(activity.findViewById<View>(R.id.iv_auto_play).isSelected)
        assertTrue(SharedPrefManager.getRadioAutoPlay(app))

        activity.findViewById<View>(R.id.rl_charset).performClick()
        // Picking the second charset sends one broadcast with EUC-KR and writes index 1 to the
        // shared values.
        pickInDialog(1)
        settle(300)
        assertEquals(listOf("EUC-KR"), broadcasts("com.renmeren.common.ACTION_RADIO_CHARSET_SET").map { it.getStringExtra("Value") })
        assertEquals("1", SharedValuesProviderStandIn.charsetIdx)
        assertEquals("EUC-KR", charset.text.toString())
    }

    @Test
    fun searchPagesTheResultsAndTakesNewQueriesFromTheSearchScreen() {
        val activity = search("o")
        val device = startedActivity()!!
        // Opening SearchActivity also starts the device's search screen for the ROSE_RADIO type.
        assertEquals("com.renmeren.view.RoseSearchActivity", device.component!!.className)
        assertEquals("ROSE_RADIO", device.getStringExtra("type"))
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals("o", text(activity, R.id.tv_title))
        assertEquals(30, list.titles().size)
        layOut(activity.window.decorView)
        list.smoothScrollToPosition(29)
        // The first page holds 30 results; scrolling to the last one loads the remaining 11, for
        // 41 in all.
        settle(8000) { list.titles().size == 41 }
        assertEquals(41, list.titles().size)

        searchResult("Berlin", type = "OTHER_APP")
        settle(300)
        // A result of another type leaves the query and the list unchanged.
        assertEquals("o", text(activity, R.id.tv_title))
        searchResult("Berlin")
        settle(3000) { list.titles().size == 4 }
        assertEquals("Berlin", text(activity, R.id.tv_title))
        assertEquals(listOf("Berlin Classic FM", "Berlin Dance Beat", "Berlin Jazz Lounge", "Berlin Pop Hits"), list.titles())
    }

    @Test
    fun searchFiltersComeFromPickersWithAnAllRow() {
        val activity = search("Jazz")
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(5, list.titles().size)

        activity.findViewById<View>(R.id.tv_genre).performClick()
        // Each picker's first row is an "All" entry; index 4 picks Classical, which leaves one
        // Jazz match.
        assertEquals(listOf("All genres", "Pop", "Rock", "Jazz", "Classical"), pickInDialog(4).take(5))
        settle(3000) { list.titles().size == 1 }
        assertEquals("Classical", text(activity, R.id.tv_genre))
        assertEquals(listOf("Osaka Jazz Lounge"), list.titles())

        activity.findViewById<View>(R.id.tv_genre).performClick()
        // Row 0, All genres, removes the genre filter and the five matches come back.
        pickInDialog(0)
        settle(3000) { list.titles().size == 5 }
        assertEquals("All genres", text(activity, R.id.tv_genre))
        assertEquals(5, list.titles().size)

        activity.findViewById<View>(R.id.tv_region).performClick()
        assertEquals(listOf("All regions", "South Korea"), pickInDialog(1).take(2))
        settle(3000) { list.titles().size == 2 }
        // Region South Korea keeps only the two Korean Jazz Lounge stations.
        assertEquals(listOf("Incheon Jazz Lounge", "Seoul Jazz Lounge"), list.titles())

        activity.findViewById<View>(R.id.tv_language).performClick()
        assertEquals(listOf("All languages", "Korean", "Japanese"), pickInDialog(2).take(3))
        // There is no row to wait for, so the test waits for the loading indicator to go; no
        // station matches both South Korea and Japanese.
        settle(3000) { activity.findViewById<View>(R.id.pb_loading).visibility == View.GONE }
        assertEquals(emptyList<String>(), list.titles())
    }

    @Test
    fun searchClosesWithoutAQueryAndWhenTheSearchScreenGoesBack() {
        val noQuery = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup()
        // Without a query extra, the activity finishes during setup.
        assertTrue(noQuery.get().isFinishing)
        noQuery.pause().stop().destroy()

        val activity = search("Jazz")
        assertFalse(activity.isFinishing)
        searchResult(isBack = true)
        settle(300)
        // A result with isBack set closes the search.
        assertTrue(activity.isFinishing)
    }
}
