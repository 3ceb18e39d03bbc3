// Stand-in for the device's shared remote-control library (not served by any registry): the play
// state that the audio playback service keeps and hands out, with only the members the app calls.
// Parcelable for the binder; Gson reads it from JSON by its field names.
package com.renmeren.remotecontrol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CurrentStateItem implements Parcelable {
    private String playType;
    private String titleName;
    private String artistName;
    private String trackInfo;
    private boolean isPlaying;
    private boolean isFavorite;
    private boolean isServer;
    private int ui_state;
    private ArrayList<String> thumbnail = new ArrayList<>();
    private ArrayList<String> tempArr;

    public CurrentStateItem() {
    }

    protected CurrentStateItem(Parcel in) {
        playType = in.readString();
        titleName = in.readString();
        artistName = in.readString();
        trackInfo = in.readString();
        isPlaying = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        isServer = in.readByte() != 0;
        ui_state = in.readInt();
        thumbnail = in.createStringArrayList();
        tempArr = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playType);
        dest.writeString(titleName);
        dest.writeString(artistName);
        dest.writeString(trackInfo);
        dest.writeByte((byte) (isPlaying ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isServer ? 1 : 0));
        dest.writeInt(ui_state);
        dest.writeStringList(thumbnail);
        dest.writeStringList(tempArr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CurrentStateItem> CREATOR = new Creator<CurrentStateItem>() {
        @Override
        public CurrentStateItem createFromParcel(Parcel in) {
            return new CurrentStateItem(in);
        }

        @Override
        public CurrentStateItem[] newArray(int size) {
            return new CurrentStateItem[size];
        }
    };

    public String getPlayType() { return playType; }
    public void setPlayType(String playType) { this.playType = playType; }
    public String getTitleName() { return titleName; }
    public void setTitleName(String titleName) { this.titleName = titleName; }
    public String getArtistName() { return artistName; }
    public void setArtistName(String artistName) { this.artistName = artistName; }
    public String getTrackInfo() { return trackInfo; }
    public void setTrackInfo(String trackInfo) { this.trackInfo = trackInfo; }
    public boolean isPlaying() { return isPlaying; }
    public void setPlaying(boolean playing) { isPlaying = playing; }
    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }
    public boolean isServer() { return isServer; }
    public int getUi_state() { return ui_state; }
    public void setUi_state(int ui_state) { this.ui_state = ui_state; }
    public ArrayList<String> getThumbnail() { return thumbnail; }
    public void setThumbnail(ArrayList<String> thumbnail) { this.thumbnail = thumbnail; }
    public ArrayList<String> getTempArr() { return tempArr; }
    public void setTempArr(ArrayList<String> tempArr) { this.tempArr = tempArr; }
}
