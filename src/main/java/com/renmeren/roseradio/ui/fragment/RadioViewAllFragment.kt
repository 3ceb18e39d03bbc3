/*
 * Shows a paged list of either radio regions (COUNTRY) or radio channels (CHANNEL_INFO), set up
 * from the fragment arguments. init builds the RecyclerView and loads page 0 through
 * onSwipeRefresh; scrolling to the last item loads the next page through getData(false). getData
 * picks the request by menu type, and getPaging runs it on the io scheduler and delivers results
 * on the main thread to responseData. responseData appends the results to the adapter, advances
 * mPageNo and records mIsLast. The mNetworkRequesting, mIsLast and mPageNo flags gate every
 * request, and getDataObservable holds the one live subscription until it is replaced or the
 * fragment is destroyed.
 */
package com.renmeren.roseradio.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseFragment
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioRegionData
import com.renmeren.roseradio.data.RadioRegionResponse
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.data.RoseRadioSubMenu.MENU_TYPE
import com.renmeren.roseradio.data.RoseRadioSubMenu.MENU_TYPE.CHANNEL_INFO
import com.renmeren.roseradio.data.RoseRadioSubMenu.MENU_TYPE.COUNTRY
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.activity.ViewAllActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.adapter.RoseRadioSubAdapter
import com.renmeren.roseradio.ui.view.TopMenuView
import com.renmeren.roseradio.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class RadioViewAllFragment : BaseFragment() , View.OnClickListener {
    private var mRv: RecyclerView? = null
    private var mMenuType: MENU_TYPE? = null
    private var mTitle: String? = null
    private var mRegionId: Int? = null
    private var mLanguageId: Int? = null
    private var mGenreId: Int? = null
    private var mTvEmpty: TextView? = null
    private var mPbLoading: ProgressBar? = null
    /**
     * Subscription of the request in flight. It is disposed before each new request and in
     * onDestroy, so at most one response reaches responseData at a time.
     */
    private var getDataObservable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if(args != null) {
            mTitle = args.getString("title")
            // menu_type is required, because the non-null cast fails when the argument is absent.
            mMenuType = args.getSerializable("menu_type") as MENU_TYPE
            // getInt returns 0 for a missing key, so an absent id and an id of 0 both become null
            // in the request.
            mRegionId = if(args.getInt("region_id") == 0) null else args.getInt("region_id")
            mGenreId = if(args.getInt("genre_id") == 0) null else args.getInt("genre_id")
            mLanguageId = if(args.getInt("language_id") == 0) null else args.getInt("language_id")

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        getDataObservable?.dispose()
    }

    override fun init() {
        mView.findViewById<TextView>(R.id.tv_title)?.text = mTitle
        mView.findViewById<LinearLayout>(R.id.ll_sub_header)?.visibility = View.GONE
        mTvEmpty = mView.findViewById(R.id.tv_empty)
        mPbLoading = mView.findViewById(R.id.pb_loading)
        (mView.findViewById<View>(R.id.cus_top_menu) as TopMenuView).setListener(topMenuListener)

        initList()
        // initList has to run first, because getData reads mRv's adapter to clear it and
        // responseData writes into it.
        onSwipeRefresh()
        mView.findViewById<LinearLayout>(R.id.ll_back)?.setOnClickListener(this)
    }

    private fun initList() {
        mRv = mView.findViewById(R.id.rv_list)
        if(mRv != null) {
            // COUNTRY uses a two-column grid with RoseRadioSubAdapter and no margin. Any other
            // type uses a horizontal list with RadioChannelAdapter, which is also handed the
            // progress bar, plus a vertical margin.
            val (layoutManager, adapter, margin) = if(mMenuType == COUNTRY){
                Triple<RecyclerView.LayoutManager, RecyclerView.Adapter<out RecyclerView.ViewHolder>, Int>(GridLayoutManager(mContext, 2), RoseRadioSubAdapter(mContext), 0)
            } else {
                Triple<RecyclerView.LayoutManager, RecyclerView.Adapter<out RecyclerView.ViewHolder>, Int>(LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false), RadioChannelAdapter(mContext, mPbLoading), resources.getDimensionPixelSize(R.dimen.common_content_list_margin))
            }

            mRv?.layoutManager = layoutManager
            mRv?.setBackgroundResource(if(mMenuType == COUNTRY) R.drawable.radio_bg2 else 0)
            mRv?.adapter = adapter

            // This cast requires rv_list's parent in fragment_base to be a RelativeLayout.
            val listLayoutParams = mRv?.layoutParams as RelativeLayout.LayoutParams
            listLayoutParams.topMargin = margin
            listLayoutParams.bottomMargin = margin
            mRv?.layoutParams = listLayoutParams
            mRv?.addOnScrollListener(onScrollListener)
        }
    }

    /**
     * Starts again from page 0 and clears the end and busy flags, so getData will run and drop a
     * request still running.
     */
    private fun onSwipeRefresh() {
        mIsLast = false
        mNetworkRequesting = false
        mPageNo = 0
        getData(true)
    }


    /**
     * A reset from the top menu restarts paging from page 0, the same as the first load.
     */
    private val topMenuListener = object : TopMenuView.onTopMenuListener {
        override fun onReset() {
            onSwipeRefresh()
        }
        override fun onShow(isShow: Boolean, length: Int) {
        }
        override fun onKeyboardFocus(isFocus: Boolean) {
        }
    }


    /**
     * The request is skipped once the last page is reached or while one is in flight. With
     * pRefresh true the adapter is emptied first, so page 0 replaces the old rows instead of being
     * appended to them.
     */
    private fun getData(pRefresh : Boolean) {
        if(!mIsLast && !mNetworkRequesting) {
            getDataObservable?.dispose()

            val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
            val headerMap = Utils.getRoseMemberHeaderMap(mContext, true)

            if(pRefresh) {
                when (val adapter = mRv?.adapter) {
                    is RoseRadioSubAdapter -> {
                        // A null holder makes responseData build a fresh RoseRadioSubMenu on the
                        // next COUNTRY page.
                        adapter.data = null
                        adapter.notifyDataSetChanged()
                    }
                    is RadioChannelAdapter -> {
                        adapter.setArr(ArrayList<RadioChannelData>())
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            setRequestListView()
            when(mMenuType) {
                // The page sent is the current mPageNo. For example, the first load asks for page
                // 0, and a success moves mPageNo to 1 for the next scroll.
                COUNTRY -> getPaging(rx.requestRegion(headerMap, mRegionId, page = mPageNo))
                CHANNEL_INFO -> getPaging(rx.requestChannelList(headerMap, mRegionId, mGenreId, mLanguageId, mPageNo))
                else -> {}
            }
        }
    }

    private fun <T : Any> getPaging(callback: Observable<T>) {
        getDataObservable?.dispose()
        setRequestListView()
        // Results arrive on the main thread, so responseData and the view updates touch the UI
        // from the main thread only.
        getDataObservable = callback
            .subscribeOn(Schedulers.io())
            // to make sure the results of the API call are in the UI thread
            .observeOn(AndroidSchedulers.mainThread())
            // pass the result to the responseData function below, which basically loads more items to the views.
            // pass the exception to the onError function if any error occurs.
            .subscribe({
                // The busy flag is cleared before the data is merged, so a scroll event that
                // follows can request the next page.
                setCompleteListView()
                responseData(it)
            }, this::onError)
    }


    /**
     * The unchecked casts rely on mMenuType matching the request issued in getData. COUNTRY
     * expects a region response and CHANNEL_INFO a channel response.
     */
    private fun responseData(data: Any?) {
        when (mMenuType) {
            COUNTRY -> {
                val response = data as Response<RadioRegionResponse>
                if (response.isSuccessful) {
                    response.body()?.let {
                        mIsLast = it.last
                        val adapter = mRv?.adapter

                        when (adapter) {
                            is RoseRadioSubAdapter -> {
                                // The first page creates the holder with an empty country list.
                                // Later pages add to that same list.
                                var data = adapter.data
                                if (data == null) {
                                    data = RoseRadioSubMenu(COUNTRY)
                                    data.countrys = ArrayList()
                                }
                                if (it.radioRegions != null) {
                                    data.countrys?.addAll(it.radioRegions as ArrayList<RadioRegionData>)
                                }
                                adapter.data = data
                                adapter.notifyDataSetChanged()
                            }
                        }
                        // mPageNo advances only when the body is non-null. A failed response or an
                        // empty body leaves the page unchanged, so the next scroll asks for the
                        // same page again.
                        mPageNo++
                    }
                }
            }
            CHANNEL_INFO -> {
                val response = data as Response<RadioChannelResponse>
                if (response.isSuccessful) {
                    response.body()?.let {
                        mIsLast = it.last
                        val channels: ArrayList<RadioChannelData>? = it.radioChannels

                        if(channels != null) {
                            val adapter = mRv?.adapter

                            when (adapter) {
                                is RadioChannelAdapter -> {
                                    // New channels go into the adapter's existing array, which a
                                    // refresh replaced with an empty one.
                                    adapter.getArr()?.run {
                                        addAll(channels)
                                    }

                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                        mPageNo++
                    }
                }
            }
            else -> {}
        }

        // The empty text is shown only if nothing has been loaded after merging, including on page
        // 0.
        mTvEmpty?.visibility = if(mRv?.adapter?.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * mPageNo and mIsLast stay as they were, so a later scroll or reset retries. The list_empty
     * text is shown even over rows already loaded.
     */
    private fun onError(exception: Throwable) {
        exception.printStackTrace()
        setEmptyView()
    }

    private fun setCompleteListView() {
        mNetworkRequesting = false
        mTvEmpty?.visibility = View.GONE
        mPbLoading?.visibility = View.GONE
    }

    private fun setRequestListView() {
        mNetworkRequesting = true
        mTvEmpty?.visibility = View.GONE
        mPbLoading?.visibility = View.VISIBLE
    }

    private fun setEmptyView() {
        mNetworkRequesting = false
        mTvEmpty?.setText(R.string.list_empty)
        mTvEmpty?.visibility = View.VISIBLE
        mPbLoading?.visibility = View.GONE
    }


    private val onScrollListener : RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener(){
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                // Paging is checked both when scrolling stops and when a drag starts.
                RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> {
                    if (recyclerView.adapter == null) return
                    // The cast holds for both layouts, since GridLayoutManager is a
                    // LinearLayoutManager.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastPosition = recyclerView.adapter!!.itemCount - 1
                    // At least two items are needed. With zero or one item, scrolling never asks
                    // for more.
                    if (lastPosition > 0) {
                        // For example, with 20 items the next page is requested once index 19 is
                        // visible and no request is running.
                        if (lastPosition == layoutManager.findLastVisibleItemPosition() && !mNetworkRequesting) {
                            getData(false)
                        }
                    }
                }
            }
        }
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_base
    }

    override fun onChangeFragment() {
    }

    override fun onClick(v: View?) {
        if(v != null) {
            when (v.id) {
                // The cast assumes the fragment is hosted by ViewAllActivity. Back closes that
                // whole activity.
                R.id.ll_back -> (mContext as ViewAllActivity).finish()
            }
        }
    }
}
