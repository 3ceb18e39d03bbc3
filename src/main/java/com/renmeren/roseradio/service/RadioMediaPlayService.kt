/*
 * Plays internet radio channels through a separate audio playback service that it binds to, and
 * answers commands that arrive by broadcast and over its own binder. The channel list and selected
 * index (mArr, mSelectPosition) come from a play broadcast. setDataSource looks up the selected
 * channel over the network and hands its stream URL to the playback service. Results come back
 * through audioCallback, which updates the titles, mMediaState and a reopen watchdog, then pushes
 * a CurrentStateItem back with sendPlayState. The playback service is bound one second after
 * onCreate, and most calls are skipped or do nothing while audioPlaybackService is still null. A
 * once-a-minute time tick runs reservationCheck, which starts and later stops playback for stored
 * reservations.
 */
package com.renmeren.roseradio.service

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException

import androidx.core.app.NotificationCompat

import com.renmeren.audio.IRoseAudioCallback
import com.renmeren.audio.IRoseAudioPlaybackService
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.RoseAudioItem
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseradio.IRadioMediaPlayService
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioReservationData
import com.renmeren.roseradio.data.RemoteRoseRadioPlayData
import com.renmeren.roseradio.network.RoseRadioCall
import com.renmeren.roseradio.ui.view.ControlPlayView
import com.renmeren.roseradio.utils.LogUtil
import com.renmeren.roseradio.utils.Utils

import java.util.Calendar
import java.util.Date

import retrofit2.Response

/**
 * Returns START_STICKY, and every mutable field below is shared by the broadcast receiver,
 * mHandler and the playback callbacks.
 */
class RadioMediaPlayService : Service() {

    companion object {
        const val TAG = "RadioMediaPlayService"

        /**
         * Message codes handled by mHandler; handleMessage dispatches on them, so they only need
         * to differ from one another and from INIT_DATA and RECENT_CHANNEL_ADD.
         */
        const val RESERVATION_CHECK = 12
        const val RESERVATION_STOP = 13
        const val MSG_RE_OPEN = 14

        const val INIT_DATA = 9
        const val RECENT_CHANNEL_ADD = 10

        /**
         * Values of mMediaState: LOADDING once a URL is handed over, PLAY in startRadio, STOP on
         * stop or completion; sendPlayState reports playing only for MEDIA_STATE_PLAY.
         */
        const val MEDIA_STATE_STOP: Int = 0
        const val MEDIA_STATE_PLAY: Int = 1
        const val MEDIA_STATE_LOADDING: Int = 2
    }

    /**
     * Media key passed on every call to the playback service. Each callback compares its media
     * argument with it, and so do the play_type extras, so only events for this source are
     * handled.
     */
    private val ROSE_RADIO = ControlConst.PLAY_TYPE.ROSE_RADIO.toString()

    /**
     * Single binder instance returned by both onBind and binder.
     */
    private val roseStub = ServiceStub(this)

    /**
     * Last RoseAudioItem reported by the playback callbacks; onCompletion compares its nSeq with
     * the incoming item's, so a completion from an older stream is ignored.
     */
    private var mCurrentPlayAudio = RoseAudioItem()

    private var mAudioManager: AudioManager? = null

    private var mContext: Context? = null
    /**
     * Stream URL last handed to the playback service, after the mms rewrite in setDataSource.
     */
    private var mCurPath: String? = null

    private var mMediaState: Int = MEDIA_STATE_STOP
    /**
     * Index into mArr of the channel to play; setNext and setPrev wrap it, and currentData returns
     * null when it is at or past the end of the list.
     */
    private var mSelectPosition: Int = 0
    /**
     * Cleared at the start of each setDataSource, then set from the channel lookup response;
     * setChannelFav flips it only after the server accepts.
     */
    private var mIsFavorite = false
    /**
     * True from the moment setDataSource hands over a URL until startRadio or stopPlayer clears
     * it.
     */
    private var mLoading = false

    /**
     * Reservations added through the binder's setReservation and scanned by reservationCheck on
     * each minute tick; nothing in this class removes entries.
     */
    private var mReservationArr = ArrayList<RadioReservationData>()

    // shazam
    private var mIsShazamMode = false
    /**
     * True between sending a search request and receiving its result or a cancel; it blocks a
     * second request, and results that arrive while it is false are dropped.
     */
    private var mIsShazamSearching = false
    /**
     * While mIsShazamMode is true, sendPlayState reports these result fields instead of the
     * channel title and image.
     */
    private var mShazamTitle: String? = null
    private var mShazamArtist: String? = null
    private var mShazamThumbnail: String? = null

    // radio
    private var mStreamTitle: String = ""

    /**
     * Cached track info and uiState; setTrackInfo broadcasts a notification update only when
     * either one differs from these.
     */
    private var mTrackInfo: String = ""
    private var mMqaType = 0

