/*
 * Shows a modal dialog with a list of strings taken from a resource array, lets the user pick one
 * row, and reports the picked index through FinishListener when confirm is tapped. Construction
 * runs init, which inflates the layout, routes the close, cancel and confirm clicks to onClick,
 * sets up the list with the inner adapter, and then fills the title, buttons and rows for the
 * dialog type. The dialog, its adapter and its view holders share the mfoucs field: a row tap
 * writes it, binding reads it to highlight that row, and confirm passes it to the listener. Until
 * a row is tapped, mfoucs stays -1 and nothing is selected.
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

class CustomListDialog(pContext: Context, type:DialogType): BaseDialog(pContext, R.style.CustomDialogTheme), View.OnClickListener
{
    enum class DialogType
    {
        TYPE_DIALOG_IMAGE
    }

    interface FinishListener {
        fun onConfirm(value: Int)
    }

    private var mTvTitle: TextView? = null
    private var mRvList: RecyclerView? = null
    private var mAdapter: CustomListAdapter? = null
    private var mPbLoading: ProgressBar? = null
    private var mTvEmpty: TextView? = null
    private var mTvCancel: TextView? = null
    private var mTvConfirm: TextView? = null
    private var mIvClose: ImageView? = null
    private val mDialogType: DialogType
    // Holds -1 for no selection, otherwise the adapter position of the last tapped row; tapping
    // the third row sets it to 2.
    private var mfoucs: Int = -1
    private var mListener: FinishListener? = null

    fun setFinishListener(pListener: FinishListener?)
    {
        mListener = pListener
    }

    // mContext and mDialogType must be set before init() runs, because init uses the context for
    // the layout manager, the adapter and the strings, and uses the type to choose the content.
    init {
        mContext = pContext
        mDialogType = type
        init()
    }

    private fun init()
    {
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
        // initList must come first: showImage hands its data to mAdapter, which initList creates,
        // and in the reverse order the null-safe setData call would be skipped and the list would
        // stay empty.
        initList()
        initDialogType()
    }

    private fun initList()
    {
        mRvList = findViewById(R.id.rv_list)
        if(mRvList != null)
        {
            mRvList!!.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        }
        (mRvList as FastScrollRecyclerView).setFlingScrollMove(false)

        mAdapter = CustomListAdapter(mContext)
        if(mRvList != null) {
            mRvList!!.adapter = mAdapter
        }
        // When called from init, mfoucs is still -1 because its initializer runs before the init
        // block, so this scroll does not happen at construction.
        if(mfoucs >= 0)
        {
            if(mRvList != null)
            {
                mRvList!!.smoothScrollToPosition(mfoucs)
            }
        }
    }

    private fun initDialogType()
    {
        when(mDialogType)
        {
            DialogType.TYPE_DIALOG_IMAGE -> { showImage() }
        }
    }

    private fun showImage()
    {
        mTvTitle!!.text = mContext.getString(R.string.radio_info_image_change)
        mTvTitle!!.visibility = View.VISIBLE
        mTvCancel!!.setText(R.string.button_playlist_cancel)
        mTvConfirm!!.setText(R.string.confirm)
        mTvCancel!!.visibility = View.VISIBLE
        mTvConfirm!!.visibility = View.VISIBLE
        // The index reported on confirm is a position in this array.
        val arr = mContext.resources.getStringArray(R.array.image_choice)
        mAdapter?.setData(arr)
    }

    override fun onClick(v: View?) {
        when(v!!.id)
        {
            R.id.iv_popup_close, R.id.tv_cancel ->
            {
                dismiss()
            }
            R.id.tv_confirm ->
            {
                // If no row was tapped, confirm only closes the dialog and the listener is not
                // called.
                if(mfoucs != -1)
                {
                    mListener!!.onConfirm(mfoucs)
                }
                dismiss()
            }
        }
    }

    inner class CustomListAdapter(private val mContext: Context): RecyclerView.Adapter<CustomListAdapter.ViewHolder>(){
        private var mArr: Array<String>? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.row_select_listview_item,
                    parent,
                    false)
            return ViewHolder(view)
        }

        fun setData(pList: Array<String>?)
        {
            mArr = pList
            // Rebinds every row so the new array and the current highlight are both shown.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // A null array shows as an empty list, not an error.
            return if (mArr == null) 0 else mArr!!.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (mArr != null)
            {
                val item: String = mArr!![position]
                // Rows are recycled, so both branches set the colour and the selected state;
                // otherwise a reused holder could keep an earlier highlight.
                if (mfoucs == position)
                {
                    holder.tvContent.setTextColor(mContext.resources.getColor(R.color.gold))
                    holder.ivSelect.isSelected = true
                    holder.itemView.requestFocus()
                }
                else
                {
                    holder.tvContent.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                    holder.ivSelect.isSelected = false
                }
                holder.tvContent.text = item
            }
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            var ivSelect: ImageView
            var tvContent: TextView
            init {
                ivSelect = itemView.findViewById(R.id.iv_select)
                tvContent = itemView.findViewById(R.id.tv_content)
                // Tapping a row makes it the current selection and redraws the list
                itemView.setOnClickListener {
                    // Taps on a holder whose position is not yet known are ignored, so mfoucs
                    // never becomes NO_POSITION.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                    {
                        mfoucs = adapterPosition
                        // Redraws the whole list so the previously selected row loses its gold
                        // highlight and the new one gains it.
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
