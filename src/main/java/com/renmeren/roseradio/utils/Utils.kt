/*
 * Shared helpers for the radio app, called without an instance through the companion object: unit
 * conversion, toasts that are also broadcast, app and service launching, header building, image
 * fetching and rotation, and JSON file exchange. The file exchange works in two halves. One side
 * writes a Gson-serialised object to a timestamp-named JSON file under DATA_PATH and passes only
 * that name in a broadcast. The other side reads the object back with readTextFile, which deletes
 * the file, so each file can be consumed once. The write helper is synchronized on the companion,
 * so concurrent writers do not interleave.
 */
package com.renmeren.roseradio.utils

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.exifinterface.media.ExifInterface
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseradio.common.RoseApp
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RemoteRoseRadioPlayData
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no instance state; everything lives in the companion, and the cached toast is the only
 * mutable field.
 */
class Utils {
    companion object {
        /**
         * One Toast is reused across calls, so rapid messages replace each other's text instead of
         * queuing several toasts. It keeps the context from the first showToast call.
         */
        private var sToast: Toast? = null

        /**
         * 로즈 로그인 다이얼로그 실행
         * @param pContext
         */
        @JvmStatic
        fun goRoseLoginDialog(pContext: Context) {
            // The target activity is named explicitly by package and class, so the call throws
            // ActivityNotFoundException if that package is absent.
            val intent = Intent()
            intent.component = ComponentName(
                "com.renmeren.multiscreen.mybox",
                "com.renmeren.view.dialog.RoseLoginDialog"
            )
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            pContext.startActivity(intent)
        }

        /**
         * dp 값을 픽셀 값으로 변환
         */
        @JvmStatic
        fun dpToPixel(context: Context, dp: Double): Int {
            // applyDimension uses the display density and truncates toward zero; at density 1.5,
            // 3.0 dp gives 4.5 and returns 4.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources
                    .displayMetrics
            ).toInt()
        }

        /**
         * 레이아웃 방향 체크
         */
        @JvmStatic
        fun isRtl(res: Resources): Boolean {
            // Returns false on any API level below 17, where layoutDirection is unavailable.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && res.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }

        /**
         * Multiplies by density and truncates; at density 2.0, 10.4 dp gives 20.8 and returns 20.
         * Unlike dpToPixel, it takes Resources rather than a Context.
         */
        @JvmStatic
        fun toPixels(res: Resources, dp: Float): Int {
            val scale = res.displayMetrics.density
            return (dp * scale).toInt()
        }

        /**
         * Uses the SP unit, so the user's font scale is applied on top of density.
         */
        @JvmStatic
        fun toScreenPixels(res: Resources, sp: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.displayMetrics).toInt()
        }

        /**
         * Reads through the application context from RoseApp, so it works without a caller
         * context; the float dimension is truncated to Int.
         */
        fun getDimension(dimensionId: Int): Int {
            return RoseApp.getContext().resources.getDimension(dimensionId).toInt()
        }

        @JvmStatic
        fun getRunActivityClassName(pContext: Context): String {
            // Asks only for the single most recent task and returns its top activity's class name.
            val am = pContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val taskInfo = am.getRunningTasks(1)
            val topActivity: ComponentName? = taskInfo[0].topActivity
            return topActivity!!.className
        }

        /**
         * 방향키 이벤트 패스 체크
         *
         * @param activityNm 키 이벤트에 해당하는 화면의 액티비티명
         * @return true - 목록에 없는 액티비티인 경우
         *
         * false - 목록에 있는 액티비티인 경우
         */
        @JvmStatic
        fun backPointCheck(activityNm: String): Boolean {
            val arr = arrayOf(
                "com.renmeren.roseradio.ui.activity.MainActivity"
            )
            // Starts true and turns false only on an exact match with one listed class name, so
            // only MainActivity yields false.
            var isBackPoint = true
            for (s in arr) {
                if (activityNm == s) {
                    isBackPoint = false
                    break
                }
            }
            return isBackPoint
        }

        @JvmStatic
        fun showToast(context: Context?, str_id: Int) {
            // A null context skips both the toast and the broadcast.
            if (context == null) return
            if (sToast == null) {
                sToast = Toast.makeText(context, str_id, Toast.LENGTH_SHORT)
            } else {
                sToast!!.setText(str_id)
            }
            sToast!!.show()
            // Besides the local toast, the same message goes out as a broadcast tagged with the
            // ROSE_RADIO play type and pop_type 0, so another component can show it too. The
            // resource id is resolved to text with getString for the extra.
            val type: String = ControlConst.PLAY_TYPE.ROSE_RADIO.toString()
            context.sendBroadcast(
                Intent()
                    .setAction("com.renmeren.show.toast.noti")
                    .putExtra("type", type).putExtra("message", context.getString(str_id))
                    .putExtra("pop_type", 0)
            )
        }

