/*
 * Adds a channel list to GroupResponseData; its setter is private, so only this class can reassign
 * it.
 */
package com.renmeren.roseradio.data

class RadioChannelResponse : GroupResponseData() {

    var radioChannels: ArrayList<RadioChannelData>? = null
        private set
}
