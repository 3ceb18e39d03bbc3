/*
 * Turns a list of RadioChannelData into RecyclerView rows in one of three layouts, list, search or
 * grid, picked for the whole adapter by setViewType. A mode taken from RadioMyFragment.STATE
 * decides what a tap does. In EDIT a tap marks one position, in DELETE it toggles positions in a
 * set, and in any other state it starts playback of the tapped channel. The owner reads both
 * selections back through the getters. onBindViewHolder hands each item to a holder whose update
 * runs the shared title, track, on-air and check-mark logic in BaseViewHolder. List and search
 * rows then load a thumbnail through Glide, while grid rows only hide the favourite view.
 * setCurrentState clears both selections and rebinds every row, so a mode change always starts
 * with nothing selected.
 */
package com.renmeren.roseradio.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renmeren.roseradio.R;
import com.renmeren.roseradio.data.RadioChannelData;
import com.renmeren.roseradio.ui.fragment.RadioMyFragment;
import com.renmeren.roseradio.ui.view.CusRadioFavoriteView;
import com.renmeren.roseradio.utils.Utils;

import java.util.ArrayList;

public class RadioChannelAdapter extends RecyclerView.Adapter {
    protected Context mContext;
    private ArrayList<RadioChannelData> mArr;
    /**
     * Holds the single position picked in EDIT mode, where -1 means none; getSelectItem treats
     * anything out of range as no selection.
     */
    private int mSelectPosition;    // edit state
    /**
     * Holds indices into mArr, not the items themselves, each toggled by taps in DELETE mode;
     * setCurrentState swaps in a fresh empty list.
     */
    private ArrayList<Integer> mSelectArr;  // positions selected for deletion
    /**
     * One layout for every row at once; its ordinal doubles as the RecyclerView view type.
     */
    private VIEW_TYPE  mViewType;
    public enum VIEW_TYPE{
        NORMAL, SEARCH, GRID;

        /**
         * Maps a constant name such as "GRID" to its value; an unknown or differently cased name
         * makes valueOf throw, and null throws too, so both fall back to NORMAL.
         */
        public static VIEW_TYPE toMyEnum(String myEnumString) {
            try {
                return valueOf(myEnumString);
            } catch (Exception ex) {
                return NORMAL;
            }
        }
    }

    private RadioMyFragment.STATE mCurrentState;

    /**
     * Passed on to each row's favourite view through setInfo.
     */
    protected ProgressBar mPbLoading;
    /**
     * Resource ids of fallback thumbnail backgrounds, cycled by row position for channels without
     * a usable image.
     */
    private int[] mItemBg;

