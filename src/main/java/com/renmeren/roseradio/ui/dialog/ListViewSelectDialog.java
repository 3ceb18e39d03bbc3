/*
 * Shows a modal list of strings, one row per entry, and lets the user mark one row and confirm it.
 * The constructors store the header, items and starting index, then call init and initList in that
 * order, because initList reads the row items that init creates. The index mfoucs is shared by the
 * dialog and its inner adapter. A row tap writes it and redraws the list, binding colours the row
 * at that index, and confirm passes it to the registered listener. Cancel and the close icon only
 * dismiss the dialog.
 */
package com.renmeren.roseradio.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.common.BaseDialog;
import com.renmeren.roseradio.common.FastScrollRecyclerView;
import com.renmeren.roseradio.common.SelectPopupItem;

import java.util.ArrayList;

/**
 * Handles clicks for the confirm, cancel and close views that init wires up.
 */
public class ListViewSelectDialog extends BaseDialog implements View.OnClickListener{
    private final String LOG_TAG = ListViewSelectDialog.class.getSimpleName();
    /**
     * Receives the result on confirm: status is 1 and prevFocus is the index of the row marked at
     * that moment.
     */
    public interface ListViewSelectDialogFinishListener{
        void FinishPopup(int status, int prevFocus);
    }

    // variable header label
    private String Head;

    // string array
    private String[] mItemList;
    // position of selected item
    private int mfoucs;

    // Listener
    private ListViewSelectDialogFinishListener mListener;

    // view reference of header
    private TextView mTvTitle;
    private ImageView mIvClose;

    // view reference of footer
    private TextView mTvApplyBtn;
    private TextView mTvCancelBtn;

    // view reference of content
    private RecyclerView mRvList;

    // list array to parent
    private ArrayList<SelectPopupItem> mArr;

    // list adapter
    private ListViewSelectDialogAdapter mAdapter;

    // dialog style
    private int mStyle;
    private Context mContext;

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Leaves mStyle at its default of 0.
     */
    public ListViewSelectDialog(Context context, String head, String[] data, int focus) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        Head = head;
        mItemList = data;
        mfoucs = focus;
        init();
        initList();
    }

    /**
     * Same as the other constructor, but also stores style in mStyle.
     */
    public ListViewSelectDialog(Context context, String head, String[] data, int focus, int style) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        Head = head;
        mItemList = data;
        mfoucs = focus;
        mStyle = style;
        init();
        initList();
    }

    private void init() {
        // The hardware volume keys adjust the music stream while this dialog has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dialog_listview_select);
        //view reference of header
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mTvTitle.setText(Head);

        // view reference of footer
        mTvApplyBtn = (TextView) findViewById(R.id.tv_confirm);
        mTvCancelBtn = (TextView) findViewById(R.id.tv_cancel);
        mIvClose = (ImageView)findViewById(R.id.iv_popup_close);

        mTvApplyBtn.setText(R.string.alert_dialog_ok);
        mTvCancelBtn.setText(R.string.close);
        mTvApplyBtn.setOnClickListener(this);
        mTvCancelBtn.setOnClickListener(this);
        mIvClose.setOnClickListener(this);

        // Wraps each string in a SelectPopupItem in array order, so a row position equals the
        // index into data.
        mArr = new ArrayList<>();
        for (int i = 0 ; i < mItemList.length ; i++) {
            SelectPopupItem item = new SelectPopupItem(mItemList[i]);
            mArr.add(item);
        }
    }

    private void initList() {
        // The layout's rv_list must be a FastScrollRecyclerView, or the cast on the next line
        // throws ClassCastException.
        mRvList = (RecyclerView) findViewById(R.id.rv_list);
        ((FastScrollRecyclerView)mRvList).setFlingScrollMove(false);
        mRvList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mAdapter = new ListViewSelectDialogAdapter(mContext);
        mAdapter.setData(mArr);
        mRvList.setAdapter(mAdapter);
        // Scrolls only for an index inside the list. With 5 items, a focus of 3 scrolls to row 3,
        // while a focus of 5 or -1 leaves the list at the top.
        if(mArr.size() > mfoucs && mfoucs >= 0) {
            mRvList.scrollToPosition(mfoucs);
        }
    }

    public void setListViewSelectDialogFinishListener(ListViewSelectDialogFinishListener aListener) {
        this.mListener = aListener;
    }

    @Override
    public void onClick(View v) {
        // Cancel and the close icon share one branch and never call the listener.
        switch(v.getId()) {
            case R.id.iv_popup_close:
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                // A focus of -1 means no row is marked, so confirm then just dismisses without
                // reporting a result.
                if(mfoucs != -1)
                    mListener.FinishPopup(1, mfoucs);
                dismiss();
                break;
        }
    }

    /**
     * Binds SelectPopupItem rows and reads and writes the enclosing dialog's mfoucs, so the
     * highlighted row and the confirmed index are always the same value.
     */
    public class ListViewSelectDialogAdapter extends RecyclerView.Adapter<ListViewSelectDialogAdapter.ViewHolder> {

        private Context mContext;
        private ArrayList<SelectPopupItem> mArr;

        public ListViewSelectDialogAdapter(Context context) {
            mContext = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_listview_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Keeps the given list itself rather than a copy, and redraws every row.
         */
        public void setData(ArrayList<SelectPopupItem> arr) {
            mArr = arr;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until setData has been called.
            return mArr != null ? mArr.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SelectPopupItem item = mArr.get(position);
            // The row at mfoucs gets gold text and a selected icon, and takes focus. Every other
            // row is reset to white and unselected, which is needed because recycled holders keep
            // the state of their previous row.
            if(mfoucs == position) {
                holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.gold));
                holder.ivSelect.setSelected(true);
                holder.itemView.requestFocus();
            }else {
                holder.tvTitle.setTextColor(Color.WHITE);
                holder.ivSelect.setSelected(false);
            }
            holder.tvTitle.setText(item.getTitle());
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivSelect;
            public TextView tvTitle;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivSelect = (ImageView) itemView.findViewById(R.id.iv_select);
                tvTitle = (TextView) itemView.findViewById(R.id.tv_content);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the tapped row's adapter position as the new selection and
                        // rebinds every row, so the previous highlight is cleared.
                        mfoucs = getAdapterPosition();
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
