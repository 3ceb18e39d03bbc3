/*
 * Mutable holder for one channel's id, title, url, fileId and region, language and genre lists;
 * every field is nullable.
 */
package com.renmeren.roseradio.data

class MyRadioChannelData {
    var id: Int? = null
    var title: String? = null
    var url: String? = null
    var fileId: Int? = null
    var regions : ArrayList<RadioRegionData>? = null
    var languages : ArrayList<RadioLanguageData>? = null
    var genres : ArrayList<RadioGenreData>? = null
}
