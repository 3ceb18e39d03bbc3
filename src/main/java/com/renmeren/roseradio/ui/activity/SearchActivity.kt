/*
 * Hosts SearchFragment in the base layout, passing the optional query string from the launching
 * intent as the fragment's argument under the same key. The fragment is added in onCreate, so init
 * has nothing to do.
 */
package com.renmeren.roseradio.ui.activity

import android.os.Bundle

import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseActivity
import com.renmeren.roseradio.ui.fragment.SearchFragment

class SearchActivity : BaseActivity() {

    companion object {
        const val QueryResult = "Search_Query_Result"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        if (intent == null) {
            finish()
            return
        }
        val queryResult = intent.getStringExtra(QueryResult)

        val fragment = SearchFragment()
        val bundle = Bundle()
        // A missing query leaves the key out of the bundle rather than storing null.
        queryResult?.let {
            bundle.putString(QueryResult, it)
        }
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun init() {
    }
}
