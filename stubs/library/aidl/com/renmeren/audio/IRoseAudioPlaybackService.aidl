// Stand-in for the interface of the device's audio playback service (called members only).
package com.renmeren.audio;

import com.renmeren.audio.IRoseAudioCallback;
import com.renmeren.remotecontrol.CurrentStateItem;

interface IRoseAudioPlaybackService {
    void registerCallback(IRoseAudioCallback callback);
    void removeCallback(String media);
    void setMedia(String media);
    String currentAudioPlay();
    void setDataSource(String media, String path, int position);
    void stop(String media);
    boolean isPlaying(String media);
    CurrentStateItem getMediaState();
    void setMediaState(String media, in CurrentStateItem item);
    String getAudioTrackInfo(String media);
}
