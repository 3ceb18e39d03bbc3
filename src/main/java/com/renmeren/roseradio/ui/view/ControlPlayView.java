/*
 * Shows the current radio channel and its controls: title, stream or recognised-song text,
 * artwork, favourite flag, audio-quality line and previous, play and next buttons. Every value
 * comes from the static RadioMediaPlayService passed to setService, so that call must come before
 * a view is built if init's first fill is to show anything. Changes arrive as broadcasts to a
 * receiver that init registers and onDetachedFromWindow removes. The receiver then calls
 * notifyUpdate, setTrackInfo, loadImage or setShazamSearch, or toggles the play button's progress.
 * Clicks go the other way, calling the service or its binder, or sending broadcasts.
 */
package com.renmeren.roseradio.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renmeren.common.TrackInfo;
import com.renmeren.remotecontrol.CurrentStateItem;
import com.renmeren.roseradio.R;
import com.renmeren.roseradio.common.ClickTimeCheckManager;
import com.renmeren.roseradio.common.RoseWareSharedProvider;
import com.renmeren.roseradio.data.RadioChannelData;
import com.renmeren.roseradio.service.RadioMediaPlayService;
import com.renmeren.roseradio.utils.LogUtil;
import com.renmeren.roseradio.utils.Utils;

public class ControlPlayView extends RelativeLayout implements View.OnClickListener
{
    /**
     * Play-info mode values compared in init to pick a layout; any value other than LARGE or
     * DEFAULT, SMALL included, falls back to cus_play_view.
     */
    private static int SMALL = 0;
    private static int DEFAULT = 1;
    private static int LARGE = 2;

    private String TAG = ControlPlayView.class.getSimpleName();
    private TextView mTvTitle;
    private TextView mTvStreamTitle;
    private TextView mTvRadioTitle;
    private TextView mTvTrackInfo;
    private TextView mTvAudioQualityOrg;
    private ImageView mArtwork;
    private ImageView mIvBack,mLikeImg;
    private ImageView mTotalSearch;
    private ImageView mReflashImg;
    private ImageView mShazamClose;
    private ImageView mIvAudioQuality;
    private LinearLayout mLlShazam;

    /**
     * Play button whose progress bar marks buffering; its selected state is driven from media
     * state 1.
     */
    private CustomPlayView mPlayButton;
    private RepeatingImageButton mPsButton;
    private RepeatingImageButton mNsButton;
    private BroadcastReceiver mIntentReceiver;

    private ClickTimeCheckManager mClickTimeCheck;
    private RelativeLayout mRadioPlayFrame;
    private RelativeLayout mRlShazamSearch;
    private ImageView mIvShazamSearchAni;

    /**
     * Resource ids from radio_blur_bg_array used as fallback backgrounds when artwork is missing
     * or fails, indexed by the service's selected position modulo the array length.
     */
    private int[] mItemBg;
    /**
     * Static and shared by every instance; notifyUpdate, loadImage and setTrackInfo return early
     * while it is null.
     */
    public static RadioMediaPlayService mService;
    private Context mContext;
    private int mPosOverride = 0;

    private boolean mIsLoading = false;
    private boolean mNetworkRequesting;
    private int mFrameType = 0;

    public ControlPlayView(Context context)
    {
        super(context);
        init(context);
    }

