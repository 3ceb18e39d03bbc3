package com.renmeren.roseradio.common;

/**
 * One row of a select dialog.
 */
public class SelectPopupItem {
    private final String mTitle;

    public SelectPopupItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
