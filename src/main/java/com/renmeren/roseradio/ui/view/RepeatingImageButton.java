package com.renmeren.roseradio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the player's previous and next controls.
 */
public class RepeatingImageButton extends ImageButton {
    public RepeatingImageButton(Context context) {
        super(context);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
