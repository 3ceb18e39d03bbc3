package com.renmeren.roseradio.data

/**
 * A paged list response; last is true on the final page.
 */
open class GroupResponseData : RoseResponseState() {
    var last: Boolean = false
}
