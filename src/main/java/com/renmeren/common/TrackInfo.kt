/*
 * Turns a playback state into two kinds of display output: the path of a source icon file, and the
 * track-quality text and MQA badge shown in views. getAppIconPath parses the JSON state with Gson
 * into a CurrentStateItem and picks a file name from its play type. For some types it also reads
 * "name:value" flags through isCheckStateItemValue (the thumbnail list) or isTempItemValue
 * (tempArr). mqaTrackInfo splits the item's trackInfo on '@' and uses ui_state to pick the badge
 * drawable, writing text only through setText.
 */
package com.renmeren.common

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.define.ControlConst.PLAY_TYPE
import com.renmeren.roseradio.R
import com.google.gson.Gson

class TrackInfo {
    companion object{
        /**
         * If data is null or empty, or the play type has no branch, iconFileName stays empty and
         * the returned path stops at the etc directory with no file name.
         */
        fun getAppIconPath(context: Context, data: String?): String{
            var iconFileName = ""
            // A Gson parse error on malformed JSON is caught and ignored, so bad input gives the
            // same bare directory path as empty input.
            try {
                var item: CurrentStateItem? = null
                if(!data.isNullOrEmpty()) {
                    item = Gson().fromJson(data, CurrentStateItem::class.java)
                }
                if(item != null) {
                    when (PLAY_TYPE.compare(item.playType)) {
                        PLAY_TYPE.MUSIC -> iconFileName =
                                if (item.isServer) {
                                    if(isCheckStateItemValue(item, "isCloudFile")) "cloud_ico.png"
                                    else if(isCheckStateItemValue(item, "isShareFile")) "share_ico.png"
                                    else "net_ico.png"
                                } else "storage_ico.png"
                        PLAY_TYPE.TIDAL -> iconFileName = if (isCheckStateItemValue(item, "isCache")){
                            "tidal_cache_s_ico.png"
                        }else "tidal_ico.png"
                        PLAY_TYPE.QOBUZ -> iconFileName = "qobuz_ico.png"
                        PLAY_TYPE.BUGS, PLAY_TYPE.BUGS_MV -> iconFileName = "bugs_ico.png"
                        PLAY_TYPE.VIDEO -> iconFileName = "video_ico.png"
                        PLAY_TYPE.RADIO -> iconFileName = "rsradio_ico.png"
                        PLAY_TYPE.FM_TUNER -> iconFileName = "fm_ico.png"
                        PLAY_TYPE.AIRPLAY -> iconFileName = "airplay_ico.png"
                        PLAY_TYPE.BT -> iconFileName = "bluetooth_ico.png"
                        // Unlike the other flag checks, the Audirvana check reads tempArr, not
                        // thumbnail.
                        PLAY_TYPE.DLNA -> iconFileName =
                                if (isTempItemValue(item, "isAudirvana")) "audirvana_ico.png"
                                else "dlna_ico.png"
                        PLAY_TYPE.ROON -> iconFileName = "roon_ico.png"
                        PLAY_TYPE.POD -> iconFileName = "podcast_ico.png"
                        PLAY_TYPE.YOUTUBE -> iconFileName = "tube_ico.png"
                        PLAY_TYPE.SPOTIFY -> iconFileName = "spotify_ico.png"
                        PLAY_TYPE.APPLE_MUSIC -> iconFileName = "apple_ico.png"
                        PLAY_TYPE.AMAZON_MUSIC -> iconFileName = "amazon_music_ico.png"
                        PLAY_TYPE.CONCERT_HALL, PLAY_TYPE.CONCERT_HALL_VIDEO -> iconFileName = "q_concert_ico.png"
                        PLAY_TYPE.SYMPHONY -> iconFileName = "q_symphony_ico.png"
                        else -> {

                        }
                    }
                }
            }catch (e: Exception){

            }
            // With a root directory of /system and a Qobuz item, the result is
            // "/system/etc/qobuz_ico.png".
            return Environment.getRootDirectory().absolutePath + "/etc/" + iconFileName
        }

        /**
         * Example: trackInfo "A@B" splits into ["A","B"], so bit is "B" and the first view shows
         * "A, " when ui_state is nonzero, or "A" otherwise. Text without '@' gives one part and is
         * shown whole, and bit stays empty. Only parts[1] is used, so "A@B@C" drops "C". "A@"
         * gives an empty second part, which counts as having no bit.
         */
        fun mqaTrackInfo(tvTrackInfo: TextView?, tvTrackInfoOrg: TextView?, audioQuality: ImageView?, item: CurrentStateItem){
            var bit = ""
            item.trackInfo?.let{
                val parts: Array<String> = it.split("@".toRegex()).toTypedArray()
                var trackInfo = item.trackInfo
                if(parts.size != 1) {
                    // track info and bit info are separated by '@'
                    bit = parts[1]
                    trackInfo = if(item.ui_state != 0) parts[0] + ", " else parts[0]
                }
                setText(tvTrackInfo, trackInfo)
            } ?: let {
                setText(tvTrackInfo, "")
            }

            // The second view and the badge show only if all three hold: a nonzero ui_state, a
            // non-empty bit part, and a non-empty title.
            if(item.ui_state != 0 && bit.isNotEmpty() && !item.titleName.isNullOrEmpty()){
                setText(tvTrackInfoOrg, bit)
                audioQuality?.let {
                    if (it.visibility == View.GONE) {
                        it.visibility = View.VISIBLE
                    }
                    // ui_state 1, 2 and 3 each select their own MQA drawable. Any other nonzero
                    // value leaves the previous background in place.
                    when (item.ui_state) {
                        1 -> {
                            it.setBackgroundResource(R.drawable.mqa_o_ico)
                        }
                        2 -> {
                            it.setBackgroundResource(R.drawable.mqa_ico)
                        }
                        3 -> {
                            it.setBackgroundResource(R.drawable.mqa_stu_ico)
                        }
                        0 -> {
                            it.setBackgroundResource(0)
                        }
                    }
                }
            }else{
                // Clearing the background before setting GONE means a badge shown later starts
                // with no stale drawable.
                setText(tvTrackInfoOrg, "")
                audioQuality?.setBackgroundResource(0)
                audioQuality?.let {
                    it.visibility = View.GONE
                }

            }
        }

        /**
         * A null view is skipped. The text is assigned only when it differs, so repeated calls
         * with the same string cause no view update.
         */
        fun setText(tv: TextView?, str: String){
            if(tv != null && tv.text != null && tv.text.toString() != str){
                tv.text = str
            }
        }


        /**
         * Returns the result for the first thumbnail entry that contains value as a substring:
         * true only if the text after the first ':' is exactly "true". Example: "isCache:true"
         * gives true and "isCache:1" gives false. An entry with no ':' is compared whole, because
         * indexOf gives -1 and the substring starts at 0. A null item or an empty list gives
         * false.
         */
        fun isCheckStateItemValue(pItem: CurrentStateItem?, value: String?): Boolean {
            pItem?.let {item ->
                if(item.thumbnail.size>0) {
                    for (entry in item.thumbnail) {
                        if (entry != null) {
                            if(entry.contains(value!!)){
                                val flagValue: String = entry.substring(entry.indexOf(":")+1, entry.length)
                                return flagValue.equals("true")
                            }
                        }
                    }
                }
            }
            return false
        }

        /**
         * Same matching rules as isCheckStateItemValue, applied to tempArr; a null tempArr gives
         * false.
         */
        private fun isTempItemValue(pItem: CurrentStateItem?, value: String?): Boolean {
            pItem?.let {item ->
                if(item.tempArr != null && item.tempArr.size>0) {
                    for (entry in item.tempArr) {
                        if (entry != null) {
                            if(entry.contains(value!!)){
                                val flagValue: String = entry.substring(entry.indexOf(":")+1, entry.length)
                                return flagValue.equals("true")
                            }
                        }
                    }
                }
            }
            return false
        }
    }
}
