/*
 * Callback handing over a TabMainBaseFragment after a mode change.
 */
package com.renmeren.roseradio.listener;

import com.renmeren.roseradio.ui.fragment.TabMainBaseFragment;

public interface OnChangeListener {
    void onModeChangeFg(TabMainBaseFragment frg);
}
