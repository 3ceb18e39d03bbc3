package com.renmeren.roseradio.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: mContext is set on attach, before onCreate; the layout of
 * getInflateResourceId() becomes mView, and init() runs once it exists. Also holds the paging
 * state that the list screens share.
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    protected View mView;

    protected int mPageNo = 0;
    protected boolean mIsLast = false;
    protected boolean mNetworkRequesting = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getInflateResourceId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        init();
    }

    /** Starts paging again from the first page. */
    protected void initValue() {
        mPageNo = 0;
        mIsLast = false;
        mNetworkRequesting = false;
    }

    protected abstract int getInflateResourceId();

    protected abstract void init();

    /** Called when the tab bar switches to this fragment. */
    public abstract void onChangeFragment();
}
