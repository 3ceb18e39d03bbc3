// Stand-in for the device's shared remote-control library (not served by any registry): the play
// types that the app names, with only the members that the app calls.
package com.renmeren.remotecontrol.define;

public class ControlConst {
    public enum PLAY_TYPE {
        NONE, ROSE_RADIO, MUSIC, TIDAL, QOBUZ, BUGS, BUGS_MV, VIDEO, RADIO, FM_TUNER, AIRPLAY, BT, DLNA,
        ROON, POD, YOUTUBE, SPOTIFY, APPLE_MUSIC, AMAZON_MUSIC, CONCERT_HALL, CONCERT_HALL_VIDEO, SYMPHONY;

        /** The play type named by the string, or NONE for null or an unknown name. */
        public static PLAY_TYPE compare(String name) {
            for (PLAY_TYPE type : values()) {
                if (type.name().equals(name)) return type;
            }
            return NONE;
        }
    }
}
