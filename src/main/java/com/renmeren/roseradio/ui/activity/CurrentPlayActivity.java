/*
 * Shows the now-playing screen by placing a CurrentPlayFragment in the container, with overlay
 * buttons for back, home, VU meter and equalizer. The back button hides itself three seconds after
 * it appears, and tapping the panel toggles it and restarts that timer. On start and on each new
 * intent, the screen asks the VU meter provider for the current mode and opens the VU meter screen
 * when that mode is above zero. A new intent also rebuilds the fragment. Home requests and most
 * key releases are passed on as broadcasts for other components to handle.
 */
package com.renmeren.roseradio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.common.BaseActivity;
import com.renmeren.roseradio.common.VuMeterProvider;
import com.renmeren.roseradio.ui.fragment.CurrentPlayFragment;
import com.renmeren.roseradio.utils.Utils;

public class CurrentPlayActivity extends BaseActivity {
    private ImageView mIvBack;
    /**
     * Handler and runnable together time the auto-hide of the back button.
     */
    private Handler mBackKeyHideHandler = new Handler();

    private Runnable backKeyHideRunable = new Runnable() {
        @Override
        public void run() {
            if(mIvBack.getVisibility() == View.VISIBLE) {
                mIvBack.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_player);

        init();
        mIvBack = findViewById(R.id.iv_back);
        // Cancelling first leaves at most one hide pending, so the three-second window always
        // starts from now.
        mBackKeyHideHandler.removeCallbacks(backKeyHideRunable);
        mBackKeyHideHandler.postDelayed(backKeyHideRunable, 3 * 1000);
        // The equalizer icon is shown or hidden once here, based on the check in Utils.
        if(Utils.Companion.isEqVisibleCheck()){
            ((ImageView) findViewById(R.id.iv_equalizer)).setVisibility(View.VISIBLE);
        }else{
            ((ImageView) findViewById(R.id.iv_equalizer)).setVisibility(View.GONE);
        }
        ((ImageView)findViewById(R.id.iv_home)).setOnClickListener(onClickBtn);
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(onClickBtn);
        ((ImageView) findViewById(R.id.iv_vu_meter)).setOnClickListener(onClickBtn);
        ((ImageView) findViewById(R.id.iv_equalizer)).setOnClickListener(onClickBtn);

        ((RelativeLayout) findViewById(R.id.rl_panel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A visible button is hidden at once; a hidden one is shown and gets a fresh 3000
                // ms hide timer.
                if(mIvBack.getVisibility() == View.VISIBLE) {
                    mIvBack.setVisibility(View.GONE);
                } else {
                    mIvBack.setVisibility(View.VISIBLE);
                    mBackKeyHideHandler.removeCallbacks(backKeyHideRunable);
                    mBackKeyHideHandler.postDelayed(backKeyHideRunable, 3 * 1000);
                }
            }
        });
    }

    private View.OnClickListener onClickBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                    break;
                case R.id.iv_vu_meter:
                    Utils.Companion.goVuMeter(mContext,false);
                    break;
                case R.id.iv_equalizer:
                    Utils.Companion.goEqualizer(mContext);
                    break;
                case R.id.iv_home:
                    // Home is not handled locally: a broadcast names the home command in its
                    // "BR_KEY" extra.
                    Intent intent = new Intent("com.renmeren.common.ACTION_ROSE_SERVICE");
                    intent.putExtra("BR_KEY", "com.renmeren.common.ACTION_HOME_COMMAND_EVENT");
                    mContext.sendBroadcast(intent);
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // The provider returns the mode as a string, for example "2", which parses to 2 > 0 and
        // opens the VU meter; "0" stays on this screen.
        if (Integer.valueOf(VuMeterProvider.getVuMeter(mContext)) > 0) {
            Utils.Companion.goVuMeter(mContext,false);
        }

        // After the VU check the fragment is replaced again, so each new intent gets a fresh
        // CurrentPlayFragment.
        super.onNewIntent(intent);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same check as in onNewIntent, run each time the activity becomes visible.
        if (Integer.valueOf(VuMeterProvider.getVuMeter(mContext)) > 0) {
            Utils.Companion.goVuMeter(mContext,false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback and dropping the handler stops the hide runnable from touching the
        // view after destroy.
        if(mBackKeyHideHandler != null){
            mBackKeyHideHandler.removeCallbacks(backKeyHideRunable);
            mBackKeyHideHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ImageView)findViewById(R.id.iv_equalizer)).setSelected(Utils.Companion.isEqualizerEnable());
    }

    @Override
    protected void init() {
        // Each call builds a new fragment instance rather than reusing one.
        replaceFragment(new CurrentPlayFragment());
    }

    private void replaceFragment(CurrentPlayFragment fragment){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragment 변경
        transaction.replace(R.id.fragment_container, fragment);
        // 저장
        transaction.commit();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // F10 and F11 are swallowed here; back uses the default handling and every
            // other key is rebroadcast with its code.
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
                break;
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyUp(keyCode, event);
            default:
                Intent intent = new Intent("com.renmeren.common.ACTION_ROSE_KEY_CODE");
                // The released key's code travels in the "Value" extra.
                intent.putExtra("Value", keyCode);
                mContext.sendBroadcast(intent);
                break;
        }

        // F10, F11 and the rebroadcast keys all return false here; only back goes through the
        // default handling.
        return false;
    }

}