    /**
     * Remote playback engine. It stays null until onServiceConnected fires after initAudioBinder,
     * and becomes null again after a disconnect.
     */
    private var audioPlaybackService: IRoseAudioPlaybackService? = null
    /**
     * Tracks whether bindService succeeded, so unbindService is only called for a binding that
     * exists.
     */
    private var mAudioBounded = false
    var connAudio: ServiceConnection? = null

    /**
     * Channel list, cleared and refilled as a whole by each ACTION_ROSE_RADIO_PLAY broadcast.
     */
    private val mArr = ArrayList<RadioChannelData>()

    override fun onBind(intent: Intent): IBinder? {
        return roseStub
    }

    /**
     * Context and audio manager are set first because the receiver and handler use them. The
     * playback service bind is put off 1000 ms through INIT_DATA, while the receiver is registered
     * at once, so broadcasts in that first second see audioPlaybackService as null.
     */
    override fun onCreate() {
        super.onCreate()

        mContext = this
        mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        ControlPlayView.setService(this)
        mHandler.sendEmptyMessageDelayed(INIT_DATA, 1000)
        registerReceiver()

        notification()
        sendBroadcast(Intent().setAction("com.renmeren.common.RADIO_SERVICE_RESTART"))
    }

    /**
     * Posts a notification with a fixed id, so each repost replaces the earlier one instead of
     * adding another.
     */
    private fun notification() {
        val builder = NotificationCompat.Builder(this)
        builder.setTicker("radio")
                .setSmallIcon(R.drawable.ico_home)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(1247, builder.build())
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, which runs onCreate
     * again and sends the restart broadcast again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sendBroadcast(Intent().setAction("com.renmeren.common.RADIO_SERVICE_RESTART"))
        return START_STICKY
    }

