/*
 * Parcelable genre entry with nullable id, name and sort. The Parcel constructor reads the fields
 * in the order writeToParcel writes them, and CREATOR lets channel data rebuild lists of genres.
 */
package com.renmeren.roseradio.data

import android.os.Parcel
import android.os.Parcelable

class RadioGenreData() : Parcelable {

    var id: Int? = null
    var name: String? = null
    var sort: Int? = null

    /**
     * Keep this order in step with writeToParcel; readValue returns null wherever a null was
     * written.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        sort = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(sort)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RadioGenreData> {
        override fun createFromParcel(parcel: Parcel): RadioGenreData {
            return RadioGenreData(parcel)
        }

        override fun newArray(size: Int): Array<RadioGenreData?> {
            return arrayOfNulls(size)
        }
    }
}
