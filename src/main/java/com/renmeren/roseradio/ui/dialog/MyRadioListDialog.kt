/*
 * Shows a pick-one list of genres, countries, regions or languages that is loaded from the server
 * one page at a time. The DialogType given to the constructor decides the title, which request
 * getData sends, which adapter list is filled and which list the confirm button reads. Each
 * response is handled on the main thread and appended to the adapter's list. pageNo and mIsLast
 * track the paging, and a scroll listener asks for the next page once the last row is visible and
 * no request is running. A row tap stores its position in mfoucs and reports it through
 * FinishListener.onClick; confirm passes that row's name and id to onConfirm and then closes the
 * dialog.
 */
package com.renmeren.roseradio.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseDialog
import com.renmeren.roseradio.common.FastScrollRecyclerView
import com.renmeren.roseradio.data.RadioCountryData
import com.renmeren.roseradio.data.RadioGenreData
import com.renmeren.roseradio.data.RadioLanguageData
import com.renmeren.roseradio.data.RadioRegionData
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Dialog that listens to its own close icon, cancel text and confirm text. Both constructors run
 * init, and init already sends the first page request, so building an instance starts network work
 * straight away.
 */
class MyRadioListDialog: BaseDialog, View.OnClickListener  {

    private val mContext: Context
    private var mTvTitle: TextView? = null
    private var mTvCancel: TextView? = null
    private var mTvConfirm: TextView? = null
    private var mTvEmpty: TextView? = null
    private var mIvClose: ImageView? = null
    private var mPbLoading: ProgressBar? = null
    private var mRvList: RecyclerView? = null
    private var mAdapter: CustomListAdapter? = null
    /**
     * Fixed for the life of the dialog. Every when block below branches on it, so a new DialogType
     * value needs a branch in each of them.
     */
    private val mDialogType: DialogType

    private var mListener: FinishListener? = null
    private var mCountryId: Int? = null
    /**
     * Adapter position of the tapped row; -1 means nothing is selected. Confirm only acts when 0
     * <= mfoucs < list size, and each view holder compares it with its position to draw the
     * highlight.
     */
    private var mfoucs = -1
    /**
     * When true, the first page gets an extra leading "all" row. From then on, server item i sits
     * at adapter position i + 1.
     */
    private var mIsSearch = false
    /**
     * Page number for the next request. It starts at 0 and goes up only after a successful
     * response with a non-null body.
     */
    private var pageNo = 0

    /**
     * Set true by setRequestListView and false by setEmptyView or setCompleteListView. The scroll
     * listener checks it so it never starts a second request while one is pending.
     */
    var mNetworkRequesting = false

    /**
     * Constructor for list mode. mIsSearch stays false, so no "all" row is added.
     */
    constructor(pContext: Context, type: DialogType, countryId: Int) : super(pContext, R.style.CustomDialogTheme) {
        mContext = pContext
        mDialogType = type
        mCountryId = countryId

        // init has to run after mDialogType is assigned, because initDialogType and the adapter
        // both branch on it.
        init(pContext)
    }

    /**
     * Constructor for search mode. The search flag is assigned before init, so it is already set
     * when the first page's callback checks it.
     */
    constructor(pContext: Context, type: DialogType, search: Boolean) : super(pContext, R.style.CustomDialogTheme) {
        mContext = pContext
        mDialogType = type
        mIsSearch = search

        init(pContext)
    }

    fun setFinishListener(pListener: FinishListener?) {
        mListener = pListener
    }

    /**
     * Inflates the layout, looks up the views and wires the three click targets, then builds the
     * list and applies the type-specific setup. That setup ends by sending the first request.
     */
    private fun init(pContext: Context) {
        setContentView(R.layout.dialog_listview_select)

        mTvTitle = findViewById(R.id.tv_title)
        mTvCancel = findViewById(R.id.tv_cancel)
        mTvConfirm = findViewById(R.id.tv_confirm)
        mTvEmpty = findViewById(R.id.tv_empty)
        mPbLoading = findViewById(R.id.pb_loading)
        mIvClose = findViewById(R.id.iv_popup_close)

        mTvCancel?.setOnClickListener(this)
        mTvConfirm?.setOnClickListener(this)
        mIvClose?.setOnClickListener(this)

        // The adapter is created before initDialogType sends the first request. If the adapter
        // were null, the mAdapter?.let block would be skipped when the page arrives: its rows
        // would be lost while pageNo still advanced.
        initList()
        initDialogType()
    }

