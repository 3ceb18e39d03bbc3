/*
 * Checks the launch path: the manifest's launcher intent resolves to MainActivity, which opens on
 * the Home tab under Recent and lists the user's recent channels in the order the web API serves
 * them.
 */
package com.renmeren.roseradio

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherOpensTheHomeTabWithTheUsersRecentChannels() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = start(MainActivity::class.java, launch)
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)
        settle(5000) { (list.adapter?.itemCount ?: 0) > 0 }

        assertEquals("Home", activity.findViewById<TextView>(R.id.tv_header).text.toString())
        assertEquals("Recent", activity.findViewById<TextView>(R.id.tv_sub_header).text.toString())
        // The order follows the recent list, ids 3, 7, 1.
        val titles = (list.adapter as RadioChannelAdapter).arr.map { it.title }
        assertEquals(listOf("Incheon Dance Beat", "Boston Jazz Lounge", "Seoul Classic FM"), titles)
        // the screen is bound to the app's own service
        assertNotNull(MainActivity.mService)
    }
}
