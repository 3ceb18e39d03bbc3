/*
 * Shows a submenu of radio regions or languages as a RecyclerView list, and opens ExplorerActivity
 * when a row is tapped. The assigned RoseRadioSubMenu decides everything: its menu_type picks the
 * view type and the row count, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it by position from either countrys or languages. Each holder looks up
 * its item again from data at click time rather than keeping the bound item. Replacing data does
 * not itself refresh the list.
 */
package com.renmeren.roseradio.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseradio.R
import com.renmeren.roseradio.data.RadioLanguageData
import com.renmeren.roseradio.data.RadioRegionData
import com.renmeren.roseradio.data.RoseRadioSubMenu
import com.renmeren.roseradio.ui.activity.ExplorerActivity

/**
 * mContext builds and starts the Intent for every row click.
 */
class RoseRadioSubAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val COUNTRY_VIEW_TYPE = 1
        const val LANGUAGE_VIEW_TYPE = 2
        const val COUNTRY_KEYWORD_VIEW_TYPE = 3
    }

    /**
     * While null, getItemCount returns 0, so nothing is bound.
     */
    var data: RoseRadioSubMenu? = null
    /**
     * Country and language rows share the row_setting_item layout, and only keyword rows use
     * row_tube_keyword_item. The else branch also receives the 0 that getItemViewType returns when
     * data is null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LANGUAGE_VIEW_TYPE -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_setting_item, parent, false)
                LanguageViewHolder(view)
            }
            COUNTRY_KEYWORD_VIEW_TYPE -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_tube_keyword_item, parent, false)
                KeywordViewHolder(view)
            }
            else -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_setting_item, parent, false)
                CountryViewHolder(view)
            }
        }
    }

    /**
     * Keyword rows read countrys too, since a COUNTRY_KEYWORD menu lists regions and only shows
     * them differently.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CountryViewHolder -> {
                holder.update(data?.countrys?.get(position))
            }
            is LanguageViewHolder -> {
                holder.update(data?.languages?.get(position))
            }
            is KeywordViewHolder -> {
                holder.update(data?.countrys?.get(position))
            }
        }
    }

    override fun getItemCount(): Int {
        val data = data ?: return 0
        // For example, a COUNTRY_KEYWORD menu with 5 regions gives 5 rows. A null list or any
        // other menu type gives 0.
        return when (data.menu_type) {
            RoseRadioSubMenu.MENU_TYPE.COUNTRY,
            RoseRadioSubMenu.MENU_TYPE.COUNTRY_KEYWORD -> {
                data.countrys?.size ?: 0
            }
            RoseRadioSubMenu.MENU_TYPE.LANGUAGE -> {
                data.languages?.size ?: 0
            }
            else -> 0
        }
    }

    override fun getItemViewType(position: Int): Int {
        val data = data ?: return 0
        // The type depends only on the menu, not on position, so every row of one menu uses the
        // same holder class.
        return when (data.menu_type) {
            RoseRadioSubMenu.MENU_TYPE.COUNTRY_KEYWORD -> {
                COUNTRY_KEYWORD_VIEW_TYPE
            }
            RoseRadioSubMenu.MENU_TYPE.LANGUAGE -> {
                LANGUAGE_VIEW_TYPE
            }
            else -> COUNTRY_VIEW_TYPE
        }
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = null
        init {
            tvTitle = itemView.findViewById(R.id.tv_title)
            itemView.setOnClickListener {
                // adapterPosition can be -1 while the holder is detached or an update is pending.
                // The check below skips that case and any index past a list that has since shrunk.
                val position = adapterPosition
                data?.let {
                    it.countrys?.run {
                        if (size > position && position >= 0) {
                            // A region without an id starts nothing. Its name, which may be null,
                            // becomes the title extra.
                            this[position].id?.let { regionId ->
                                Intent(mContext, ExplorerActivity::class.java).apply {
                                    putExtra("title", this@run[position].name)
                                    putExtra("region_id", regionId)
                                }.let { intent ->
                                    mContext.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only sets the text. The click handler reads the region from data by position instead.
         */
        fun update(item: RadioRegionData?) {
            tvTitle?.text = item?.name
        }
    }

    /**
     * Behaves like CountryViewHolder on click, but binds into the keyword layout's tv_keyword.
     */
    private inner class KeywordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llContainer: LinearLayout = itemView.findViewById(R.id.ll_container)
        val tvKeyword: TextView = itemView.findViewById(R.id.tv_keyword)

        init {
            itemView.setOnClickListener {
                // Same position and bounds handling as the country row click.
                val position = adapterPosition
                data?.let {
                    it.countrys?.run {
                        if (size > position && position >= 0) {
                            this[position].id?.let { regionId ->
                                Intent(mContext, ExplorerActivity::class.java).apply {
                                    putExtra("title", this@run[position].name)
                                    putExtra("region_id", regionId)
                                }.let { intent ->
                                    mContext.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }

        fun update(item: RadioRegionData?) {
            tvKeyword.text = item?.name
        }
    }

    /**
     * Same click pattern as the region holders, but it indexes languages.
     */
    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = null
        init {
            tvTitle = itemView.findViewById(R.id.tv_title)
            itemView.setOnClickListener {
                val position = adapterPosition
                data?.let {
                    it.languages?.run {
                        if (size > position && position >= 0) {
                            this[position].id?.let { languageId ->
                                Intent(mContext, ExplorerActivity::class.java).apply {
                                    putExtra("title", this@run[position].name)
                                    // Sends language_id instead of region_id, so ExplorerActivity
                                    // receives only one of the two keys per launch.
                                    putExtra("language_id", languageId)
                                }.let { intent ->
                                    mContext.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only the name is shown, and a null item clears the text.
         */
        fun update(item: RadioLanguageData?) {
            tvTitle?.text = item?.name
        }
    }
}
