/*
 * Shows the logged-in user's own radio channels in a RecyclerView that switches between a
 * horizontal list and a two-column grid, and stores that choice in SharedPrefManager. Channels are
 * loaded a page at a time by getMyData, which is called from onResume, requestTabMode, an Otto
 * UpdateEvent and the scroll listener, and which appends each page to the adapter's arr. The top
 * menu listener moves the adapter between the STATE values. Confirming DELETE builds a comma list
 * of channel ids for getDeleteData, and confirming EDIT opens MyRadioAddActivity with the selected
 * channel. Paging state (mPageNo, mIsLast), the running getDataObservable and mNetworkRequesting
 * are shared by every fetch path.
 */
package com.renmeren.roseradio.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.CustomSmoothScrollLinearManager
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.data.ModeItem
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioChannelResponse
import com.renmeren.roseradio.eventbus.BusProvider
import com.renmeren.roseradio.eventbus.UpdateEvent
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.activity.MyRadioAddActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.view.TopMenuView
import com.renmeren.roseradio.utils.Utils
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * 수정 아이콘에 대해 4가지 상태가 존재
 * 1. normal
 * 2. add
 * 3. edit
 * 4. delete
 */
class RadioMyFragment : TabBaseFragment() {
    /** Adapter */
    private var mAdapter: RadioChannelAdapter? = null

    /** view type*/
    private var mViewType: RadioChannelAdapter.VIEW_TYPE = RadioChannelAdapter.VIEW_TYPE.NORMAL

    /**
     * Sets the header texts and wires the menu and scroll listeners, then builds a new adapter for
     * this view.
     */
    override fun init() {
        super.init()
        mTvTitle?.text = getString(R.string.my_radio_title)
        mTvSubTitle?.text = getString(R.string.my_radio_user_add_channel)
        mIvIcon?.setBackgroundResource(R.drawable.apple_ico_my_gold)
        mTopMenuView?.setMyChannelModifyVisible(View.VISIBLE)
        mTopMenuView?.setMyRadioListener(onMyRadioTopListener)
        mTopMenuView?.setViewTypeListener {
            toggleViewType()
        }
        mRv?.addOnScrollListener(onMyRadioScrollListener)

        // A new view starts as a list, so onResume applies a stored grid to it.
        mViewType = RadioChannelAdapter.VIEW_TYPE.NORMAL
        mAdapter = RadioChannelAdapter(mContext, mPbLoading)
        mRv?.adapter = mAdapter
    }
    /**
     * The new type is saved before the layout is rebuilt, so a later onResume reads the same type
     * and does not rebuild again.
     */
    private fun toggleViewType(){
        mViewType = if (mViewType == RadioChannelAdapter.VIEW_TYPE.NORMAL) RadioChannelAdapter.VIEW_TYPE.GRID else RadioChannelAdapter.VIEW_TYPE.NORMAL
        SharedPrefManager.setRadioViewType(mContext, mViewType)
        updateViewType()
        emptyCheck()
    }
    /** Modify type */
    enum class STATE {
        /**
         * The adapter is put back to NORMAL after every confirm or cancel.
         */
        NORMAL, ADD, EDIT, DELETE
    }

