/*
 * Exercises radio playback end to end. PlayingBase reads channel lists from the web API, hands
 * lists to the radio service as a row tap does, and binds the service's AIDL interface by explicit
 * component. PlayingTest drives playback through screen taps, broadcasts from other apps, binder
 * calls, the auto-play setting and a timed reservation. What plays is checked by comparing the
 * newest stream path opened on the shared DeviceHost.audio object with stream(). Changes to the
 * recent and favorite lists are read back from the web API. Any action that opens a stream must
 * run inside opens, so that the open count is taken before it.
 */
package com.renmeren.roseradio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioReservationData
import com.renmeren.roseradio.host.DeviceHost
import com.renmeren.roseradio.service.RadioMediaPlayService
import com.renmeren.roseradio.ui.activity.CurrentPlayActivity
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.utils.Utils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar

/** What the playing tests share: the web API read as a user, lists handed to the service, its binder as another app holds it. */
abstract class PlayingBase : AppTest() {
    /**
     * The play type that mediaState.playType is compared with and that the remote broadcasts carry
     * as play_type.
     */
    val radio = "ROSE_RADIO"
    val audio get() = DeviceHost.audio
    /**
     * Parses the radioChannels array of a list response; the !! turns a response without that
     * array into a NullPointerException at the call.
     */
    fun channels(path: String) = Gson().fromJson(api(path), RadioChannelResponse::class.java).radioChannels!!
    /**
     * A single-channel response still wraps the channel in radioChannels, so the first element is
     * the channel; channel(7), for example, reads channel/7.
     */
    fun channel(id: Int) = channels("channel/$id")[0]
    /**
     * Ids in the order the server keeps them; the server inserts a played or liked id at index 0,
     * so the newest comes first.
     */
    fun myIds(list: String) = channels("my/$list").map { it.id }
    /**
     * Built from the web API's base URL, which carries the port the server actually got, so
     * comparisons hold whatever that port is.
     */
    fun stream(name: String) = DeviceHost.webApi.baseUrl() + "stream/" + name

    /** Runs [action] and waits until the service has opened one more stream; gives that stream's path. */
    fun opens(action: () -> Unit): String {
        // The count is taken before the action, so any path the action opens is counted. Counting,
        // rather than comparing the last path, means that reopening the same URL also counts, as
        // when refresh reopens 1.mp3 while 1.mp3 is playing.
        val count = audio.openedPaths.size
        action()
        settle(5000) { audio.openedPaths.size > count }
        // If the action opened two streams, only the later one is returned.
        return audio.openedPaths.last()
    }

    /** Hands a list to the service as a row tap does and waits until its stream at [position] is open. */
    fun play(list: List<RadioChannelData>, position: Int = 0) =
        opens { Utils.setRoseRadioPlay(app, ArrayList(list), position, false, false) }

    /** The service's binder, bound as another app binds it. */
    fun bindRadioService(): IRadioMediaPlayService {
        // Filled by the connection callback, which may run after bindService returns, hence the
        // wait below.
        var service: IRadioMediaPlayService? = null
        // An explicit class name in the app's own package, as an outside app would name it;
        // DeviceHost.install registered the service's binder for this component.
        app.bindService(Intent().setClassName(app.packageName, RadioMediaPlayService::class.java.name), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // asInterface wraps the raw binder in the generated interface, so the tests call
                // the service's AIDL methods on it.
                service = IRadioMediaPlayService.Stub.asInterface(binder)
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        settle { service != null }
        return service!!
    }

    /** Uploads an image as the user's file, as the channel editor does; gives its URL. */
    fun upload(): String {
        // Read through a path relative to the working directory, so the file is found only when
        // the tests run from the module root.
        val png = File("src/main/res/drawable/btn_back.png").readBytes()
        // The part must be named file: the server's multipart parser looks only for a part with
        // that name and answers 400 when there is none.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "art.png", png.toRequestBody("image/png".toMediaType())).build()
        // The server answers {"file":{"id":n}}, and the id element prints as a bare number, so id
        // 2 gives the base URL plus file/2.
        return DeviceHost.webApi.baseUrl() + "file/" + JsonParser.parseString(api("my/file", "POST", body)).asJsonObject["file"].asJsonObject["id"]
    }

    /** Whether the image view shows a loaded picture rather than a drawable of the app. */
    fun showsPicture(image: ImageView) = image.drawable?.let { shadowOf(it).createdFromResId } == -1

    /**
     * Advances the main looper's clock by the duration and runs whatever falls due, so timed work
     * such as a reservation's stop runs without real waiting.
     */
    fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
}

/**
 * Channel ids used here: 7 is Boston Jazz Lounge, 1 is Seoul Classic FM, 3 is Incheon Dance Beat
 * and 5 is Osaka Pop Hits; channel 1 starts as a favorite.
 */
class PlayingTest : PlayingBase() {
    @Test
    fun tapOnAChannelRowPlaysItThroughTheAudioService() {
        val main = start(MainActivity::class.java)
        val rows = main.findViewById<RecyclerView>(R.id.rv_list)
        settle(5000) { (rows.adapter?.itemCount ?: 0) == 3 }
        // Rows exist as child views only once the list has been measured and laid out; without
        // this, getChildAt(2) could be null.
        main.window.decorView.run {
            measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1920, 1080)
        }