    private fun initList() {
        mRvList = findViewById(R.id.rv_list)
        mRvList?.run {
            layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
            (this as FastScrollRecyclerView).setFlingScrollMove(false)
        }

        mAdapter = CustomListAdapter(mContext)
        mRvList?.adapter = mAdapter
        // This listener is the only trigger for pages after the first.
        mRvList?.addOnScrollListener(onScrollListener)
    }

    private fun initDialogType() {
        when (mDialogType) {
            DialogType.TYPE_DIALOG_GENRS -> {
                showGenrs()
            }
            DialogType.TYPE_DIALOG_COUNTRY -> {
                showCountry()
            }
            DialogType.TYPE_DIALOG_REGION -> {
                showRegion()
            }
            DialogType.TYPE_DIALOG_LANGUAGE -> {
                showLanguage()
            }
        }
    }

    /**
     * The four show methods differ only in the title string. Each hides cancel, which leaves the
     * close icon and confirm as the ways out, and then fetches page 0.
     */
    private fun showGenrs() {
        mTvTitle?.let {
            it.text = mContext.getString(R.string.my_radio_genre_select_title)
            it.visibility = View.VISIBLE
        }
        mTvCancel?.let {
            it.text = mContext.getString(R.string.button_playlist_cancel)
            it.visibility = View.GONE
        }
        mTvConfirm?.let {
            it.text = mContext.getString(R.string.confirm)
            it.visibility = View.VISIBLE
        }

        getData()
    }

    private fun showCountry() {

        mTvTitle?.let {
            it.text = mContext.getString(R.string.my_radio_country_select_title)
            it.visibility = View.VISIBLE
        }
        mTvCancel?.let {
            it.text = mContext.getString(R.string.button_playlist_cancel)
            it.visibility = View.GONE
        }
        mTvConfirm?.let {
            it.text = mContext.getString(R.string.confirm)
            it.visibility = View.VISIBLE
        }

        getData()
    }

    private fun showRegion() {

        mTvTitle?.let {
            it.text = mContext.getString(R.string.my_radio_region_select_title)
            it.visibility = View.VISIBLE
        }
        mTvCancel?.let {
            it.text = mContext.getString(R.string.button_playlist_cancel)
            it.visibility = View.GONE
        }
        mTvConfirm?.let {
            it.text = mContext.getString(R.string.confirm)
            it.visibility = View.VISIBLE
        }

        getData()
    }

    private fun showLanguage() {

        mTvTitle?.let {
            it.text = mContext.getString(R.string.my_radio_language_select_title)
            it.visibility = View.VISIBLE
        }
        mTvCancel?.let {
            it.text = mContext.getString(R.string.button_playlist_cancel)
            it.visibility = View.GONE
        }
        mTvConfirm?.let {
            it.text = mContext.getString(R.string.confirm)
            it.visibility = View.VISIBLE
        }

        getData()
    }

