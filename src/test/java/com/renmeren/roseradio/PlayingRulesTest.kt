/*
 * Checks the radio playback service's rules through PlayingBase: next and prev wrapping round,
 * when a stream opens over mmsh, which reservations start on a time tick, rebinding the audio
 * service on a toggle, song recognition on the player, the player's artwork, the back button's
 * timing and the player buttons' preconditions. Most tests hand play a channel list, bind the
 * service's remote interface, and wrap one action in opens to get the path the audio side opened
 * because of it. audio records the opened paths and the playing state.
 */
package com.renmeren.roseradio

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import com.renmeren.roseradio.PlayingTest.Companion.now
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.roseradio.PlayingTest.Companion.reservation
import com.renmeren.roseradio.data.RadioReservationData
import com.renmeren.roseradio.host.AudioPlaybackStandIn
import com.renmeren.roseradio.host.DeviceHost
import com.renmeren.roseradio.ui.activity.CurrentPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

class PlayingRulesTest : PlayingBase() {
    @Test
    fun nextAndPrevWrapRoundTheList() {
        // Position 2 is channel 3. next wraps to channel 7 at index 0, prev from there wraps to
        // channel 3 at the end, and a second prev gives channel 1.
        play(listOf(channel(7), channel(1), channel(3)), position = 2)
        val remote = bindRadioService()
        assertEquals(stream("7.mp3"), opens { remote.next() })
        assertEquals(stream("3.mp3"), opens { remote.prev() })
        assertEquals(stream("1.mp3"), opens { remote.prev() })
    }

    @Test
    fun onlyMmsStreamsAreOpenedOverMmsh() {
        // One own channel uses the mmsh scheme, the other is http with "mms" only in its path; the
        // scheme alone decides how the stream opens.
        for ((title, url) in listOf("Mmsh Live" to "mmsh://radio.example/live", "Http Live" to "http://radio.example/mms/live")) {
            api("my/channel", "POST", json("""{"radioChannel":{"title":"$title","url":"$url"}}"""))
        }
        val own = channels("my/channel").filter { it.title!!.endsWith(" Live") }
        // channel 13 streams from mms://
        assertEquals(stream("13").replace("http://", "mmsh://"), play(listOf(channel(13)) + own))
        val remote = bindRadioService()
        assertEquals("mmsh://radio.example/live", opens { remote.next() })
        assertEquals("http://radio.example/mms/live", opens { remote.next() })
    }

