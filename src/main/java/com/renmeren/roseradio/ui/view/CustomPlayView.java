/*
 * Inflates the play-button layout into itself and keeps its loading ProgressBar for showProgress.
 * A click on it, by default, sends the ACTION_ROSE_KEY_CODE broadcast with the integer extra Value
 * set to KEYCODE_F4.
 */
package com.renmeren.roseradio.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renmeren.roseradio.R;

public class CustomPlayView extends RelativeLayout {
    private Context mContext;
    private ProgressBar mPbLoading;
    private View mView;

    public CustomPlayView(Context context) {
        super(context);
        init(context);
    }

    public CustomPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mView = LayoutInflater.from(context).inflate(R.layout.cus_play_btn, this, true);
        mPbLoading = (ProgressBar) mView.findViewById(R.id.pb_play_loading);
        // A View holds only one click listener, so any later setOnClickListener call replaces this
        // one.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.renmeren.common.ACTION_ROSE_KEY_CODE");
                intent.putExtra("Value", KeyEvent.KEYCODE_F4);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * GONE frees the bar's layout space, unlike INVISIBLE; the button's selected state is left to
     * the caller.
     */
    public void showProgress(boolean flag){
        if(flag) mPbLoading.setVisibility(View.VISIBLE);
        else mPbLoading.setVisibility(View.GONE);

    }
}