    override fun onResume() {
        super.onResume()
        // view type button
        mTopMenuView?.setViewTypeVisible(View.VISIBLE)
        // mContext!! throws if the fragment has no context. The layout is rebuilt only when the
        // stored type differs from the current one.
        val savedType = SharedPrefManager.getRadioViewType(mContext!!)
        if(savedType != null && savedType!=mViewType){
            mViewType = savedType
            updateViewType()
        }
        emptyCheck()
        // The login view is hidden first and shown again only when logged out. When logged in,
        // initValue runs before the refreshing fetch.
        mView.findViewById<View>(R.id.ll_login_view).visibility = View.GONE
        if (RoseWareSharedProvider.isLoginState(mContext)) {
            initValue()
            getMyData(true)
        } else {
            mView.findViewById<View>(R.id.ll_login_view).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here and unregistration in onDestroy let onUpdate receive events for the
        // whole span from create to destroy.
        BusProvider.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.getInstance().unregister(this)
    }

    /** 선택시 */
    override fun requestTabMode() {
        // Unlike onResume, this path does not call initValue before refreshing.
        mView.findViewById<View>(R.id.ll_login_view).visibility = View.GONE
        if (RoseWareSharedProvider.isLoginState(mContext)) {
            getMyData(true)
        } else {
            mView.findViewById<View>(R.id.ll_login_view).visibility = View.VISIBLE
        }
    }

    override fun onRequestMore(item: ModeItem?) {}

    override fun onModeResponse(item: ModeItem?, position: Int) {}

    override fun onAllPlay(item: ModeItem?, shuffle: Int) {}

    /**
     * Only ROSE_RADIO events in the MY_RADIO_UPDATE state matter. They call initValue and then
     * requestTabMode, which refetches only when logged in.
     */
    @Subscribe
    fun onUpdate(event: UpdateEvent) {
        val state = event.state
        val type = event.type
        if (type == UpdateEvent.TYPE.ROSE_RADIO) {
            when (state) {
                UpdateEvent.STATE.MY_RADIO_UPDATE -> {
                    initValue()
                    requestTabMode()
                }
                else -> {}
            }
        }
    }
    private fun updateViewType(){
        mRv?.apply {
            // The cast throws ClassCastException unless the RecyclerView's layout params are
            // RelativeLayout.LayoutParams.
            val params = layoutParams as RelativeLayout.LayoutParams
            if(mViewType==RadioChannelAdapter.VIEW_TYPE.NORMAL){
                layoutManager = CustomSmoothScrollLinearManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                setBackgroundResource(0)
                params.topMargin = this@RadioMyFragment.resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
                params.bottomMargin = this@RadioMyFragment.resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
            } else {
                layoutManager = GridLayoutManager(mContext, 2)
                setBackgroundResource(R.drawable.radio_bg2)
                params.topMargin = 0
                params.bottomMargin = 0
            }
            layoutParams = params
            mTopMenuView?.setViewType(mViewType)
            mAdapter?.setViewType(mViewType)
            // Assigning the adapter again makes its items bind with the new view type.
            adapter = mAdapter
        }
    }

    /**
     * A non-refresh call stops once mIsLast is set, and any earlier request is disposed so only
     * one is in flight. A refresh empties the list before the request, so old rows vanish at once.
     */
    private fun getMyData(isRefresh: Boolean) {
        if (!isRefresh && mIsLast) return
        getDataObservable?.dispose()
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val header = Utils.getRoseMemberHeaderMap(mContext, true)
        if (isRefresh) {
            mAdapter?.arr = ArrayList()
            mAdapter?.notifyDataSetChanged()
        }
        setRequestListView()
        // Requests 30 channels per page. On error only setEmptyView runs, and mPageNo stays the
        // same.
        getDataObservable = rx.requestMyChannel(header, "channel", mPageNo, 30)
                .subscribeOn(Schedulers.io())
                .observeOn( AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            if (response.isSuccessful && response.code() == 200) {
                                val myDatas: RadioChannelResponse? = response.body()
                                if (myDatas != null) {
                                    mIsLast = myDatas.last
                                    val items: ArrayList<RadioChannelData>? = myDatas.radioChannels
                                    if (items != null) {
                                        mAdapter?.arr?.addAll(items)
                                        mAdapter?.notifyDataSetChanged()
                                    }
                                    // The page advances whenever the body is non-null, even with
                                    // no channel list. A call for page n is followed by a call for
                                    // page n+1.
                                    mPageNo++
                                }
                            }
                            setCompleteListView()
                            emptyCheck()
                        },
                        {
                            setEmptyView()
                        }
                )
    }