    public RadioChannelAdapter(Context context, ProgressBar pb){
        mArr = new ArrayList<RadioChannelData>();
        mCurrentState = RadioMyFragment.STATE.NORMAL;
        mSelectPosition = -1;   // Init
        mSelectArr = new ArrayList<Integer>();
        mViewType = VIEW_TYPE.NORMAL;
        mContext = context;
        mPbLoading = pb;

        // The array must hold at least one entry, since onBindViewHolder takes the position modulo
        // its length; an entry that is not a resource reads as id 0.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.radio_blur_bg_array);
        mItemBg = new int[typedArray.length()];
        for(int i = 0; i < typedArray.length(); i++){
            mItemBg[i] = typedArray.getResourceId(i, 0);
        }
        // Recycling has to come after all the reads, because a recycled TypedArray must not be
        // used again.
        typedArray.recycle();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The layout depends on the adapter-wide mViewType, which getItemViewType reports, so
        // holders of the old kind are not reused after setViewType.
        switch (mViewType){
            case SEARCH:
                holder = new RadioChannelViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_radio_search_item, parent, false));
                break;
            case GRID:
                holder = new RadioGridViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_radio_grid_item, parent, false));
                break;
            // NORMAL lands here and uses the plain channel row.
            default:
                holder = new RadioChannelViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_radio_channel_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RadioChannelData item = mArr.get(position);
        // Grid holders get the one-argument update; the else branch serves both NORMAL and SEARCH
        // rows, which share RadioChannelViewHolder.
        if(holder instanceof RadioGridViewHolder && mViewType == VIEW_TYPE.GRID){
            RadioGridViewHolder vh = (RadioGridViewHolder)holder;
            vh.update(item);
        }else if(holder instanceof RadioChannelViewHolder){
            RadioChannelViewHolder vh = (RadioChannelViewHolder)holder;
            // Cycles through the backgrounds, so with five of them position 7 takes index 2 and
            // position 5 wraps back to index 0.
            int blurBgPosition = position % mItemBg.length;
            int itemBg = mItemBg[blurBgPosition];
            vh.update(item, itemBg);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Gives NORMAL 0, SEARCH 1 and GRID 2, so a change of layout also changes the view type
        // and stops RecyclerView from reusing old holders.
        return mViewType.ordinal();
    }

    /**
     * Rebinds every row, so the new layout applies at once.
     */
    public void setViewType(VIEW_TYPE type){
        mViewType = type;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mArr.size();
    }

    /**
     * Row logic shared by both holder kinds; the click handlers read and write the adapter's
     * selection fields directly.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder{
        private TextView tvTitle;
        private TextView tvTrackInfo;
        private ImageView ivCheck;
        private ImageView ivOnAir;
        public CusRadioFavoriteView cusFavoriteView;

        public BaseViewHolder(View convertView){
            super(convertView);
            tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
            tvTrackInfo = (TextView)convertView.findViewById(R.id.tv_track_info);
            ivCheck = (ImageView)convertView.findViewById(R.id.iv_check);
            ivOnAir = (ImageView)convertView.findViewById(R.id.iv_onair);
            cusFavoriteView = (CusRadioFavoriteView)convertView.findViewById(R.id.cus_favorite_view);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position can be -1 while the holder is detached or awaiting layout; the
                    // playback branch checks its range first.
                    int position = getAdapterPosition();
                    switch (mCurrentState){
                        case EDIT:
                            mSelectPosition = position;
                            notifyDataSetChanged();
                            break;
                        case DELETE:
                            if(mSelectArr.contains(position)){
                                // Looks up the index first because remove(int) removes by index,
                                // so passing the position straight in would drop the wrong entry,
                                // not the value.
                                mSelectArr.remove(mSelectArr.indexOf(position));
                            }else{
                                mSelectArr.add(position);
                            }
                            notifyDataSetChanged();
                            break;
                        default:
                            if(mArr.size() > position && position >= 0){
                                // Passes the whole list and the tapped index, so the player gets
                                // the tapped channel together with the list it belongs to.
                                Utils.Companion.setRoseRadioPlay(mContext, mArr, position, false, false);
                            }
                            break;
                    }
                }
            });
            // Repeats the row's EDIT and DELETE handling and does nothing in other states, where
            // update keeps the check icon hidden.
            ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    switch (mCurrentState){
                        case EDIT:
                            mSelectPosition = position;
                            notifyDataSetChanged();
                            break;
                        case DELETE:
                            if(mSelectArr.contains(position)){
                                mSelectArr.remove(mSelectArr.indexOf(position));
                            }else{
                                mSelectArr.add(position);
                            }
                            notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        public void update(RadioChannelData item){
            cusFavoriteView.setInfo(item, mPbLoading);
            int position = getAdapterPosition();
            // Reset on every bind because holders are recycled; only EDIT and DELETE make the
            // check icon visible again.
            ivCheck.setVisibility(View.GONE);
            switch (mCurrentState){
                case EDIT:
                    ivCheck.setVisibility(View.VISIBLE);
                    ivCheck.setSelected(position == mSelectPosition);
                    break;
                case DELETE:
                    ivCheck.setVisibility(View.VISIBLE);
                    ivCheck.setSelected(mSelectArr.contains(position));
                    break;
            }

            tvTitle.setText(item.getTitle());
            String track = Utils.Companion.getRadioTrackInfo(item);
            // Only a non-null empty string hides the line, with INVISIBLE so the row keeps its
            // height; null goes to the else branch and shows a blank line.
            if (track != null && track.isEmpty()) {
                tvTrackInfo.setVisibility(View.INVISIBLE);
            } else {
                tvTrackInfo.setVisibility(View.VISIBLE);
                tvTrackInfo.setText(track);
            }

            // The on-air mark shows only when memberChannel is false and online is known:
            // memberChannel false with online true gives a visible, selected icon, and a null on
            // either hides it.
            ivOnAir.setVisibility(View.INVISIBLE);
            if(item.getMemberChannel() != null && !item.getMemberChannel()){
                if (item.getOnline() != null) {
                    ivOnAir.setVisibility(View.VISIBLE);
                    ivOnAir.setSelected(item.getOnline());
                }
            }
        }
    }

    /**
     * Used for both the NORMAL and SEARCH layouts, adding the thumbnail, dim overlay and option
     * area to the shared fields.
     */
    private class RadioChannelViewHolder extends BaseViewHolder{
        private RelativeLayout rlFav;
        private ImageView ivThumb;
        private ImageView ivDim;
        private TextView tvThumbNm;

        public RadioChannelViewHolder(View convertView){
            super(convertView);
            rlFav = (RelativeLayout) convertView.findViewById(R.id.rl_option);
            ivThumb = (ImageView)convertView.findViewById(R.id.iv_thumb);
            ivDim = (ImageView)convertView.findViewById(R.id.iv_dim);
            tvThumbNm = (TextView)convertView.findViewById(R.id.tv_thumb_name);
        }

        public void update(RadioChannelData item, int itemBg){
            super.update(item);

            // EDIT and DELETE dim the thumbnail and hide the option area, so taps go to selection
            // rather than to the row's options.
            if(mCurrentState == RadioMyFragment.STATE.DELETE || mCurrentState == RadioMyFragment.STATE.EDIT){
                ivDim.setVisibility(View.VISIBLE);
            }else{
                ivDim.setVisibility(View.GONE);
            }

            if(mCurrentState == RadioMyFragment.STATE.DELETE || mCurrentState == RadioMyFragment.STATE.EDIT){
                rlFav.setVisibility(View.GONE);
            }else{
                rlFav.setVisibility(View.VISIBLE);
            }

            // Both null and empty URLs skip Glide and draw the generated default image at once.
            if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
                tvThumbNm.setVisibility(View.GONE);
                // Shows a placeholder while loading, keeps Glide's automatic disk cache, and first
                // loads a one-tenth size preview through thumbnail(0.1f).
                Glide.with(mContext)
                        .load(item.getImageUrl() != null ? item.getImageUrl().trim() : null)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_def_45))
                        .dontAnimate()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // 0.5초 후 실행
                                Handler handler = new Handler();
                                // Waits 500 ms on the Looper of the thread that runs this callback
                                // before drawing the default image over the failed load.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // 이미지 로드 실패시 기본 이미지 설정
                                        // A row recycled for another item meanwhile keeps that item's image and title.
                                        if (getAdapterPosition() >= 0 && mArr.indexOf(item) == getAdapterPosition())
                                            Utils.Companion.setDefaultImage(tvThumbNm, ivThumb, itemBg, item.getTitle());
                                    }
                                }, 500);
                                // Returning false leaves the failure to Glide's own handling of
                                // the target as well.
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the loaded drawable into ivThumb
                                // itself.
                                return false;
                            }
                        })
                        .thumbnail(0.1f)
                        .into(ivThumb);
            }else{
                // 이미지 URL이 없을 경우 기본 이미지 설정
                Utils.Companion.setDefaultImage(tvThumbNm, ivThumb, itemBg, item.getTitle());
            }
        }
    }

    /**
     * Grid rows have no thumbnail handling here and only add hiding the favourite view during EDIT
     * and DELETE.
     */
    private class RadioGridViewHolder extends BaseViewHolder{
        public RadioGridViewHolder(View convertView){
            super(convertView);
        }

        @Override
        public void update(RadioChannelData item) {
            super.update(item);

            if(mCurrentState == RadioMyFragment.STATE.DELETE || mCurrentState == RadioMyFragment.STATE.EDIT){
                cusFavoriteView.setVisibility(View.GONE);
            }else{
                cusFavoriteView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the live list, so changes made through it show on the next rebind.
     */
    public ArrayList<RadioChannelData> getArr(){
        return mArr;
    }

    public RadioMyFragment.STATE getState(){
        return mCurrentState;
    }

    /**
     * Returns null when nothing is picked or the stored position has fallen out of range.
     */
    public RadioChannelData getSelectItem(){
        if(mArr.size() > mSelectPosition && mSelectPosition >= 0){
            return mArr.get(mSelectPosition);
        }
        return null;
    }

    public int getSelectPosition(){
        return mSelectPosition;
    }

    /**
     * Returns the live list; setCurrentState replaces it, so a reference taken earlier no longer
     * tracks later taps.
     */
    public ArrayList<Integer> getSelectArr(){
        return mSelectArr;
    }

    /**
     * Keeps the caller's list as it is, without copying it or notifying; the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setArr(ArrayList<RadioChannelData> arr){
        mArr = arr;
    }

    /**
     * Switching modes discards both selections, so positions marked in one mode never carry over
     * to the next.
     */
    public void setCurrentState(RadioMyFragment.STATE state){
        mCurrentState = state;
        mSelectPosition = -1;
        mSelectArr = new ArrayList<Integer>();
        notifyDataSetChanged();
    }
}
