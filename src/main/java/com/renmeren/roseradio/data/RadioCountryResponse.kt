/*
 * Adds a nullable RadioCountryData list to GroupResponseData's state.
 */
package com.renmeren.roseradio.data

class RadioCountryResponse : GroupResponseData() {

    var radioCountries: ArrayList<RadioCountryData>? = null
}
