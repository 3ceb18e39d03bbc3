/*
 * Adds one nullable MyRadioChannelData to the state inherited from RoseResponseState.
 */
package com.renmeren.roseradio.data

class MyRadioChannelResponse : RoseResponseState() {
    var radioChannel: MyRadioChannelData? = null
}
