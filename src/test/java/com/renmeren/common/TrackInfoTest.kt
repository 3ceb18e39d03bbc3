/*
 * Robolectric checks on TrackInfo. They test which icon file getAppIconPath picks from a track's
 * JSON. They also test how mqaTrackInfo splits the track-info line between two text views and
 * shows or hides the badge.
 */
package com.renmeren.common

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renmeren.remotecontrol.CurrentStateItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackInfoTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun iconPathFollowsThePlayTypeAndItsFlags() {
        // Compares only the file name after the last "/etc/", so the result does not depend on the
        // app's directory.
        fun icon(json: String?) = TrackInfo.getAppIconPath(context, json).substringAfterLast("/etc/")
        assertEquals("cloud_ico.png", icon("""{"playType":"MUSIC","isServer":true,"thumbnail":["isCloudFile:true"]}"""))
        assertEquals("net_ico.png", icon("""{"playType":"MUSIC","isServer":true,"thumbnail":["isCloudFile:false"]}"""))
        assertEquals("storage_ico.png", icon("""{"playType":"MUSIC"}"""))
        assertEquals("audirvana_ico.png", icon("""{"playType":"DLNA","tempArr":["isAudirvana:true"]}"""))
        assertEquals("tidal_cache_s_ico.png", icon("""{"playType":"TIDAL","thumbnail":["isCache:true"]}"""))
        // unknown type, no data or broken data: only the directory
        assertEquals("", icon("""{"playType":"SOMETHING"}"""))
        assertEquals("", icon(null))
        assertEquals("", icon("{not json"))
        // An empty file name above means the path ends at the directory itself; this line checks
        // that for the null case.
        assertTrue(TrackInfo.getAppIconPath(context, null).endsWith("/etc/"))
    }

    @Test
    fun qualityLineSplitsTheBitInfoOnlyWithAQualityState() {
        val info = TextView(context)
        val org = TextView(context)
        val badge = ImageView(context).apply { visibility = View.GONE }
        // With ui_state 2, "FLAC 44.1kHz@24bit" is split at the @. The part before it, followed by
        // a comma and a space, goes to info, and the part after it goes to org.
        val item = CurrentStateItem().apply { trackInfo = "FLAC 44.1kHz@24bit"; titleName = "Song"; ui_state = 2 }

        TrackInfo.mqaTrackInfo(info, org, badge, item)
        assertEquals("FLAC 44.1kHz, ", info.text.toString())
        assertEquals("24bit", org.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)

        item.ui_state = 0
        TrackInfo.mqaTrackInfo(info, org, badge, item)
        // With ui_state 0, info gets the part before the @ alone, org is emptied and the badge is
        // hidden again.
        assertEquals("FLAC 44.1kHz", info.text.toString())
        assertEquals("", org.text.toString())
        assertEquals(View.GONE, badge.visibility)

        item.trackInfo = null
        TrackInfo.mqaTrackInfo(info, org, badge, item)
        // A null trackInfo leaves info empty.
        assertEquals("", info.text.toString())
    }
}
