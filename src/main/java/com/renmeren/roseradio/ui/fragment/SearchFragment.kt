/*
 * Shows a paged, horizontally scrolling list of radio channels that match a text query, with
 * genre, region and language filters. The query comes from the fragment arguments, or later from a
 * broadcast sent back by a separate search activity that init() launches. Refreshing (new query,
 * filter change or top menu reset) calls getSearch(true), which clears the list and starts again.
 * Scrolling to the end calls getSearch(false), which appends the next page. mPageNo, mIsLast and
 * mNetworkRequesting are shared across these calls, and onDestroy() undoes what init() set up: the
 * pending request and the receiver.
 */
package com.renmeren.roseradio.ui.fragment

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseFragment
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.dialog.MyRadioListDialog
import com.renmeren.roseradio.ui.view.TopMenuView
import com.renmeren.roseradio.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchFragment: BaseFragment(), View.OnClickListener {
    // region View
    private var mTvTitle: TextView? = null
    private var mTvEmpty: TextView? = null
    private var mTvGenre: TextView? = null
    private var mTvRegion: TextView? = null
    private var mTvLanguage: TextView? = null
    private var mTopMenuView: TopMenuView? = null
    // endregion

    // region RecyclerView
    private var mRv: RecyclerView? = null
    private var mPbLoading: ProgressBar? = null
    // endregion
    
    // region Adapter
    private var mAdapter: RadioChannelAdapter? = null
    // endregion
    
    // region RestApi
    private var getDataObservable: Disposable? = null
    // endregion
    
    // region Value
    private var mQuery = ""
    private var mGenreId: Int? = null
    private var mRegionId: Int? = null
    private var mLanguageId: Int? = null
    // endregion

    // Loads the next page once the last item becomes visible
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only the idle and dragging states are checked, so a fling that is still settling
            // does not trigger a load until it stops or the user drags again.
            if ((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) && recyclerView.adapter != null) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastPosition = recyclerView.adapter!!.itemCount - 1
                // A list with a single item gives lastPosition 0 and never pages. With 20 items,
                // lastPosition is 19, and the next page is requested once
                // findLastVisibleItemPosition() returns 19.
                if (lastPosition > 0) {
                    // mNetworkRequesting is true from setRequestListView() until a response or
                    // error arrives. This stops repeated scroll events from firing duplicate page
                    // requests.
                    if (lastPosition == layoutManager!!.findLastVisibleItemPosition() && !mNetworkRequesting) {
                        getSearch(false)
                    }
                }
            }
        }
    }
    
    override fun getInflateResourceId(): Int = R.layout.fragment_search

    override fun init() {
        // A missing query finishes the activity and returns before any view is looked up or the
        // receiver is registered. onDestroy() depends on this by checking mRv.
        requireArguments().getString("Search_Query_Result").let {
            mQuery = it ?: run {
                activity?.finish()
                return
            }
        }

        mTvTitle = mView.findViewById(R.id.tv_title)
        mTvEmpty = mView.findViewById(R.id.tv_empty)
        mTvGenre = mView.findViewById(R.id.tv_genre)
        mTvRegion = mView.findViewById(R.id.tv_region)
        mTvLanguage = mView.findViewById(R.id.tv_language)
        mPbLoading = mView.findViewById(R.id.pb_loading)
        mTopMenuView = mView.findViewById(R.id.cus_top_menu)
        mTopMenuView!!.setListener(topMenuListener)
        
        // [RecyclerView]
        mRv = mView.findViewById(R.id.rv_list)
        mRv?.also {
            // The adapter receives the loading bar, so it shares control of that bar with the
            // set*View helpers below.
            mAdapter = RadioChannelAdapter(mContext, mPbLoading).apply {
                setViewType(RadioChannelAdapter.VIEW_TYPE.SEARCH)
            }
            it.apply {
                layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                adapter = mAdapter
                addOnScrollListener(onScrollListener)
            }
        }

        mTvTitle?.text = mQuery

        // The first page loads before the click listeners are attached, so a filter dialog can
        // only start a refresh after this request is already in flight.
        getSearch(true)

        mTvGenre?.setOnClickListener(this)
        mTvRegion?.setOnClickListener(this)
        mTvLanguage?.setOnClickListener(this)
        mView.findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        // This is the same view as mTopMenuView, looked up again by id.
        mView.findViewById<TopMenuView>(R.id.cus_top_menu).onInVisibleReset()

        // The external search activity is started before the receiver is registered, so a result
        // broadcast sent in that gap would not be received.
        startRoseSearchActivity()
        registerIntent()
    }
    
    /**
     * The activity is addressed by an explicit component in another package. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance instead of stacking a new one. The "type" extra
     * matches the value that mIntentReceiver requires on replies.
     */
    private fun startRoseSearchActivity() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("type", "ROSE_RADIO")
        intent.component = ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.view.RoseSearchActivity")
        mContext?.startActivity(intent)
    }

    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renmeren.common.ROSE_SEARCH_RESULT")
        // Registered on mContext rather than on the fragment lifecycle, so it stays active until
        // the unregisterReceiver call in onDestroy().
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    /**
     * Only acts on the ROSE_SEARCH_RESULT action with type ROSE_RADIO. "isBack" closes the screen.
     * Otherwise, a non-null query replaces mQuery and refreshes; a null query is ignored. An empty
     * query updates the title, but getSearch() skips the request and leaves the old list in place.
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(intent.action != null) {
                if (intent.action == "com.renmeren.common.ROSE_SEARCH_RESULT" &&
                    intent.getStringExtra("type") == "ROSE_RADIO"
                ){
                    val isBackKey: Boolean = intent.getBooleanExtra("isBack", false)
                    if(isBackKey){
                        activity?.finish()
                    } else {
                        val resultQuery = intent.getStringExtra("query")
                        resultQuery?.let { query ->
                                mQuery = query
                                mTvTitle?.text = mQuery
                                getSearch(true)
                        }
                    }
                }
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending response from updating views after the fragment is gone.
        getDataObservable?.dispose()
        // This pairs with the registration in init(). If init() returned early because there was
        // no query, nothing was registered here and mRv was never set, so nothing is unregistered.
        if (mRv != null) mContext.unregisterReceiver(mIntentReceiver)
    }

    //<editor-fold desc="[ TopMenuView ]">
    private var topMenuListener: TopMenuView.onTopMenuListener = object: TopMenuView.onTopMenuListener {
        override fun onShow(isShow: Boolean, length: Int) {}

        override fun onKeyboardFocus(isFocus: Boolean) {}

        // A reset from the top menu reloads the current query from the first page.
        override fun onReset() {
            getSearch(true)
        }
    }
    //</editor-fold>

    //<editor-fold desc="[ REST API ]">
    private fun getSearch(isRefresh: Boolean) {
        // initValue() runs first, so whatever it sets is in place before mQuery and mIsLast are
        // checked below.
        if (isRefresh) {
            initValue()
        }
        if (mQuery.isNotEmpty() && !mIsLast) {
            val clientRx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
            // The earlier subscription is dropped so its late response cannot append stale items
            // to a list that is being replaced.
            getDataObservable?.dispose()
            if (isRefresh) {
                // Clearing happens only on refresh. A paging call keeps the current items and
                // appends to them.
                mAdapter?.arr = arrayListOf() // 검색 초기화
                mAdapter?.notifyDataSetChanged()
            }
            // This marks the request as in flight before it is sent, which blocks scroll paging
            // until a callback clears the flag.
            setRequestListView()
            // Filter ids are sent as region, genre, language in that order. An id left null by a
            // dialog is passed through as null.
            getDataObservable = clientRx.requestChannelList(
                Utils.getRoseMemberHeaderMap(mContext, true),
                    mRegionId,
                    mGenreId,
                    mLanguageId,
                mPageNo,
                title = mQuery
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (response.isSuccessful) {
                            // Only status 200 appends items. Any other successful code still
                            // reaches setCompleteListView(), but the list and page number stay the
                            // same.
                            if (response.code() == 200) {
                                response.body()?.let {
                                    // Taking mIsLast from the body is what stops further paging;
                                    // getSearch() returns early once it is true.
                                    mIsLast = it.last
                                    it.radioChannels?.let { arr ->
                                        mAdapter?.arr?.addAll(arr)
                                        mAdapter?.notifyDataSetChanged()
                                    }
                                    // The page number advances whenever a body arrives, even if
                                    // radioChannels is null. A page with no channel list is
                                    // therefore skipped, not retried.
                                    mPageNo++
                                }
                            }
                        }
                        setCompleteListView()
                        // This overrides the GONE set by setCompleteListView(). An empty result
                        // shows mTvEmpty with whatever text it last held.
                        mTvEmpty?.visibility = if(mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
                    },
                    {
                        // On any error the empty view is shown even if earlier pages are listed.
                        // The flag is also cleared, so a later scroll can retry the same page.
                        setEmptyView()
                    }
                )
        }
    }
    
    private fun setRequestListView() {
        mNetworkRequesting = true
        mTvEmpty?.visibility = View.GONE
        mPbLoading!!.visibility = View.VISIBLE
    }

    /**
     * Sets the empty text explicitly because the success path never sets it.
     */
    private fun setEmptyView() {
        mNetworkRequesting = false
        mTvEmpty?.setText(R.string.list_empty)
        mTvEmpty?.visibility = View.VISIBLE
        mPbLoading!!.visibility = View.GONE
    }

    private fun setCompleteListView() {
        mNetworkRequesting = false
        mTvEmpty?.visibility = View.GONE
        mPbLoading!!.visibility = View.GONE
    }
    //</editor-fold>
    
    //<editor-fold desc="[ Listener ]">
    override fun onClick(v: View?) {
        // Each filter opens its own list dialog. On confirm, it stores the chosen name for display
        // and the id for the request, then reloads from the first page with the new filter.
        v?.let { view ->
            when(view.id) {
                R.id.ll_back -> {
                    activity?.finish()
                }
                R.id.tv_genre -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_GENRS,true).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onConfirm(name: String?, id: Int?) {
                                mTvGenre?.text = name
                                mGenreId = id
                                getSearch(true)
                            }
                            override fun onClick(position: Int) {}
                        })
                        show()
                    }
                }
                R.id.tv_region -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_REGION,true).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onConfirm(name: String?, id: Int?) {
                                mTvRegion?.text = name
                                mRegionId = id
                                getSearch(true)
                            }
                            override fun onClick(position: Int) {}
                        })
                        show()
                    }
                }
                R.id.tv_language -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_LANGUAGE,true).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onConfirm(name: String?, id: Int?) {
                                mTvLanguage?.text = name
                                mLanguageId = id
                                getSearch(true)
                            }
                            override fun onClick(position: Int) {}
                        })
                        show()
                    }
                }
            }
        }
    }

    /**
     * No action is needed when the fragment changes.
     */
    override fun onChangeFragment() {
    }
    //</editor-fold>
}
