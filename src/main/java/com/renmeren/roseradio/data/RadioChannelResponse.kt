package com.renmeren.roseradio.data

/**
 * radioChannels stays null when the response has no channel list.
 */
class RadioChannelResponse : GroupResponseData() {

    /**
     * Only a getter is exposed, so callers can read the channels but not replace the list.
     */
    private var radioChannels: ArrayList<RadioChannelData>? = null

    fun getRadioChannels() : ArrayList<RadioChannelData>? {
        return radioChannels
    }
}
