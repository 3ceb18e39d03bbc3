/*
 * Base screen for tabs that show a horizontal list of items in the fragment_tab layout, with a
 * title bar, a loading spinner and an empty-list message. init binds the views, wires the scroll,
 * top-menu and play listeners, and then calls the subclass's requestTabMode. Subclasses fetch the
 * data and report back through the abstract hooks. State from the parent (mModeArr,
 * mCurrentPosition, mNetworkRequesting, mIsLast) ties the selected mode, the paging guard and the
 * load-more trigger together.
 */
package com.renmeren.roseradio.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.R
import com.renmeren.roseradio.data.ModeItem
import com.renmeren.roseradio.listener.OnModeChangeListener
import com.renmeren.roseradio.ui.view.TopMenuView
import com.renmeren.roseradio.utils.Utils
import io.reactivex.disposables.Disposable

abstract class TabBaseFragment : TabMainBaseFragment() {
    protected var mLlSubTitle: LinearLayout? = null
    protected var mTvTitle: TextView? = null
    protected var mTvSubTitle: TextView? = null
    protected var mTvEmpty: TextView? = null
    protected var mIvIcon: ImageView? = null
    protected var mPbLoading: ProgressBar? = null
    protected var mRv: RecyclerView? = null
    protected var mTopMenuView: TopMenuView? = null

    var getDataObservable: Disposable? = null
    protected var changeListener: OnModeChangeListener? = null

    override fun init() {
        super.init()
        // changeListener is set only when the host context implements OnModeChangeListener;
        // otherwise it stays null and onRequestStart notifies nobody.
        if (mContext is OnModeChangeListener) {
            changeListener = mContext as OnModeChangeListener
        }
        mLlSubTitle = mView.findViewById(R.id.ll_sub_header)
        mTvTitle = mView.findViewById(R.id.tv_header)
        mTvSubTitle = mView.findViewById(R.id.tv_sub_header)
        mTvEmpty = mView.findViewById(R.id.tv_empty)
        mIvIcon = mView.findViewById(R.id.iv_icon)
        mPbLoading = mView.findViewById(R.id.pb_loading)
        mRv = mView.findViewById(R.id.rv_list)
        // The scroll listener casts the layout manager to LinearLayoutManager, so swapping in
        // another manager type would make that cast fail.
        mRv?.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        mRv?.addOnScrollListener(onScrollListener)
        mTopMenuView = mView.findViewById(R.id.cus_top_menu)
        mTopMenuView?.setListener(topMenuListener)
        mTopMenuView?.setPlayListener(playListener)
        // Runs after every view and listener is bound, so the subclass's request can already use
        // them.
        requestTabMode()

        mView.findViewById<TextView>(R.id.tv_login).setOnClickListener {
            Utils.goRoseLoginDialog(mContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume puts a fresh TrackPlayTitleInfoFragment into fragment_container, replacing
        // the previous instance.
        val trackPlayTitleInfoFragment = TrackPlayTitleInfoFragment()
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, trackPlayTitleInfoFragment)
                .commit()
    }

    abstract fun onAllPlay(item: ModeItem?, shuffle: Int)

    abstract fun onModeResponse(item: ModeItem?, position: Int)

    abstract fun onRequestMore(item: ModeItem?)

    abstract fun requestTabMode()

    /**
     * Moves the selection from the old mode to selectItem and shows its name as the subtitle.
     * mCurrentPosition must still index mModeArr when this is entered, because the old entry is
     * read before the position is updated.
     */
    protected fun onRequestStart(selectItem: ModeItem?, position: Int) {
        if (mModeArr[mCurrentPosition] != null)
            mModeArr[mCurrentPosition].setSelected(false)
        selectItem?.setSelected(true)

        selectItem?.let {
            // A null name leaves the previous subtitle text in place, and that text then decides
            // the visibility below.
            if (it.getName() != null) {
                mTvSubTitle?.text = it.getName()
            }
        }
        mCurrentPosition = position
        if (mTvSubTitle != null) {
            mLlSubTitle?.visibility =
                if (mTvSubTitle?.text!!.isEmpty()) View.GONE else View.VISIBLE
        } else {
            mLlSubTitle?.visibility = View.GONE
        }
        changeListener?.onModeChangeFg(this)
    }

    /**
     * Get offset.
     * @param item  list item
     * @return      offset
     */
    protected fun getOffset(item: ModeItem?): Int {
        // Stays "0" when item or its next URL is null, or when no parameter contains "offset".
        var offset = "0"
        item?.let {
            val next = it.getNext()
            if (next != null) {
                // Example: "list?limit=20&offset=40" splits into the query "limit=20&offset=40",
                // and the offset parameter yields 40.
                val index = next.indexOf("?")
                val tempUrl = next.substring(0, index)
                val parameterUrl = next.substring(tempUrl.length + 1)
                for (param in parameterUrl.split("&")) {
                    // This is a substring match, so if several parameters contain "offset", the
                    // last one wins.
                    if (param.contains("offset")) {
                        offset = param.substring(param.indexOf("=") + 1)
                    }
                }
            }
        }
        return Integer.parseInt(offset)
    }

    /**
     * Network request start, change view to "LOADING" status.
     */
    protected open fun setRequestListView() {
        // Setting this flag stops the scroll listener from starting another load-more request
        // while one is in flight.
        mNetworkRequesting = true
        mTvEmpty?.visibility = View.GONE
        mPbLoading!!.visibility = View.VISIBLE
    }

    /**
     * When list is empty, make text view to show "EMPTY LIST".
     */
    protected open fun setEmptyView() {
        // Clearing the flag lets scrolling trigger paging again.
        mNetworkRequesting = false
        mTvEmpty?.setText(R.string.list_empty)
        mTvEmpty?.visibility = View.VISIBLE
        mPbLoading!!.visibility = View.GONE
    }

    /**
     * Network request complete. change view to "NORMAL" status.
     */
    protected open fun setCompleteListView() {
        mNetworkRequesting = false
        mTvEmpty?.visibility = View.GONE
        mPbLoading!!.visibility = View.GONE
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_tab
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // The check runs when dragging starts and when scrolling stops, not on every scroll
            // frame.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                recyclerView.adapter?.let {
                    val manager = recyclerView.layoutManager as LinearLayoutManager?
                    val lastIdx = it.getItemCount() - 1
                    // Needs at least two items. A partly visible last item counts, so with 10
                    // items, seeing index 9 asks for more.
                    if (lastIdx > 0) {
                        if (lastIdx == manager!!.findLastVisibleItemPosition()) {
                            // Also requires no request in progress, a current position inside
                            // mModeArr and no final page yet.
                            if (!mNetworkRequesting && mModeArr.size != 0 && mModeArr.size > mCurrentPosition && !mIsLast) {
                                onRequestMore(mModeArr[mCurrentPosition])
                            }
                        }
                    }
                }
            }
        }
    }

    var topMenuListener: TopMenuView.onTopMenuListener = object : TopMenuView.onTopMenuListener {
        override fun onShow(isShow: Boolean, length: Int) {
        }

        override fun onKeyboardFocus(isFocus: Boolean) {
        }

        // State is reset first, so the new requestTabMode starts from initial values.
        override fun onReset() {
            initValue()
            requestTabMode()
        }
    }

    /**
     * Plays the currently selected mode, passing the shuffle value from the top menu straight
     * through.
     */
    var playListener: TopMenuView.onPlayListener = TopMenuView.onPlayListener { shuffle -> onAllPlay(mModeArr[mCurrentPosition], shuffle) }
}
