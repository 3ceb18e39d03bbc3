/*
 * Drives MainActivity's home screen under Robolectric at a 1920x1080 landscape qualifier, checking
 * the side-menu modes, paging, the login prompt, the list/grid toggle, refresh, the empty state
 * and the tab bar. Each test starts the activity through openHome, which stores it in main. The
 * list, titles, view, text and visible helpers look views up again on every call, so they always
 * read the activity started last. Each tap is given a condition on the view state the step
 * expects, so the asserts after it run once the asynchronous load has landed.
 */
package com.renmeren.roseradio

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioFavoriteResponse
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.fragment.RadioExplorerFragment
import com.renmeren.roseradio.ui.fragment.RadioMainFragment
import com.renmeren.roseradio.ui.fragment.RadioMyFragment
import com.renmeren.roseradio.ui.fragment.RadioReserveFragment
import com.renmeren.roseradio.ui.fragment.RadioSettingFragment
import com.renmeren.roseradio.ui.view.ModeMenuView
import com.renmeren.roseradio.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home tab, the tab bar and the reserve tab, on the device's 1920x1080 screen. */
@Config(qualifiers = "w1920dp-h1080dp-land")
class HomeTabsTest : AppTest() {
    /**
     * Set only by openHome, so any helper used before the first openHome throws on the
     * uninitialised property.
     */
    private lateinit var main: MainActivity
    /**
     * A getter rather than a stored view, and nullable, so that wait conditions can test for the
     * list before the home screen has one.
     */
    private val list get() = main.findViewById<RecyclerView?>(R.id.rv_list)
    /**
     * Empty when there is no list, the adapter is not a RadioChannelAdapter, or its arr is null,
     * so wait conditions can call it at any time without throwing.
     */
    private val titles get() = (list?.adapter as? RadioChannelAdapter)?.arr?.map { it.title } ?: emptyList()

    private fun view(id: Int) = main.findViewById<View>(id)
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    private fun visible(id: Int) = view(id).visibility == View.VISIBLE

    /** Opens the app, as the launcher does, and waits until the home tab has answered. */
    private fun openHome(until: () -> Boolean = { titles.isNotEmpty() }) {
        main = start(MainActivity::class.java)
        // The default condition waits for at least one title; tests that expect an empty list or
        // the login prompt pass their own condition instead.
        settle(5000) { list != null && until() }
    }

