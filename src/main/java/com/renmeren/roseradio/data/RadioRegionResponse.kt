/*
 * Adds a nullable region list to the GroupResponseData base.
 */
package com.renmeren.roseradio.data

class RadioRegionResponse : GroupResponseData() {

    var radioRegions: ArrayList<RadioRegionData>? = null

}
