/*
 * Loads radio data for a region, genre and language filter passed in the fragment arguments, and
 * shows it in one RecyclerView. When a region id is set, a region request and a channel request
 * are zipped into a two-section menu drawn by RadioMenuAdapter. If that result is unusable, the
 * fragment drops to a paged horizontal channel list in RadioChannelAdapter, and reaching the last
 * item loads the next page. The flags mNetworkRequesting, mIsLast and mPageNo, together with the
 * single getDataObservable subscription, keep one request in flight at a time. onSwipeRefresh
 * resets all of them before each fresh load.
 */
package com.renmeren.roseradio.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseFragment
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.data.RadioRegionResponse
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.activity.ExplorerActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.adapter.RadioMenuAdapter
import com.renmeren.roseradio.ui.view.TopMenuView
import com.renmeren.roseradio.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class RadioChannelDetailFragment : BaseFragment(), View.OnClickListener {
    private var mRv: RecyclerView? = null
    private var mTvEmpty: TextView? = null
    private var mPbLoading: ProgressBar? = null
    private var mAdapter: RadioChannelAdapter? = null
    private var mModeAdapter: RadioMenuAdapter? = null

    private var mTitle: String? = null
    private var mRegionId: Int? = null
    private var mGenreId: Int? = null
    private var mLanguageId: Int? = null

    /**
     * True while menu mode may still be tried. onPostUIComplete clears it when the menu result is
     * unusable, so later getData calls go straight to the paged list until the next reset.
     */
    private var mIsModeCheck = true

    private var getDataObservable: Disposable? = null

    private var topMenuListener: TopMenuView.onTopMenuListener = object : TopMenuView.onTopMenuListener {
        override fun onShow(isShow: Boolean, length: Int) {

        }

        override fun onKeyboardFocus(isFocus: Boolean) {

        }

        override fun onReset() {
            // A reset from the top menu reloads from the first page, and menu mode is tried again.
            onSwipeRefresh()
        }
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_base
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            mTitle = getString("title")
            // getInt returns 0 for a missing key, so 0 means "no filter" and is stored as null.
            // For example, a missing region_id gives a null mRegionId, and getData then skips menu
            // mode.
            mRegionId = if(getInt("region_id") == 0) null else getInt("region_id")
            mGenreId = if(getInt("genre_id") == 0) null else getInt("genre_id")
            mLanguageId = if(getInt("language_id") == 0) null else getInt("language_id")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the subscription stops a pending request from calling back into views after
        // the fragment is destroyed.
        getDataObservable?.dispose()
    }

    override fun init() {
        mView.findViewById<TextView>(R.id.tv_title)?.run {
            this.text = mContext.getString(R.string.explore_title)
        }

        mView.findViewById<TextView>(R.id.tv_sub_header)?.run {
            this.text = mTitle
        }

        mTvEmpty = mView.findViewById(R.id.tv_empty)
        mPbLoading = mView.findViewById(R.id.pb_loading)
        mRv = mView.findViewById(R.id.rv_list)
        mView.findViewById<TopMenuView>(R.id.cus_top_menu).apply {
            setListener(topMenuListener)
        }

        // This first load runs only after the views are found, because the request callbacks use
        // mRv, mTvEmpty and mPbLoading.
        onSwipeRefresh()

        mView.findViewById<LinearLayout>(R.id.ll_back)?.run {
            this.setOnClickListener(this@RadioChannelDetailFragment)
        }
    }

    /**
     * Clearing mNetworkRequesting lets getData pass its guard even while a request is pending.
     * getData then disposes that request before starting the new one.
     */
    private fun onSwipeRefresh() {
        mIsModeCheck = true
        mIsLast = false
        mNetworkRequesting = false
        mPageNo = 0
        getData(true)
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // On idle or drag start, the next page is requested when the last adapter position is
            // visible and no request is running. Because endIndex must be above 0, a list with
            // zero or one item never pages.
            if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)
                recyclerView.adapter?.run {
                    val lm = recyclerView.layoutManager as LinearLayoutManager?
                    val endIndex = this.itemCount - 1
                    if(endIndex > 0 && endIndex == lm!!.findLastVisibleItemPosition() && !mNetworkRequesting) {
                        getData(false)
                    }
                }
        }
    }

    private fun getData(isRefresh: Boolean) {
        // After the server marks a page as last, and while a request is in flight, calls do
        // nothing. That includes refreshes, so onSwipeRefresh must clear both flags first.
        if(mIsLast)
            return

        if(mNetworkRequesting)
            return

        // Only one subscription is kept. Disposing here drops the previous request's results.
        getDataObservable?.dispose()
        val api = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val headers = Utils.getRoseMemberHeaderMap(mContext, true)
        setRequestListView()
        // Menu mode needs a region id and must not have already fallen back. On refresh it empties
        // the menu adapter before the new result arrives.
        if(mRegionId != null && mIsModeCheck) {
            if(isRefresh) {
                mModeAdapter?.arr?.clear()
                mModeAdapter?.notifyDataSetChanged()
            }

            val region = api.requestRegion(headers, mRegionId, 20).subscribeOn(Schedulers.io())
            val channel = api.requestChannelList(headers, mRegionId, mGenreId, mLanguageId, size = 20)

            // zip emits once both responses arrive and pairs them. If either stream errors,
            // onError shows the empty view instead.
            getDataObservable = Observable.zip(region, channel, BiFunction<Response<RadioRegionResponse>, Response<RadioChannelResponse>, ArrayList<RoseRadioSubMenu>> {
                regionResponse, channelResponse -> onDataResponseComplete(regionResponse, channelResponse)
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onPostUIComplete(it) },
                    { onError(it) }
                )
        } else {
            // A refresh replaces the channel list with an empty one, so the page fetched next
            // starts a new list rather than being appended.
            if(isRefresh) {
                mAdapter?.run {
                    this.arr = ArrayList()
                    this.notifyDataSetChanged()
                }
            }

            // mPageNo is passed as the page, and responseData advances it only after a successful
            // response with a body.
            getDataObservable = api.requestChannelList(headers, mRegionId, mGenreId, mLanguageId, mPageNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        setCompleteListView()
                        responseData(it)
                    },
                    { onError(it) }
                )
        }
    }

    /**
     * Builds up to two sections, region first and then channels. A response that is not successful
     * leaves its section out, which changes the count that onPostUIComplete checks.
     */
    private fun onDataResponseComplete(region: Response<RadioRegionResponse>, channel: Response<RadioChannelResponse>) : ArrayList<RoseRadioSubMenu> {
        val items = ArrayList<RoseRadioSubMenu>()
        if(region.isSuccessful) {
            val menuItem = RoseRadioSubMenu(RoseRadioSubMenu.MENU_TYPE.COUNTRY_KEYWORD, mContext.getString(R.string.by_region))
            menuItem.countrys = region.body()?.radioRegions
            items.add(menuItem)
        }

        if(channel.isSuccessful) {
            val menuItem = RoseRadioSubMenu(RoseRadioSubMenu.MENU_TYPE.CHANNEL_INFO, mContext.getString(R.string.broadcast_stations))
            menuItem.channels = channel.body()?.radioChannels
            items.add(menuItem)
        }

        return items
    }

    private fun onPostUIComplete(items: ArrayList<RoseRadioSubMenu>) {
        setCompleteListView()

        // Menu mode is kept only with both sections and a region list that is not empty. For
        // example, if the region call fails, items has size 1, so mIsModeCheck turns false and
        // getData(true) reloads as a paged list. A null region list is not counted as empty here.
        if(items.size == 2) {
            if(items[0].countrys?.size == 0) {
                mIsModeCheck = false
                getData(true)
                return
            }
        } else {
            mIsModeCheck = false
            getData(true)
            return
        }

        val rv = this.mRv ?: return
        rv.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL
            , false)

        // The menu adapter is created once and reused on later refreshes. The layout manager is
        // still reset to vertical each time.
        if(mModeAdapter == null) {
            mModeAdapter = RadioMenuAdapter(mContext, mPbLoading)
            rv.adapter = mModeAdapter
        }

        val adapter = this.mModeAdapter ?: return
        // A null filter is passed as 0, the same convention the arguments use for "absent".
        adapter.setRegionId(mRegionId ?: 0)
        adapter.setGenreId(mGenreId ?: 0)
        adapter.setLanguageId(mLanguageId ?: 0)
        adapter.setData(items)
    }

     private fun responseData(response: Response<RadioChannelResponse>) {
         // The first paged response sets a horizontal layout, creates the adapter and attaches the
         // scroll listener. This happens once, so the listener is not added twice.
         if(mAdapter == null) {
             mRv?.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL
                 , false)
             mAdapter = RadioChannelAdapter(mContext, mPbLoading).also {
                 mRv?.adapter = it
             }
             mRv?.addOnScrollListener(onScrollListener)
         }

         if(response.isSuccessful) {
             response.body()?.run {
                 // The body's last flag stops getData from requesting more pages.
                 mIsLast = this.last
                 this.radioChannels?.run {
                     mAdapter?.arr?.addAll(this)
                     mAdapter?.notifyDataSetChanged()
                 }
                 // The page advances whenever a body is present, even if radioChannels is null.
                 mPageNo++
             }
         }

         mTvEmpty?.run {
             // The empty text is evaluated after the append, so it shows only when no page so far
             // has produced items.
             visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
         }
    }

    private fun onError(e: Throwable) {
        e.printStackTrace()
        // Clearing the request flag through setEmptyView lets a later scroll or reset retry.
        setEmptyView()
    }

    private fun setCompleteListView() {
        // Clearing the flag here re-enables the scroll listener's next-page request.
        mNetworkRequesting = false
        mTvEmpty?.run {
            this.visibility = View.GONE
        }
        mPbLoading?.run {
            this.visibility = View.GONE
        }
    }

    private fun setRequestListView() {
        // The flag is set before the request starts, so scroll events during loading cannot start
        // a second request.
        mNetworkRequesting = true
        mTvEmpty?.run {
            this.visibility = View.GONE
        }
        mPbLoading?.run {
            this.visibility = View.VISIBLE
        }
    }

    private fun setEmptyView() {
        mNetworkRequesting = false
        mTvEmpty?.run {
            this.setText(R.string.list_empty)
            this.visibility = View.VISIBLE
        }
        mPbLoading?.run {
            this.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // The back row closes the host activity instead of popping this fragment.
            R.id.ll_back -> {
                (mContext as ExplorerActivity).finish()
            }
        }
    }

    override fun onChangeFragment() {

    }
}
