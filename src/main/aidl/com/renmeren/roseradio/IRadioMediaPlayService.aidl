package com.renmeren.roseradio;

import com.renmeren.roseradio.data.RadioReservationData;

interface IRadioMediaPlayService {
    void play();
    void pause_play();
    void stop();
    boolean isPlaying();
    void prev();
    void next();
    String currentPlayTitle();
    int currentPlayPosition();
    String getTrackInfo();
    void setFavorite();
    void getFavorite();
    void setReservation(in RadioReservationData data);
}
