/*
 * Inflates the menu row and routes its clicks: refresh goes to the top-menu listener's onReset,
 * and add, delete, edit, confirm and cancel go to the my-radio listener. The list/grid toggle gets
 * its click listener from the caller through setViewTypeListener. mViewType only stores the chosen
 * type and sets the toggle's label; changing the layout is up to whoever listens. Whether the
 * modify buttons come back after setModify(false) depends on mIsMyChannel, so
 * setMyChannelModifyVisible must be called before setModify.
 */
package com.renmeren.roseradio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeren.roseradio.R;
import com.renmeren.roseradio.ui.adapter.RadioChannelAdapter;

/**
 * Menu row above a list: refresh, the list/grid toggle and, on the my-radio tab, add, delete and
 * edit, which switch to confirm and cancel while rows are being marked.
 */
public class TopMenuView extends LinearLayout implements View.OnClickListener {
    public interface onTopMenuListener {
        void onShow(boolean isShow, int length);

        void onKeyboardFocus(boolean isFocus);

        void onReset();
    }

    public interface onPlayListener {
        void onPlay(int shuffle);
    }

    public interface onMyRadioMenuListener {
        void onAdd();

        void onDelete();

        void onEdit();

        void onConfirm();

        void onCancel();
    }

    private View mRefresh;
    private TextView mViewTypeButton;
    private View mLlModifyMenu;
    private View mLlModifyConfirm;
    /**
     * True only after setMyChannelModifyVisible(View.VISIBLE); INVISIBLE and GONE both clear it.
     */
    private boolean mIsMyChannel = false;
    private RadioChannelAdapter.VIEW_TYPE mViewType = RadioChannelAdapter.VIEW_TYPE.NORMAL;

    private onTopMenuListener mListener;
    private onPlayListener mPlayListener;
    private onMyRadioMenuListener mMyRadioListener;

    public TopMenuView(Context context) {
        super(context);
        init(context);
    }

    public TopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_top_menu, this, true);
        // The view-type button gets no listener here; setViewTypeListener supplies it.
        mRefresh = findViewById(R.id.iv_top_refresh);
        mViewTypeButton = findViewById(R.id.iv_top_view_type);
        mLlModifyMenu = findViewById(R.id.ll_top_modify);
        mLlModifyConfirm = findViewById(R.id.ll_top_confirm);
        mRefresh.setOnClickListener(this);
        findViewById(R.id.tv_top_add).setOnClickListener(this);
        findViewById(R.id.tv_top_delete).setOnClickListener(this);
        findViewById(R.id.tv_top_edit).setOnClickListener(this);
        findViewById(R.id.tv_top_confirm).setOnClickListener(this);
        findViewById(R.id.tv_top_cancel).setOnClickListener(this);
    }

    public void setListener(onTopMenuListener listener) {
        mListener = listener;
    }

    public void setPlayListener(onPlayListener listener) {
        mPlayListener = listener;
    }

    public void setMyRadioListener(onMyRadioMenuListener listener) {
        mMyRadioListener = listener;
    }

    /** The list/grid toggle's listener. */
    public void setViewTypeListener(View.OnClickListener listener) {
        mViewTypeButton.setOnClickListener(listener);
    }

    public void setViewTypeVisible(int visibility) {
        mViewTypeButton.setVisibility(visibility);
    }

    public RadioChannelAdapter.VIEW_TYPE getViewType() {
        return mViewType;
    }

    public void setViewType(RadioChannelAdapter.VIEW_TYPE viewType) {
        mViewType = viewType;
        // The label follows the stored type: GRID shows the grid string, and NORMAL or any other
        // value shows the list string.
        mViewTypeButton.setText(viewType == RadioChannelAdapter.VIEW_TYPE.GRID ? R.string.top_menu_grid : R.string.top_menu_list);
    }

    public void setRefresh(int visibility) {
        mRefresh.setVisibility(visibility);
    }

    /** Hides the refresh button while keeping its place. */
    public void onInVisibleReset() {
        mRefresh.setVisibility(View.INVISIBLE);
    }

    public void setMyChannelModifyVisible(int visibility) {
        mIsMyChannel = visibility == View.VISIBLE;
        mLlModifyMenu.setVisibility(visibility);
    }

    /** While modifying, confirm and cancel replace add, delete and edit. */
    public void setModify(boolean isModify) {
        // Example: on the my-radio tab, setModify(true) shows confirm and cancel and hides the
        // menu, and setModify(false) brings the menu back. On other tabs both groups are gone
        // while modify is off.
        mLlModifyConfirm.setVisibility(isModify ? View.VISIBLE : View.GONE);
        mLlModifyMenu.setVisibility(!isModify && mIsMyChannel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Refresh is handled before the null check below, so it still works on screens that set no
        // my-radio listener.
        if (id == R.id.iv_top_refresh) {
            if (mListener != null) mListener.onReset();
            return;
        }
        // Without a my-radio listener, the five modify buttons do nothing.
        if (mMyRadioListener == null) return;
        if (id == R.id.tv_top_add) mMyRadioListener.onAdd();
        else if (id == R.id.tv_top_delete) mMyRadioListener.onDelete();
        else if (id == R.id.tv_top_edit) mMyRadioListener.onEdit();
        else if (id == R.id.tv_top_confirm) mMyRadioListener.onConfirm();
        else if (id == R.id.tv_top_cancel) mMyRadioListener.onCancel();
    }
}
