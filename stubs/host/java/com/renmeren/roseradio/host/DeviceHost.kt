// The host's part: registers the device stand-ins with Robolectric and creates and binds the app's
// own service as Android would. The start command (AppLauncher) and the tests go through install().
package com.renmeren.roseradio.host

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.IBinder
import android.os.Looper
import com.renmeren.roseradio.service.RadioMediaPlayService
import com.renmeren.roseradio.ui.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object DeviceHost {
    /** The radio web API stand-in: one server for the whole run, since the app reads its URL once. */
    val webApi: RadioWebApiStandIn by lazy {
        RadioWebApiStandIn(HostSettings["api_host"], HostSettings["api_port"].toInt()).also { it.start() }
    }
    lateinit var audio: AudioPlaybackStandIn
    lateinit var scenario: ScenarioStandIn
    lateinit var radioService: RadioMediaPlayService

    fun install(app: Application = RuntimeEnvironment.getApplication()) {
        webApi.reset()
        SharedValuesProviderStandIn.charsetIdx = null
        VuMeterProviderStandIn.mode = null
        VuMeterProviderStandIn.onOff = null
        Robolectric.setupContentProvider(SharedValuesProviderStandIn::class.java, SharedValuesProviderStandIn.AUTHORITY)
        Robolectric.setupContentProvider(VuMeterProviderStandIn::class.java, VuMeterProviderStandIn.AUTHORITY)

        audio = AudioPlaybackStandIn(app)
        scenario = ScenarioStandIn(app)
        bind(app, ComponentName(AudioPlaybackStandIn.PACKAGE, AudioPlaybackStandIn.CLASS), audio)
        bind(app, ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.service.QueueService"), QueueStandIn(audio))
        bind(app, ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.service.ScenarioService"), scenario)
        app.registerReceiver(RecognizerStandIn(), IntentFilter("com.renmeren.common.ACTION_SHAZAM_SEARCH_SEND"))
        // the device's other apps that the player opens
        for (name in listOf("com.renmeren.rosevumeter", "com.renmeren.roseequalizer")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }

        // the app's own service, created and bound as Android does
        radioService = Robolectric.buildService(RadioMediaPlayService::class.java).create().get()
        bind(app, ComponentName(app.packageName, RadioMediaPlayService::class.java.name), radioService.onBind(Intent())!!)
        setTopActivity(app, MainActivity::class.java.name)
        // on the device the service has long been running when a screen opens: let it bind the audio service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }

    /** bindService of an intent naming this component connects to this binder. */
    private fun bind(app: Application, component: ComponentName, binder: IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)

    /** The running task, as ActivityManager reports it: the app's task with the given activity on top. */
    fun setTopActivity(app: Application, className: String) {
        val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app.packageName, className) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
    }

    /** Lets the main looper run for the given time while the web API answers on its own threads. */
    fun run(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        }
    }
}