        // the third recent channel, Seoul Classic FM: a favorite
        assertEquals(stream("1.mp3"), opens { rows.getChildAt(2).performClick() })
        // single() also checks that exactly one play broadcast went out.
        assertNotNull(broadcasts("com.renmeren.common.ACTION_ROSE_RADIO_PLAY").single().getStringExtra("radioPlay_remote"))
        // The tapped channel is saved as the last one played, the same value the auto-play test
        // stores before starting.
        assertEquals(1, SharedPrefManager.getRadioData(app)!!.id)
        audio.mediaState!!.run {
            assertEquals(radio, playType)
            assertEquals("Seoul Classic FM", titleName)
            assertTrue(isFavorite)
            assertTrue(isPlaying)
        }
        // The play report may reach the web API after the stream opens, so the test waits for it.
        // The server moves the played id to the front, turning 3, 7, 1 into 1, 3, 7.
        settle(5000) { myIds("recent").first() == 1 }
        assertEquals(listOf(1, 3, 7), myIds("recent"))

        // a title from the stream is reported with the channel's as its stream title
        audio.streamTitle("Morning Concert")
        // A stream title replaces titleName, while the channel's own name moves into tempArr under
        // the stream_title: prefix.
        settle(5000) { audio.mediaState?.titleName == "Morning Concert" }
        assertEquals("Morning Concert", audio.mediaState!!.titleName)
        assertTrue("stream_title:Seoul Classic FM" in audio.mediaState!!.tempArr)
    }

