package com.renmeren.roseradio.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose fling can be turned off, so a list moves only as far as it is dragged.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private boolean mFlingScrollMove = true;

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingScrollMove(boolean flingScrollMove) {
        mFlingScrollMove = flingScrollMove;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return mFlingScrollMove && super.fling(velocityX, velocityY);
    }
}
