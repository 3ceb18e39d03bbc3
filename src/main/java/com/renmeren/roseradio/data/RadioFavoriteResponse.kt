/*
 * Adds one nullable RadioChannelData to RoseResponseState's state.
 */
package com.renmeren.roseradio.data

class RadioFavoriteResponse : RoseResponseState() {

    var radioChannel : RadioChannelData? = null
}