    @Test
    fun playerShowsTheChannelAndItsButtonsControlPlayback() {
        // The list order 7, 1, 3 fixes what the buttons below reach: next from 7 is 1, and
        // previous from 1 is 7.
        play(listOf(channel(7), channel(1), channel(3)))
        val player = start(CurrentPlayActivity::class.java)
        val playButton = player.findViewById<View>(R.id.radio_play_btn)
        val like = player.findViewById<View>(R.id.iv_like)
        // Waits until the player shows the playing channel before any of its views are read.
        settle { text(player, R.id.radio_top_track_info).isNotEmpty() }

        assertEquals("Boston Jazz Lounge", text(player, R.id.radio_top_iradio_title))
        // Hidden until the stream reports a title of its own.
        assertEquals(View.GONE, player.findViewById<View>(R.id.tv_stream_title).visibility)
        // no artwork: the title over a background
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.tv_title).visibility)
        assertEquals("Boston Jazz Lounge", text(player, R.id.tv_title))
        // Codec and sample rate only; the binder's trackInfo in the next test adds the bit depth.
        assertEquals("MP3 44.1kHz", text(player, R.id.radio_top_track_info))
        assertTrue(playButton.isSelected)

        audio.streamTitle("Take Five")
        settle(5000) { text(player, R.id.radio_top_iradio_title) == "Take Five" }
        // Once a stream title arrives, the top line shows it and the smaller line shows the
        // channel name.
        assertEquals("Take Five", text(player, R.id.radio_top_iradio_title))
        assertEquals("Boston Jazz Lounge", text(player, R.id.tv_stream_title))

        // The first tap pauses without opening anything; the second opens the same stream again,
        // which opens counts as a new open.
        playButton.performClick()
        settle { !playButton.isSelected }
        assertFalse(playButton.isSelected)
        assertFalse(audio.isPlaying(radio))
        assertEquals(stream("7.mp3"), opens { playButton.performClick() })
        assertTrue(playButton.isSelected)

        assertEquals(stream("1.mp3"), opens { player.findViewById<View>(R.id.radio_ns_btn).performClick() })
        assertEquals("Seoul Classic FM", text(player, R.id.radio_top_iradio_title))
        // Selected because channel 1 starts as a favorite.
        assertTrue(like.isSelected)
        like.performClick()
        settle(5000) { !like.isSelected }
        assertFalse(like.isSelected)
        // The unlike is read back from the web API, not only from the button.
        assertFalse(1 in myIds("favorite"))
        // Refresh reopens the current stream, so 1.mp3 is opened again.
        assertEquals(stream("1.mp3"), opens { player.findViewById<View>(R.id.iv_reflash).performClick() })
        assertEquals(stream("7.mp3"), opens { player.findViewById<View>(R.id.radio_ps_btn).performClick() })

        player.findViewById<View>(R.id.iv_vu_meter).performClick()
        // Takes every started service queued so far; only one of them needs to be the vu meter
        // service.
        val services = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(services.any { it.component?.className == "com.renmeren.rosevumeter.VuMeterUIService" })
        player.findViewById<View>(R.id.iv_equalizer).performClick()
        assertEquals("com.renmeren.roseequalizer.MainActivity", startedActivity()!!.component!!.className)
        player.findViewById<View>(R.id.iv_home).performClick()
        assertEquals("com.renmeren.common.ACTION_HOME_COMMAND_EVENT",
            broadcasts("com.renmeren.common.ACTION_ROSE_SERVICE").single().getStringExtra("BR_KEY"))

        // keys go on to the device, but for F10 and F11
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F11)) player.onKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key))
        // Only the DPAD key is forwarded as a key-code broadcast.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_RIGHT),
            broadcasts("com.renmeren.common.ACTION_ROSE_KEY_CODE").map { it.getIntExtra("Value", -1) })

        // another app starts its music: the player closes
        audio.setMedia("MUSIC")
        // Switching the audio service to another play type makes the player finish.
        settle { player.isFinishing }
        assertTrue(player.isFinishing)
    }

    @Test
    fun otherAppsControlPlaybackByBroadcastsAndThroughTheBinder() {
        // Two channels, so next from 7 reaches 1 and previous from 1 returns to 7.
        play(listOf(channel(7), channel(1)))
        val remote = bindRadioService()
        assertTrue(remote.isPlaying)
        assertEquals("Boston Jazz Lounge", remote.currentPlayTitle())
        assertEquals("MP3 44.1kHz@16bit", remote.trackInfo)

        // The same intent is sent twice: the first pauses, and the second resumes, reopening
        // 7.mp3.
        val toggle = Intent("com.renmeren.play.togglepause")
            .putExtra("com.renmeren.play.state.remote.get", CurrentStateItem().apply { playType = radio })
        app.sendBroadcast(toggle)
        settle { !remote.isPlaying }
        assertFalse(remote.isPlaying)
        assertEquals(stream("7.mp3"), opens { app.sendBroadcast(toggle) })
        assertEquals(stream("1.mp3"), opens { app.sendBroadcast(Intent("com.renmeren.remote.play.next").putExtra("play_type", radio)) })
        assertEquals(stream("7.mp3"), opens { app.sendBroadcast(Intent("com.renmeren.remote.play.prev").putExtra("play_type", radio)) })
        // Refresh reopens the current channel, 7.mp3.
        assertEquals(stream("7.mp3"), opens {
            app.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_REFRESH").putExtra("play_type", radio))
        })
        // Toggles the favorite flag of the playing channel 7; the flag is checked on the service
        // first and then on the web API.
        app.sendBroadcast(Intent("com.renmeren.play.fav.togglepause").putExtra("play_type", radio))
        settle(5000) { DeviceHost.radioService.isFavorite }
        assertTrue(7 in myIds("favorite"))

        // Toggling again, this time through the binder, removes channel 7 from the favorites.
        remote.setFavorite()
        settle(5000) { !DeviceHost.radioService.isFavorite }
        assertFalse(7 in myIds("favorite"))
        assertEquals(stream("1.mp3"), opens { remote.next() })
        assertEquals("Seoul Classic FM", remote.currentPlayTitle())
        assertEquals(stream("7.mp3"), opens { remote.prev() })
    }

    @Test
    fun nowPlayingBarFollowsTheAudioServiceAndATapOpensThePlayer() {
        val main = start(MainActivity::class.java)
        // The now-playing bar's button is present only after the screen has loaded, so the test
        // waits for it.
        settle(5000) { main.findViewById<View>(R.id.play_btn) != null }
        val button = main.findViewById<View>(R.id.play_btn)
        val progress = button.findViewById<View>(R.id.pb_play_loading)
        assertEquals("Nothing is playing", text(main, R.id.tv_playing_title))

        // Stays -1 if no open broadcast arrives, which then fails the visibility check below.
        var progressAtOpen = -1
        // Records the progress visibility at the moment the open starts, since it is hidden again
        // by the time the wait ends.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                progressAtOpen = progress.visibility
            }
        }, IntentFilter("rose.audio.open.start"))
        play(listOf(channel(7)))
        settle { text(main, R.id.tv_playing_title) == "Boston Jazz Lounge" && button.isSelected }
        assertTrue(button.isSelected)
        // the progress shows while the stream opens
        assertEquals(View.VISIBLE, progressAtOpen)
        assertEquals(View.GONE, progress.visibility)

        (button.parent as View).performClick()
        // Tapping the bar sends exactly one scenario request before the player opens.
        assertEquals(listOf("ROSE_RADIO/control"), DeviceHost.scenario.requests)
        assertEquals(CurrentPlayActivity::class.java.name, startedActivity()!!.component!!.className)

        app.sendBroadcast(Intent("com.renmeren.play.togglepause")
            .putExtra("com.renmeren.play.state.remote.get", CurrentStateItem().apply { playType = radio }))
        settle { !button.isSelected }
        assertFalse(button.isSelected)
        // another app's track on the audio service
        audio.setMediaState("MUSIC", CurrentStateItem().apply { playType = "MUSIC"; titleName = "Blue in Green"; artistName = "Miles Davis" })
        // The bar also follows another app's track, taking the title and artist from that app's
        // state.
        settle { text(main, R.id.tv_playing_artist) == "Miles Davis" }
        assertEquals("Blue in Green", text(main, R.id.tv_playing_title))
    }

    @Test
    fun mainScreenWithAutoPlayOnPlaysTheLastChannel() {
        // Both values are stored before the screen starts, so that MainActivity finds them as it
        // opens.
        SharedPrefManager.setRadioAutoPlay(app, true)
        SharedPrefManager.setRadioData(app, channel(5))
        assertEquals(stream("5.mp3"), opens { start(MainActivity::class.java) })
        assertEquals("Osaka Pop Hits", DeviceHost.radioService.title)
    }

    @Test
    fun reservationStartsItsChannelOnTheTimeTickAndStopsAfterTheSlot() {
        val remote = bindRadioService()
        remote.setReservation(reservation(5, now(), stop = 30))
        // A time tick is what makes the service check its reservations.
        assertEquals(stream("5.mp3"), opens { app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)) })
        assertEquals("Reserved radio starts.", toast())

        // At 29 minutes the channel is still within the 30-minute slot; two more minutes put it at
        // 31, past stopTime, so playback has stopped.
        idle(Duration.ofMinutes(29))
        assertTrue(audio.isPlaying(radio))
        idle(Duration.ofMinutes(2))
        assertFalse(audio.isPlaying(radio))
    }

    @Test
    fun recognizeButtonSearchesAndShowsTheRecognizersAnswer() {
        play(listOf(channel(7)))
        val player = start(CurrentPlayActivity::class.java)
        val animation = player.findViewById<View>(R.id.rl_shazam_search_ani)

        // The tap shows the search animation at once and sends one search request.
        player.findViewById<View>(R.id.ll_shazam).performClick()
        assertEquals(View.VISIBLE, animation.visibility)
        settle(5000) { toast() != null }
        // the recognizer stand-in recognizes nothing
        assertEquals(1, broadcasts("com.renmeren.common.ACTION_SHAZAM_SEARCH_SEND").size)
        assertEquals("No song was recognized.", toast())
        // After the answer, the animation and its close button are hidden, and the player still
        // shows the channel.
        assertEquals(View.GONE, animation.visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.iv_shazam_close).visibility)
        assertEquals("Boston Jazz Lounge", text(player, R.id.radio_top_iradio_title))
    }

    companion object {
        /** Now, away from the end of a minute, so that the service's check falls in the same minute. */
        fun now(): Long {
            // Sleeps in 100 ms steps while more than 50 s of the current minute have passed; at
            // 55.3 s, for example, it waits until the next minute begins.
            while (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(100)
            // The time is read again after the wait.
            return System.currentTimeMillis()
        }

        fun reservation(channelId: Int, start: Long, day: Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
                        stop: Int? = null, enabled: Boolean = true) = RadioReservationData().apply {
            radioChannel = RadioChannelData().apply { id = channelId }
            // Defaults to today, in Calendar's numbering where 1 is Sunday and 7 is Saturday.
            this.day = arrayListOf(day)
            startTime = start
            // The stop applies only when a stop was given.
            stopEnable = stop != null
            // The stop is given in minutes, so 30 gives start plus 1,800,000 ms. Without a stop,
            // stopTime is start plus 60 minutes, but stopEnable stays false.
            stopTime = start + (stop ?: 60) * 60_000L
            enable = enabled
        }
    }
}
