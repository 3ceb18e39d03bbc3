/*
 * Sends three kinds of radio calls: marking a channel as a favourite, recording a played channel,
 * and fetching one channel's details. Each method builds a service client, takes the member header
 * map from Utils and, when a body is needed, wraps the channel id in a RadioChannelData. It then
 * disposes the previous call of its kind and subscribes on the io scheduler, with results
 * delivered on the main thread. Listeners get onSuccess with the raw Response, including non-2xx
 * replies, and get onFail only when the request throws.
 */
package com.renmeren.roseradio.network

import android.content.Context

import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioFavoriteResponse
import com.renmeren.roseradio.data.RoseResponseState
import com.renmeren.roseradio.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

object RoseRadioCall {
    /**
     * One slot per kind of call: starting a request disposes the previous one of its kind, so its
     * listener never fires.
     */
    private var getDataObservable: Disposable? = null
    private var recentChannelObservable: Disposable? = null
    private var channelInfoObservable: Disposable? = null

    /**
     * Callbacks run on the main thread, and onSuccess receives the Response untyped, so the caller
     * casts it and checks its code and body.
     */
    interface OnCallNetworkListener {
        fun onSuccess(networkResponse: Response<*>?)
        fun onFail()
    }

    fun setRadioFavorite(pContext: Context?, pId: Int?, pIsFavorite: Boolean?, pListener: OnCallNetworkListener?) {
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val map = Utils.getRoseMemberHeaderMap(pContext)
        // Only id and favorite are filled in on the channel object before it is sent as the
        // request body.
        val data = RadioChannelData()
        data.id = pId
        data.favorite = pIsFavorite
        val response = RadioFavoriteResponse()
        response.radioChannel = data
        if (getDataObservable != null) {
            getDataObservable!!.dispose()
        }
        getDataObservable = rx.requestFavorite(map, response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: Response<RoseResponseState>? ->
                    pListener?.onSuccess(response)
                }) { e: Throwable? -> pListener?.onFail() }
    }

    fun setRecentChannelAdd(pContext: Context?, pId: Int?) {
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val map = Utils.getRoseMemberHeaderMap(pContext)
        val data = RadioChannelData()
        data.id = pId
        val response = RadioFavoriteResponse()
        response.radioChannel = data
        if (recentChannelObservable != null) {
            recentChannelObservable!!.dispose()
        }
        // Fire-and-forget play record; errors are swallowed so playback is not interrupted, but a
        // later play record cancels it if still in flight.
        recentChannelObservable = rx.requestChannelPlay(map, response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: Response<RoseResponseState>? -> }) {}
    }

    fun getChannelInfo(pContext: Context?, pId: Int?, pListener: OnCallNetworkListener?) {
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val map = Utils.getRoseMemberHeaderMap(pContext)
        if (channelInfoObservable != null) {
            channelInfoObservable!!.dispose()
        }
        // pId is turned into text for the path, so a null id is sent as "null".
        channelInfoObservable = rx.requestChannelInfo(map, pId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: Response<RadioChannelResponse>? ->
                    pListener?.onSuccess(response)
                }) { e: Throwable? -> pListener?.onFail() }
    }
}
