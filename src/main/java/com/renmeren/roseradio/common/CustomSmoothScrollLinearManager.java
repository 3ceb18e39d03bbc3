/*
 * A LinearLayoutManager that adds nothing to its parent; the constructor passes the context,
 * orientation and reverse-layout flag straight through.
 */
package com.renmeren.roseradio.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear layout manager of the channel lists.
 */
public class CustomSmoothScrollLinearManager extends LinearLayoutManager {
    public CustomSmoothScrollLinearManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
