package com.renmeren.roseradio.common;

/**
 * Implementations are told when fast scrolling starts and stops.
 */
public interface OnFastScrollStateChangeListener {

    /**
     * Called when fast scrolling begins.
     */
    void onFastScrollStart();

    /**
     * Called when fast scrolling ends.
     */
    void onFastScrollStop();

}
