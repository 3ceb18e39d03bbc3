/*
 * Opens a channel-detail screen. onCreate copies the title and the region, genre and language ids
 * from the launching intent into fields. init wraps those fields in an argument bundle for a new
 * RadioChannelDetailFragment placed in fragment_container, so the extras must be read before init
 * runs.
 */
package com.renmeren.roseradio.ui.activity

import android.os.Bundle

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseActivity
import com.renmeren.roseradio.ui.fragment.RadioChannelDetailFragment

class ExplorerActivity : BaseActivity() {
    private var mTitle: String? = null
    private var mRegionId: Int? = null
    private var mGenreId: Int? = null
    private var mLanguageId: Int? = null

    companion object {
        /**
         * These keys name both the intent extras and the fragment arguments; ViewAllActivity
         * imports them, including MENU_TYPE, which this class never reads.
         */
        const val TITLE = "title"
        const val MENU_TYPE = "menu_type"
        const val REGION_ID = "region_id"
        const val GENRE_ID = "genre_id"
        const val LANGUAGE_ID = "language_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        intent?.let {
            mTitle = it.getStringExtra(TITLE)
            // A missing id extra becomes 0; the ?: 0 in init covers fields left null when there is
            // no intent.
            mRegionId = intent.getIntExtra(REGION_ID, 0)
            mGenreId = intent.getIntExtra(GENRE_ID, 0)
            mLanguageId = intent.getIntExtra(LANGUAGE_ID, 0)
        }
    }

    override fun init() {
        val fragment = RadioChannelDetailFragment()
        val bundle = Bundle()
        bundle.putString(TITLE, mTitle)
        bundle.putInt(REGION_ID, mRegionId ?: 0)
        bundle.putInt(GENRE_ID, mGenreId ?: 0)
        bundle.putInt(LANGUAGE_ID, mLanguageId ?: 0)
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