        @JvmStatic
        fun showToast(context: Context?, str: String?) {
            // Same flow as the resource-id overload, but the raw string goes into the broadcast's
            // message extra.
            if (context == null) return
            if (sToast == null) {
                sToast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            } else {
                sToast!!.setText(str)
            }
            sToast!!.show()
            val type: String = ControlConst.PLAY_TYPE.ROSE_RADIO.toString()
            context.sendBroadcast(
                Intent()
                    .setAction("com.renmeren.show.toast.noti")
                    .putExtra("type", type).putExtra("message", str).putExtra("pop_type", 0)
            )
        }

        /**
         * Recomputed on every access. If the storage path string contains "null", it falls back to
         * a fixed path; otherwise ROSE_WARE is appended under external storage.
         */
        val DATA_PATH: String
            get() = Environment.getExternalStorageDirectory().absolutePath.let{
                if (it.contains("null")) "storage/emulated/0/ROSE_WARE" else "$it/ROSE_WARE"
            }

        /**
         * Returns true only when this call creates the file. An existing file, or an IOException,
         * gives false, so callers cannot tell those two cases apart by the result.
         */
        fun makeFileCheck(path: String): Boolean {
            val dataFile = File(DATA_PATH)
            // mkdir makes only the last path segment, so this relies on the external storage root
            // already existing.
            if (!dataFile.exists()) {
                dataFile.mkdir()
            }

            val collectionFile = File(DATA_PATH, "$path.json")
            if (!collectionFile.exists()) {
                try {
                    return collectionFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return false
        }

        fun showKeyboard(pContext: Context, pView: View?) {
            val imm = pContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Toggles the soft keyboard with SHOW_FORCED rather than targeting a specific view.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        fun hideKeyboard(pContext: Context, pView: View?) {
            val imm = pContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Without a window token there is nothing to hide from, so the call is skipped for a
            // null or detached view.
            if (pView?.windowToken != null) {
                imm.hideSoftInputFromWindow(pView.windowToken, 0)
            }
        }

        fun getDialogLeftMargin():Float{
            // The value is 0.16 for model RS150 and 0.1 for every other model.
            return if(Build.MODEL.equals("RS150")) 0.16f else 0.1f
        }

        @Synchronized
        fun writeMusicDataFile(path: String, data: Any?): Boolean {
            var result = false
            try {
                val gson = Gson()
                val musicData = gson.toJson(data)
                BufferedWriter(FileWriter("$DATA_PATH/$path.json")).use { writer ->
                    writer.write(musicData)
                    writer.flush()
                }
                result = true
            } catch (e: IOException) {
                e.printStackTrace()
                result = false
            } catch (e: ConcurrentModificationException) {
                result = false
            }
            return result
        }

        /**
         * Returns defaultValue unchanged when the file is missing or cannot be parsed. clazz is the
         * Gson target class, and the result is cast unchecked to T.
         */
        fun <T> readTextFile(
            path: String,
            defaultValue: T,
            clazz: Class<*>?
        ): T {
            val gson = Gson()
            val file = File(DATA_PATH, "$path.json")
            var result = defaultValue
            try {
                if (file.exists()) {
                    FileReader(file).use { reader ->
                        result = gson.fromJson(reader, clazz) as T
                        // The file is deleted as soon as it is read, so the data can be taken only
                        // once.
                        file.delete()
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JsonIOException) {
                e.printStackTrace()
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } finally {
                // Also runs after a parse failure, so a malformed file is removed rather than
                // retried.
                if (file.exists()) file.delete()
            }
            return result
        }

        /**
         * Presence is detected by getPackageInfo succeeding; a null name returns false without a
         * lookup.
         */
        fun isAppInstalled(pContext: Context, pName: String?): Boolean {
            val manager = pContext.packageManager
            try {
                if (pName != null) {
                    manager.getPackageInfo(pName, PackageManager.GET_ACTIVITIES)
                    return true
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return false
            }

            return false
        }

        /**
         * Creates a file named after the current millisecond time and returns that name, or null
         * if the write failed. Two calls within the same millisecond share a name, and the second
         * write overwrites the first.
         */
        fun setDataFile(data: Any): String? {
            val fileName = System.currentTimeMillis().toString()
            makeFileCheck(fileName)
            return if (writeMusicDataFile(fileName, data)) {
                fileName
            } else {
                null
            }
        }

        /**
         * Runs cmd as a process and returns only the first line of its standard output. It returns
         * null if the command fails to start or prints nothing.
         */
        fun getProp(cmd: String): String? {
            var res: String? = null
            try {
                val p = Runtime.getRuntime().exec(cmd)
                val input = BufferedReader(
                    InputStreamReader(p.inputStream), 2048
                )
                res = input.use { it.readLine() }
                p.destroy()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return res
        }

        fun goVuMeter(mContext: Context, isRotate: Boolean) {
            val installed: Boolean = isAppInstalled(mContext, "com.renmeren.rosevumeter")
            if (installed) {
                val leanHomeIntent = Intent(Intent.ACTION_MAIN)
                leanHomeIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                leanHomeIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                leanHomeIntent.putExtra("isRotate", isRotate)

                // The service is started only when it is not already running. The component is set
                // only on this path, so the intent is used only when the package is installed and
                // the service is idle.
                if (!isServiceRunningCheck(
                        mContext,
                        "com.renmeren.rosevumeter.VuMeterUIService"
                    )
                ) {
                    leanHomeIntent.component = ComponentName(
                        "com.renmeren.rosevumeter",
                        "com.renmeren.rosevumeter.VuMeterUIService"
                    )
                    mContext.startService(leanHomeIntent)
                }
            }
        }

        fun setText(pTextView: TextView, pStr: String) {
            val text: CharSequence? = pTextView.text
            // Skips assignment when the text is unchanged, which avoids a needless relayout.
            if (text != null && text != pStr) {
                pTextView.text = pStr
            }
        }

        fun isNetworkState(pContext: Context): Boolean {
            val cm = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any non-null active network info counts as available; its connected state is not
            // checked.
            cm.activeNetworkInfo ?: return false
            return true
        }

        fun isEqualizerEnable(): Boolean {
            // Only an exact "1" from the property enables the equaliser; "0", any other output or
            // a failed command all give false.
            val eqEnabled = getProp("getprop rose.audio.eq_enabled")
            return if (eqEnabled != null) {
                eqEnabled == "1"
            } else {
                false
            }
        }

        fun isEqVisibleCheck(): Boolean {
            // Only models RS201 and RS520 return true.
            return if (Build.MODEL == "RS201" || Build.MODEL == "RS520"
            ) true else false
        }


        /**
         * Opens the equaliser's main activity only when its package is installed; otherwise it
         * does nothing.
         */
        fun goEqualizer(pContext: Context) {
            val installed: Boolean = isAppInstalled(pContext, "com.renmeren.roseequalizer")
            if (installed) {
                val leanHomeIntent = Intent(Intent.ACTION_MAIN)
                leanHomeIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                leanHomeIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                leanHomeIntent.component = ComponentName(
                    "com.renmeren.roseequalizer",
                    "com.renmeren.roseequalizer.MainActivity"
                )
                pContext.startActivity(leanHomeIntent)
            }
        }

        fun isServiceRunningCheck(context: Context, serviceName: String): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // getRunningServices is queried once for the null check and again for the loop.
            // Matching compares only the class name, not the package.
            manager.getRunningServices(Int.MAX_VALUE) ?: run {
                Log.d("isServiceRunningCheck", "manager.getRunningServices list is null")
                return false
            }

            for (info in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceName == info.service.className) {
                    return true
                }
            }

            return false
        }

        /**
         * Authorization is added only when isAccessKey is true and a context is given. User-Agent
         * and Accept-Language are always set, the latter from the default locale, for example
         * "ko_KR".
         */
        fun getRoseMemberHeaderMap(pContext: Context?, isAccessKey: Boolean = true): HashMap<String, String> {
            val map = HashMap<String, String>()
            if (isAccessKey && pContext != null) {
                map["Authorization"] = "Bearer " + RoseWareSharedProvider.getRoseAccessKey(pContext)
            }
            map["User-Agent"] = "set-com.renmeren.roseradio-5.11.04"
            map["Accept-Language"] = Locale.getDefault().toString()
            return map
        }

        fun setDefaultImage(tvThumbNm: TextView?, ivThumb: ImageView?, dfImage: Int, title: String?) {
            // The title is shown and the fallback drawable is set; null views are skipped
            // individually.
            tvThumbNm?.text = title
            tvThumbNm?.visibility = View.VISIBLE
            ivThumb?.setImageResource(dfImage)
        }


        /**
         * Hands a channel list and start position to the player through the file exchange: the
         * data is written to a timestamp-named file, and only the name travels in the broadcast.
         */
        fun setRoseRadioPlay(pContext: Context?, pArr: ArrayList<RadioChannelData>, pCurrentPosition: Int, isShow: Boolean, isReservationPlay: Boolean) {
            if(pContext != null){
                val data = RemoteRoseRadioPlayData(pArr, pCurrentPosition)
                val fileName = System.currentTimeMillis().toString()
                makeFileCheck(fileName)
                val intent = Intent("com.renmeren.common.ACTION_ROSE_RADIO_PLAY")
                // When the write fails, the broadcast still goes out, but without the file name or
                // flags.
                if (writeMusicDataFile(fileName, data)) {
                    intent.putExtra("radioPlay_remote", fileName)
                    intent.putExtra("isShow", isShow)
                    intent.putExtra("isReservationPlay", isReservationPlay)
                }
                pContext.sendBroadcast(Intent(intent))
            }
        }

        fun getBitmapFromURL(imgUrl: String?): Bitmap? {
            // Blank input returns null before any network work; surrounding whitespace is trimmed
            // from the URL.
            if (imgUrl.isNullOrEmpty()) return null
            val urlString = imgUrl.trim()

            return try {
                // A new client is built on each call, with 10-second connect and read timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(urlString)
                    .build()

                // execute() blocks the calling thread, so this must run off the main thread. use
                // closes the response on every path, including the early null return for a non-2xx
                // status.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return null
                    // decodeStream returns null for undecodable bytes, and also when there is no
                    // body stream.
                    BitmapFactory.decodeStream(response.body?.byteStream())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        @Synchronized
        fun GetExifOrientation(filepath: String?): Int {
            var degree = 0
            var exif: ExifInterface? = null

            try {
                if (filepath != null) {
                    val path = filepath.trim()
                    // Paths starting with "http" are opened as a URL stream for EXIF reading;
                    // anything else is treated as a local file path.
                    if (path.startsWith("http")) {
                        // 원격 URL에서 InputStream 열기
                        val url = URL(path)
                        val connection = url.openConnection()
                        val inputStream: InputStream = connection.getInputStream()
                        inputStream.use { exif = ExifInterface(it) }
                    } else {
                        // 로컬 파일에서 EXIF 정보 읽기
                        exif = ExifInterface(path)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (exif != null) {
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)
                if (orientation != -1) {
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
                    }
                }
            }

            return degree
        }

        @Synchronized
        fun GetRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
            if (bitmap == null) {
                return null
            }
            val width = bitmap.width
            val height = bitmap.height
            var rotateImage = bitmap
            try {
                val matrix = Matrix()
                // Rotation is posted before scaling, so the size limit applies to the rotated
                // image.
                if (degrees != 0) {
                    matrix.postRotate(degrees.toFloat())
                }
                // The longer side is capped at 1000 px while keeping the aspect ratio: 2000x1500
                // gives a factor of 0.5 and a 1000x750 result.
                if (width > 1000 || height > 1000) {
                    val resize = 1000f / Math.max(width, height)
                    matrix.postScale(resize, resize)
                }
                rotateImage = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                // createBitmap can return the same instance when the matrix does nothing, so the
                // bitmap is recycled only if a new one was made.
                if (bitmap !== rotateImage) {
                    bitmap.recycle()
                }
            } catch (ignore: OutOfMemoryError) {
            }
            return rotateImage
        }

        /**
         * Builds a label from bitrate and codec joined by a middle dot. Bitrate "128" with codec
         * "MP3" gives "128kbps·MP3"; bitrate "0" or null with "MP3" gives "MP3"; both absent gives
         * an empty string.
         */
        fun getRadioTrackInfo(item: RadioChannelData): String {
            var trackInfo = ""

            // bitrate 추가
            val bitrate = item.bitrate
            if (bitrate != null && bitrate != "0") {
                trackInfo = "${bitrate}kbps"
            }

            // codec 추가
            val codec = item.codec
            if (codec != null) {
                trackInfo = if (trackInfo.isNotEmpty()) {
                    "$trackInfo·$codec"
                } else {
                    codec
                }
            }
            return trackInfo
        }


    }
}
