/*
 * Shows the current track's title and artist and a play button, all kept in step with an audio
 * playback service in another package. onCreate binds the queue and scenario services and
 * registers a broadcast receiver. onViewCreated binds the audio service, and once it connects,
 * onUpdate reads its mediaState into the labels. Track-change broadcasts trigger a delayed
 * onUpdate through mHandler, while playback broadcasts set the button's selected state and
 * progress indicator directly. onDestroy unregisters the receiver and unbinds each connection that
 * was created.
 */
package com.renmeren.roseradio.ui.fragment

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renmeren.audio.IRoseAudioPlaybackService
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.rosequeue.IQueueService
import com.renmeren.rosequeue.IScenarioService
import com.renmeren.roseradio.R
import com.renmeren.roseradio.ui.view.CustomPlayView

class TrackPlayTitleInfoFragment : Fragment() {

    private var mTvTrackTitle: TextView? = null
    private var mTvArtistNm: TextView? = null
    private var mIvAppIcon: ImageView? = null
    var mView: View? = null
    var mPlayBtn: CustomPlayView? = null
    private var stateItem: CurrentStateItem? = null
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every caller
     * checks it first.
     */
    var audioPlaybackService: IRoseAudioPlaybackService? = null
    var scenarioService: IScenarioService? = null
    var mQueueService: IQueueService? = null
    var connAudio: ServiceConnection? = null
    var connQueue: ServiceConnection? = null
    var connScenario: ServiceConnection? = null