    public ControlPlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttrs(context,attrs);
        init(context);
    }

    public ControlPlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttrs(context,attrs);
        init(context);
    }

    /**
     * Reads thumbType of the ThumbStyle styleable into mFrameType, defaulting to 0, then recycles
     * the TypedArray as required before it can be reused.
     */
    private void initAttrs(Context ctx, AttributeSet attrs){
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.ThumbStyle, 0, 0);
        mFrameType = a.getInteger(R.styleable.ThumbStyle_thumbType, 0);
        a.recycle();

    }

    /**
     * The layout is chosen once from the stored play-info mode, so changing the mode needs a new
     * view. Views given click listeners below must exist in every layout or init throws; only the
     * two audio-quality views are null-checked later.
     */
    private void init(Context ctx)
    {
        LogUtil.logD(TAG,"init");
        mContext = ctx;
        int value = RoseWareSharedProvider.getPlayInfoMode(mContext);
        if(value == LARGE)
            LayoutInflater.from(mContext).inflate(R.layout.cus_play_big_view, this, true);
        else if(value == DEFAULT)
            LayoutInflater.from(mContext).inflate(R.layout.cus_play_default_view, this, true);
        else
            LayoutInflater.from(mContext).inflate(R.layout.cus_play_view, this, true);

        mRadioPlayFrame     =  (RelativeLayout)findViewById(R.id.radio_play_frame);
        mRlShazamSearch     =  (RelativeLayout)findViewById(R.id.rl_shazam_search_ani);
        mLlShazam           =  (LinearLayout)findViewById(R.id.ll_shazam);
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mTvStreamTitle = (TextView)findViewById(R.id.tv_stream_title);
        mTvAudioQualityOrg = (TextView)findViewById(R.id.tv_audioQuality_org);

        mTvTrackInfo = (TextView)findViewById(R.id.radio_top_track_info);
        mTvRadioTitle = (TextView)findViewById(R.id.radio_top_iradio_title);
        // TextView only scrolls a marquee ellipsize while selected or focused, so selecting it
        // lets long titles scroll if the layout asks for marquee.
        mTvRadioTitle.setSelected(true);
        mLikeImg = (ImageView)findViewById(R.id.iv_like);
        mReflashImg = (ImageView)findViewById(R.id.iv_reflash);
        mIvShazamSearchAni = (ImageView)findViewById(R.id.iv_shazam_search);
        mIvAudioQuality = (ImageView) findViewById(R.id.iv_audio_quality);
        mArtwork            = (ImageView)findViewById(R.id.radio_top_icon);
        mShazamClose        = (ImageView)findViewById(R.id.iv_shazam_close);
        mTotalSearch        = (ImageView)findViewById(R.id.iv_total_search);
        mIvBack             = (ImageView)findViewById(R.id.iv_back_icon);

        mNsButton           = (RepeatingImageButton)findViewById(R.id.radio_ns_btn);
        mPsButton           = (RepeatingImageButton)findViewById(R.id.radio_ps_btn);
        mPlayButton = (CustomPlayView)findViewById(R.id.radio_play_btn);

        mPsButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mNsButton.setOnClickListener(this);

        mLikeImg.setOnClickListener(this);
        mReflashImg.setOnClickListener(this);
        mLlShazam.setOnClickListener(this);
        mShazamClose.setOnClickListener(this);
        mTotalSearch.setOnClickListener(this);
        mIvBack.setOnClickListener(this);

        // Ids are copied into a plain array so the TypedArray can be recycled at once; an entry
        // that is not a resource becomes 0.
        TypedArray array = mContext.getResources().obtainTypedArray(R.array.radio_blur_bg_array);
        mItemBg = new int[array.length()];
        for(int i=0; i<array.length(); i++) mItemBg[i] = array.getResourceId(i, 0);
        array.recycle();

        // Fill from the service before listening, since broadcasts sent before registration are
        // never delivered to this view.
        notifyUpdate();
        registerIntent();
    }

    /**
     * Static, so one call serves every ControlPlayView, including ones built afterwards.
     */
    public static void setService(RadioMediaPlayService mediaService)
    {
        mService = mediaService;
    }

    public RadioMediaPlayService getService() { return mService; }

    /**
     * A view attached again after a detach registers a new receiver.
     */
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(mIntentReceiver == null) registerIntent();
    }

    /**
     * Stops broadcasts reaching a detached view; nulling the field makes the next registerIntent
     * call build a new receiver.
     */
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(mIntentReceiver != null)
        {
            mContext.unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    /**
     * The action strings must match the senders character for character. The receiver is created
     * only while the field is null, but registerReceiver runs on every call.
     */
    public void registerIntent()
    {
        LogUtil.logD(TAG, "registerIntent");
        IntentFilter f = new IntentFilter();
        f.addAction("com.renmeren.common.ACTION_ROSE_RADIO_GET_PATH");
        f.addAction("com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_START");
        f.addAction("com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_STOP");
        f.addAction("com.renmeren.common.ACTION_ROSE_RADID_BUFFER_START");
        f.addAction("com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP");
        f.addAction("com.renmeren.common.ACTION_ROSE_RADIO_NOTI_UPDATE");
        f.addAction("com.renmeren.common.ACTION_SHAZAM_NOTI_UPDATE");
        f.addAction("com.renmeren.common.ACTION_SHAZAM_LOADING_GONE");
        f.addAction("com.renmeren.common.ACTION_ROSE_RADIO_FAV_CHANGE");

        if (mIntentReceiver == null) {
            mIntentReceiver = new BroadcastReceiver()
            {
                @Override public void onReceive(Context context, Intent intent)
                {
                    if (intent != null) {
                        String action = intent.getAction();
                        switch (action){
                            // Recognition finished: close and search buttons show at once and are
                            // hidden again if no title came back. Artwork is reloaded so loadImage
                            // can switch to the Shazam thumbnail when the service is in Shazam
                            // mode, and the search animation stops in both cases.
                            case "com.renmeren.common.ACTION_SHAZAM_LOADING_GONE" : {
                                mTotalSearch.setVisibility(View.VISIBLE);
                                mShazamClose.setVisibility(View.VISIBLE);

                                String title = mService.getShazamTitle();
                                String artist = mService.getShazamArtist();
                                loadImage(mContext, mArtwork);
                                if(title != null && title.length() > 0) {
                                    mTvRadioTitle.setText(title);
                                    mTvStreamTitle.setText(artist);
                                    mTvStreamTitle.setVisibility(View.VISIBLE);
                                    mTotalSearch.setVisibility(View.VISIBLE);
                                    mShazamClose.setVisibility(View.VISIBLE);
                                }else {
                                    mTotalSearch.setVisibility(View.GONE);
                                    mShazamClose.setVisibility(View.GONE);
                                }
                                setShazamSearch(false);
                            }
                            break;
                            // A new stream path drops the Shazam buttons. In media state 1 the
                            // quality line is refreshed. Otherwise it is blanked and the play
                            // button shows progress until a buffer-stop or play-start broadcast
                            // clears it.
                            case "com.renmeren.common.ACTION_ROSE_RADIO_GET_PATH" : {
                                mTotalSearch.setVisibility(View.GONE);
                                mShazamClose.setVisibility(View.GONE);
                                if (mService.getMediaState() == RadioMediaPlayService.MEDIA_STATE_PLAY) {
                                    setTrackInfo();
                                } else {
                                    mTvTrackInfo.setText("");
                                    if (mTvAudioQualityOrg != null) { mTvAudioQualityOrg.setText(""); }
                                    if (mIvAudioQuality != null) { mIvAudioQuality.setVisibility(View.GONE); }
                                    mPlayButton.showProgress(true);
                                }
                                notifyUpdate();
                            }
                            break;
                            // Only state 1 selects the button and hides progress; any other state
                            // just deselects it and leaves progress as it was.
                            case "com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_START" : {
                                if (mService.getMediaState() == RadioMediaPlayService.MEDIA_STATE_PLAY) {
                                    mPlayButton.setSelected(true);
                                    mPlayButton.showProgress(false);
                                    setTrackInfo();
                                } else {
                                    mPlayButton.setSelected(false);
                                }
                            }
                            break;
                            // These three need only a full redraw from the service.
                            case "com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_STOP" :
                            case "com.renmeren.common.ACTION_ROSE_RADIO_NOTI_UPDATE" :
                            case "com.renmeren.common.ACTION_SHAZAM_NOTI_UPDATE" :
                                notifyUpdate();
                                break;
                            case "com.renmeren.common.ACTION_ROSE_RADID_BUFFER_START" :
                                mPlayButton.showProgress(true);
                                break;
                            case "com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP" :
                                mPlayButton.showProgress(false);
                                break;
                            case "com.renmeren.common.ACTION_ROSE_RADIO_FAV_CHANGE":{
                                mLikeImg.setSelected(mService.isFavorite());
                            }
                            break;
                        }
                    }
                }
            };
        }
        mContext.registerReceiver(mIntentReceiver, f);
    }

    /**
     * Waits 500 ms on a Handler bound to the calling thread's looper, then re-reads the service.
     * It therefore uses whatever state exists then, and does nothing if the service or its state
     * item is null by that time. Posts are never cancelled, so several quick calls each run.
     */
    private void setTrackInfo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mService == null || mService.getCurrentStateItem() == null) return;
                final CurrentStateItem stateItem = mService.getCurrentStateItem();
                if(stateItem != null) {
                    TrackInfo.Companion.mqaTrackInfo(mTvTrackInfo, mTvAudioQualityOrg, mIvAudioQuality, stateItem);
                }
            }
        }, 500);
    }

    /**
     * In Shazam mode the song title and artist stand in for the channel title and stream title.
     * When a stream title exists the two lines swap: channel X with stream Y shows Y on the
     * radio-title line and X on the stream line. With an empty stream only X shows. The method
     * then refreshes the quality line, the artwork and the play button.
     */
    public void notifyUpdate()
    {
        if(mService == null || mService.getCurrentData() == null)return;
        RadioChannelData item = mService.getCurrentData();

        String mTitle,mStreamTitle;

        if(mService.isShazamMode()){
            mTitle = mService.getShazamTitle();
        }else {
            mTitle = item.getTitle();
        }

        if(mService.isShazamMode()){
            mStreamTitle = mService.getShazamArtist();
        }else {
            mStreamTitle = mService.getStreamTitle();
        }

        Utils.Companion.setText(mTvRadioTitle, mTitle);
        mLikeImg.setSelected(mService.isFavorite());

        // The first setText above survives only in the empty case; a non-empty stream title
        // overwrites it.
        if(mStreamTitle.isEmpty()){
            mTvStreamTitle.setVisibility(View.GONE);
        }else {
            mTvStreamTitle.setVisibility(View.VISIBLE);
            Utils.Companion.setText(mTvRadioTitle, mStreamTitle);
            Utils.Companion.setText(mTvStreamTitle, mTitle);
        }
        setTrackInfo();
        loadImage(mContext, mArtwork);
        setPlayButtonState();
    }

    /**
     * Turns progress on while the service is loading but never off; clearing is left to the
     * play-start and buffer-stop broadcasts.
     */
    private void setPlayButtonState(){
        if(mService != null) {
            if (mService.isLoading()) mPlayButton.showProgress(true);
            if (mService.getMediaState() == RadioMediaPlayService.MEDIA_STATE_PLAY) mPlayButton.setSelected(true);
            else mPlayButton.setSelected(false);
        }
    }
    /**
     * Uses the Shazam thumbnail in Shazam mode, else the channel image URL. The text overlay is
     * cleared first so a loaded image shows no leftover title. The fallback background cycles by
     * selected position: with 4 backgrounds, position 6 uses index 2.
     */
    private void loadImage(Context ctx, ImageView image)
    {
        if(mService == null || mService.getCurrentData() == null)return;
        String url;
        final RadioChannelData item = mService.getCurrentData();

        mTvTitle.setText("");
        mTvTitle.setVisibility(View.GONE);
        final int itemBg = mItemBg[mService.selectPosition()%mItemBg.length];

        if(mService.isShazamMode()){
            url = mService.getShazamThumbnail();
        }else {
            url = item.getImageUrl();
        }

        if (url != null && !url.isEmpty())
        {
            // The request is tied to the application context rather than to an activity, and the
            // URL is trimmed of surrounding whitespace before loading.
            Glide.with(ctx.getApplicationContext()).load(url.trim()).listener(new RequestListener<Drawable>() {
                // After 500 ms it falls back to the title over a background, using the channel
                // title captured when the load began, even in Shazam mode. Returning false lets
                // Glide still run its own failure handling on the target.
                @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            Utils.Companion.setDefaultImage(mTvTitle, image, itemBg, item.getTitle());
                        }
                    }, 500);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(image);
        }
        else
        {
            // With no URL the fallback is applied at once, with no delay.
            Utils.Companion.setDefaultImage(mTvTitle, image, itemBg, item.getTitle());
        }
    }

    /**
     * Each call installs a fresh drawable from playing_mode, so start and stop act on the instance
     * just installed. Stopping hides the search container but leaves the close button to the
     * caller.
     */
    public void setShazamSearch(boolean isStart){
        AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable)ContextCompat.getDrawable(mContext,R.drawable.playing_mode);
        mIvShazamSearchAni.setImageDrawable(animatedVectorDrawable);
        if (isStart) {
            mShazamClose.setVisibility(View.VISIBLE);
            mRlShazamSearch.setVisibility(View.VISIBLE);
            animatedVectorDrawable.start();
        }else{
            mRlShazamSearch.setVisibility(View.GONE);
            animatedVectorDrawable.stop();
        }
    }

    /**
     * Nothing happens when the service returns no binder. Next, previous and favourite go through
     * the binder; the other actions call the service directly or send broadcasts.
     */
    @Override
    public void onClick(View v) {
        RadioMediaPlayService.ServiceStub binder =
                (RadioMediaPlayService.ServiceStub)mService.getBinder();
        if (binder == null)
            return;

        switch (v.getId())
        {
            // Requires the view to have been inflated with an Activity context, or this cast
            // throws.
            case R.id.iv_back_icon :
                ((Activity)mContext).finish();
                break;

            // Ignored while a search is running, so repeated taps send one search broadcast. The
            // animation starts here and stops on ACTION_SHAZAM_LOADING_GONE or close.
            case R.id.ll_shazam : {
                if(!mService.isShazamSearching()) {
                    mContext.sendBroadcast(new Intent().setAction("com.renmeren.common.ACTION_SHAZAM_SEARCH"));
                    setShazamSearch(true);
                }
            }
            break;

            // Needs the logged-in state and a network, or a toast explains what is missing. The
            // icon is not toggled here; it follows the ACTION_ROSE_RADIO_FAV_CHANGE broadcast.
            case R.id.iv_like : {
                if(RoseWareSharedProvider.isLoginState(mContext)) {
                    if (Utils.Companion.isNetworkState(mContext)){
                        binder.setFavorite();
                    }else{
                        Utils.Companion.showToast(mContext, R.string.network_state_error);
                    }
                }else{
                    Utils.Companion.showToast(mContext,R.string.rose_logout_function_not_support);
                }
            }
            break;

            case R.id.iv_reflash : {
                mService.setDataSource();
            }
            break;

            // Cancels the search in the service by broadcast and hides the animation together with
            // both Shazam buttons.
            case R.id.iv_shazam_close : {
                mContext.sendBroadcast(new Intent().setAction("com.renmeren.common.ACTION_SHAZAM_SEARCH_CANCEL"));
                setShazamSearch(false);
                mShazamClose.setVisibility(View.GONE);
                mTotalSearch.setVisibility(View.GONE);
            }
            break;

            // Builds the query as title, a space, then artist. CLEAR_TOP with SINGLE_TOP reuses an
            // existing search activity in its task instead of stacking another.
            case R.id.iv_total_search : {
                String result = mService.getShazamTitle()+" "+mService.getShazamArtist();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(new ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.ui.activity.SearchActivity"));
                intent.putExtra("Search_Query_Result",result);
                mContext.startActivity(intent);
            }
            break;

            case R.id.radio_ns_btn : {
                binder.next();
            }
            break;

            // While loading, a toast pairs the title with the buffering message instead of
            // toggling, and an empty title means nothing is selected. Otherwise progress shows
            // immediately, and a later play-start or buffer-stop broadcast clears it.
            case R.id.radio_play_btn : {
                if (mService.isLoading()) {
                    Utils.Companion.showToast(mContext, mService.getTitle() + " " + mContext.getString(R.string.radio_buffering_time));
                } else {
                    if (!mService.getTitle().equals("")) {
                        mPlayButton.showProgress(true);
                        mService.TogglePausePlayer();
                    } else {
                        Utils.Companion.showToast(mContext, R.string.radio_select_item);
                    }
                }
            }

            break;

            case R.id.radio_ps_btn : {
                binder.prev();
            }
            break;
        }
    }

    public interface onChangeListener
    {
        void onChange(RadioChannelData data);
    }
}
