/*
 * Lists mode names in a RecyclerView and keeps one row marked as selected. A click first reports
 * its position to the listener, then clears the selected flag on the row at mBeforePosition, sets
 * it on the clicked row and rebinds every row. The adapter also remembers which row last had focus
 * and asks that row for focus again when it is rebound, so focus survives a full refresh. setData
 * replaces the list and resets the previous selection index.
 */
package com.renmeren.roseradio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.data.ModeItem;

import java.util.ArrayList;

public class ModeMenuAdapter extends RecyclerView.Adapter<ModeMenuAdapter.ModeMenuViewHolder> {
    private String TAG = ModeMenuAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<ModeItem> mArr = new ArrayList<>();

    /**
     * Index of the row marked selected, whose flag a click clears.
     */
    private int mBeforePosition = 0;

    /**
     * -1 means no row's focus needs restoring on bind.
     */
    private int mFocusPosition = -1;

    onItemClickListener listener;

    public void setFocusPosition(int index) {
        mFocusPosition = index;
    }

    public ModeMenuAdapter(Context context, onItemClickListener l) {
        mContext = context;
        listener = l;
    }

    @Override
    public ModeMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.row_mode_menu_item, parent, false);
        return new ModeMenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModeMenuViewHolder holder, int position) {
        ModeItem data = mArr.get(position);

        // The row's selected look follows the item's own flag, not the adapter's indices.
        if (data.isSelected()) {
            holder.ll.setSelected(true);
        } else {
            holder.ll.setSelected(false);
        }

        // Rebinding after notifyDataSetChanged would otherwise drop focus; the remembered row asks
        // for it again.
        if (mFocusPosition != -1 && mFocusPosition == position) {
            holder.itemView.requestFocus();
        }
        holder.tvTitle.setText(data.getName());
    }

    @Override
    public int getItemCount() {
        if (mArr != null) {
            return mArr.size();
        } else {
            return 0;
        }
    }

    public void setData(ArrayList<ModeItem> data, int beforePosition) {
        // The index is stored even when negative, but then the list is left unchanged and no
        // refresh happens.
        mBeforePosition = beforePosition;
        if (beforePosition < 0) return;

        mArr.clear();
        // Items are copied into the adapter's own list, so later changes to the caller's list are
        // not seen.
        mArr.addAll(data);
        notifyDataSetChanged();
    }

    public ArrayList<ModeItem> getArr() {
        // This is the live list: edits to it change what the adapter shows.
        return mArr;
    }

    public class ModeMenuViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll;
        public TextView tvTitle;

        public ModeMenuViewHolder(View itemView) {
            super(itemView);
            ll = (LinearLayout) itemView.findViewById(R.id.ll_featured_item);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_advice_menu_nm);

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Keeps the focused row's index so onBindViewHolder can restore focus
                        // after a refresh.
                        mFocusPosition = getAdapterPosition();
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition gives -1 while the row has no adapter position, so such
                    // clicks are ignored.
                    if (listener != null && position >= 0) {
                        // The listener runs before the selection flags change, so it still sees
                        // the old selection in getArr.
                        listener.onSelectMenu(position);
                        // A negative or stale mBeforePosition has no row to clear.
                        if (mBeforePosition >= 0 && mBeforePosition < mArr.size())
                            mArr.get(mBeforePosition).setSelected(false);
                        mArr.get(position).setSelected(true);
                        mBeforePosition = position;
                        // A full refresh redraws both the old and new selected rows and restores
                        // focus to the remembered row.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface onItemClickListener {
        /**
         * Receives the adapter position of the clicked row.
         */
        void onSelectMenu(int position);
    }
}
