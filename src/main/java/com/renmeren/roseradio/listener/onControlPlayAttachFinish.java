/*
 * Callback that hands over the RadioChannelData once attaching finishes.
 */
package com.renmeren.roseradio.listener;

import com.renmeren.roseradio.data.RadioChannelData;

public interface onControlPlayAttachFinish {
    void onFinish(RadioChannelData data);
}
