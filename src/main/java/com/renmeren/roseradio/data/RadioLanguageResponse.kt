/*
 * Adds a nullable language list to the GroupResponseData base.
 */
package com.renmeren.roseradio.data

class RadioLanguageResponse : GroupResponseData() {

    var radioLanguages: ArrayList<RadioLanguageData>? = null
}