    /**
     * Tear-down undoes onCreate and playback: it drops the callback by media key, unbinds,
     * unregisters the receiver, and clears queued mHandler messages so no reservation, reopen or
     * recent-channel message runs after destroy, then gives up audio focus.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (audioPlaybackService != null) {
            try {
                audioPlaybackService?.removeCallback(ROSE_RADIO)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        if (mAudioBounded) {
            if (connAudio != null)
                unbindService(connAudio!!)
            mAudioBounded = false
        }
        unregisterReceiver(mIntentReceiver)
        mHandler.removeCallbacksAndMessages(null)
        mAudioManager?.abandonAudioFocus(mAudioFocusListener)
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered at runtime, once a minute, and
     * that is what drives reservationCheck.
     */
    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.renmeren.common.ACTION_ROSE_RADIO_PLAY")
            addAction("com.renmeren.play.togglepause")
            addAction("com.renmeren.remote.play.next")
            addAction("com.renmeren.remote.play.prev")
            addAction("com.renmeren.play.fav.togglepause")
            addAction("com.renmeren.common.ACTION_SHAZAM_SEARCH_CANCEL")
            addAction("com.renmeren.common.ACTION_SHAZAM_SEARCH")
            addAction("com.renmeren.common.ACTION_NOTI_SHAZAM")
            addAction(Intent.ACTION_TIME_TICK)
            addAction("com.renmeren.common.ACTION_ROSE_RADIO_AUTO_PLAY")
            addAction("com.renmeren.common.ACTION_ROSE_RADIO_REFRESH")
            addAction("com.renmeren.common.ACTION_RENMEREN_RADIO_LOG")
        }
        registerReceiver(mIntentReceiver, filter)
    }

    val binder: IBinder
        get() = roseStub

    /**
     * Calls from bound clients run on binder threads, not on the main looper that runs mHandler
     * and mIntentReceiver.
     */
    inner class ServiceStub(val service: RadioMediaPlayService) : IRadioMediaPlayService.Stub(), IBinder {
        override fun play() {
        }

        override fun pause_play() {
        }

        override fun stop() {
        }

        /**
         * True only when the playback service's current audio is this source and it reports
         * playing; the && skips the second remote call when the first check fails.
         */
        override fun isPlaying(): Boolean {
            return isAliveMediaPlay() && audioPlaybackService!!.isPlaying(ROSE_RADIO)
        }

        override fun prev() {
            setPrev()
        }

        override fun next() {
            setNext()
        }

        /**
         * Returns the selected channel's title, not the stream title, or "" when nothing is
         * selected.
         */
        override fun currentPlayTitle(): String {
            return currentData?.title ?: ""
        }

        override fun currentPlayPosition(): Int {
            return 0
        }

        override fun getTrackInfo(): String {
            return trackInfoData
        }

        override fun setFavorite() {
            setChannelFav()
        }

        override fun getFavorite() {
        }

        /**
         * A null reservation is ignored; a non-null one is appended, and reservationCheck picks it
         * up on the next tick.
         */
        override fun setReservation(data: RadioReservationData?) {
            if (data != null)
                mReservationArr.add(data)
        }

        /**
         * Returns false when unbound or when the remote call throws RemoteException.
         */
        private fun isAliveMediaPlay(): Boolean {
            try {
                if (audioPlaybackService != null) {
                    return audioPlaybackService!!.currentAudioPlay() == ROSE_RADIO
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            return false
        }

    }

    /**
     * An existing binding is dropped first, so repeated calls from INIT_DATA, release and
     * audioRequestGain keep only one connection. audioPlaybackService is set later, when
     * onServiceConnected arrives, so code that runs right after this call still sees null.
     */
    fun initAudioBinder() {

        if (mAudioBounded) {
            if (connAudio != null)
                unbindService(connAudio!!)
            mAudioBounded = false
        }
        val intent = Intent()
        intent.component = ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.audio.RoseAudioPlayService")
        connAudio = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                this@RadioMediaPlayService.audioPlaybackService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // The callback is not registered here; audioRequestGain registers it once the
                // service is available.
                this@RadioMediaPlayService.audioPlaybackService = IRoseAudioPlaybackService.Stub.asInterface(service)
                this@RadioMediaPlayService.mAudioBounded = true
            }

        }
        // The binding stays until it is unbound, also while the service is disconnected.
        mAudioBounded = bindService(intent, connAudio!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Handler() with no Looper takes the thread that builds the service, which is the main thread,
     * so every message below runs on the main looper.
     */
    val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Posted by reservationCheck after the slot length has passed; it stops the stream
                // and marks the tracked item eof.
                RESERVATION_STOP -> {
                    release()
                    mCurrentPlayAudio.state = "eof"
                }
                RESERVATION_CHECK -> {
                    // Removes any duplicate check queued while this one was waiting, so one tick
                    // leads to a single scan.
                    removeMessages(RESERVATION_CHECK)
                    reservationCheck()
                }
                // Reopen watchdog, armed by onBuffering (3 s) and valueChanged (5 s); it fires
                // only if no later callback cancels it, and then it refetches and reopens the
                // current channel.
                MSG_RE_OPEN -> {
                    LogUtil.logD(TAG, "mHandler MSG_RE_OPEN")
                    setDataSource()
                }
                // Posted 2 s after onPlayStart. It reports the channel as recent only when the
                // user is logged in and a channel is still selected when it fires.
                RECENT_CHANNEL_ADD -> {
                    if (!RoseWareSharedProvider.isLoginState(mContext))
                        return
                    val data = currentData ?: return
                    RoseRadioCall.setRecentChannelAdd(mContext, data.id)
                }
                INIT_DATA -> initAudioBinder()
            }
        }
    }

    /**
     * For each reservation it needs a day containing today's Calendar.DAY_OF_WEEK (1 for Sunday up
     * to 7 for Saturday), a startTime whose local hour and minute equal now, and enable set to
     * true. For example, a startTime at 07:30 on any date matches the 07:30 tick of a listed
     * weekday, because the date part is ignored.
     */
    private fun reservationCheck() {
        if (mReservationArr.size > 0) {

            val date = Date(System.currentTimeMillis())
            for (data in mReservationArr) {
                val day = data.day ?: continue
                if (day.indexOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) == -1) continue
                val startTime = data.startTime ?: continue
                val time = Date(startTime)

                LogUtil.logD(TAG, "[$ROSE_RADIO] reservationCheck")
                if (time.hours == date.hours
                        && time.minutes == date.minutes
                        && data.enable == true) {

                    LogUtil.logD(TAG, "[$ROSE_RADIO] reservationCheck start")
                    if (data.stopEnable == true) {
                        LogUtil.logD(TAG, "[$ROSE_RADIO] reservationCheck stop enable")

                        // schedule the stop for the length of the reserved slot
                        data.stopTime?.let {
                            // With start and stop on the same date, 07:30 and 08:15 give 2 700 000
                            // ms, so RESERVATION_STOP fires 45 minutes after the match; a stop at
                            // or before the start schedules nothing.
                            val delayTime = it - startTime
                            LogUtil.logD(TAG, "[$ROSE_RADIO] reservationCheck stop delayTime = $delayTime")
                            if (delayTime > 0) {
                                mHandler.removeMessages(RESERVATION_STOP)
                                mHandler.sendEmptyMessageDelayed(RESERVATION_STOP, delayTime)
                            }
                        }
                    }

                    // Fetches fresh channel data by the reservation's channel id and plays only
                    // the first returned channel through Utils.setRoseRadioPlay; an empty body or
                    // empty list does nothing.
                    RoseRadioCall.getChannelInfo(mContext, data.radioChannel?.id, object : RoseRadioCall.OnCallNetworkListener {
                        override fun onSuccess(networkResponse: Response<*>?) {

                            val resp: RadioChannelResponse = (networkResponse as Response<RadioChannelResponse?>).body()
                                    ?: return

                            resp.radioChannels?.let {
                                val arr = ArrayList<RadioChannelData>()
                                if (it.isEmpty()) return@let
                                arr.add(it[0])
                                Utils.setRoseRadioPlay(mContext, arr, 0, true, true)
                            }
                        }

                        override fun onFail() {

                        }

                    })
                }
            }
        }
    }


    /**
     * Runs on the main thread, so it shares fields with mHandler without locking, and each branch
     * handles one action.
     */
    val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val action = intent?.action ?: return
            when (action) {
                "com.renmeren.common.ACTION_RENMEREN_RADIO_LOG" -> LogUtil.isLog = intent.getBooleanExtra("Value", false)
                "com.renmeren.common.ACTION_ROSE_RADIO_PLAY" -> {
                    // The channel list arrives as a file name in an extra, not inline. A missing
                    // extra or a null read result ends handling before any state changes.
                    val fileName = intent.getStringExtra("radioPlay_remote")
                    val remoteRoseRadioPlayData: RemoteRoseRadioPlayData =
                            (if (fileName != null)
                                Utils.readTextFile<RemoteRoseRadioPlayData?>(fileName, null, RemoteRoseRadioPlayData::class.java)
                            else
                                null)
                            ?: return
                    // A play that is not a reservation cancels any pending reservation stop, so a
                    // manual choice is not cut off by an earlier slot.
                    if (intent.getBooleanExtra("isReservationPlay", false))
                        Utils.showToast(mContext, R.string.radio_reservation_start)
                    else {
                        LogUtil.logD(TAG, "[$ROSE_RADIO] setData RESERVATION_STOP")
                        mHandler.removeMessages(RESERVATION_STOP)
                    }
                    // currentPosition is not range-checked here; if it is at or past the list end,
                    // currentData is null and setDataSource returns without playing.
                    mArr.clear()
                    remoteRoseRadioPlayData.data?.let { mArr.addAll(it) }
                    mSelectPosition = remoteRoseRadioPlayData.currentPosition
                    setDataSource()
                    if (intent.getBooleanExtra("isShow", false))
                        mContext?.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_PLAYER"))
                }
                "com.renmeren.play.togglepause" -> {
                    // Toggles only when the sender's state item says this source is the one
                    // playing.
                    val mCurrentStateItem: CurrentStateItem? = intent.getParcelableExtra("com.renmeren.play.state.remote.get")
                    if (mCurrentStateItem != null && mCurrentStateItem.playType == ROSE_RADIO)
                        TogglePausePlayer()
                }
                "com.renmeren.remote.play.next" -> {
                    val type = intent.extras?.getString("play_type")
                    if (type != null && type == ROSE_RADIO)
                        setNext()
                }
                "com.renmeren.remote.play.prev" -> {
                    val type = intent.extras?.getString("play_type")
                    if (type != null && type == ROSE_RADIO)
                        setPrev()
                }
                "com.renmeren.play.fav.togglepause" -> {
                    val type = intent.extras!!.getString("play_type")
                    if (type != null && type == ROSE_RADIO)
                        setChannelFav()
                }
                "com.renmeren.common.ACTION_SHAZAM_SEARCH" -> {
                    // Starts only when the playback service's current state belongs to this source
                    // and no search is running. The flag is set before the request goes out, so a
                    // second broadcast in between is ignored.
                    val mStateItem = currentStateItem
                    if (mStateItem?.playType != null
                            && mStateItem.playType == ROSE_RADIO
                            && !isShazamSearching) {
                        setShazamSearching(true)
                        mContext!!.sendBroadcast(Intent("com.renmeren.common.ACTION_SHAZAM_SEARCH_SEND"))
                    }
                }
                "com.renmeren.common.ACTION_SHAZAM_SEARCH_CANCEL" -> {
                    // Clears both the searching flag and any shown result, and setIsShazam
                    // broadcasts the update.
                    setShazamSearching(false)
                    setIsShazam(false, "", "", "")
                }
                "com.renmeren.common.ACTION_NOTI_SHAZAM" -> {
                    val mStateItem = currentStateItem
                    if (mStateItem?.playType != null
                            && mStateItem.playType == ROSE_RADIO) {
                        // Results that arrive after a cancel, or with no request pending, are
                        // dropped here.
                        if (!isShazamSearching)
                            return
                        var shazamTitle = ""
                        if (!intent.getBooleanExtra("result", false)) {
                            Utils.showToast(mContext, mContext!!.getString(R.string.shazam_no_result))
                            setIsShazam(false, "", "", "")
                        } else {
                            val title = intent.getStringExtra("title") ?: ""
                            val artist = intent.getStringExtra("artist") ?: ""
                            val albumArt = intent.getStringExtra("albumArt")
                            // A time above 10000 is reduced by 10000 before it is forwarded, so
                            // 25000 becomes 15000, while 10000 or less passes unchanged.
                            var time = intent.getLongExtra("time", 0)
                            if (time > 10000)
                                time -= 10000
                            mContext?.sendBroadcast(Intent("com.renmeren.common.ACTION_SHAZAM_SEARCH_CLOSE").putExtra("Value", time))
                            setIsShazam(true, title, artist, albumArt)
                            shazamTitle = title
                        }
                        setShazamSearching(false)
                        // shazamTitle stays "" on a no-result answer, so the loading-gone
                        // broadcast carries an empty title then.
                        mContext?.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_SHAZAM_LOADING_GONE").putExtra("shazam_title", shazamTitle))
                    }
                }
                // Debounced: any queued check is removed and a new one is queued 500 ms later.
                Intent.ACTION_TIME_TICK -> {
                    mHandler.removeMessages(RESERVATION_CHECK)
                    mHandler.sendEmptyMessageDelayed(RESERVATION_CHECK, 500)
                }
                "com.renmeren.common.ACTION_ROSE_RADIO_REFRESH" -> {
                    // Reopens only when play_type is this source; a missing extra gives null and
                    // does not match.
                    if (intent.getStringExtra("play_type") == ROSE_RADIO)
                        setDataSource()
                }
                "com.renmeren.common.ACTION_ROSE_RADIO_AUTO_PLAY" -> {
                    // Needs the auto-play setting and the playback service reporting not playing.
                    // While unbound the safe call yields null, null == false is false, and nothing
                    // happens. Without a selected channel it falls back to the channel saved by
                    // setDataSource.
                    val serviceContext = mContext ?: return
                    if (SharedPrefManager.getRadioAutoPlay(serviceContext)
                            && audioPlaybackService?.isPlaying(ROSE_RADIO) == false) {
                        if (currentData != null) {
                            setDataSource()
                        } else {
                            val data = SharedPrefManager.getRadioData(serviceContext) ?: return
                            val arr = ArrayList<RadioChannelData>()
                            arr.add(data)
                            Utils.setRoseRadioPlay(serviceContext, arr, 0, false, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in audioRequestGain and removed in onDestroy by media key. Most handlers cancel
     * the MSG_RE_OPEN watchdog first, because any event shows the stream is still alive.
     */
    var audioCallback: IRoseAudioCallback.Stub = object : IRoseAudioCallback.Stub() {

        // Matches only the stream most recently reported, so events from a replaced stream fail
        // this check.
        private fun isCurrentCheckNSeq(nSeq: Int): Boolean {
            return mCurrentPlayAudio.getnSeq() == nSeq
        }

        override fun onStateChanged(media: String, audio: RoseAudioItem, isPlaying: Boolean) {
            // The watchdog is cancelled before the media filter, so a state change for any source
            // cancels a pending reopen.
            mHandler.removeMessages(MSG_RE_OPEN)
            if (media == ROSE_RADIO) {
                mCurrentPlayAudio = audio
                setStreamTitle(audio)
                setTrackInfo(audio)
                if (isPlaying) {
                    startRadio()
                }
                sendPlayState()
                mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_BLUETOOTH_DISCONNECT"))
            }
        }

        override fun onLoading(media: String) {

        }

        // Buffering restarts a 3 s reopen timer. A later play start, state change, completion or
        // error cancels it; otherwise setDataSource refetches the channel and reopens it.
        override fun onBuffering(media: String, audio: RoseAudioItem) {
            if (media == ROSE_RADIO) {
                mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_ROSE_RADID_BUFFER_START"))
                mHandler.removeMessages(MSG_RE_OPEN)
                mHandler.sendEmptyMessageDelayed(MSG_RE_OPEN, 3000)
            }
        }

        // It reacts only when the nSeq matches the tracked stream. It marks the player stopped and
        // reopens the same channel 2 s later on a separate main-looper Handler, so clearing
        // mHandler messages does not cancel that reopen.
        override fun onCompletion(media: String, audio: RoseAudioItem) {
            mHandler.removeMessages(MSG_RE_OPEN)
            if (media == ROSE_RADIO) {
                if (isCurrentCheckNSeq(audio.getnSeq())) {
                    this@RadioMediaPlayService.mCurrentPlayAudio = audio
                    this@RadioMediaPlayService.mMediaState = MEDIA_STATE_STOP
                    setStreamTitle(audio)
                    setTrackInfo(audio)
                    mContext?.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP"))
                    Handler(Looper.getMainLooper()).postDelayed({
                        LogUtil.logD(TAG, " onCompletion() ->  setDataSource() ")
                        setDataSource()
                    }, 2000)


                }
            }
        }

        override fun onCompletionGapless(media: String, audio: RoseAudioItem) {

        }

        // Records the failed item and refreshes both titles from it before radioError.
        override fun onError(media: String, audio: RoseAudioItem) {
            mHandler.removeMessages(MSG_RE_OPEN)
            if (media == ROSE_RADIO) {
                this@RadioMediaPlayService.mCurrentPlayAudio = audio
                setStreamTitle(audio)
                setTrackInfo(audio)
                radioError()
            }
        }

        override fun onOpenningError(media: String, audio: RoseAudioItem) {
            mHandler.removeMessages(MSG_RE_OPEN)
            if (media == ROSE_RADIO) {
                this@RadioMediaPlayService.mCurrentPlayAudio = audio
                radioError()
            }
        }

        // Every update while the state is "playing" pushes the 5 s deadline further out. Updates
        // once a second therefore keep deferring it, and a reopen happens only after 5 s of
        // silence.
        override fun valueChanged(media: String, audio: RoseAudioItem) {
            if (media == ROSE_RADIO) {
                this@RadioMediaPlayService.mCurrentPlayAudio = audio
                setStreamTitle(audio)
                setTrackInfo(audio)
                sendPlayState()
                // reopen the stream if no further update arrives in time
                if (audio.state == "playing") {
                    mHandler.removeMessages(MSG_RE_OPEN)
                    mHandler.sendEmptyMessageDelayed(MSG_RE_OPEN, 5000)
                }
            }
        }

        // mMediaState is set to STOP and then startRadio sets it to PLAY, so it ends as PLAY.
        // Rapid restarts replace the queued RECENT_CHANNEL_ADD, so only the last start within 2 s
        // is reported.
        override fun onPlayStart(media: String, audio: RoseAudioItem) {
            mHandler.removeMessages(MSG_RE_OPEN)
            if (media == ROSE_RADIO) {
                this@RadioMediaPlayService.mCurrentPlayAudio = audio
                setStreamTitle(audio)
                setTrackInfo(audio)
                this@RadioMediaPlayService.mMediaState = MEDIA_STATE_STOP
                startRadio()
                sendPlayState()
                mHandler.removeMessages(RECENT_CHANNEL_ADD)
                mHandler.sendEmptyMessageDelayed(RECENT_CHANNEL_ADD, 2000)
            }
        }
    }

    val mediaState: Int
        get() = mMediaState

    /**
     * Marks the player as playing and not loading, then announces the current channel title with
     * an empty image, buffer stop, play start and a queue change.
     */
    private fun startRadio() {
        mMediaState = MEDIA_STATE_PLAY
        mLoading = false
        Intent().let {
            it.action = "com.renmeren.common.ACTION_ROSE_RADIO_GET_PATH"
            it.putExtra("message", currentData?.title)
            it.putExtra("image", "")
            mContext!!.sendBroadcast(it)
        }
        mContext!!.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP"))
        mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_START"))
        mContext!!.sendBroadcast(Intent().setAction("queue.track.change"))
    }

    /**
     * Returns the playback service's current state, which can belong to any source, or null when
     * unbound or after RemoteException; callers compare its playType with ROSE_RADIO.
     */
    val currentStateItem: CurrentStateItem?
        get() {
            audioPlaybackService?.run {
                try {
                    return this.mediaState
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            return null
        }

    /**
     * Only a permanent loss stops playback; transient losses pass through untouched. Focus is
     * requested in audioRequestGain and given up in stopPlayer and onDestroy.
     */
    private val mAudioFocusListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            LogUtil.logD(TAG, "[$ROSE_RADIO] AudioManager.AUDIOFOCUS_LOSS")
            release()
            mCurrentPlayAudio.state = "eof"
            LogUtil.logD(TAG, "[$ROSE_RADIO] AudioManager.AUDIOFOCUS_LOSS RESERVATION_STOP")
            mHandler.removeMessages(RESERVATION_STOP)
        }
    }


    /**
     * Nothing is sent when no channel is selected. With mStreamTitle "Song A" on channel "FM 1",
     * titleName becomes "Song A" and tempArr holds "isShazamMode:false", "isShazamSearching:false"
     * and "stream_title:FM 1". With an empty stream title, titleName is "FM 1" and no stream_title
     * entry is added. In Shazam mode that entry carries the artist instead.
     */
    private fun sendPlayState() {
        try {
            currentData?.let {
                val item = CurrentStateItem()
                item.playType = ROSE_RADIO
                item.trackInfo = trackInfoData
                item.isPlaying = mMediaState == MEDIA_STATE_PLAY
                item.isFavorite = mIsFavorite
                item.ui_state = mCurrentPlayAudio.uiState
                val arrayList = ArrayList<String>()
                arrayList.add("isShazamMode:$mIsShazamMode")
                arrayList.add("isShazamSearching:$mIsShazamSearching")
                if (mIsShazamMode) {
                    item.titleName = mShazamTitle
                    arrayList.add("stream_title:$mShazamArtist")
                    mShazamThumbnail?.let {
                        val thumbnailArr = ArrayList<String>()
                        thumbnailArr.add(it)
                        item.thumbnail = thumbnailArr
                    }
                } else {
                    if (mStreamTitle.isEmpty()) {
                        item.titleName = it.title
                    } else {
                        item.titleName = mStreamTitle
                        arrayList.add("stream_title:${it.title}")
                    }
                    it.imageUrl?.let {
                        val thumbnailArr = ArrayList<String>()
                        thumbnailArr.add(it)
                        item.thumbnail = thumbnailArr
                    }
                }
                item.tempArr = arrayList
                this@RadioMediaPlayService.audioPlaybackService?.setMediaState(item.playType, item)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    val title: String
        get() = currentData?.title ?: ""

    /**
     * A null item or a null stream_title maps to "". The broadcasts go out only on a change, so
     * repeated callbacks with the same title send nothing.
     */
    private fun setStreamTitle(pItem: RoseAudioItem?) {
        val streamTitle = if (null != pItem && pItem.stream_title != null) {
            pItem.stream_title
        } else {
            ""
        }
        if (mStreamTitle != streamTitle) {
            mStreamTitle = streamTitle
            mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_ROSE_RADIO_NOTI_UPDATE"))
            mContext!!.sendBroadcast(Intent().setAction("queue.track.change"))
        }
    }

    /**
     * Only uiState comes from pItem; the track info text is read from the playback service through
     * trackInfoData.
     */
    private fun setTrackInfo(pItem: RoseAudioItem) {
        val uiState = pItem.uiState
        val tempInfo = trackInfoData

        if (mMqaType == uiState && mTrackInfo == tempInfo) {
            return
        }
        mMqaType = uiState
        mTrackInfo = tempInfo
        mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_ROSE_RADIO_NOTI_UPDATE"))
    }

    /**
     * Makes a remote call on each access, and returns "" when unbound or when the call throws.
     */
    val trackInfoData: String
        get() {
            audioPlaybackService?.run {
                try {
                    return this.getAudioTrackInfo(ROSE_RADIO)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            return ""
        }

    /**
     * An unbound service or a RemoteException counts as not playing, so the toggle then tries to
     * open the current channel.
     */
    fun TogglePausePlayer() {
        var isPlaying = false
        try {
            isPlaying = audioPlaybackService?.isPlaying(ROSE_RADIO) ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (isPlaying) {
            stopPlayer()
        } else {
            setDataSource()
        }
    }

    /**
     * Wraps to the first channel: with 3 channels, position 2 becomes 0. An empty list leaves
     * everything unchanged.
     */
    private fun setNext() {
        if (mArr.size > 0) {
            mSelectPosition++
            if (mSelectPosition >= mArr.size)
                mSelectPosition = 0
            setDataSource()
        }
    }

    /**
     * Wraps to the last channel: with 3 channels, position 0 becomes 2.
     */
    private fun setPrev() {
        if (mArr.size > 0) {
            mSelectPosition--
            if (mSelectPosition < 0)
                mSelectPosition = mArr.size - 1
            setDataSource()
        }
    }

    /**
     * Returns null for an empty list or a position at or past the end.
     */
    val currentData: RadioChannelData?
        get() {
            if (mArr.size > 0 && mArr.size > mSelectPosition) {
                return mArr[mSelectPosition]
            }
            return null
        }

    fun selectPosition(): Int = mSelectPosition

    /**
     * This is the open path shared by next, prev, toggle, refresh, the reopen watchdog and
     * completion. It stops the old stream, then fetches the channel by id. The URL is handed over
     * only inside the network callback, so playback starts asynchronously, and a failed fetch
     * leaves the old stream stopped. release may start a bind when the playback service is
     * unbound.
     */
    fun setDataSource() {
        mIsFavorite = false
        val data = currentData ?: return
        this@RadioMediaPlayService.audioPlaybackService?.setMedia(ROSE_RADIO)
        sendPlayState()
        release()

        sendBroadcast(Intent().setAction("rose.audio.data.source.ready"))
        RoseRadioCall.getChannelInfo(mContext, data.id, object : RoseRadioCall.OnCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                val resp: RadioChannelResponse = (networkResponse as Response<RadioChannelResponse?>).body()
                        ?: return
                resp.radioChannels?.let {
                    if (it.isEmpty()) return@let

                    // The channel lookup response, not the list entry, supplies the URL, favorite
                    // flag and title.
                    var mSetPath = it[0].url ?: ""

                    setIsShazam(false, "", "", "")
                    val title = it[0].title
                    // mms streams are opened over mmsh
                    it[0].url?.let { url ->
                        if (url.contains("mms") && !url.contains("mmsh")
                                && url.substring(0, 3).equals("mms", true)) {
                            mSetPath = url.replaceFirst("mms".toRegex(), "mmsh")
                        }
                    }
                    // Saves the requested channel, not the response, for the auto-play fallback.
                    mContext?.let { SharedPrefManager.setRadioData(it, data) }
                    mCurPath = mSetPath
                    if (!mCurPath.isNullOrEmpty()) {
                        try {
                            // State stays LOADDING until onPlayStart or a playing onStateChanged
                            // calls startRadio.
                            mMediaState = MEDIA_STATE_LOADDING
                            audioPlaybackService!!.setDataSource(ROSE_RADIO, mCurPath, 0)
                            // Requested after the URL is handed over; this also registers
                            // audioCallback, which sends the play events.
                            audioRequestGain()
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }

                    }
                    // A null favorite in the response counts as not a favorite.
                    mIsFavorite = it[0].favorite ?: false
                    sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_FAV_CHANGE"))

                    mLoading = true
                    mContext!!.sendBroadcast(Intent().setAction("com.renmeren.common.ACTION_ROSE_RADID_BUFFER_START"))
                    mContext!!.sendBroadcast(Intent().setAction("rose.audio.data.source"))
                }
            }

            override fun onFail() {

            }

        })
    }

    /**
     * Does nothing while unbound. It stops this source, clears any shown search result, marks the
     * player stopped, cancels a pending reservation stop and gives up focus. PLAY_STOP is
     * broadcast twice, once with error=true and once without.
     */
    fun stopPlayer() {
        audioPlaybackService?.run {
            try {
                this@RadioMediaPlayService.audioPlaybackService!!.stop(ROSE_RADIO)
                setIsShazam(false, "", "", "")
                mLoading = false
                mMediaState = MEDIA_STATE_STOP
                sendPlayState()
                mHandler.removeMessages(RESERVATION_STOP)
                mAudioManager?.abandonAudioFocus(mAudioFocusListener)
                mContext!!.sendBroadcast(Intent("com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_STOP").apply {
                    putExtra("error", true)
                })
                mContext!!.sendBroadcast(Intent("com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_STOP"))
                mContext!!.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP"))
                mContext!!.sendBroadcast(Intent("rose.audio.pause"))
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Asks for permanent music focus, then registers audioCallback if the playback service is
     * bound. When it is unbound, it starts a bind instead, so registration waits for a later call.
     */
    fun audioRequestGain() {
        mAudioManager?.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        try {
            LogUtil.logD(TAG, "[$ROSE_RADIO] mediaPlay audioRequestGain")
            if (audioPlaybackService == null)
                initAudioBinder()
            else
                audioPlaybackService?.registerCallback(audioCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun radioError() {
    }

    /**
     * Cancels the reopen watchdog and stops only this media key. When unbound it starts a bind so
     * a later open can reach the service.
     */
    fun release() {
        synchronized(this) {
            if (audioPlaybackService != null) {
                try {
                    mHandler.removeMessages(MSG_RE_OPEN)
                    audioPlaybackService?.stop(ROSE_RADIO)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            } else {
                initAudioBinder()
            }
        }

    }

    /**
     * Requires login. It sends the inverse of mIsFavorite and updates the local flag only when the
     * server call succeeds, so a failure leaves both the flag and the UI unchanged.
     */
    fun setChannelFav() {
        if (RoseWareSharedProvider.isLoginState(mContext)) {
            val temp = currentData ?: return
            val isFavorite = !mIsFavorite
            RoseRadioCall.setRadioFavorite(mContext, temp.id, isFavorite, object : RoseRadioCall.OnCallNetworkListener {
                override fun onSuccess(networkResponse: Response<*>?) {
                    mIsFavorite = isFavorite
                    sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_FAV_CHANGE"))
                }

                override fun onFail() {

                }
            })
        } else {
            Utils.showToast(mContext, R.string.rose_logout_function_not_support)
        }
    }

    fun getAudioFocusListener(): AudioManager.OnAudioFocusChangeListener {
        return mAudioFocusListener
    }

    /**
     * An image URL given as the text "null" is stored as null, so sendPlayState then sends no
     * thumbnail. The update is broadcast on every call, even when nothing changed.
     */
    fun setIsShazam(isShazam: Boolean, pTitle: String?, pArtist: String?, pImgUrl: String?) {
        mIsShazamMode = isShazam
        mShazamTitle = pTitle
        mShazamArtist = pArtist
        mShazamThumbnail = if (pImgUrl == "null") null else pImgUrl

        mContext?.sendBroadcast(Intent("com.renmeren.common.ACTION_SHAZAM_NOTI_UPDATE"))
    }

    /**
     * Sets only the flag and broadcasts nothing; the next sendPlayState reports the new value in
     * tempArr.
     */
    fun setShazamSearching(isShazamSearching: Boolean) {
        mIsShazamSearching = isShazamSearching
    }

    /**
     * Read-only views of the playback, search and favorite fields for callers outside the class.
     */
    val isLoading: Boolean
            get() = mLoading

    val isShazamMode: Boolean
            get() = mIsShazamMode

    val isShazamSearching: Boolean
            get() = mIsShazamSearching

    val shazamTitle: String?
            get() = mShazamTitle

    val shazamArtist: String?
            get() = mShazamArtist

    val shazamThumbnail: String?
            get() = mShazamThumbnail

    val streamTitle: String
            get() = mStreamTitle

    val isFavorite: Boolean
            get() = mIsFavorite
}
