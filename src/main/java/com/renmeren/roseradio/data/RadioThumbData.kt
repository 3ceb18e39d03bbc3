package com.renmeren.roseradio.data

/**
 * An uploaded image; its id is the fileId a channel is saved with.
 */
class RadioThumbData {
    var id: Int? = null
}