    /**
     * The `!!` throws unless the side menu has a bound view holder at that position, so the menu
     * must be laid out with that row in it.
     */
    private fun modeRow(position: Int) =
        main.findViewById<RecyclerView>(R.id.rv_mode_list).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun eachModeOfTheSideMenuLoadsItsChannels() {
        openHome()
        // Each triple holds the header text, the expected row count and the first title, listed in
        // the same order as the menu rows, so the list index doubles as the row position.
        val expected = listOf(
            Triple("Recent", 3, "Incheon Dance Beat"), Triple("Favorite", 3, "Seoul Classic FM"),
            Triple("Recommended", 9, "Busan News Radio"), Triple("Popular", 30, "Boston Dance Beat"),
            Triple("Area", 30, "Osaka Pop Hits 2"))
        expected.forEachIndexed { position, (name, size, first) ->
            tap(modeRow(position)) { text(R.id.tv_sub_header) == name && titles.size == size }
            assertEquals(name, text(R.id.tv_sub_header))
            assertEquals(size to first, titles.size to titles.first())
            assertTrue(modeRow(position).isSelected)
        }
        // the menu handed its modes with no selection keeps its rows, and a tap still selects
        main.findViewById<ModeMenuView>(R.id.cus_sub_menu).setData(ArrayList(), -1)
        tap(modeRow(2)) { text(R.id.tv_sub_header) == "Recommended" }
        assertTrue(modeRow(2).isSelected)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageUntilTheLastOne() {
        openHome()
        // pages collects, as strings, the page numbers requested for the popular mode while the
        // block runs; the final assert expects exactly pages 0 and 1.
        pagesAsked("popular") { pages ->
            tap(modeRow(3)) { titles.size == 30 }
            list!!.smoothScrollToPosition(29)
            // 30 rows from the first page plus 15 from the second gives 45; a second page shorter
            // than 30 rows is what marks it as the last one.
            settle(5000) { titles.size == 45 }
            val ids = (list!!.adapter as RadioChannelAdapter).arr.map { it.id }
            // Distinct ids show that the second page was appended rather than the first page being
            // loaded a second time.
            assertEquals(45, ids.distinct().size)
            // the second page was the last: scrolling to its end asks for nothing more
            list!!.smoothScrollToPosition(44)
            // This condition is not expected to hold; the short wait only gives a third page
            // request the chance to appear before the list of pages is checked.
            settle(1000) { pages.size > 2 }
            assertEquals(listOf("0", "1"), pages)
        }
    }

    @Test
    fun loggedOutRecentAndFavoriteShowTheLoginPromptThatOpensTheDeviceLogin() {
        // Logging out before the activity starts means the first mode shown (Recent) loads in the
        // logged-out state.
        logOut()
        openHome { visible(R.id.ll_login_view) }
        assertTrue(visible(R.id.ll_login_view))
        assertEquals(emptyList<String>(), titles)

        // Popular, at row 3, loads without a login and hides the prompt; Favorite, at row 1, then
        // brings the prompt back.
        tap(modeRow(3)) { titles.isNotEmpty() }
        assertFalse(visible(R.id.ll_login_view))
        tap(modeRow(1)) { visible(R.id.ll_login_view) }
        assertTrue(visible(R.id.ll_login_view))

        view(R.id.tv_login).performClick()
        assertEquals(ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.view.dialog.RoseLoginDialog"),
            startedActivity()!!.component)
    }

    @Test
    fun theListGridToggleIsKeptAndAppliedWhenHomeOpensAgain() {
        openHome()
        // One click switches the list to a GridLayoutManager, and the toggle's own text then reads
        // "Grid".
        view(R.id.iv_top_view_type).performClick()
        assertTrue(list!!.layoutManager is GridLayoutManager)
        assertEquals("Grid", text(R.id.iv_top_view_type))

        // back on the home tab after another tab
        tap(view(R.id.ll_explorer)) { main.findViewById<TextView?>(R.id.tv_header)?.text == "Explore" }
        tap(view(R.id.ll_home)) { text(R.id.tv_header) == "Home" && titles.isNotEmpty() }
        assertTrue(list!!.layoutManager is GridLayoutManager)

        // A new MainActivity instance is started here, so the grid choice has to outlast the
        // activity that made it.
        openHome()
        assertTrue(list!!.layoutManager is GridLayoutManager)
        assertEquals("Grid", text(R.id.iv_top_view_type))
    }

    @Test
    fun refreshReloadsTheCurrentModeFromTheWebApi() {
        openHome()
        // a channel is played elsewhere on the device
        val played = RadioFavoriteResponse().apply { radioChannel = RadioChannelData().apply { id = 9 } }
        RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
            .requestChannelPlay(Utils.getRoseMemberHeaderMap(app), played).blockingFirst()

        // Before the refresh, Recent had 3 rows starting with Incheon Dance Beat; afterwards it
        // has 4, with Berlin Classic FM at the head.
        tap(view(R.id.iv_top_refresh)) { titles.size == 4 }
        assertEquals(listOf("Berlin Classic FM", "Incheon Dance Beat", "Boston Jazz Lounge", "Seoul Classic FM"), titles)
        assertEquals("Recent", text(R.id.tv_sub_header))
    }

    @Test
    fun anEmptyListShowsTheEmptyTextAndNoGridBackground() {
        // a user who has played nothing yet
        System.setProperty("roseradio.rose_access_key", "other-access-key")
        try {
            // The wait needs both the empty text and the spinner gone, so the asserts run on the
            // final empty state and not on the loading one.
            openHome { visible(R.id.tv_empty) && !visible(R.id.pb_loading) }
            assertEquals("The list is empty.", text(R.id.tv_empty))
            assertTrue(visible(R.id.tv_empty))
            // With nothing to show, switching to grid leaves rv_list without a background; the
            // background only appears once Popular has loaded rows.
            view(R.id.iv_top_view_type).performClick()
            assertNull(list!!.background)

            tap(modeRow(3)) { titles.isNotEmpty() }
            assertFalse(visible(R.id.tv_empty))
            assertNotNull(list!!.background)
        } finally {
            // Cleared in finally so that later tests go back to the default key even when an
            // assert fails.
            System.clearProperty("roseradio.rose_access_key")
        }
    }

    @Test
    fun tabsSwitchTheScreenAndOpenOrCloseTheSideMenu() {
        openHome()
        val menu = view(R.id.cus_sub_menu)
        // The width of the side menu in pixels when it is open.
        val open = main.resources.getDimensionPixelSize(R.dimen.featured_menu_width)
        // A lambda, so each call reads whichever fragment is in the container at that moment.
        val shown = { main.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        // Explorer, Reserve and Home open the menu to featured_menu_width, while My Radio and
        // Settings close it to 0. The order matters: each tap starts from the state the previous
        // tab left, and ending on Home leaves the menu open for the step below.
        val tabs = listOf(
            Triple(R.id.ll_explorer, RadioExplorerFragment::class.java, open), Triple(R.id.ll_my_radio, RadioMyFragment::class.java, 0),
            Triple(R.id.ll_reserve, RadioReserveFragment::class.java, open), Triple(R.id.ll_my_setting, RadioSettingFragment::class.java, 0),
            Triple(R.id.ll_home, RadioMainFragment::class.java, open))
        for ((tab, fragment, width) in tabs) {
            tap(view(tab)) { fragment.isInstance(shown()) && menu.width == width }
            assertEquals(fragment, shown()!!.javaClass)
            assertEquals(width, menu.width)
            assertTrue(view(tab).isSelected)
        }
        // tapping the open tab again closes its menu
        tap(view(R.id.ll_home)) { menu.width == 0 }
        assertEquals(0, menu.width)

        // The home button sends a single broadcast with the ACTION_ROSE_SERVICE action, and its
        // BR_KEY extra carries the home command.
        view(R.id.iv_home).performClick()
        assertEquals(listOf("com.renmeren.common.ACTION_HOME_COMMAND_EVENT"),
            broadcasts("com.renmeren.common.ACTION_ROSE_SERVICE").map { it.getStringExtra("BR_KEY") })
    }

    @Test
    fun reserveTabShowsItsTitleAndIcon() {
        openHome()
        tap(view(R.id.ll_reserve)) { text(R.id.tv_header) == "Reservation" }
        assertEquals("Reservation", text(R.id.tv_header))
        // createdFromResId is Robolectric's record of the resource a drawable was loaded from, so
        // this checks which icon the reserve tab set as the background.
        assertEquals(R.drawable.radio_ico_reserv_gold, shadowOf(view(R.id.iv_icon).background).createdFromResId)
    }
}
