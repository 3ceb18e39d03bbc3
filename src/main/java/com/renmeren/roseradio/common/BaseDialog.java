package com.renmeren.roseradio.common;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs, shown with the given theme.
 */
public class BaseDialog extends Dialog {
    protected Context mContext;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }
}
