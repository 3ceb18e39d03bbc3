// Stand-in for the device's shared remote-control library (not served by any registry): the audio
// item that the audio playback service reports to its callbacks, with only the members the app
// calls (and the setters its stand-in service uses).
package com.renmeren.remotecontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class RoseAudioItem implements Parcelable {
    private int nSeq;
    private String state;
    private int uiState;
    private String stream_title;

    public RoseAudioItem() {
    }

    protected RoseAudioItem(Parcel in) {
        nSeq = in.readInt();
        state = in.readString();
        uiState = in.readInt();
        stream_title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nSeq);
        dest.writeString(state);
        dest.writeInt(uiState);
        dest.writeString(stream_title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoseAudioItem> CREATOR = new Creator<RoseAudioItem>() {
        @Override
        public RoseAudioItem createFromParcel(Parcel in) {
            return new RoseAudioItem(in);
        }

        @Override
        public RoseAudioItem[] newArray(int size) {
            return new RoseAudioItem[size];
        }
    };

    public int getnSeq() { return nSeq; }
    public void setnSeq(int nSeq) { this.nSeq = nSeq; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public int getUiState() { return uiState; }
    public void setUiState(int uiState) { this.uiState = uiState; }
    public String getStream_title() { return stream_title; }
    public void setStream_title(String stream_title) { this.stream_title = stream_title; }
}