    /**
     * Close and cancel dismiss without calling the listener. Confirm reports the current
     * selection, if valid, from the list that matches the dialog type, and then always dismisses.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_popup_close -> {
                dismiss()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_confirm -> {

                when (mDialogType) {
                    DialogType.TYPE_DIALOG_GENRS -> {

                        mAdapter?.let {
                            // return@let only leaves the adapter block, so dismiss below still
                            // runs when the list is null.
                            val radioList = it.mGenreArr ?: return@let

                            // Example: with 5 rows, mfoucs of -1 (nothing tapped) or 5 sends no
                            // callback, but the dialog still closes. In search mode, position 0 is
                            // the added row, which has only its name set in this class.
                            if (mListener != null && radioList.size > mfoucs && mfoucs >= 0)
                                mListener?.let {
                                    it.onConfirm(radioList[mfoucs].name, radioList[mfoucs].id)
                                }
                        }

                        dismiss()
                    }

                    DialogType.TYPE_DIALOG_COUNTRY -> {

                        mAdapter?.let {
                            val radioList = it.mCountryArr ?: return@let

                            if (mListener != null && radioList.size > mfoucs && mfoucs >= 0)
                                mListener?.let {
                                    it.onConfirm(radioList[mfoucs].name, radioList[mfoucs].id)
                                }
                        }

                        dismiss()
                    }

                    DialogType.TYPE_DIALOG_REGION -> {
                        mAdapter?.let {
                            val radioList = it.mRegionArr ?: return@let

                            if (mListener != null && radioList.size > mfoucs && mfoucs >= 0)
                                mListener?.let {
                                    it.onConfirm(radioList[mfoucs].name, radioList[mfoucs].id)
                                }
                        }

                        dismiss()
                    }

                    DialogType.TYPE_DIALOG_LANGUAGE -> {

                        mAdapter?.let {
                            val radioList = it.mLanguageArr ?: return@let

                            if (mListener != null && radioList.size > mfoucs && mfoucs >= 0)
                                mListener?.let {
                                    it.onConfirm(radioList[mfoucs].name, radioList[mfoucs].id)
                                }
                        }

                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Copied from each response's last flag. Once it is true, getData returns at once and no
     * further pages are requested.
     */
    private var mIsLast = false
    /**
     * The single live request subscription. It is disposed before each new request and in onStop,
     * so at most one response callback is pending.
     */
    private var getDataObservable: Disposable? = null

