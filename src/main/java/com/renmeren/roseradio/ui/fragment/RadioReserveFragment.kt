/*
 * Sets the reserve tab's title and icon, leaves tab selection, mode responses and play-all empty,
 * and forwards requests for more to getData with isRefresh false.
 */
package com.renmeren.roseradio.ui.fragment

import com.renmeren.roseradio.R
import com.renmeren.roseradio.data.ModeItem

class RadioReserveFragment : TabBaseFragment() {
    override fun init() {
        super.init()
        mTvTitle?.text = getString(R.string.reserve_title)
        mIvIcon?.setBackgroundResource(R.drawable.radio_ico_reserv_gold)
    }

    /** 선택시 */
    override fun requestTabMode() {}

    override fun onRequestMore(item: ModeItem?) {
        getData(item, false)
    }

    override fun onModeResponse(item: ModeItem?, position: Int) {}

    override fun onAllPlay(item: ModeItem?, shuffle: Int) {}

    private fun getData(item: ModeItem?, isRefresh: Boolean) {}
}
