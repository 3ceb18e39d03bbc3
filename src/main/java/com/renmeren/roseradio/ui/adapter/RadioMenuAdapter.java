/*
 * Lays out a page of RoseRadioSubMenu sections as rows. Each row is either a keyword section
 * handed to RadioKeywordListView or a titled header above a horizontal RadioChannelAdapter in
 * SEARCH layout. getItemViewType chooses between them from each entry's menu type. Region, genre
 * and language ids are stored through setters. The keyword view reads the region id once when its
 * holder is built, and the three ids go to ViewAllActivity when the "all" link is tapped. setData
 * replaces the section list and rebinds everything.
 */
package com.renmeren.roseradio.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.data.RoseRadioSubMenu;
import com.renmeren.roseradio.ui.activity.ViewAllActivity;
import com.renmeren.roseradio.ui.view.RadioKeywordListView;

import java.util.ArrayList;

public class RadioMenuAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<RoseRadioSubMenu> mArr;
    private ProgressBar mPbLoading;
    /**
     * These ids are only read when a keyword holder is created or an "all" link is tapped, so
     * setting them later affects only new holders and later taps.
     */
    private int mRegionId;
    private int mGenreId;
    private int mLanguageId;
    private String mUserNm;

    public RadioMenuAdapter(Context context, ProgressBar pb){
        mArr = new ArrayList<RoseRadioSubMenu>();
        mContext = context;
        mPbLoading = pb;
    }

    public void setUserNm(String nm) {
        mUserNm = nm;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The view type comes from getItemViewType, where 1 means a keyword section and any other
        // value gives the recommended-channel row.
        switch (viewType) {
            case KEYWORD_VIEW_TYPE :
                holder = new RadioKeywordMenuViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_radio_keyword_item, parent, false));
                break;
            default :
                holder = new RecommandViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_base_menu_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RoseRadioSubMenu item = mArr.get(position);
        if(holder instanceof RecommandViewHolder){
            RecommandViewHolder vh = (RecommandViewHolder) holder;
            vh.update(item);
        } else if (holder instanceof RadioKeywordMenuViewHolder) {
            ((RadioKeywordMenuViewHolder) holder).onUpdate(item);
        }

    }

    @Override
    public int getItemCount() {
        // Reports zero when there is no list, so the RecyclerView shows nothing.
        return mArr != null ? mArr.size() : 0;
    }

    /**
     * A null list is ignored and the current sections stay; otherwise the entries are copied into
     * the adapter's own list, so later changes to the caller's list do not show.
     */
    public void setData(ArrayList<RoseRadioSubMenu> arr){
        if(arr == null)
            return;
        mArr.clear();
        mArr.addAll(arr);
        notifyDataSetChanged();
    }

    public ArrayList<RoseRadioSubMenu> getArr(){
        return mArr;
    }

    public void setRegionId(int regionId){
        mRegionId = regionId;
    }

    public void setGenreId(int genreId) { mGenreId = genreId; }

    public void setLanguageId(int languageId) {mLanguageId = languageId; }

    private class MenuBaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView tvTitle;
        protected RecyclerView mRvSub;

        public MenuBaseViewHolder(View convertView){
            super(convertView);
            tvTitle = (TextView)convertView.findViewById(R.id.tv_nm);
            mRvSub = (RecyclerView) convertView.findViewById(R.id.rv_list);

        }

        public void update(final RoseRadioSubMenu item){
            tvTitle.setText(item.getNm());

        }
    }

    /**
     * A titled section holding its own nested channel adapter, which is reused whenever the row is
     * recycled for another section.
     */
    private class RecommandViewHolder extends MenuBaseViewHolder {
        private RadioChannelAdapter mAdapter;
        private TextView mTvEmpty;
        private RelativeLayout mRlHeader;

        public RecommandViewHolder(View convertView){
            super(convertView);
            mRlHeader = (RelativeLayout) convertView.findViewById(R.id.rl_header);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
            mRvSub.setLayoutManager(layoutManager);
            // Each holder builds one nested adapter in SEARCH layout and fills it per bind, so
            // recycled rows do not create new adapters.
            mAdapter = new RadioChannelAdapter(mContext, mPbLoading);
            mAdapter.setViewType(RadioChannelAdapter.VIEW_TYPE.SEARCH);
            mRvSub.setAdapter(mAdapter);
            mTvEmpty = (TextView) convertView.findViewById(R.id.tv_empty);
            convertView.findViewById(R.id.tv_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // The position can be -1 while the row is detached, so the range check keeps
                    // mArr.get from throwing.
                    if(position >= 0 && mArr.size() > position){
                        Intent intent = new Intent(mContext, ViewAllActivity.class);
                        intent.putExtra("title", mArr.get(position).getNm());
                        intent.putExtra("menu_type", mArr.get(position).getMenu_type());
                        intent.putExtra("region_id", mRegionId);
                        intent.putExtra("genre_id", mGenreId);
                        intent.putExtra("language_id", mLanguageId);
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void update(final RoseRadioSubMenu item){
            super.update(item);

            // Only the value View.GONE hides the header; any other value shows it.
            if (item.getVisibleHeader() == View.GONE) {
                mRlHeader.setVisibility(View.GONE);
            } else {
                mRlHeader.setVisibility(View.VISIBLE);
            }

            // Notifies right after setArr, since setArr neither copies nor notifies.
            mAdapter.setArr(item.getChannels());
            mAdapter.notifyDataSetChanged();

            int state = (item.getChannels() == null) ? View.VISIBLE : View.GONE;
            // The empty text shows for a null or zero-length channel list, so 0 channels makes it
            // VISIBLE and 3 channels make it GONE.
            state = (item.getChannels() == null || (item.getChannels() != null && item.getChannels().size() == 0)) ? View.VISIBLE : state;
            mTvEmpty.setVisibility(state);
        }

    }

    private class RadioKeywordMenuViewHolder extends RecyclerView.ViewHolder{
        private RadioKeywordListView modeListView;

        public RadioKeywordMenuViewHolder(View convertView){
            super(convertView);
            modeListView = (RadioKeywordListView) convertView.findViewById(R.id.cus_keyword_mode);
            modeListView.setProgressBar(mPbLoading);
            // Reads the region id only here at creation, so a later setRegionId does not reach
            // keyword views that already exist.
            modeListView.setRegionId(mRegionId);
        }

        void onUpdate(RoseRadioSubMenu item) {
            if(modeListView != null){
                modeListView.setData(item);
            }
        }
    }

    /**
     * The only non-zero view type, which onCreateViewHolder maps to the keyword layout.
     */
    private final int KEYWORD_VIEW_TYPE = 1;
    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions and every menu type other than COUNTRY_KEYWORD get view type 0,
        // the recommended-channel row.
        if (mArr.size() > position) {
            switch (mArr.get(position).getMenu_type()) {
                case COUNTRY_KEYWORD :
                    return KEYWORD_VIEW_TYPE;
            }
        }
        return 0;
    }

    /**
     * Empties the sections in place and rebinds, leaving the stored ids and user name as they are.
     */
    public void setClear() {
        if (mArr != null) {
            mArr.clear();
            notifyDataSetChanged();
        }
    }
}
