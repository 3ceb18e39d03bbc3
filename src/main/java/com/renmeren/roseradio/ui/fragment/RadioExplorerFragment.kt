/*
 * Builds an explore tab whose mode list is two fixed entries, Country and Language, followed by
 * genres fetched from the server, and shows the selected mode as a paged list in the shared
 * RecyclerView. requestTabMode fills mModeArr and hands the current position to onModeResponse,
 * which picks a layout through setListType and starts page one through getCountryData,
 * getLanguageData or getGenreData; onRequestMore continues with the same loader. The loaders share
 * getDataObservable, mPageNo and mIsLast: each one disposes the previous subscription, and each
 * successful page is appended to the adapter and increments mPageNo. Genre channels can switch
 * between a horizontal list and a two-column grid, and that choice is saved with setRadioViewType.
 */
package com.renmeren.roseradio.ui.fragment

import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.CustomSmoothScrollLinearManager
import com.renmeren.roseradio.common.SharedPrefManager.getRadioViewType
import com.renmeren.roseradio.common.SharedPrefManager.setRadioViewType
import com.renmeren.roseradio.data.ModeItem
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.network.RoseRadioAPI.ClientRx
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter.VIEW_TYPE
import com.renmeren.roseradio.ui.adapter.RoseRadioSubAdapter
import com.renmeren.roseradio.utils.Utils.Companion.getRoseMemberHeaderMap

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RadioExplorerFragment : TabBaseFragment() {

    /**
     * Layout used only for genre channel lists; setListType replaces it with the stored preference
     * whenever one exists, so this default matters only before anything is saved.
     */
    private var mViewType = VIEW_TYPE.NORMAL

    override fun init() {
        super.init()
        mTvTitle?.text = getString(R.string.explore_title)
        mIvIcon?.setBackgroundResource(R.drawable.podcast_ico_category_gold)
        // The new type must be stored before setListType runs, because setListType reads the
        // preference back into mViewType and would otherwise undo the toggle.
        mTopMenuView?.setViewTypeListener {
            mViewType = if (mViewType == VIEW_TYPE.NORMAL) VIEW_TYPE.GRID
            else VIEW_TYPE.NORMAL
            setRadioViewType(mContext, mViewType)
            setListType()
        }
    }

    override fun requestTabMode() {
        val rx = RoseRadioServiceGenerator.createService(ClientRx::class.java)
        val map = getRoseMemberHeaderMap(mContext, true)

        // Clearing first keeps repeated calls from adding Country and Language a second time.
        mModeArr.clear()
        initValue()
        mPbLoading?.visibility = View.VISIBLE
        // Disposing the earlier request keeps its late response from writing into the freshly
        // cleared mModeArr.
        getDataObservable?.dispose()
        getDataObservable = rx.requestGenre(map, page = mPageNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
            setCompleteListView()
            val data = response.body()
            if (data != null) {
                mIsLast = data.last
                // Country and Language always sit at indices 0 and 1, ahead of the genres;
                // onModeResponse, setListType and onRequestMore all branch on that, e.g. genres
                // [Jazz, Pop] give [Country, Language, Jazz, Pop] and position 2 loads Jazz
                // channels.
                val countryItem = ModeItem().apply {name = "Country"}
                mModeArr.add(countryItem)
                val languageItem = ModeItem().apply { name = "Language" }
                mModeArr.add(languageItem)

                data.radioGenres?.forEach {
                    val item = ModeItem().apply {
                        id = it.id
                        name = it.name
                    }
                    mModeArr.add(item)
                }

                // Indices 0 and 1 always exist at this point, so a saved position of 0 or 1 is
                // always valid.
                onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
            }
            // The size can be 0 only when the body was null, since a non-null body adds two
            // entries.
            mTvEmpty?.visibility = if (mModeArr.size == 0) View.VISIBLE else View.GONE
            mPbLoading?.visibility = View.GONE
        }) {
            // On failure mModeArr stays empty and the empty label is shown.
            mTvEmpty?.visibility = View.VISIBLE
            mPbLoading?.visibility = View.GONE
        }
    }

    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)
        initValue()
        mRv?.scrollToPosition(0)
        // The view-type toggle is hidden first and shown again only for genres, since Country and
        // Language always use the grid.
        mTopMenuView?.setViewTypeVisible(View.GONE)
        setListType()

        // Positions 0 and 1 are the fixed Country and Language entries, the rest are genres
        if (position == 0) {
            getCountryData(true)
        } else if (position == 1) {
            getLanguageData(true)
        } else {
            getGenreData(item, true)
            mTopMenuView?.setViewTypeVisible(View.VISIBLE)
            mTopMenuView?.setViewType(mViewType)
        }

    }

    /**
     * If the stored view type differs from mViewType, the layout is rebuilt; for genres
     * setListType then adopts the stored value.
     */
    override fun onResume() {
        super.onResume()
        val viewType = getRadioViewType(mContext)
        if (viewType != null && viewType != mViewType) {
            setListType()
        }
    }

    /**
     * Adapters are reused when they already have the needed class, so switching between NORMAL and
     * GRID keeps loaded channels, while moving between sub menus and genres installs a new, empty
     * adapter.
     */
    private fun setListType() {
        if (mRv == null) return
        var adapter: RecyclerView.Adapter<*>?
        val params = mRv?.layoutParams as RelativeLayout.LayoutParams
        // Country and Language ignore mViewType and always get a two-column grid with a background
        // and no margins.
        if (mCurrentPosition == 0 || mCurrentPosition == 1) {
            mRv?.layoutManager = GridLayoutManager(mContext, 2)
            mRv?.setBackgroundResource(R.drawable.radio_bg2)
            params.topMargin = 0
            params.bottomMargin = 0
            adapter = if (mRv?.adapter is RoseRadioSubAdapter) mRv?.adapter as RoseRadioSubAdapter
            else RoseRadioSubAdapter(mContext)
        }
        else {
            // The stored preference takes priority over the in-memory value.
            val viewType = getRadioViewType(mContext)
            if (viewType != null) mViewType = viewType
            if (mViewType == VIEW_TYPE.NORMAL) {
                mRv?.layoutManager = CustomSmoothScrollLinearManager(mContext, RecyclerView.HORIZONTAL, false)
                mRv?.setBackgroundResource(0)
                params.topMargin = resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
                params.bottomMargin = resources.getDimensionPixelSize(R.dimen.common_content_list_margin)
            } else {
                mRv?.layoutManager = GridLayoutManager(mContext, 2)
                mRv?.setBackgroundResource(R.drawable.radio_bg2)
                params.topMargin = 0
                params.bottomMargin = 0
            }
            adapter = if (mRv?.adapter is RadioChannelAdapter) mRv?.adapter as RadioChannelAdapter
            else RadioChannelAdapter(mContext, mPbLoading)
            adapter.setViewType(mViewType)

            mTvEmpty?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE

            // In grid mode the background is removed while the list is empty, so no decoration
            // shows behind the empty label.
            if (mViewType == VIEW_TYPE.GRID) mRv?.setBackgroundResource(if (adapter.itemCount == 0) 0 else R.drawable.radio_bg2)
        }

        // Writing the params back is what applies the margin changes.
        mRv?.layoutParams = params
        mTopMenuView?.setViewType(mViewType)
        mRv?.adapter = adapter
    }

    /**
     * Uses the same index rule as onModeResponse, and passes false so the loaders stop once
     * mIsLast is set.
     */
    override fun onRequestMore(item: ModeItem?) {
        if (mCurrentPosition == 0) {
            getCountryData(false)
        } else if (mCurrentPosition == 1) {
            getLanguageData(false)
        } else {
            getGenreData(item, false)
        }
    }

    private fun getCountryData(isRefresh: Boolean) {
        // A refresh always runs; loading more stops after the server reported the last page.
        if (!isRefresh && mIsLast) return

        getDataObservable?.dispose()
        val rx = RoseRadioServiceGenerator.createService(ClientRx::class.java)
        val map = getRoseMemberHeaderMap(mContext, true)

        // On refresh the old sub-menu data is dropped, so the first page starts a new list instead
        // of extending the old one.
        if (isRefresh) {
            if (mRv?.adapter is RoseRadioSubAdapter) {
                (mRv?.adapter as RoseRadioSubAdapter).data = null
                (mRv?.adapter as RoseRadioSubAdapter).notifyDataSetChanged()
            }
        }

        setRequestListView()
        // Only HTTP 200 counts; each page is appended to the adapter's existing COUNTRY menu, or
        // to a new one when a refresh left it null.
        getDataObservable = rx.requestRegion(map, page = mPageNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
            if (response.isSuccessful && response.code() == 200) {
                val data = response.body()
                if (data != null) {
                    mIsLast = data.last
                    // Results are applied only while the list still holds a RoseRadioSubAdapter.
                    if (mRv?.adapter is RoseRadioSubAdapter) {
                        val adapter = mRv?.adapter as RoseRadioSubAdapter?
                        val arr = adapter?.data ?: RoseRadioSubMenu(RoseRadioSubMenu.MENU_TYPE.COUNTRY).apply {
                            countrys = arrayListOf()
                        }
                        data.radioRegions?.let { arr.countrys?.addAll(it) }
                        adapter?.data = arr
                        adapter?.notifyDataSetChanged()
                    }
                    // mPageNo advances only after a body arrives, so a successful page N makes the
                    // next request ask for N+1, while a failed page is requested again with the
                    // same number.
                    mPageNo++
                }
            }
            setCompleteListView()
            mTvEmpty?.visibility = if (mRv?.adapter?.itemCount == 0) View.VISIBLE else View.GONE

        }) {
            // Errors go to setEmptyView; mPageNo and mIsLast are left unchanged.
            setEmptyView()
        }
    }
    /**
     * Mirrors getCountryData, using LANGUAGE menus, radioLanguages and requestLanguage.
     */
    private fun getLanguageData(isRefresh: Boolean) {
        if (!isRefresh && mIsLast) return

        getDataObservable?.dispose()
        val rx = RoseRadioServiceGenerator.createService(ClientRx::class.java)
        val map = getRoseMemberHeaderMap(mContext, true)

        if (isRefresh) {
            if (mRv?.adapter is RoseRadioSubAdapter) {
                (mRv?.adapter as RoseRadioSubAdapter).data = null
                (mRv?.adapter as RoseRadioSubAdapter).notifyDataSetChanged()
            }
        }

        setRequestListView()
        getDataObservable = rx.requestLanguage(map, page = mPageNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
            if (response.isSuccessful && response.code() == 200) {
                val data = response.body()
                if (data != null) {
                    mIsLast = data.last
                    if (mRv?.adapter is RoseRadioSubAdapter) {
                        val adapter = mRv?.adapter as RoseRadioSubAdapter?
                        val arr = adapter?.data ?: RoseRadioSubMenu(RoseRadioSubMenu.MENU_TYPE.LANGUAGE).apply {
                            languages = arrayListOf()
                        }
                        data.radioLanguages?.let { arr.languages?.addAll(it) }
                        adapter?.data = arr
                        adapter?.notifyDataSetChanged()
                    }
                    mPageNo++
                }
            }
            setCompleteListView()
            mTvEmpty?.visibility = if (mRv?.adapter?.itemCount == 0) View.VISIBLE else View.GONE

        }) {
            setEmptyView()
        }
    }

    private fun getGenreData(item: ModeItem?, isRefresh: Boolean) {
        // A null genre returns before any request is made or any state is changed.
        if (item == null) return
        if (!isRefresh && mIsLast) return

        getDataObservable?.dispose()
        val rx = RoseRadioServiceGenerator.createService(ClientRx::class.java)
        val map = getRoseMemberHeaderMap(mContext, true)

        // Refresh empties the channel list through setArr, so new pages replace rather than extend
        // it.
        if (isRefresh) {
            if (mRv?.adapter is RadioChannelAdapter) {
                (mRv?.adapter as RadioChannelAdapter).setArr(arrayListOf())
                (mRv?.adapter as RadioChannelAdapter).notifyDataSetChanged()
            }
        }

        setRequestListView()
        // Channels are requested by the genre's id and the current page number.
        getDataObservable = rx.requestChannelList(map, genreId = item.id, page = mPageNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
            if (response.isSuccessful && response.code() == 200) {
                val data = response.body()
                if (data != null) {
                    mIsLast = data.last
                    // Channels are appended to the adapter's own array only while a
                    // RadioChannelAdapter is installed.
                    data.radioChannels?.let {
                        if (mRv?.adapter is RadioChannelAdapter) {
                            (mRv?.adapter as RadioChannelAdapter).arr?.addAll(it)
                            (mRv?.adapter as RadioChannelAdapter).notifyDataSetChanged()
                        }
                    }

                    mPageNo++
                }
            }
            setCompleteListView()
            mTvEmpty?.visibility = if (mRv?.adapter?.itemCount == 0) View.VISIBLE else View.GONE

        }) {
            setEmptyView()
        }
    }

    /**
     * Play-all does nothing in this tab.
     */
    override fun onAllPlay(item: ModeItem?, shuffle: Int) {}

}
