/*
 * Tests the My Radio tab and the add/edit channel screen against the web API, with helpers from
 * ScreenSteps that other screen tests share. ScreenSteps lays views out at 1920x1080 so that
 * RecyclerViews bind their rows, reads list titles, calls the web API as the signed-in user and
 * drives the list dialogs used for picks. MyRadioTest opens My Radio from Home, marks rows in
 * delete or edit mode, fills the add screen, then checks both what the screen shows and what
 * myChannels reads back from the API. The image tests serve a small EXIF-rotated JPEG from a local
 * HttpServer and answer the device's image search with a broadcast.
 */
package com.renmeren.roseradio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renmeren.roseradio.host.DeviceHost
import com.renmeren.roseradio.host.HostSettings
import com.renmeren.roseradio.ui.activity.MainActivity
import com.renmeren.roseradio.ui.activity.MyRadioAddActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.sun.net.httpserver.HttpServer
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/** Steps on the app's screens shared by the tests of the my-radio, favorite, settings and search screens. */
abstract class ScreenSteps : AppTest() {
    /** Lays a screen out at the device's 1920x1080, so that its lists have rows. */
    fun layOut(root: View) {
        // EXACTLY specs force the root to 1920x1080 whatever its layout params say. Measure has to
        // come before layout, and without the layout pass a RecyclerView has no child views to
        // find.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1920, 1080)
    }

    /**
     * Uses a plain `as` cast, so this throws ClassCastException when the list holds any other
     * adapter type.
     */
    fun RecyclerView.titles() = (adapter as RadioChannelAdapter).arr.map { it.title }

    /** A call to the web API stand-in with the signed-in user's key, as another device of the user would make it. */
    fun webApi(path: String, method: String = "GET", body: String? = null): JsonObject =
        JsonParser.parseString(api(path, method, body?.let(::json))).asJsonObject

    /**
     * size=100 asks for up to 100 channels in one response, which is enough for the counts of 32
     * and 33 these tests check.
     */
    fun myChannels(): List<JsonObject> = webApi("my/channel?size=100").getAsJsonArray("radioChannels").map { it.asJsonObject }

    /** In the list dialog now shown: waits for its rows, taps the one at [row], confirms; returns the row texts it showed. */
    fun pickInDialog(row: Int): List<String> {
        // Takes the most recently shown dialog, so the caller must have opened the picker just
        // before calling this.
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.rv_list)
        // Waits until the adapter has more than row items, so that getChildAt(row) exists after
        // layout; a missing adapter counts as 0 items.
        settle(3000) { (rv.adapter?.itemCount ?: 0) > row }
        layOut(dialog.window!!.decorView)
        // Reads only the children laid out in the 1080-pixel window, which need not be every item
        // the adapter holds.
        val texts = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString() }
        rv.getChildAt(row).performClick()
        // Laid out again after the click so the changed selection is bound before confirm is
        // pressed.
        layOut(dialog.window!!.decorView)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        return texts
    }
}

