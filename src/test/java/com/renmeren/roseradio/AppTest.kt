package com.renmeren.roseradio

import android.app.Activity
import android.content.Intent
import android.view.View
import com.renmeren.roseradio.host.DeviceHost
import com.renmeren.roseradio.host.HostSettings
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** Base of the tests: the app under Robolectric with the device stand-ins, as the start command runs it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<*>>()
    private val http = OkHttpClient()

    @Before
    fun installHost() = DeviceHost.install(app)

    @After
    fun closeScreens() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        System.clearProperty("roseradio.rose_email")
    }

    /** Makes the shared-values provider answer "logged out". */
    fun logOut() = System.setProperty("roseradio.rose_email", "")

    /** Starts an activity as the device does and lets its first requests finish. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        DeviceHost.setTopActivity(app, cls.name)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        settle()
        return controller.get()
    }

    /** Runs the main looper while the web API stand-in answers, until [until] holds or the time is up. */
    fun settle(millis: Long = 1500, until: () -> Boolean = { false }) = DeviceHost.run(millis, until)

    /** Taps a view and lets the app work until [until] holds. */
    fun tap(view: View, until: () -> Boolean) {
        view.performClick()
        settle(5000, until)
    }

    /** The web API stand-in's answer to a request of the signed-in user, as another device of the user makes it. */
    fun api(path: String, method: String = "GET", body: RequestBody? = null): String =
        http.newCall(Request.Builder().url(DeviceHost.webApi.baseUrl() + path)
            .header("Authorization", "Bearer " + HostSettings["rose_access_key"]).method(method, body).build())
            .execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" }; it.body!!.string() }

    fun json(text: String) = text.toRequestBody("application/json".toMediaType())

    /** The page numbers the app asks the web API for on [path] while [block] runs. */
    fun pagesAsked(path: String, block: (MutableList<String?>) -> Unit) {
        val pages = CopyOnWriteArrayList<String?>()
        val log = Interceptor { chain ->
            chain.request().url.let { if (it.encodedPath.endsWith(path)) pages.add(it.queryParameter("page")) }
            chain.proceed(chain.request())
        }
        intercepting(log) { block(pages) }
    }

    /** Runs [block] with [interceptor] on the app's calls to the web API. */
    fun intercepting(interceptor: Interceptor, block: () -> Unit) {
        RoseRadioServiceGenerator.httpClient.addInterceptor(interceptor)
        try {
            block()
        } finally {
            RoseRadioServiceGenerator.httpClient.interceptors().remove(interceptor)
        }
    }

    fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
