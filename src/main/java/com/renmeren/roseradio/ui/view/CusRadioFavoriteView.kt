/*
 * Shows a channel's favorite toggle and sends favorite changes to the server. init inflates the
 * layout, decides whether the oval image shows from the saved list view type and the running
 * activity, and makes the favorite area the click target. setInfo must be called before clicks do
 * anything: it stores the channel and mirrors its favorite flag as the selected state. A click by
 * a logged-in user asks the server to flip the flag, and only on success updates the item, the
 * selection and other listeners through the event bus.
 */
package com.renmeren.roseradio.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.eventbus.BusProvider
import com.renmeren.roseradio.eventbus.UpdateEvent
import com.renmeren.roseradio.network.RoseRadioCall
import com.renmeren.roseradio.ui.activity.SearchActivity
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter
import com.renmeren.roseradio.utils.Utils
import retrofit2.Response

open class CusRadioFavoriteView : RelativeLayout, View.OnClickListener {
    private var mRlFav: RelativeLayout? = null
    private var mIvOval: ImageView? = null
    private var mPbLoading: ProgressBar? = null
    private var mContext: Context? = null
    private var mItem: RadioChannelData? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * 초기화
     * @param pContext Context
     */

    private fun init(pContext: Context) {
        mContext = pContext
        val inflater = LayoutInflater.from(pContext)
        inflater.inflate(R.layout.cus_radio_favorite_view, this, true)
        mIvOval = findViewById(R.id.iv_oval)
        // When no view type is saved, the oval keeps whatever visibility the layout gives it.
        val viewType: RadioChannelAdapter.VIEW_TYPE? = SharedPrefManager.getRadioViewType(mContext!!)
        if(viewType != null) {
            val runActName = Utils.getRunActivityClassName(pContext)
            // The oval is hidden only in grid mode outside SearchActivity: GRID inside
            // SearchActivity shows it, and any other view type shows it anywhere.
            if(viewType == RadioChannelAdapter.VIEW_TYPE.GRID
                && runActName != SearchActivity::class.java.name) {
                mIvOval?.visibility = View.GONE
            } else {
                mIvOval?.visibility = View.VISIBLE
            }
        }
        mRlFav = findViewById(R.id.rl_fav)
        mRlFav?.setOnClickListener(this)
    }

    /**
     * 정보 설정
     * @param item RadioChannelData?
     */

    fun setInfo(item: RadioChannelData?, pbLoading: ProgressBar?) {
        mPbLoading = pbLoading
        mItem = item
        if(mRlFav != null) {
            // A null item or a null favorite flag both show as not selected.
            mRlFav!!.isSelected = item?.favorite ?: false
        }
    }

    /**
     * 클릭 처리
     * @param v View?
     */

    override fun onClick(v: View?) {
        if(v == null) {
            return
        }
        when (v.id) {
            R.id.rl_fav -> {
                if(RoseWareSharedProvider.isLoginState(mContext)) {
                    // Clicks that come before setInfo has stored a channel are ignored.
                    val item = mItem ?: return
                    // This is the requested new state, with a null flag counted as false, so the
                    // first tap on an unmarked channel asks for true.
                    val isFav = !(item.favorite ?: false)
                    RoseRadioCall.setRadioFavorite(
                        mContext, item.id, isFav, object : RoseRadioCall.OnCallNetworkListener {
                            override fun onSuccess(networkResponse: Response<*>?) {
                                // The item and the mark change only after the server succeeds;
                                // onFail leaves both as they were, so a failed request shows no
                                // change.
                                item.favorite = isFav
                                // A view reused for another channel meanwhile keeps that one's mark.
                                if (mItem === item) mRlFav?.isSelected = isFav
                                // Tells other subscribers that favorites changed so their lists
                                // can refresh.
                                BusProvider.getInstance().post(UpdateEvent(UpdateEvent.TYPE.ROSE_RADIO, UpdateEvent.STATE.FAVORITE_UPDATE))
                            }

                            override fun onFail() {
                            }
                        })
                } else {
                    // Logged-out users get a message and no request is sent.
                    Utils.showToast(mContext, R.string.rose_logout_function_not_support)
                }
            }
        }
    }
}
