// Stand-ins for the device's programs that the app talks to (not rebuilt: nothing is decoded or
// played). They run under Robolectric, the app's host here, and are wired up by DeviceHost.
package com.renmeren.roseradio.host

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.renmeren.audio.IRoseAudioCallback
import com.renmeren.audio.IRoseAudioPlaybackService
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.RoseAudioItem
import com.renmeren.rosequeue.IQueueService
import com.renmeren.rosequeue.IScenarioService
import java.util.Properties

/** The stand-ins' settings: stubs/host/resources/host-settings.properties, each overridable by -Droseradio.<key>. */
object HostSettings {
    private val file = Properties().apply {
        HostSettings::class.java.getResourceAsStream("/host-settings.properties")!!.use { load(it) }
    }

    operator fun get(key: String): String = System.getProperty("roseradio.$key") ?: file.getProperty(key, "")
}

/** Base of the two value providers: a read is an insert that answers with the value in the uri's path. */
abstract class ValueProviderStandIn : ContentProvider() {
    /** The value of a key, or null for a key the provider does not know. */
    abstract fun read(key: String): String?

    abstract fun write(key: String, values: ContentValues)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val key = uri.pathSegments.firstOrNull() ?: return null
        val value = read(key) ?: return null
        val builder = uri.buildUpon().path(null).appendPath(key)
        // a URL travels as its parts: "http://h:1/a/b" becomes the segments http:, h:1, a, b
        value.split("/").filter { it.isNotEmpty() }.forEach { builder.appendPath(it) }
        return builder.build()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val key = uri.pathSegments.firstOrNull() ?: return 0
        write(key, values ?: return 0)
        return 1
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** Stand-in for the device's shared-values provider (login, API URLs, play-info mode, charset). */
class SharedValuesProviderStandIn : ValueProviderStandIn() {
    override fun read(key: String): String? = when (key) {
        "rose_access_key", "rose_email", "rose_user_id", "play_info_mode", "clock_keep_mode" -> HostSettings[key]
        "radio_charset_idx" -> charsetIdx ?: HostSettings[key]
        "rose_api_url" -> DeviceHost.webApi.baseUrl().removeSuffix("radio/v1/") + "api"
        "rose_radio_api_url" -> DeviceHost.webApi.baseUrl()
        else -> null
    }

    override fun write(key: String, values: ContentValues) {
        if (key == "radio_charset_idx") charsetIdx = values.getAsInteger("Value")?.toString()
    }

    companion object {
        const val AUTHORITY = "com.renmeren.roseware.RoseWareSharedProvider"
        var charsetIdx: String? = null
    }
}

/** Stand-in for the device's VU meter provider: the meter's mode, on/off and number of modes. */
class VuMeterProviderStandIn : ValueProviderStandIn() {
    override fun read(key: String): String? = when (key) {
        "VU_MODE_SIZE" -> HostSettings["vu_mode_size"]
        "VU_MODE_GET" -> (mode ?: HostSettings["vu_mode"].toInt()).toString()
        "VU_ON_OFF_GET" -> (onOff ?: HostSettings["vu_on_off"].toInt()).toString()
        else -> null
    }

    override fun write(key: String, values: ContentValues) {
        when (key) {
            "VU_MODE_SET" -> mode = values.getAsInteger("VU_MODE_DATA")
            "VU_ON_OFF_SET" -> onOff = values.getAsInteger("VU_ON_OFF_DATA")
        }
    }

    companion object {
        const val AUTHORITY = "com.renmeren.rosevumeter.VuMeterProvider"
        var mode: Int? = null
        var onOff: Int? = null
    }
}

/**
 * Stand-in for the device's audio playback service: keeps the media it is set to and the media
 * state the apps give it, "opens" a source (nothing is played) and reports through the registered
 * callbacks and the playback broadcasts, on the main thread, as the player does.
 */
class AudioPlaybackStandIn(private val context: Context) : IRoseAudioPlaybackService.Stub() {
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<IRoseAudioCallback>()
    private var media: String = ""
    private var playing = false
    private var seq = 0
    private var state: CurrentStateItem? = null
    /** Every path opened, in order. */
    val openedPaths = ArrayList<String>()

    override fun registerCallback(callback: IRoseAudioCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    override fun removeCallback(media: String?) {
        callbacks.clear()
    }

    override fun setMedia(media: String) {
        if (this.media == media) return
        playing = false
        this.media = media
        val item = CurrentStateItem().apply { playType = media }
        context.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE").putExtra("currentState", item))
    }

    override fun currentAudioPlay() = media

    override fun setDataSource(media: String, path: String, position: Int) {
        this.media = media
        openedPaths.add(path)
        playing = true
        val item = audioItem("playing")
        context.sendBroadcast(Intent("rose.audio.data.source"))
        handler.post {
            callbacks.toList().forEach { it.onPlayStart(media, item) }
            context.sendBroadcast(Intent("rose.audio.open.start"))
        }
    }

    override fun stop(media: String) {
        if (this.media != media || !playing) return
        playing = false
        val item = audioItem("stop")
        handler.post {
            callbacks.toList().forEach { it.onStateChanged(media, item, false) }
            context.sendBroadcast(Intent("rose.audio.pause"))
        }
    }

    /** The playing stream's metadata announces a new title: reported to the callbacks, as the player does. */
    fun streamTitle(title: String) {
        if (!playing) return
        val item = RoseAudioItem().apply {
            setnSeq(seq)
            state = "playing"
            stream_title = title
        }
        handler.post { callbacks.toList().forEach { it.valueChanged(media, item) } }
    }

    override fun isPlaying(media: String) = playing && this.media == media

    override fun getMediaState() = state

    override fun setMediaState(media: String, item: CurrentStateItem) {
        state = item
        context.sendBroadcast(Intent("queue.track.change"))
    }

    override fun getAudioTrackInfo(media: String): String = if (isPlaying(media)) HostSettings["audio_track_info"] else ""

    private fun audioItem(state: String) = RoseAudioItem().apply {
        setnSeq(++seq)
        this.state = state
    }

    companion object {
        const val PACKAGE = "com.renmeren.multiscreen.mybox"
        const val CLASS = "com.renmeren.audio.RoseAudioPlayService"
    }
}

/** Stand-in for the device's queue service: the player now in use is the audio service's media. */
class QueueStandIn(private val audio: AudioPlaybackStandIn) : IQueueService.Stub() {
    override fun getCurrentTrackPlayer(): String = audio.currentAudioPlay()
}

/** Stand-in for the device's scenario service: opening the player app of this app's play type starts its player. */
class ScenarioStandIn(private val context: Context) : IScenarioService.Stub() {
    /** Every request, as "playType/from". */
    val requests = ArrayList<String>()

    override fun getMoveInApp(playType: String?, from: String?, extra: String?) {
        requests.add("$playType/$from")
        if (playType == "ROSE_RADIO") {
            context.startActivity(Intent().setClassName(context.packageName, "com.renmeren.roseradio.ui.activity.CurrentPlayActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** Stand-in for the device's song recognizer: it recognizes nothing, so every search answers "no result". */
class RecognizerStandIn : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.sendBroadcast(Intent("com.renmeren.common.ACTION_NOTI_SHAZAM").putExtra("result", false))
    }
}