    /**
     * Disposing here stops a late response from touching the views after the dialog has stopped.
     */
    override fun onStop() {
        super.onStop()
        getDataObservable?.dispose()
    }
    /**
     * Sends the request for pageNo that matches the dialog type. On success it appends the rows to
     * the matching adapter list, refreshes the list and advances pageNo. A non-200 response or an
     * error shows the empty text instead.
     */
    fun getData() {
        if (mIsLast)
            return

        // The flag and spinner are set before the request goes out, so the scroll listener cannot
        // start a duplicate one in the meantime.
        setRequestListView()
        val rx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        // This member header map, built from the context, is sent with every page request.
        val headerMap = Utils.getRoseMemberHeaderMap(mContext)
        // Drops any earlier request that is still in flight, so two pages cannot be appended out
        // of order.
        getDataObservable?.dispose()
        when (mDialogType) {
            DialogType.TYPE_DIALOG_GENRS -> {
                // The request runs on the io scheduler and its result is observed on the main
                // thread, because the callback changes the adapter and views.
                getDataObservable =
                    rx.requestGenre(headerMap, page = pageNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                if (response.isSuccessful && response.code() == 200) {
                                    // Clears the spinner and the flag as soon as a 200 arrives, so
                                    // the next page can still be requested even if the body or its
                                    // list is null.
                                    setCompleteListView()
                                    response.body()?.let {
                                        // Set before the list is checked, so a last page with a
                                        // null list still stops further paging.
                                        mIsLast = it.last
                                        it.radioGenres?.let { radios ->
                                            mAdapter?.let { adapter ->
                                                adapter.mGenreArr?.let { arr ->
                                                    // 최초 PAGE를 받아왔을때 전체 부분을 넣어줌
                                                    if (arr.size == 0 && mIsSearch) {
                                                        // The list is empty only before the first page is
                                                        // appended, so this runs once. Example: first page
                                                        // [Rock, Jazz] in search mode gives [All, Rock,
                                                        // Jazz].
                                                        val genreData = RadioGenreData()
                                                        genreData.name = mContext.getString(R.string.all_genre)
                                                        arr.add(genreData)
                                                    }
                                                    arr.addAll(radios)
                                                }

                                                // A full refresh, which also reapplies the gold
                                                // highlight to the row at mfoucs.
                                                adapter.notifyDataSetChanged()
                                                setCompleteListView()
                                            }
                                        }
                                        // Runs for any non-null body, even when its list is null,
                                        // so such a page is not requested again.
                                        pageNo++
                                    }
                                } else setEmptyView()
                            },
                            {
                                setEmptyView()
                            }
                        )
            }
            // Same flow as the genre branch, using requestCounty and mCountryArr.
            DialogType.TYPE_DIALOG_COUNTRY -> {
                getDataObservable =
                    rx.requestCounty(headerMap, page = pageNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                if (response.isSuccessful && response.code() == 200) {

                                    setCompleteListView()
                                    response.body()?.let {
                                        mIsLast = it.last
                                        it.radioCountries?.let { radios ->
                                            mAdapter?.let { adapter ->
                                                adapter.mCountryArr?.let { arr ->
                                                    // 최초 PAGE를 받아왔을때 전체 부분을 넣어줌
                                                    if (arr.size == 0 && mIsSearch) {
                                                        // The leading row for the country list takes its
                                                        // label from the all_region string.
                                                        val countryData = RadioCountryData()
                                                        countryData.name = mContext.getString(R.string.all_region)
                                                        arr.add(countryData)
                                                    }
                                                    arr.addAll(radios)
                                                }

                                                adapter.notifyDataSetChanged()
                                                setCompleteListView()
                                            }
                                        }
                                        pageNo++
                                    }
                                } else setEmptyView()
                            },
                            {
                                setEmptyView()
                            }
                        )
            }
            // Same flow as the genre branch, using requestRegion and mRegionArr.
            DialogType.TYPE_DIALOG_REGION -> {
                getDataObservable =
                    rx.requestRegion(headerMap, page = pageNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                if (response.isSuccessful && response.code() == 200) {

                                    setCompleteListView()
                                    response.body()?.let {
                                        mIsLast = it.last
                                        it.radioRegions?.let { radios ->
                                            mAdapter?.let { adapter ->
                                                adapter.mRegionArr?.let { arr ->
                                                    // 최초 PAGE를 받아왔을때 전체 부분을 넣어줌
                                                    if (arr.size == 0 && mIsSearch) {
                                                        val regionData = RadioRegionData()
                                                        regionData.name = mContext.getString(R.string.all_region)
                                                        arr.add(regionData)
                                                    }
                                                    arr.addAll(radios)
                                                }

                                                adapter.notifyDataSetChanged()
                                                setCompleteListView()
                                            }
                                        }
                                        pageNo++
                                    }
                                } else setEmptyView()
                            },
                            {
                                setEmptyView()
                            }
                        )
            }
            // Same flow as the genre branch, using requestLanguage and mLanguageArr.
            DialogType.TYPE_DIALOG_LANGUAGE -> {
                getDataObservable =
                    rx.requestLanguage(headerMap, page = pageNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                if (response.isSuccessful && response.code() == 200) {
                                    setCompleteListView()
                                    response.body()?.let {
                                        mIsLast = it.last
                                        it.radioLanguages?.let { radios ->
                                            mAdapter?.let { adapter ->
                                                adapter.mLanguageArr?.let { arr ->
                                                    // 최초 PAGE를 받아왔을때 전체 부분을 넣어줌
                                                    if (arr.size == 0 && mIsSearch) {
                                                        val languageData = RadioLanguageData()
                                                        languageData.name = mContext.getString(R.string.all_language)
                                                        arr.add(languageData)
                                                    }
                                                    arr.addAll(radios)
                                                }

                                                adapter.notifyDataSetChanged()
                                                setCompleteListView()
                                            }
                                        }
                                        pageNo++
                                    }
                                } else setEmptyView()
                            },
                            {
                                setEmptyView()
                            }
                        )
            }
        }
    }

    /**
     * Leaves the empty text as it is, so an empty text shown earlier stays visible while the
     * spinner runs.
     */
    fun setRequestListView() {
        mNetworkRequesting = true
        mPbLoading?.let {
            it.visibility = View.VISIBLE
        }
    }
    /**
     * Ends the loading state and shows the empty text. It does not clear rows that are already in
     * the adapter.
     */
    fun setEmptyView() {
        mNetworkRequesting = false
        mTvEmpty?.let {
            it.text = mContext.getString(R.string.list_empty)
            it.visibility = View.VISIBLE
        }
        mPbLoading?.let {
            it.visibility = View.GONE
        }
    }
    /**
     * Ends the loading state and hides the empty text. A successful page calls it twice, which is
     * harmless.
     */
    fun setCompleteListView() {
        mNetworkRequesting = false
        mTvEmpty?.let {
            it.text = mContext.getString(R.string.list_empty)
            it.visibility = View.GONE
        }
        mPbLoading?.let {
            it.visibility = View.GONE
        }
    }

    /**
     * Loads the next page when the list stops or starts a drag while its last row is visible.
     * Example: 20 rows give itemCount 19; if findLastVisibleItemPosition returns 19 and no request
     * is running, getData is called. With 0 or 1 rows itemCount is not above 0, so scrolling never
     * triggers a load.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                    newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                if (recyclerView.adapter != null) {
                    // The cast relies on the LinearLayoutManager that initList sets; the !! below
                    // throws if no layout manager is attached.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager? // or Grid
                    val itemCount: Int = recyclerView.adapter!!.getItemCount() - 1
                    if (itemCount > 0) {
                        if (itemCount == layoutManager!!.findLastVisibleItemPosition()) {
                            if (!mNetworkRequesting)
                                getData()
                        }
                    }
                }
            }
        }
    }
    /**
     * Holds one list per dialog type; all start empty and non-null. Only the list that matches
     * mDialogType drives the item count, the holder class and the binding, so the other three stay
     * unused in a given dialog.
     */
    inner class CustomListAdapter(private val mContext: Context)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var mGenreArr: ArrayList<RadioGenreData>? = ArrayList()
        var mCountryArr: ArrayList<RadioCountryData>? = ArrayList()
        var mRegionArr: ArrayList<RadioRegionData>? = ArrayList()
        var mLanguageArr: ArrayList<RadioLanguageData>? = ArrayList()

        /**
         * All four types inflate the same row layout; only the holder class differs, and that
         * class later routes binding to the right list.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (mDialogType) {
                DialogType.TYPE_DIALOG_GENRS -> {
                    val view = LayoutInflater.from(mContext)
                        .inflate(R.layout.row_select_listview_item, parent, false)
                    GenreViewHolder(view)
                }
                DialogType.TYPE_DIALOG_COUNTRY -> {
                    val view = LayoutInflater.from(mContext)
                        .inflate(R.layout.row_select_listview_item, parent, false)
                    CountryViewHolder(view)
                }
                DialogType.TYPE_DIALOG_REGION -> {
                    val view = LayoutInflater.from(mContext)
                        .inflate(R.layout.row_select_listview_item, parent, false)
                    RegionViewHolder(view)
                }
                DialogType.TYPE_DIALOG_LANGUAGE -> {
                    val view = LayoutInflater.from(mContext)
                        .inflate(R.layout.row_select_listview_item, parent, false)
                    LanguageViewHolder(view)
                }
            }
        }

        /**
         * Counts the same list that onBindViewHolder reads, so each bound position is in range.
         */
        override fun getItemCount(): Int {
            return when (mDialogType) {
                DialogType.TYPE_DIALOG_GENRS -> {
                    mGenreArr?.size ?: 0
                }
                DialogType.TYPE_DIALOG_COUNTRY -> {
                    mCountryArr?.size ?: 0
                }
                DialogType.TYPE_DIALOG_REGION -> {
                    mRegionArr?.size ?: 0
                }
                DialogType.TYPE_DIALOG_LANGUAGE -> {
                    mLanguageArr?.size ?: 0
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is GenreViewHolder -> {
                    holder.update(mGenreArr?.get(position))
                }
                is CountryViewHolder -> {
                    holder.update(mCountryArr?.get(position))
                }
                is RegionViewHolder -> {
                    holder.update(mRegionArr?.get(position))
                }
                is LanguageViewHolder -> {
                    holder.update(mLanguageArr?.get(position))
                }
            }
        }

        /**
         * Row for a genre. Its click handler updates the dialog-wide selection, and update draws
         * the highlight.
         */
        inner class GenreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            var ivSelect: ImageView? = null
            var tvContent: TextView? = null

            init {
                ivSelect = itemView.findViewById(R.id.iv_select)
                tvContent = itemView.findViewById(R.id.tv_content)

                itemView.setOnClickListener {
                    // adapterPosition is NO_POSITION (-1) while the row has no place in the
                    // adapter. The selection then clears, confirm ignores it and onClick is not
                    // sent.
                    mfoucs = adapterPosition
                    // A full refresh, so the row that was highlighted before is redrawn white.
                    notifyDataSetChanged()

                    if (mfoucs != RecyclerView.NO_POSITION)
                        mListener?.onClick(mfoucs)
                }
            }

            fun update(pItem: RadioGenreData?) {
                // With a null item, the text from this recycled view's earlier binding stays.
                pItem?.let { item ->
                    tvContent?.text = item.name
                }

                // The selected row gets gold text, a selected iv_select and focus; every other row
                // is reset to white and unselected, which matters because views are recycled.
                if (mfoucs == position) {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.gold))
                    ivSelect?.isSelected = true
                    itemView.requestFocus()
                } else {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                    ivSelect?.isSelected = false
                }
            }
        }

        /**
         * Same click and highlight logic as GenreViewHolder, for country rows.
         */
        inner class CountryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            var ivSelect: ImageView? = null
            var tvContent: TextView? = null

            init {
                ivSelect = itemView.findViewById(R.id.iv_select)
                tvContent = itemView.findViewById(R.id.tv_content)

                itemView.setOnClickListener {
                    mfoucs = adapterPosition
                    notifyDataSetChanged()

                    if (mfoucs != RecyclerView.NO_POSITION)
                        mListener?.onClick(mfoucs)
                }
            }

            fun update(pItem: RadioCountryData?) {
                pItem?.let { item ->
                    tvContent?.text = item.name
                }

                if (mfoucs == position) {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.gold))
                    ivSelect?.isSelected = true
                    itemView.requestFocus()
                } else {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                    ivSelect?.isSelected = false
                }
            }
        }

        /**
         * Same click and highlight logic as GenreViewHolder, for region rows.
         */
        inner class RegionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            var ivSelect: ImageView? = null
            var tvContent: TextView? = null

            init {
                ivSelect = itemView.findViewById(R.id.iv_select)
                tvContent = itemView.findViewById(R.id.tv_content)

                itemView.setOnClickListener {
                    mfoucs = adapterPosition
                    notifyDataSetChanged()

                    if (mfoucs != RecyclerView.NO_POSITION)
                        mListener?.onClick(mfoucs)
                }
            }

            fun update(pItem: RadioRegionData?) {
                pItem?.let { item ->
                    tvContent?.text = item.name
                }

                if (mfoucs == position) {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.gold))
                    ivSelect?.isSelected = true
                    itemView.requestFocus()
                } else {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                    ivSelect?.isSelected = false
                }
            }
        }

        /**
         * Same click and highlight logic as GenreViewHolder, for language rows.
         */
        inner class LanguageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            var ivSelect: ImageView? = null
            var tvContent: TextView? = null

            init {
                ivSelect = itemView.findViewById(R.id.iv_select)
                tvContent = itemView.findViewById(R.id.tv_content)

                itemView.setOnClickListener {
                    mfoucs = adapterPosition
                    notifyDataSetChanged()

                    if (mfoucs != RecyclerView.NO_POSITION)
                        mListener?.onClick(mfoucs)
                }
            }

            fun update(pItem: RadioLanguageData?) {
                pItem?.let { item ->
                    tvContent?.text = item.name
                }

                if (mfoucs == position) {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.gold))
                    ivSelect?.isSelected = true
                    itemView.requestFocus()
                } else {
                    tvContent?.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                    ivSelect?.isSelected = false
                }
            }
        }
    }

    /**
     * Chooses the title, request, adapter list and holder class throughout the dialog.
     */
    enum class DialogType {
        TYPE_DIALOG_GENRS,
        TYPE_DIALOG_COUNTRY,
        TYPE_DIALOG_REGION,
        TYPE_DIALOG_LANGUAGE
    }

    /**
     * onClick gets the adapter position of each valid tap; in search mode that index counts the
     * added "all" row. onConfirm gets the name and id of the selected row when confirm is pressed
     * with a valid selection.
     */
    interface FinishListener {
        fun onClick(position: Int)
        fun onConfirm(name: String?, id: Int?)
    }
}
