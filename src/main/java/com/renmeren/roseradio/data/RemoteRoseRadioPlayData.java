/*
 * Pairs a list of radio channels with the index of the current channel, holding the caller's list
 * by reference rather than copying it.
 */
package com.renmeren.roseradio.data;

import java.util.ArrayList;

public class RemoteRoseRadioPlayData{

    ArrayList<RadioChannelData> data;
    int currentPosition;

    public RemoteRoseRadioPlayData(ArrayList<RadioChannelData> mData, int currentPosition) {
        this.data = mData;
        this.currentPosition = currentPosition;
    }

    /**
     * currentPosition keeps its int default of 0 here.
     */
    public RemoteRoseRadioPlayData(ArrayList<RadioChannelData> mData) {
        this.data = mData;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public ArrayList<RadioChannelData> getData() {
        return data;
    }
}
