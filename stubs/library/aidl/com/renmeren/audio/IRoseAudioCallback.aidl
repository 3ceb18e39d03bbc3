// Stand-in for the callback interface of the device's audio playback service (called members only).
package com.renmeren.audio;

import com.renmeren.remotecontrol.RoseAudioItem;

interface IRoseAudioCallback {
    void onStateChanged(String media, in RoseAudioItem audio, boolean isPlaying);
    void onLoading(String media);
    void onBuffering(String media, in RoseAudioItem audio);
    void onCompletion(String media, in RoseAudioItem audio);
    void onCompletionGapless(String media, in RoseAudioItem audio);
    void onError(String media, in RoseAudioItem audio);
    void onOpenningError(String media, in RoseAudioItem audio);
    void valueChanged(String media, in RoseAudioItem audio);
    void onPlayStart(String media, in RoseAudioItem audio);
}