class MyRadioTest : ScreenSteps() {
    /**
     * Waits for Home before tapping the tab, then for the My Radio header together with either
     * rows or the login prompt, so the same helper serves logged-in and logged-out tests. The `!!`
     * throws if the list has no adapter yet.
     */
    private fun openMyRadio(): MainActivity {
        val activity = start(MainActivity::class.java)
        settle(3000) { activity.findViewById<TextView>(R.id.tv_header)?.text == "Home" }
        activity.findViewById<View>(R.id.ll_my_radio).performClick()
        settle(5000) {
            activity.findViewById<TextView>(R.id.tv_header)?.text == "My Radio" &&
                (list(activity).adapter!!.itemCount > 0 || activity.findViewById<View>(R.id.ll_login_view).isShown)
        }
        // A final layout so that findViewHolderForAdapterPosition can find the rows.
        layOut(activity.window.decorView)
        return activity
    }

    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rv_list)

    /**
     * Each tap is followed by a layout, so the next step sees the rows bound again after the
     * click.
     */
    private fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        layOut(activity.window.decorView)
    }

    private fun tapRow(activity: MainActivity, position: Int) {
        list(activity).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        layOut(activity.window.decorView)
    }

    /**
     * A row counts as marked only when its check view is both shown and selected; a check that is
     * shown but not selected is a row in marking mode that has not been picked.
     */
    private fun isMarked(activity: MainActivity, position: Int) =
        list(activity).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_check).let { it.isShown && it.isSelected }

    private fun startAdd(): MyRadioAddActivity =
        start(MyRadioAddActivity::class.java, Intent(app, MyRadioAddActivity::class.java).putExtra("modify_type", MyRadioAddActivity.TYPE.ADD))

    private fun fill(add: MyRadioAddActivity, title: String, url: String) {
        add.findViewById<EditText>(R.id.et_name).setText(title)
        add.findViewById<EditText>(R.id.et_url).setText(url)
    }

    private fun text(add: MyRadioAddActivity, id: Int) = add.findViewById<TextView>(id).text.toString()

    private fun showsDefaultImage(add: MyRadioAddActivity) =
        shadowOf(add.findViewById<ImageView>(R.id.iv_thumb).drawable).createdFromResId == R.drawable.ic_def_45

    /** Serves, as an internet image, a 40x20 JPEG whose EXIF orientation says "rotate by 90 degrees". */
    private fun serveRotatedImage(): HttpServer {
        // Written to a temporary file first because ExifInterface edits orientation in place on a
        // file path.
        val file = File.createTempFile("cover", ".jpg").apply { deleteOnExit() }
        // A 40-pixel-wide, 20-pixel-high bitmap at JPEG quality 90; after a 90-degree turn it
        // should come back 20 wide and 40 high.
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val bytes = file.readBytes()
        // Port 0 lets the system pick a free port; the host is the same api_host the app uses for
        // the web API.
        return HttpServer.create(InetSocketAddress(HostSettings["api_host"], 0), 0).apply {
            // Only /cover.jpg has a handler, so requests such as /missing.jpg or /gone.jpg get
            // HttpServer's 404 answer. The bytes are read once and served for every request.
            createContext("/cover.jpg") { ex -> ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
            start()
        }
    }

    /**
     * Builds the URL from the port the server actually bound.
     */
    private fun HttpServer.url(path: String) = "http://${HostSettings["api_host"]}:${address.port}$path"

    /** Chooses the internet image, checks the image search the device is asked for, and answers as it does. */
    private fun chooseInternetImage(add: MyRadioAddActivity, url: String, linkUrl: String? = null) {
        add.findViewById<View>(R.id.rl_image_search).performClick()
        // Row 0 of the two-row dialog is the internet image, and choosing it starts the device's
        // image search.
        assertEquals(listOf("Internet image", "Default image"), pickInDialog(0))
        val search = startedActivity()!!
        assertEquals("com.renmeren.cdrip.CDRipSearchActivity", search.component!!.className)
        // The search is handed the current name field as album_title.
        assertEquals(text(add, R.id.et_name), search.getStringExtra("album_title"))
        // Value carries the image URL and Value2 the optional link URL, which may be null.
        app.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_IMAGE_URL").putExtra("Value", url).putExtra("Value2", linkUrl))
        // Waits until the default image has been replaced and the spinner has gone, so the image
        // has been fetched before the caller goes on.
        settle(5000) { !showsDefaultImage(add) && !add.findViewById<View>(R.id.pb_loading).isShown }
    }

    @Test
    fun myRadioTabPagesTheUsersChannelsAndDeletesTheMarkedRow() {
        // 31 extra channels plus the user's two existing ones gives 33: a first page of 30 and a
        // second page of 3.
        repeat(31) { webApi("my/channel", "POST", """{"radioChannel":{"title":"Extra $it","url":"http://example.com/$it"}}""") }
        val activity = openMyRadio()
        val list = list(activity)
        assertEquals(30, list.titles().size)
        list.smoothScrollToPosition(29)
        settle(8000) { list.titles().size == 33 }
        assertEquals(listOf("My Home Stream", "My Jazz Mix"), list.titles().take(2))
        assertEquals("Extra 30", list.titles().last())
        // Scrolls back to the top so that rows 0 and 1 have view holders again.
        list.scrollToPosition(0)
        layOut(activity.window.decorView)

        // a marking that is cancelled is dropped
        tap(activity, R.id.tv_top_delete)
        tapRow(activity, 0)
        assertTrue(isMarked(activity, 0))
        tap(activity, R.id.tv_top_cancel)
        // Cancelling hides the check marks and brings back the top bar with the modify buttons.
        assertFalse(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_check).isShown)
        assertTrue(activity.findViewById<View>(R.id.ll_top_modify).isShown)

        // Deleting row 1, My Jazz Mix, leaves 32 rows, and Extra 0 moves up to position 1.
        tap(activity, R.id.tv_top_delete)
        tapRow(activity, 1)
        tap(activity, R.id.tv_top_confirm)
        settle(3000) { list.titles().size == 32 }
        assertEquals(listOf("My Home Stream", "Extra 0"), list.titles().take(2))
        assertEquals(32, myChannels().size)
        assertFalse(myChannels().any { it["title"].asString == "My Jazz Mix" })
    }

    @Test
    fun addFromMyRadioSavesTheChannelWithItsPicksAndTheSearchedImage() {
        val activity = openMyRadio()
        tap(activity, R.id.tv_top_add)
        // Starts the add screen with the intent My Radio built, so it gets whatever extras My
        // Radio set.
        val add = start(MyRadioAddActivity::class.java, startedActivity()!!)
        assertEquals("Add channel", text(add, R.id.tv_sub_header))
        fill(add, "Night Jazz", "https://example.com/night")
        add.findViewById<View>(R.id.tv_genre).performClick()
        assertEquals("Pop", pickInDialog(2).first()) // no "all" row outside the search
        add.findViewById<View>(R.id.tv_region).performClick()
        // Region row 1 and language row 2 give Japan and English, as checked on the next line.
        pickInDialog(1)
        add.findViewById<View>(R.id.tv_language).performClick()
        pickInDialog(2)
        assertEquals(listOf("Jazz", "Japan", "English"), listOf(text(add, R.id.tv_genre), text(add, R.id.tv_region), text(add, R.id.tv_language)))

        val images = serveRotatedImage()
        try {
            chooseInternetImage(add, images.url("/cover.jpg"))
        } finally {
            // Stopping at once is fine here, since chooseInternetImage has already waited for the
            // image to load.
            images.stop(0)
        }
        add.findViewById<View>(R.id.tv_confirm).performClick()
        // Waits both for the add screen to finish and for My Radio's list to show the new title.
        settle(5000) { add.isFinishing && "Night Jazz" in list(activity).titles() }

        val saved = myChannels().single { it["title"].asString == "Night Jazz" }
        assertEquals("https://example.com/night", saved["url"].asString)
        for ((field, name) in listOf("genres" to "Jazz", "regions" to "Japan", "languages" to "English")) {
            assertEquals(name, saved.getAsJsonArray(field).single().asJsonObject["name"].asString)
        }
        // the uploaded file is the fetched image turned by its EXIF orientation
        val fileId = saved["fileId"].asInt
        // The image URL has to be the web API base followed by file/ and the saved fileId.
        assertEquals(DeviceHost.webApi.baseUrl() + "file/$fileId", saved["imageUrl"].asString)
        val uploaded = URL(saved["imageUrl"].asString).readBytes()
        val bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size)
        // The file went up as 40x20 and comes back as 20x40, so the upload applied the EXIF turn.
        assertEquals(20 to 40, bitmap.width to bitmap.height)
    }

    @Test
    fun editFromMyRadioChangesTheMarkedChannel() {
        val activity = openMyRadio()
        tap(activity, R.id.tv_top_edit)
        tapRow(activity, 0)
        // In edit mode a second row tap moves the mark instead of adding one, so only row 1 ends
        // up marked.
        tapRow(activity, 1)
        assertFalse(isMarked(activity, 0))
        assertTrue(isMarked(activity, 1))
        tap(activity, R.id.tv_top_confirm)
        val edit = startedActivity()!!
        assertEquals(MyRadioAddActivity::class.java.name, edit.component!!.className)

        val add = start(MyRadioAddActivity::class.java, edit)
        assertEquals("Edit channel", text(add, R.id.tv_sub_header))
        assertEquals("My Jazz Mix", text(add, R.id.et_name))
        assertEquals(listOf("Jazz", "United States", "English"), listOf(text(add, R.id.tv_genre), text(add, R.id.tv_region), text(add, R.id.tv_language)))
        add.findViewById<EditText>(R.id.et_name).setText("Late Jazz Mix")
        add.findViewById<View>(R.id.tv_confirm).performClick()
        settle(5000) { add.isFinishing && "Late Jazz Mix" in list(activity).titles() }

        assertEquals(listOf("My Home Stream", "Late Jazz Mix"), list(activity).titles())
        val saved = myChannels()[1]
        // The edited channel is still the second entry and still has id 1002, so the edit updated
        // it rather than adding a new channel.
        assertEquals(1002, saved["id"].asInt)
        assertEquals("Jazz", saved.getAsJsonArray("genres").single().asJsonObject["name"].asString)
    }

    @Test
    fun saveNeedsATitleAndAStreamUrl() {
        val add = startAdd()
        for ((title, url, message) in listOf(
            Triple("", "", "Enter a title and a URL."),
            Triple("Morning", "", "Enter a title and a URL."),
            Triple("", "http://example.com/a", "Enter a title and a URL."),
            Triple("Morning", "ftp://example.com/a", "The URL must start with mms://, http:// or https://."),
            Triple("Morning", "http:/example.com/a", "The URL must start with mms://, http:// or https://."),
        )) {
            fill(add, title, url)
            // Cleared before each click so that toast() reads only this attempt's message.
            ShadowToast.reset()
            add.findViewById<View>(R.id.tv_confirm).performClick()
            settle(300)
            // The URL is passed as the assertion message so a failure shows which case broke.
            assertEquals(url, message, toast())
            assertFalse(add.isFinishing)
        }
        for (url in listOf("mms://example.com/a", "http://example.com/b", "https://example.com/c")) {
            // A fresh add screen for each valid URL, because a successful save finishes the
            // screen.
            val next = startAdd()
            fill(next, "Morning", url)
            next.findViewById<View>(R.id.tv_confirm).performClick()
            settle(3000) { next.isFinishing }
            assertTrue(url, next.isFinishing)
        }
        // drop(2) skips the user's two existing channels; the three saved URLs must follow in the
        // order they were added.
        assertEquals(listOf("mms://example.com/a", "http://example.com/b", "https://example.com/c"), myChannels().drop(2).map { it["url"].asString })
    }

    @Test
    fun aPickerListTheServerRefusesShowsTheEmptyText() {
        val add = startAdd()
        val refuse = Interceptor { chain ->
            chain.proceed(chain.request()).let { if (it.request.url.encodedPath.endsWith("/genre")) it.newBuilder().code(503).build() else it }
        }
        intercepting(refuse) {
            add.findViewById<View>(R.id.tv_genre).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            settle(3000) { dialog.findViewById<View>(R.id.tv_empty).isShown }
            assertTrue(dialog.findViewById<View>(R.id.tv_empty).isShown)
            assertFalse(dialog.findViewById<View>(R.id.pb_loading).isShown)
        }
    }

    @Test
    fun deleteSendsTheIdsOfTheMarkedRowsAndKeepsTheListWhenItFails() {
        val activity = openMyRadio()
        // the first channel is removed from another device meanwhile: deleting it fails
        webApi("my/channel?ids=1001", "DELETE")
        tap(activity, R.id.tv_top_delete)
        tapRow(activity, 0)
        tap(activity, R.id.tv_top_confirm)
        settle(3000) { toast() != null }
        assertEquals("The channel could not be deleted.", toast())
        assertEquals(listOf("My Home Stream", "My Jazz Mix"), list(activity).titles())

        tap(activity, R.id.tv_top_delete)
        tapRow(activity, 1)
        // Delete mode keeps several marks, unlike edit mode, so both rows are deleted together
        // here.
        tapRow(activity, 0)
        tap(activity, R.id.tv_top_confirm)
        settle(3000) { list(activity).titles().isEmpty() }
        assertEquals(emptyList<String>(), list(activity).titles())
        assertTrue(myChannels().isEmpty())
    }

    @Test
    fun linkImageFallsBackToItsUrlAndTheDefaultImageDropsTheChoice() {
        val add = startAdd()
        fill(add, "Plain", "http://example.com/plain")
        val images = serveRotatedImage()
        try {
            // The image URL loads while the link URL gets a 404, and the loaded image stays on
            // screen.
            chooseInternetImage(add, images.url("/cover.jpg"), linkUrl = images.url("/missing.jpg"))
            assertFalse(showsDefaultImage(add))
            // a link that loads leaves no fallback behind for a later image that fails
            chooseInternetImage(add, images.url("/cover.jpg"), linkUrl = images.url("/cover.jpg"))
            add.findViewById<View>(R.id.rl_image_search).performClick()
            // Row 1 is Default image. After it, an answer with a failing URL and no link must
            // leave the default image showing.
            pickInDialog(1)
            app.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_IMAGE_URL").putExtra("Value", images.url("/gone.jpg")))
            settle(5000) { !add.findViewById<View>(R.id.pb_loading).isShown }
        } finally {
            images.stop(0)
        }
        assertTrue(showsDefaultImage(add))
        add.findViewById<View>(R.id.tv_confirm).performClick()
        settle(3000) { add.isFinishing }
        val saved = myChannels().single { it["title"].asString == "Plain" }
        // fileId 0 and a JSON null imageUrl mean no image was uploaded with the channel.
        assertEquals(0, saved["fileId"].asInt)
        assertTrue(saved["imageUrl"].isJsonNull)
    }

    @Test
    fun loggedOutMyRadioShowsTheLoginPrompt() {
        logOut()
        val activity = openMyRadio()
        assertTrue(activity.findViewById<View>(R.id.ll_login_view).isShown)
        assertEquals(0, list(activity).adapter!!.itemCount)
        tap(activity, R.id.tv_login)
        assertEquals("com.renmeren.view.dialog.RoseLoginDialog", startedActivity()!!.component!!.className)
    }
}