    @Test
    fun reservationStartsOnlyOnItsDayAndMinuteWhenEnabled() {
        val remote = bindRadioService()
        val now = now()
        // DAY_OF_WEEK % 7 + 1 is tomorrow: Saturday (7) gives 1, Sunday, and Monday (2) gives 3,
        // so this reservation is on the wrong day.
        remote.setReservation(reservation(1, now, day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1))
        // Two minutes ahead, so its minute has not come yet.
        remote.setReservation(reservation(2, now + 2 * 60_000))
        remote.setReservation(reservation(3, now, enabled = false))
        // one without days, handed over in a parcel as another app's call is
        val parcel = Parcel.obtain()
        reservation(4, now).apply { day = null }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Goes through CREATOR so the reservation with a null day list reaches the service the
        // same way a parcelled call does.
        remote.setReservation(RadioReservationData.CREATOR.createFromParcel(parcel))
        // One time tick, after which none of the four reservations may have opened a stream.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        settle(1000)
        assertTrue(audio.openedPaths.isEmpty())

        // without stop enabled it plays on past its stop time
        remote.setReservation(reservation(5, now))
        assertEquals(stream("5.mp3"), opens { app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)) })
        // Two idle hours go past reservation 5's stop time; it must still be playing.
        idle(Duration.ofHours(2))
        assertTrue(audio.isPlaying(radio))
    }

    @Test
    fun aToggleWhileTheAudioServiceIsAwayBindsItAgainAndPlays() {
        play(listOf(channel(7)))
        // Calls the connection's disconnect callback directly, as if the audio service had gone
        // away.
        DeviceHost.radioService.connAudio!!.onServiceDisconnected(ComponentName(AudioPlaybackStandIn.PACKAGE, AudioPlaybackStandIn.CLASS))
        val toggle = Intent("com.renmeren.play.togglepause")
            .putExtra("com.renmeren.play.state.remote.get", CurrentStateItem().apply { playType = radio })
        assertEquals(stream("7.mp3"), opens { app.sendBroadcast(toggle) })
    }

    @Test
    fun recognitionShowsTheAnswerToItsOwnSearchUntilClosed() {
        val art = upload()
        play(listOf(channel(7)))
        val player = start(CurrentPlayActivity::class.java)
        val service = DeviceHost.radioService
        val icon = player.findViewById<ImageView>(R.id.radio_top_icon)
        val cover = player.findViewById<View>(R.id.tv_title)
        val answer = Intent("com.renmeren.common.ACTION_NOTI_SHAZAM").putExtra("result", true)
            .putExtra("title", "Blue in Green").putExtra("artist", "Miles Davis").putExtra("albumArt", art)

        // an answer nobody asked for is dropped
        app.sendBroadcast(answer)
        idle(Duration.ofMillis(50))
        assertFalse(service.isShazamMode)

        // a second tap while searching sends no second search; here a recognizer answers before the stand-in's "no result"
        player.findViewById<View>(R.id.ll_shazam).performClick()
        // The second tap while a search is running must not send a second search, so exactly one
        // search broadcast is expected.
        player.findViewById<View>(R.id.ll_shazam).performClick()
        app.sendBroadcast(answer)
        settle(5000) { showsPicture(icon) }
        assertTrue(showsPicture(icon))
        assertEquals(View.GONE, cover.visibility)
        assertEquals(1, broadcasts("com.renmeren.common.ACTION_SHAZAM_SEARCH_SEND").size)
        assertTrue(service.isShazamMode)
        assertFalse(service.isShazamSearching)
        assertEquals("Blue in Green", text(player, R.id.radio_top_iradio_title))
        assertEquals("Miles Davis", text(player, R.id.tv_stream_title))
        assertEquals(art, service.shazamThumbnail)
        assertNull(toast())

        player.findViewById<View>(R.id.iv_shazam_close).performClick()
        // Closing recognition brings back the channel title and the text cover, and hides the
        // close button again.
        settle { text(player, R.id.radio_top_iradio_title) == "Boston Jazz Lounge" }
        assertEquals("Boston Jazz Lounge", text(player, R.id.radio_top_iradio_title))
        assertFalse(service.isShazamMode)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.iv_shazam_close).visibility)
    }

    @Test
    fun playerShowsTheArtworkElseTheTitleOverABackgroundByPosition() {
        // The fileId is the last path segment of the uploaded file's URL.
        api("my/channel", "POST", json("""{"radioChannel":{"title":"Art Live","url":"http://radio.example/art","fileId":${upload().substringAfterLast("/")}}}"""))
        val own = channels("my/channel").single { it.title == "Art Live" }
        play(listOf(own, channel(3)))
        // The playback media state carries the channel's imageUrl as its thumbnail.
        assertEquals(listOf(own.imageUrl), audio.mediaState!!.thumbnail)
        val player = start(CurrentPlayActivity::class.java)
        val icon = player.findViewById<ImageView>(R.id.radio_top_icon)
        val cover = player.findViewById<View>(R.id.tv_title)
        settle(5000) { showsPicture(icon) }
        assertTrue(showsPicture(icon))
        assertEquals(View.GONE, cover.visibility)

        // channel 3's image is not found: its title over the second background
        opens { player.findViewById<View>(R.id.radio_ns_btn).performClick() }
        settle(5000) { cover.visibility == View.VISIBLE }
        assertEquals("Incheon Dance Beat", text(player, R.id.tv_title))
        assertEquals(R.drawable.radio_blur_bg_2, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun backButtonHidesAfterThreeSecondsAndShowsAgainOnATap() {
        val player = start(CurrentPlayActivity::class.java)
        val back = player.findViewById<View>(R.id.iv_back)
        settle(5000) { back.visibility == View.GONE }
        player.findViewById<View>(R.id.rl_panel).performClick()
        assertEquals(View.VISIBLE, back.visibility)
        // Still visible at 2900 ms but gone by 3100 ms, so the back button hides about three
        // seconds after the tap.
        idle(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, back.visibility)
        idle(Duration.ofMillis(200))
        assertEquals(View.GONE, back.visibility)

        player.findViewById<View>(R.id.rl_panel).performClick()
        // The panel tap shows the back button first, and clicking it then finishes the player.
        back.performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun playerButtonsNeedAChannelALoginAndANetwork() {
        val player = start(CurrentPlayActivity::class.java)
        val like = player.findViewById<View>(R.id.iv_like)
        // With no channel selected, play only shows a toast.
        player.findViewById<View>(R.id.radio_play_btn).performClick()
        assertEquals("Select a channel first.", toast())

        logOut()
        like.performClick()
        assertEquals("Log in to use this function.", toast())
        System.clearProperty("roseradio.rose_email")
        // With the email cleared and no active network, the network message replaces the login
        // one.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        like.performClick()
        assertEquals("Check the network connection.", toast())
        // None of the refused taps opened any audio.
        assertTrue(audio.openedPaths.isEmpty())
    }
}
