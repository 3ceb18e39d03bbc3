/*
 * Shows a settings screen with two rows: an auto-play switch and a character-set picker. init
 * loads the charset_option strings and the stored values, shows them, and registers this fragment
 * as the click listener for both rows. onClick either flips auto-play and saves it through
 * SharedPrefManager, or opens a list dialog whose choice is broadcast, saved through
 * RoseWareSharedProvider and shown in the charset row. Each onResume puts a
 * TrackPlayTitleInfoFragment into fragment_container.
 */
package com.renmeren.roseradio.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseFragment
import com.renmeren.roseradio.common.RoseWareSharedProvider
import com.renmeren.roseradio.common.SharedPrefManager
import com.renmeren.roseradio.ui.dialog.ListViewSelectDialog
import com.renmeren.roseradio.ui.view.TopMenuView

class RadioSettingFragment : BaseFragment() , View.OnClickListener {
    /**
     * Selectable charset names. The stored setting is an index into this array, not the name
     * itself.
     */
    private var mCharsetArr: Array<out String>? = null
    private var mIsAutoPlay: Boolean = false
    private var mIvAutoPlay: ImageView? = null
    private var mTvCharset: TextView? = null

    override fun init() {
        mTvCharset = mView.findViewById(R.id.tv_charset)
        mIvAutoPlay = mView.findViewById(R.id.iv_auto_play)
        val topMenuView = mView.findViewById<TopMenuView?>(R.id.cus_top_menu)
        topMenuView?.setRefresh(View.GONE)

        //Charset
        mCharsetArr = mContext.resources.getStringArray(R.array.charset_option)

        //AutoPlay
        mIsAutoPlay = SharedPrefManager.getRadioAutoPlay(mContext)
        // charsetUpdate indexes the array directly, so the stored index is expected to lie within
        // charset_option's bounds.
        charsetUpdate(RoseWareSharedProvider.getRadioCharsetIdx(mContext))
        mIvAutoPlay?.isSelected = mIsAutoPlay

        val rlAutoPlay = mView.findViewById<RelativeLayout>(R.id.rl_auto_play)
        rlAutoPlay?.setOnClickListener(this)
        val rlCharset = mView.findViewById<RelativeLayout>(R.id.rl_charset)
        rlCharset?.setOnClickListener(this)
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_setup;
    }

    override fun onChangeFragment() {
    }

    override fun onResume() {
        super.onResume()


        /**
         * fragment_container replace
         */
        val bottomFragment = TrackPlayTitleInfoFragment()
        // This runs on every resume, so each resume swaps in a new TrackPlayTitleInfoFragment and
        // discards the previous one.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, bottomFragment)
            .commit()
    }

    /**
     * Does nothing until init has loaded mCharsetArr.
     */
    private fun charsetUpdate(pIdx: Int) {
        mCharsetArr?.let {
            mTvCharset?.text = it[pIdx]
        }
    }

    override fun onClick(v: View?) {
        if(v != null) {
            when (v.id) {
                R.id.rl_auto_play -> {
                    // The flag in memory is the source of truth here. The icon's selected state
                    // and the saved preference both copy it after the flip.
                    mIsAutoPlay = !mIsAutoPlay

                    mIvAutoPlay?.isSelected = mIsAutoPlay
                    SharedPrefManager.setRadioAutoPlay(mContext, mIsAutoPlay)
                }
                R.id.rl_charset -> {
                    mCharsetArr?.let {
                        // The dialog opens with the currently stored index preselected.
                        val selectDialog = ListViewSelectDialog(mContext, mContext.getString(R.string.radio_settings_charset) ,it, RoseWareSharedProvider.getRadioCharsetIdx(mContext))
                        // The first callback argument is ignored. The picked name is broadcast
                        // under "Value" first, then the index is saved and the label refreshed.
                        selectDialog.setListViewSelectDialogFinishListener { _: Int, pIdx: Int ->
                            mContext.sendBroadcast(Intent("com.renmeren.common.ACTION_RADIO_CHARSET_SET").putExtra("Value", it[pIdx]))
                            RoseWareSharedProvider.setRadioCharsetIdx(mContext, pIdx)

                            charsetUpdate(pIdx)
                        }
                        selectDialog.show()
                    }
                }
            }
        }
    }
}
