/*
 * Describes an update broadcast as a kind (TYPE) and a detail (STATE); either may be absent.
 */
package com.renmeren.roseradio.eventbus;

public class UpdateEvent{

    public enum TYPE {
        REFRESH
        ,ROSE_RADIO
    }

    public enum STATE {
        NONE
        ,LOG_IN
        ,LOG_OUT
        ,SOUND_QUALITY
        ,MY_RADIO_UPDATE
        ,FAVORITE_UPDATE
    }

    private TYPE mType;
    private STATE mState;

    /**
     * mState stays null when only a type is given.
     */
    public UpdateEvent(TYPE type) {
        mType = type;
    }

    /**
     * mType stays null when only a state is given.
     */
    public UpdateEvent(STATE state) {
        mState = state;
    }

    public UpdateEvent(TYPE type, STATE state) {
        mType = type;
        mState = state;
    }

    public STATE getState() {
        return mState;
    }

    public TYPE getType() {
        return mType;
    }
}
