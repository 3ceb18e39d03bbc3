/*
 * Base for tab fragments that carry an optional list of modes and the index of the current one. It
 * has no layout of its own and leaves init and the fragment-change hook empty for subclasses to
 * override.
 */
package com.renmeren.roseradio.ui.fragment;

import com.renmeren.roseradio.common.BaseFragment;
import com.renmeren.roseradio.data.ModeItem;

import java.util.ArrayList;

public abstract class TabMainBaseFragment extends BaseFragment {

    //Mode values if it has modes.
    protected ArrayList<ModeItem> mModeArr = new ArrayList<>();
    /**
     * Starts at the first mode. setCurrentPosition stores any value without checking it against
     * mModeArr.
     */
    protected int mCurrentPosition = 0;

    public void setCurrentPosition(int position){
        mCurrentPosition = position;
    }

    public int getCurrentPosition(){
        return mCurrentPosition;
    }

    /**
     * Returns the live list, so changes made by callers alter this fragment's modes.
     */
    public ArrayList<ModeItem> getModeArr(){
        return mModeArr;
    }

    @Override
    protected int getInflateResourceId() {
        // A resource id of 0 means this base supplies no layout.
        return 0;
    }

    @Override
    protected void init() {
    }

    @Override
    public void onChangeFragment() {
    }
}
