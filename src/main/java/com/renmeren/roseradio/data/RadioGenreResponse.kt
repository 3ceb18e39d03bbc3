/*
 * Adds a nullable genre list to the GroupResponseData base.
 */
package com.renmeren.roseradio.data

class RadioGenreResponse : GroupResponseData() {
    var radioGenres: ArrayList<RadioGenreData>? = null
}
