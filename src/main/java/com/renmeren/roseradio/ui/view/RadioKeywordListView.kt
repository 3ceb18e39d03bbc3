/*
 * Shows a titled row of regions as a horizontal list, with an "all" link that opens the full list.
 * setData rebuilds the adapter on each call, sets the by-region title and shows the empty label
 * when the menu has no countries. The "all" link sends the menu name, the country menu type and
 * the stored region id to ViewAllActivity, so setRegionId should come before the user taps it.
 * onRequestLoading switches the optional progress bar and the requesting flag together.
 */
package com.renmeren.roseradio.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseradio.R
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.ui.activity.ViewAllActivity
import com.renmeren.roseradio.ui.adapter.RoseRadioSubAdapter

class RadioKeywordListView : RelativeLayout {
    private var mContext: Context? = null
    private lateinit var mTvTitle: TextView
    private lateinit var mTvEmpty: TextView
    private lateinit var mRvSub: RecyclerView
    private var mAdapter: RoseRadioSubAdapter? = null
    private var mPbLoading: ProgressBar? = null
    /**
     * Set and cleared only by onRequestLoading.
     */
    private var mNetworkRequesting: Boolean = false
    private var mRegionId: Int? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(pContext: Context) {
        mContext = pContext
        val inflater = LayoutInflater.from(pContext)
        inflater.inflate(R.layout.row_total_recent_track_mode_item, this, true)
        mTvEmpty = findViewById(R.id.tv_empty)
        mTvTitle = findViewById(R.id.tv_nm)
        mRvSub = findViewById(R.id.rv_list)
        findViewById<TextView>(R.id.tv_all).setOnClickListener{
            // Taps before setData has created the adapter and given it data do nothing.
            val item = mAdapter?.data ?: return@setOnClickListener
            val i = Intent(mContext, ViewAllActivity::class.java)
            i.putExtra("title", item.nm)
            i.putExtra("menu_type", RoseRadioSubMenu.MENU_TYPE.COUNTRY)
            // A region id that was never set, or was set to null, is sent as 0.
            i.putExtra("region_id", mRegionId ?: 0)
            mContext!!.startActivity(i)
        }
        mTvEmpty = findViewById(R.id.tv_empty)
    }

    fun setProgressBar(pPbLoading: ProgressBar) {
        mPbLoading = pPbLoading
    }

    fun setRegionId(pRegionId: Int?) {
        mRegionId = pRegionId
    }

    private fun initList(item: RoseRadioSubMenu?) {
        // Each setData call builds a new layout manager and adapter, replacing whatever the list
        // showed before.
        mRvSub.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        mAdapter = RoseRadioSubAdapter(mContext!!)
        mRvSub.adapter = mAdapter
        mRvSub.isFocusable = false
    }

    fun setData(item: RoseRadioSubMenu?) {
        if(item == null) {
            return
        }
        initList(item)
        mTvTitle.text = mContext?.getString(R.string.by_region)
        // Empty is shown when countrys is null or has no entries; with three countries the label
        // is hidden.
        val showEmpty = !(item.countrys != null && item.countrys!!.size != 0)
        // The adapter gets the whole menu even when it has no countries, so the "all" link still
        // opens.
        mAdapter?.data = item
        mAdapter?.notifyDataSetChanged()
        mTvEmpty.visibility = if(showEmpty) View.VISIBLE else View.GONE
    }

    private fun onRequestLoading(isStart: Boolean) {
        // The empty label is hidden both when a request starts and when it ends.
        mTvEmpty.visibility = View.GONE
        if(isStart) {
            mNetworkRequesting = true
            if(mPbLoading != null) {
                mPbLoading!!.visibility = View.VISIBLE
            }
        } else {
            mNetworkRequesting = false
            if(mPbLoading != null) {
                mPbLoading!!.visibility = View.GONE
            }
        }
    }
}
