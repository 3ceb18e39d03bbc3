/*
 * Opens a view-all list for one menu type. onCreate reads the title, the menu type and the region,
 * genre and language ids from the launching intent, using the keys that ExplorerActivity defines.
 * init copies those fields into an argument bundle for a new RadioViewAllFragment placed in
 * fragment_container, so the extras must be read before init runs.
 */
package com.renmeren.roseradio.ui.activity

import android.os.Bundle

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseActivity
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.ui.activity.ExplorerActivity.Companion.GENRE_ID
import com.renmeren.roseradio.ui.activity.ExplorerActivity.Companion.LANGUAGE_ID
import com.renmeren.roseradio.ui.activity.ExplorerActivity.Companion.MENU_TYPE
import com.renmeren.roseradio.ui.activity.ExplorerActivity.Companion.REGION_ID
import com.renmeren.roseradio.ui.activity.ExplorerActivity.Companion.TITLE
import com.renmeren.roseradio.ui.fragment.RadioViewAllFragment

class ViewAllActivity : BaseActivity() {
    private var mTitle: String? = null
    private var mMenuType: RoseRadioSubMenu.MENU_TYPE? = null
    private var mRegionId: Int? = null
    private var mGenreId: Int? = null
    private var mLanguageId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        intent?.let {
            mTitle = it.getStringExtra(TITLE)
            // The intent must carry MENU_TYPE, because a null from getSerializableExtra fails this
            // non-null cast.
            mMenuType = intent.getSerializableExtra(MENU_TYPE) as RoseRadioSubMenu.MENU_TYPE
            // A missing id extra becomes 0.
            mRegionId = intent.getIntExtra(REGION_ID, 0)
            mGenreId = intent.getIntExtra(GENRE_ID, 0)
            mLanguageId = intent.getIntExtra(LANGUAGE_ID, 0)
        }
    }

    override fun init() {
        val fragment = RadioViewAllFragment()
        val bundle = Bundle()
        bundle.putString(TITLE, mTitle)
        bundle.putSerializable(MENU_TYPE, mMenuType)
        // ?: 0 covers fields left null when there was no intent.
        bundle.putInt(REGION_ID, mRegionId ?: 0)
        bundle.putInt(GENRE_ID, mGenreId ?: 0)
        bundle.putInt(LANGUAGE_ID, mLanguageId ?: 0)
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
