/*
 * Hosts the playback control view for the radio screen and closes its activity when playback
 * switches to another source. A broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, so the two calls stay paired over the fragment's life. The receiver reads a
 * CurrentStateItem from the play-type change broadcast. onResume asks the control view to refresh
 * once init has found it.
 */
package com.renmeren.roseradio.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.renmeren.remotecontrol.CurrentStateItem;
import com.renmeren.remotecontrol.define.ControlConst;
import com.renmeren.roseradio.R;
import com.renmeren.roseradio.common.BaseFragment;
import com.renmeren.roseradio.ui.view.ControlPlayView;

public class CurrentPlayFragment extends BaseFragment {

    private String TAG = CurrentPlayFragment.class.getSimpleName();
    private ControlPlayView mControlPlayView;

    @Override
    protected int getInflateResourceId() {
        return R.layout.fragment_current_player;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onResume, so the receiver stays active while the fragment
        // is paused.
        registerIntent();
    }

    @Override
    protected void init() {
        mControlPlayView = (ControlPlayView)mView.findViewById(R.id.cus_control);
    }

    @Override
    public void onChangeFragment() {

    }

    /**
     * Listens only for the play-type change action that the receiver below handles.
     */
    public void registerIntent()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE");
        mContext.registerReceiver(mIntentReceiver, filter);
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE":
                    if (intent.getExtras() != null) {
                        CurrentStateItem aItem = intent.getExtras().getParcelable("currentState");
                        // The activity finishes only when a state item is present and its play
                        // type is neither NONE nor ROSE_RADIO. A NONE or ROSE_RADIO type, missing
                        // extras or a missing item all keep the screen open.
                        if (aItem != null && !aItem.getPlayType().equals(ControlConst.PLAY_TYPE.NONE.toString())
                                && !aItem.getPlayType().equals(ControlConst.PLAY_TYPE.ROSE_RADIO.toString())) {
                            getActivity().finish();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver no longer fires once the
        // fragment is destroyed.
        mContext.unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();

        // The view is null until init runs, so in that case the refresh is skipped.
        if(mControlPlayView != null)
            mControlPlayView.notifyUpdate();
    }
}
