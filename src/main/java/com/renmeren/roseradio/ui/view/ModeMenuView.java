/*
 * Inflates a vertical list of modes and reports the tapped position through the public listener
 * field. Callers fill it with setData, move the highlight with setFocusPosition and show or hide
 * it with setVisible. The adapter is built once in init and kept for the view's life, so
 * getAdapter returns the same adapter the list shows.
 */
package com.renmeren.roseradio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.data.ModeItem;
import com.renmeren.roseradio.ui.adapter.ModeMenuAdapter;
import com.renmeren.roseradio.ui.fragment.TabMainBaseFragment;

import java.util.ArrayList;

/**
 * Side menu listing the modes of the current tab; a tap on a mode is passed to the listener.
 */
public class ModeMenuView extends LinearLayout {
    public interface ModeMenuListener {
        void onSelectMenu(int position);
    }

    public ModeMenuListener listener;
    private ModeMenuAdapter mAdapter;

    public ModeMenuView(Context context) {
        super(context);
        init(context);
    }

    public ModeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_mode_menu, this, true);
        RecyclerView rv = findViewById(R.id.rv_mode_list);
        rv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The listener field is read on each tap, not captured here, so it may be set or replaced
        // after the view is built; while it is null, taps are dropped.
        mAdapter = new ModeMenuAdapter(context, position -> {
            if (listener != null) listener.onSelectMenu(position);
        });
        rv.setAdapter(mAdapter);
    }

    public ModeMenuAdapter getAdapter() {
        return mAdapter;
    }

    /** Shows the modes of the given tab, the one at position being the current one. */
    public void setData(ArrayList<ModeItem> arr, int position, TabMainBaseFragment fragment) {
        // Delegates to the two-argument form with the same list and position.
        setData(arr, position);
    }

    public void setData(ArrayList<ModeItem> arr, int position) {
        mAdapter.setData(arr, position);
    }

    public void setFocusPosition(int position) {
        mAdapter.setFocusPosition(position);
        // The whole list is rebound so that both the previously focused row and the new one
        // redraw.
        mAdapter.notifyDataSetChanged();
    }

    public void setVisible(int visibility) {
        setVisibility(visibility);
    }
}