    private fun getDeleteData(pIds: String?, pSelectArr: ArrayList<Int>?) {
        setRequestListView()
        // Drops the trailing comma that onConfirm appends, so "12,34," becomes "12,34". A null
        // pIds throws here.
        val ids: String = pIds!!.substring(0, pIds.length - 1)
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val header = Utils.getRoseMemberHeaderMap(mContext)
        getDataObservable?.dispose()
        getDataObservable = rx.requestMyRadioDelete(header, ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            if (response.isSuccessful() && response.code() == 200) {
                                // Removing from the highest index down keeps lower indexes valid.
                                // With selections [3,1], position 3 is removed first and then 1.
                                // Positions outside the list are skipped.
                                for (position in pSelectArr!!.sorted().reversed()) {
                                    mAdapter?.arr?.let { if (position in it.indices) it.removeAt(position) }
                                }
                                mAdapter?.notifyDataSetChanged()
                                // The spinner is hidden by hand on every outcome, because
                                // setCompleteListView is not called here.
                                mPbLoading?.visibility = View.GONE
                            } else {
                                mPbLoading?.visibility = View.GONE
                                Utils.showToast(mContext, R.string.my_radio_channel_delete_fail)
                            }
                            emptyCheck()
                        },
                        {
                            mPbLoading?.visibility = View.GONE
                            Utils.showToast(mContext, R.string.my_radio_channel_delete_fail)
                        }
                )
    }


    /**
     * Turns the top menu's buttons into adapter state changes and their follow-up actions.
     */
    private val onMyRadioTopListener: TopMenuView.onMyRadioMenuListener = object : TopMenuView.onMyRadioMenuListener {
        override fun onAdd() {
            val intent = Intent(mContext, MyRadioAddActivity::class.java)
            intent.putExtra("modify_type", MyRadioAddActivity.TYPE.ADD)
            this@RadioMyFragment.startActivity(intent)
        }
        override fun onDelete() {
            mAdapter?.setCurrentState(RadioMyFragment.STATE.DELETE)
            // Entering delete or edit mode puts the menu into modify mode, and onConfirm and
            // onCancel take it out again.
            mTopMenuView?.setModify(true)
        }

        override fun onEdit() {
            mAdapter?.setCurrentState(RadioMyFragment.STATE.EDIT)
            mTopMenuView?.setModify(true)
        }

        override fun onConfirm() {
            mTopMenuView?.setModify(false)
            // Whichever branch runs, the adapter ends in NORMAL at the end of this method.
            if (mAdapter?.state == RadioMyFragment.STATE.DELETE) {
                val selectArr = mAdapter?.selectArr
                if (selectArr != null && selectArr.size > 0) {
                    val size = selectArr.size
                    var channel_numbers = ""
                    for (i in 0 until size) {
                        // ids of the selected positions, comma separated
                        val position = selectArr[i]
                        val arr = mAdapter?.arr
                        // Positions outside the list add no id. Selected ids 12 and 34 give
                        // "12,34,". If no position is valid, no delete request is sent.
                        if (arr != null && position >= 0 && arr.size > position) {
                            val id = arr[position].id
                            channel_numbers += "$id,"
                        }
                    }
                    if (channel_numbers.isNotEmpty()) {
                        // The full selectArr is passed, including skipped positions, and the
                        // bounds check in getDeleteData handles those.
                        getDeleteData(channel_numbers, selectArr)
                    }
                }
            } else if (mAdapter?.state == RadioMyFragment.STATE.EDIT) {
                val selectItem = mAdapter?.selectItem
                if (selectItem != null) {
                    val intent = Intent(mContext, MyRadioAddActivity::class.java)
                    intent.putExtra("modify_type", MyRadioAddActivity.TYPE.EDIT)
                    intent.putExtra("channel_item", selectItem)
                    mContext?.startActivity(intent)
                }
            }
            mAdapter?.setCurrentState(RadioMyFragment.STATE.NORMAL)
        }

        override fun onCancel() {
            mTopMenuView?.setModify(false)
            mAdapter?.setCurrentState(RadioMyFragment.STATE.NORMAL)
        }
    }

    private val onMyRadioScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Checks on idle and on drag start, and fetches the next page only when no request is
            // running.
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (recyclerView.adapter != null) {
                    // GridLayoutManager extends LinearLayoutManager, so this cast holds in both
                    // view types.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                    val lastPosition: Int = recyclerView.adapter!!.getItemCount() - 1
                    // The list must hold at least two items. With 30 items, lastPosition is 29,
                    // and the next page loads when item 29 is the last one visible.
                    if (lastPosition > 0) {
                        if (lastPosition == layoutManager!!.findLastVisibleItemPosition() && !mNetworkRequesting) {
                            getMyData(false)
                        }
                    }
                }
            }
        }
    }

    private fun emptyCheck() {
        // A null adapter counts as non-empty, so the empty text stays hidden.
        mTvEmpty?.visibility = if ((mAdapter != null && mAdapter!!.itemCount == 0)) View.VISIBLE else View.GONE
        if(mViewType == RadioChannelAdapter.VIEW_TYPE.GRID) {
            // In grid mode the background is removed while the list is empty and restored once
            // items exist.
            mRv?.setBackgroundResource(if ((mAdapter != null && mAdapter!!.itemCount == 0)) 0 else R.drawable.radio_bg2)
        }
    }
}
