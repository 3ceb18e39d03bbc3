// The start: launches the app under Robolectric as the device does, with the stand-ins of
// DeviceHost, and prints what the screen shows. Not a test (no *Test name, surefire skips it):
//   mvn -q test-compile exec:exec@run-app                        the launcher activity (MainActivity)
//   mvn -q test-compile exec:exec@run-app -Dlaunch=player        CurrentPlayActivity
//   mvn -q test-compile exec:exec@run-app -Dlaunch=search -Dquery=jazz   SearchActivity with its query
package com.renmeren.roseradio.host

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.ui.activity.CurrentPlayActivity
import com.renmeren.roseradio.ui.activity.SearchActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        DeviceHost.install(app)
        val intent: Intent = when (System.getProperty("launch", "main")) {
            "player" -> Intent(app, CurrentPlayActivity::class.java)
            "search" -> Intent(app, SearchActivity::class.java).putExtra(SearchActivity.QueryResult, System.getProperty("query", ""))
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no MAIN/LAUNCHER activity in the manifest")
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        DeviceHost.setTopActivity(app, cls.name)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // let the tab open and the lists load from the web API stand-in
        DeviceHost.run(10_000) { lists(activity.window.decorView).any { (it.adapter?.itemCount ?: 0) > 0 } }
        DeviceHost.run(500)
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1920, 1080)
        println("LAUNCHED ${cls.name} (package ${app.packageName}, label '${app.applicationInfo.loadLabel(app.packageManager)}')")
        dump(root, 0)
    }

    private fun lists(v: View): List<RecyclerView> =
        (if (v is RecyclerView) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList())

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val state = if (v.isSelected) " [selected]" else ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text + state)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

/** Plain main: runs [AppLauncher] through JUnit, so Robolectric sets up its sandbox. */
fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
