/*
 * Wraps one private SharedPreferences file named "pref", reached either through RoseApp's context
 * or a context the caller passes in; both paths open the same file. Every write goes through
 * commit, so it finishes synchronously before the setter returns. Structured values are stored as
 * strings: radio channel data and the search history list as Gson JSON, and the view type as its
 * enum's toString text, read back through toMyEnum.
 */
package com.renmeren.roseradio.common

import android.content.Context
import android.content.SharedPreferences

import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

object SharedPrefManager {
    const val RADIO_AUTO_PLAY = "radio_auto_play"
    const val RADIO_PLAY_DATA = "radio_play_data"
    const val RADIO_VIEW_TYPE = "radio_view_type"
    const val SEARCH_HISTORY_JSON = "search_history_json"

    /**
     * The no-argument overload serves the generic get and set helpers, so callers of those need no
     * Context.
     */
    private fun getSharedPreferences() : SharedPreferences {
        return RoseApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
    }

    private fun getSharedPreferences(pContext: Context) : SharedPreferences {
        return pContext.getSharedPreferences("pref", Context.MODE_PRIVATE)
    }

    fun getStringPreferences(key: String, defaultValue: String?): String? {
        return getSharedPreferences().getString(key, defaultValue)
    }

    fun getBooleanPreferences(key: String, defValue: Boolean): Boolean {
        return getSharedPreferences().getBoolean(key, defValue)
    }

    /**
     * commit blocks until the write is stored and returns a success flag, which every setter here
     * discards.
     */
    fun setStringPreferences(key: String, value : String?) {
        val prefs = getSharedPreferences()
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun setBooleanPref(key: String, value: Boolean) {
        val prefs = getSharedPreferences()
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun setRadioAutoPlay(pContext: Context, value: Boolean) {
        val prefs = getSharedPreferences(pContext)
        val editor = prefs.edit()
        editor.putBoolean(RADIO_AUTO_PLAY, value)
        editor.commit()
    }

    fun getRadioAutoPlay(pContext: Context) : Boolean {
        val prefs = getSharedPreferences(pContext)
        return prefs.getBoolean(RADIO_AUTO_PLAY, false)
    }

    /**
     * Gson turns a null pData into the JSON text "null", which getRadioData reads back as null.
     * Clearing the data therefore round-trips as null.
     */
    fun setRadioData(pContext: Context, pData: RadioChannelData?) {
        val gson = Gson()
        val json = gson.toJson(pData)
        val prefs = getSharedPreferences(pContext)
        val editor = prefs.edit()
        editor.putString(RADIO_PLAY_DATA, json)
        editor.commit()
    }

    /**
     * A missing key gives a null string, and Gson returns null for null input. Malformed stored
     * JSON throws, because no exception is caught here.
     */
    fun getRadioData(pContext: Context) : RadioChannelData?{
        val prefs = getSharedPreferences(pContext)
        val gson = Gson()
        return gson.fromJson(prefs.getString(RADIO_PLAY_DATA, null), RadioChannelData::class.java)
    }

    fun setRadioViewType(pContext: Context, type: RadioChannelAdapter.VIEW_TYPE) {
        val prefs = getSharedPreferences(pContext)
        val editor = prefs.edit()
        editor.putString(RADIO_VIEW_TYPE, type.toString())
        editor.commit()
    }

    /**
     * When nothing is stored, the default is NORMAL's toString text, so toMyEnum gets a valid name
     * on first use.
     */
    fun getRadioViewType(pContext: Context) : RadioChannelAdapter.VIEW_TYPE{
        val prefs = getSharedPreferences(pContext)
        return RadioChannelAdapter.VIEW_TYPE.toMyEnum(prefs.getString(RADIO_VIEW_TYPE, RadioChannelAdapter.VIEW_TYPE.NORMAL.toString()))
    }

    @JvmStatic
    fun getSearchHistory(pContext: Context): ArrayList<String>{
        val prefs = getSharedPreferences(pContext)
        val gson = Gson()
        val json = prefs.getString(SEARCH_HISTORY_JSON, "")
                ?: return ArrayList()
        val type = object : TypeToken<ArrayList<String>>() {}.type
        val result = gson.fromJson<ArrayList<String>>(json, type)
        return result ?: ArrayList()
    }

    @JvmStatic
    fun setSearchHistory(pContext: Context, pList: ArrayList<String>?) {
        val gson = Gson()
        val json = gson.toJson(pList)
        val prefs = getSharedPreferences(pContext)
        val editor = prefs.edit()
        editor.putString(SEARCH_HISTORY_JSON, json)
        editor.commit()
    }
}
