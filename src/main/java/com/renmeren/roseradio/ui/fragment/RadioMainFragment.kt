/*
 * Shows radio channels in five tabs (recent, favorite, recommended, popular, area), loading each
 * tab's channels page by page from the RoseRadio service into one RadioChannelAdapter. The base
 * fragment drives the flow: requestTabMode builds the tab list and loads the current tab,
 * onModeResponse starts a fresh load when a tab is chosen, and onRequestMore appends the next
 * page. All the loaders share the base fragment's page counter, last-page flag and single
 * disposable, so only one request is live at a time. The recent and favorite tabs need a logged-in
 * user and show a login view otherwise, and a favorite-change bus event reloads the favorite tab.
 * A toggle switches the list between a horizontal row and a two-column grid; the choice is stored
 * in shared preferences and reapplied on resume.
 */
package com.renmeren.roseradio.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.CustomSmoothScrollLinearManager
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.data.ModeItem
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.eventbus.BusProvider
import com.renmeren.roseradio.eventbus.UpdateEvent
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter.VIEW_TYPE
import com.renmeren.roseradio.utils.Utils
import com.squareup.otto.Subscribe

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class RadioMainFragment : TabBaseFragment() {
    companion object {
        /**
         * Tab ids stored in each ModeItem. requestTabMode adds them in this order, so each id also
         * equals its tab's index in mModeArr (FAVORITE_CHANNEL is index 1).
         */
        const val RECENT_CHANNEL = 0
        const val FAVORITE_CHANNEL = 1
        const val RECOMMAND_CHANNEL = 2
        const val POPULAR_CHANNEL = 3
        const val AREA_CHANNEL = 4
    }

    /**
     * One adapter serves every tab. A refresh swaps in an empty list, and each page's channels are
     * appended to it.
     */
    private var mAdapter: RadioChannelAdapter? = null

    /**
     * Current layout of the channel list. The toggle flips and saves it, and onResume compares it
     * with the saved value to decide whether updateViewType must run.
     */
    private var mViewType: VIEW_TYPE = VIEW_TYPE.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and unregistered in onDestroy, so onUpdate receives bus events from
        // creation to destruction of the fragment.
        BusProvider.getInstance().register(this)
    }

    override fun init() {
        super.init()

        mTvTitle?.text = getString(R.string.home_title)
        mIvIcon?.setBackgroundResource(R.drawable.rsradio_ico_home_gold)

        mTopMenuView?.run {
            setViewTypeListener {
                // Each tap flips the layout: NORMAL becomes GRID, and a second tap returns to
                // NORMAL. The choice is saved before the view changes, so onResume restores it
                // later.
                mViewType = if (mViewType == VIEW_TYPE.NORMAL) VIEW_TYPE.GRID else VIEW_TYPE.NORMAL

                SharedPrefManager.setRadioViewType(mContext!!, mViewType)

                updateViewType()

                // Runs after the switch because the grid background depends on whether the adapter
                // holds any channels.
                emptyCheck()
            }
        }

        // A new view starts as a list, so onResume applies a stored grid to it.
        mViewType = VIEW_TYPE.NORMAL
        // The adapter gets the loading indicator and holds no channels until a tab's first page
        // arrives.
        mAdapter = RadioChannelAdapter(mContext, mPbLoading)

        mRv?.run {
            adapter = mAdapter
        }
    }

    override fun onResume() {
        super.onResume()

        mTopMenuView?.setViewTypeVisible(View.VISIBLE)

        // A null stored value leaves the current layout in place. updateViewType runs only when
        // the stored type differs, e.g. a stored GRID against the NORMAL set in init.
        SharedPrefManager.getRadioViewType(mContext!!)?.let { viewType ->
            if (mViewType != viewType) {
                mViewType = viewType
                updateViewType()
            }
        }

        // Refreshes the empty text for whatever the adapter already holds when the fragment
        // returns.
        emptyCheck()

        // Hidden first so that only the recent and favorite tabs, with no logged-in user, show it
        // again below.
        mView!!.findViewById<View>(R.id.ll_login_view).visibility = View.GONE

        //로그인 및 즐겨찾기나 최근유저
        mModeArr[mCurrentPosition]?.run {
            // Only these two tabs depend on the logged-in user. A logged-in user gets them
            // reloaded through onRefresh on each resume; otherwise the login prompt is shown.
            if ((this.id == RECENT_CHANNEL) || (this.id == FAVORITE_CHANNEL)) {
                RoseWareSharedProvider.isLoginState(mContext).let {isLogin ->
                    if (isLogin) {
                        onRefresh()
                    }
                    else {
                        mView!!.findViewById<View>(R.id.ll_login_view).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the tab list in the fixed order of the id constants, then loads whichever tab
     * mCurrentPosition selects. mContext must be non-null here.
     */
    override fun requestTabMode() {
        mModeArr.clear()

        mModeArr.add(ModeItem(mContext!!.getString(R.string.roseradio_recent_channel), RECENT_CHANNEL))
        mModeArr.add(ModeItem(mContext!!.getString(R.string.user_favorite_on_roseradio), FAVORITE_CHANNEL))
        mModeArr.add(ModeItem(mContext!!.getString(R.string.roseradio_recommand), RECOMMAND_CHANNEL))
        mModeArr.add(ModeItem(mContext!!.getString(R.string.roseradio_popular), POPULAR_CHANNEL))
        mModeArr.add(ModeItem(mContext!!.getString(R.string.roseradio_area), AREA_CHANNEL))

        onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
    }

    private fun updateViewType() {
        mRv?.run {
            // The cast requires the RecyclerView's parent to be a RelativeLayout. The params are
            // edited in place and assigned back below so the new margins get laid out.
            val lp = layoutParams as RelativeLayout.LayoutParams

            if (mViewType == VIEW_TYPE.NORMAL) {
                layoutManager = CustomSmoothScrollLinearManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                // Resource 0 clears the background the grid mode sets.
                setBackgroundResource(0)
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
                lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
            }
            else {
                // Two columns. Unlike the list branch, no top or bottom margin is kept.
                layoutManager = GridLayoutManager(mContext, 2)
                setBackgroundResource(R.drawable.radio_bg2)
                lp.topMargin = 0
                lp.bottomMargin = 0
            }

            layoutParams = lp

            mTopMenuView?.run {
                viewType = mViewType
            }

            // The adapter is told the new type before it is reassigned, so the rebinding below
            // uses the right item layout.
            mAdapter?.run {
                setViewType(mViewType)
            }

            // Assigning the same adapter again makes the RecyclerView drop its current item views
            // and bind fresh ones, so rows already shown take the new view type.
            adapter = mAdapter
        }
    }

    @Subscribe
    fun onUpdate(event: UpdateEvent) {
        // Reloads only for a RoseRadio favorite update while the favorite tab (index 1) is the
        // current one.
        if (event.type == UpdateEvent.TYPE.ROSE_RADIO && event.state == UpdateEvent.STATE.FAVORITE_UPDATE && mCurrentPosition == 1) {
            onRefresh()
        }
    }

    /**
     * Used by onResume and the bus handler to reload the current tab. initValue runs here and
     * again inside onModeResponse.
     */
    private fun onRefresh() {
        initValue()
        onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
    }

    /**
     * Starts a fresh load of the chosen tab: each loader it calls gets isRefresh true, so the
     * adapter is emptied and the last-page flag is not checked. A null item or an unknown id only
     * resets state and hides the login view.
     */
    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)
        initValue()

        // Hidden on every tab change so a prompt left from a user tab does not stay over other
        // tabs. The two user tabs show it again if nobody is logged in.
        mView!!.findViewById<View>(R.id.ll_login_view).visibility = View.GONE

        //로그인 상태
        item?.run {
            when(this.id) {
                RECENT_CHANNEL -> {
                    RoseWareSharedProvider.isLoginState(mContext).let {isLogin ->
                        if (isLogin) {
                            // The type string picks which of the user's lists requestMyChannel
                            // returns; "favorite" is sent for the other tab.
                            getMyData(item, "recent", true)
                        }
                        else {
                            mView!!.findViewById<View>(R.id.ll_login_view).visibility = View.VISIBLE
                        }
                    }
                }

                FAVORITE_CHANNEL -> {
                    RoseWareSharedProvider.isLoginState(mContext).let {isLogin ->
                        if (isLogin) {
                            getMyData(item, "favorite", true)
                        }
                        else {
                            mView!!.findViewById<View>(R.id.ll_login_view).visibility = View.VISIBLE
                        }
                    }
                }

                RECOMMAND_CHANNEL -> getRecommand(item, true)
                POPULAR_CHANNEL -> getPopular(item, true)
                AREA_CHANNEL -> getArea(item, true)
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the register call in onCreate so the bus no longer calls onUpdate after
        // destruction.
        BusProvider.getInstance().unregister(this)
    }

    /**
     * Loads the next page of the current tab. isRefresh false keeps the adapter's items, and each
     * loader returns at once after the last page. Unlike onModeResponse, no login check is made
     * here.
     */
    override fun onRequestMore(item: ModeItem?) {
        item?.run {
            when(this.id) {
                RECENT_CHANNEL -> getMyData(item, "recent", false)
                FAVORITE_CHANNEL -> getMyData(item, "favorite", false)

                RECOMMAND_CHANNEL -> getRecommand(item, false)
                POPULAR_CHANNEL -> getPopular(item, false)
                AREA_CHANNEL -> getArea(item, false)
                else -> {}
            }
        }
    }

    /**
     * Requests one page of 30 channels from the user's recent or favorite list, as type names, and
     * appends it to the adapter.
     */
    private fun getMyData(item: ModeItem?, type: String, isRefresh: Boolean) {
        item?.run {
            // Paging stops once a response has marked the last page. A refresh ignores the flag so
            // it can start over.
            if (!isRefresh) {
                if (mIsLast) {
                    return
                }
            }

            // Cancels any request still running, for this or another tab, so its late response
            // cannot add channels to the list now shown.
            getDataObservable?.dispose()

            val rx = RoseRadioServiceGenerator
                .createService(RoseRadioAPI.ClientRx::class.java)

            val map = Utils.getRoseMemberHeaderMap(mContext, true)

            // The list is emptied before the request, so the old tab's channels disappear at once
            // rather than when the response arrives.
            if (isRefresh) {
                mAdapter?.run {
                    arr = ArrayList()
                }

                mAdapter?.notifyDataSetChanged()
            }

            // Puts the list into its loading state; setCompleteListView ends it once the response
            // is handled.
            setRequestListView()

            // The network call runs on the IO scheduler and the callbacks run on the main thread,
            // where the adapter is changed. The request sends the current mPageNo with a page size
            // of 30.
            getDataObservable =
                rx.requestMyChannel(map, type, mPageNo, 30)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: Response<RadioChannelResponse> ->
                        if (response.isSuccessful) {
                            // Only a 200 reply with a body changes the list. Any other code or an
                            // unsuccessful response still ends loading and updates the empty text
                            // below, leaving the list and page counter as they were.
                            when (response.code()) {
                                200 -> {
                                    val data = response.body()

                                    data?.let {
                                        // Stored before the channels are added so the next
                                        // onRequestMore knows whether to ask again.
                                        mIsLast = it.last

                                        it.radioChannels?.let { channelList ->
                                            mAdapter?.run {
                                                this.arr?.addAll(channelList)
                                            }

                                            mAdapter?.notifyDataSetChanged()
                                        }

                                        // Advances even when radioChannels is null. For example, a
                                        // page n reply with 30 channels adds 30 to the adapter,
                                        // and the next call asks for page n + 1.
                                        mPageNo += 1
                                    }
                                }

                                else -> {}
                            }
                        }

                        // Runs for every response that reaches this callback, successful or not.
                        // Only an error from the observable takes the second lambda to
                        // setEmptyView.
                        setCompleteListView()
                        emptyCheck()
                    }, { setEmptyView() })
        }
    }

    /**
     * Same flow as getMyData, paging the recommended channels through requestRecommand.
     */
    private fun getRecommand(item: ModeItem?, isRefresh: Boolean) {
        item?.run {
            if (!isRefresh) {
                if (mIsLast) {
                    return
                }
            }

            getDataObservable?.dispose()

            val rx = RoseRadioServiceGenerator
                .createService(RoseRadioAPI.ClientRx::class.java)

            val map = Utils.getRoseMemberHeaderMap(mContext, true)

            if (isRefresh) {
                mAdapter?.run {
                    arr = ArrayList()
                }

                mAdapter?.notifyDataSetChanged()
            }

            setRequestListView()

            getDataObservable =
                rx.requestRecommand(map, mPageNo, 30)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: Response<RadioChannelResponse> ->
                        if (response.isSuccessful) {
                            when (response.code()) {
                                200 -> {
                                    val data = response.body()

                                    data?.let {
                                        mIsLast = it.last

                                        it.radioChannels?.let { channelList ->
                                            mAdapter?.run {
                                                this.arr?.addAll(channelList)
                                            }

                                            mAdapter?.notifyDataSetChanged()
                                        }

                                        mPageNo += 1
                                    }
                                }

                                else -> {}
                            }
                        }

                        setCompleteListView()
                        emptyCheck()
                    }, { setEmptyView() })
        }
    }

    /**
     * Same flow as getMyData, paging the popular channels through requestPopular.
     */
    private fun getPopular(item: ModeItem?, isRefresh: Boolean) {
        item?.run {
            if (!isRefresh) {
                if (mIsLast) {
                    return
                }
            }

            getDataObservable?.dispose()

            val rx = RoseRadioServiceGenerator
                .createService(RoseRadioAPI.ClientRx::class.java)

            val map = Utils.getRoseMemberHeaderMap(mContext, true)

            if (isRefresh) {
                mAdapter?.run {
                    arr = ArrayList()
                }

                mAdapter?.notifyDataSetChanged()
            }

            setRequestListView()

            getDataObservable =
                rx.requestPopular(map, mPageNo, 30)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: Response<RadioChannelResponse> ->
                        if (response.isSuccessful) {
                            when (response.code()) {
                                200 -> {
                                    val data = response.body()

                                    data?.let {
                                        mIsLast = it.last

                                        it.radioChannels?.let { channelList ->
                                            mAdapter?.run {
                                                this.arr?.addAll(channelList)
                                            }

                                            mAdapter?.notifyDataSetChanged()
                                        }

                                        mPageNo += 1
                                    }
                                }

                                else -> {}
                            }
                        }

                        setCompleteListView()
                        emptyCheck()
                    }, { setEmptyView() })
        }
    }

    /**
     * Same flow as getMyData, paging requestChannelList with fixed arguments apart from the page
     * number and the page size of 30.
     */
    private fun getArea(item: ModeItem?, isRefresh: Boolean) {
        item?.run {
            if (!isRefresh) {
                if (mIsLast) {
                    return
                }
            }

            getDataObservable?.dispose()

            val rx = RoseRadioServiceGenerator
                .createService(RoseRadioAPI.ClientRx::class.java)

            val map = Utils.getRoseMemberHeaderMap(mContext, true)

            if (isRefresh) {
                mAdapter?.run {
                    arr = ArrayList()
                }

                mAdapter?.notifyDataSetChanged()
            }

            setRequestListView()

            getDataObservable =
                rx.requestChannelList(map, 0, null, null, mPageNo, 30, null, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: Response<RadioChannelResponse> ->
                        if (response.isSuccessful) {
                            when (response.code()) {
                                200 -> {
                                    val data = response.body()

                                    data?.let {
                                        mIsLast = it.last

                                        it.radioChannels?.let { channelList ->
                                            mAdapter?.run {
                                                this.arr?.addAll(channelList)
                                            }

                                            mAdapter?.notifyDataSetChanged()
                                        }

                                        mPageNo += 1
                                    }
                                }

                                else -> {}
                            }
                        }

                        setCompleteListView()
                        emptyCheck()
                    }, { setEmptyView() })
        }
    }

    override fun onAllPlay(item: ModeItem?, shuffle: Int) {
    }

    /**
     * Shows the empty text when the adapter holds no channels, and in grid mode also drops the
     * grid background. A null adapter counts as not empty, because its null item count is not
     * equal to 0.
     */
    private fun emptyCheck() {
        mTvEmpty?.run {
            visibility = if (mAdapter?.itemCount == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Only the grid uses a background, so the list layout keeps what updateViewType gave it.
        if (mViewType == VIEW_TYPE.GRID) {
            mRv?.run {
                setBackgroundResource(if (mAdapter?.itemCount == 0) 0 else R.drawable.radio_bg2)
            }
        }
    }
}