    val UPDATE = 1
    /**
     * The no-argument Handler runs messages on the looper of the thread that builds the fragment,
     * so onUpdate touches views on that thread.
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == UPDATE) onUpdate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initQueueBinder()
        initScenarioBinder()
        registerReceiver()
        Log.d("PlayTitleInfo", "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("PlayTitleInfo", "destory")
        // This pairs with the registerReceiver call in onCreate, so the receiver lives exactly as
        // long as the fragment instance.
        context?.unregisterReceiver(mIntentReceiver)
        if (connAudio != null) context?.unbindService(connAudio!!)
        if (connQueue != null) context?.unbindService(connQueue!!)
        if (connScenario != null) context?.unbindService(connScenario!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_track_playtitle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mView = view
        mTvTrackTitle = view.findViewById(R.id.tv_playing_title)
        mTvArtistNm = view.findViewById(R.id.tv_playing_artist)
        mPlayBtn = view.findViewById(R.id.play_btn)

        // A tap does something only when the audio service is bound and has a mediaState. It then
        // passes that state's playType with the "control" argument to the scenario service, which
        // may itself be null.
        mView?.setOnClickListener {
            audioPlaybackService?.mediaState?.let {
                scenarioService?.getMoveInApp(it.playType, "control", "")
            }
        }
        // The audio service is bound after the text views are looked up, so the onUpdate fired on
        // connect has labels to fill.
        initAudioBinder()
    }

    private fun initAudioBinder() {
        val intent = Intent()
        intent.component = ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.audio.RoseAudioPlayService")

        // A new view binds again, so the binding of the view before it is released first.
        if (connAudio != null) context?.unbindService(connAudio!!)
        // Each view gets a new connection object, and connAudio always holds the latest one so
        // that onDestroy unbinds the right binding.
        connAudio = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                audioPlaybackService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                audioPlaybackService = IRoseAudioPlaybackService.Stub.asInterface(service)
                // The labels are refreshed as soon as the binder arrives, without waiting for a
                // track-change broadcast.
                onUpdate()
            }
        }
        // BIND_AUTO_CREATE starts the remote service if it is not already running.
        context?.bindService(intent, connAudio!!, Context.BIND_AUTO_CREATE)
    }

    private fun initQueueBinder() {
        val intent = Intent()
        intent.component = ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.service.QueueService")
        connQueue = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                mQueueService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mQueueService = IQueueService.Stub.asInterface(service)
            }
        }
        context?.bindService(intent, connQueue!!, Context.BIND_AUTO_CREATE)
    }

    private fun initScenarioBinder() {
        val intent = Intent()
        intent.component = ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.service.ScenarioService")
        connScenario = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                scenarioService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                scenarioService = IScenarioService.Stub.asInterface(service)
            }
        }
        context?.bindService(intent, connScenario!!, Context.BIND_AUTO_CREATE)
    }

    val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "queue.track.change" -> {
                    // Dropping any pending UPDATE before posting a new one merges a burst of track
                    // changes into one onUpdate. For example, broadcasts at 0 ms and 60 ms give a
                    // single refresh at 160 ms.
                    mHandler.removeMessages(UPDATE)
                    mHandler.sendEmptyMessageDelayed(UPDATE, 100)
                }
                "rose.audio.eof.completion" -> {
                    mPlayBtn ?: return
                    mPlayBtn!!.isSelected = false
                }
                "rose.audio.data.source" -> {
                    mPlayBtn?.apply { isSelected = false }
                    // A data-source broadcast marks loading, so the button shows not-playing with
                    // a spinner. Open-start and open-error both end the spinner and differ only in
                    // the selected state.
                    onRequestLoading(true)
                }
                "rose.audio.open.error" -> {
                    mPlayBtn?.apply { isSelected = false }
                    onRequestLoading(false)
                }
                "rose.audio.open.start" -> {
                    mPlayBtn?.apply { isSelected = true }
                    onRequestLoading(false)
                }
                "rose.audio.pause.play" -> {
                    mPlayBtn ?: return
                    mPlayBtn!!.isSelected = true
                }
                "rose.audio.pause" -> {
                    mPlayBtn ?: return
                    mPlayBtn!!.isSelected = false
                }
            }
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("queue.track.change")
        filter.addAction("rose.audio.data.source")
        filter.addAction("rose.audio.eof.completion")
        filter.addAction("rose.audio.open.error")
        filter.addAction("rose.audio.open.start")
        filter.addAction("rose.audio.pause.play")
        filter.addAction("rose.audio.pause")
        context?.registerReceiver(mIntentReceiver, filter)
    }

    fun onUpdate() {
        // Before the audio service connects, nothing on screen changes.
        audioPlaybackService ?: return

        mQueueService?.currentTrackPlayer

        val item = audioPlaybackService!!.mediaState
        // With no media state or no title, only the title shows the empty-playlist text. The
        // artist label and the button keep whatever they showed before.
        if (item == null || item.titleName == null) {
            mTvTrackTitle?.apply {
                text = resources.getString(R.string.emptyplaylist)
            }
            return
        }
        setText(mTvTrackTitle, item.titleName)

        // A null artist clears the label, so the previous track's artist is not left showing.
        if (item.artistName == null) {
            mTvArtistNm?.apply {
                text = ""
            }
        } else {
            setText(mTvArtistNm, item.artistName)
        }

        // This reads mediaState from the service a second time, so the button reflects the playing
        // flag at this moment rather than from the first read.
        audioPlaybackService?.mediaState?.let {
            mPlayBtn?.apply {
                isSelected = it.isPlaying
            }
        }
    }

    /**
     * The view is written only when its current text differs from str, which avoids redundant text
     * updates on repeated refreshes. A null view leaves the method at once.
     */
    private fun setText(tv: TextView?, str: String) {
        if (tv?.text == null) return
        val isSameText = tv.text?.let { it == str}
        if (!isSameText!! ) {
            tv.apply {
                text = str
            }
        }
    }


    fun onRequestLoading(isStart: Boolean) {
        // The progress change is posted instead of applied at once, so it runs after the current
        // message, such as the broadcast being handled, has finished on this thread's looper.
        Handler().post(Runnable {
            if (isStart) {
                mPlayBtn?.showProgress(true)
            } else {
                mPlayBtn?.showProgress(false)
            }
        })
    }
}
