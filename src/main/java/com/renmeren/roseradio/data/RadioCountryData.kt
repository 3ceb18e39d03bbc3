/*
 * A country entry with a nullable id and name, both unset by default.
 */
package com.renmeren.roseradio.data

class RadioCountryData {
    var id: Int? = null
    var name: String? = null
}
