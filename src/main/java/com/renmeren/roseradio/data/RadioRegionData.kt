/*
 * Parcelable region entry with nullable id, name and sort. Its Parcel constructor mirrors
 * writeToParcel step by step, and CREATOR lets a channel's region list be rebuilt from a Parcel.
 */
package com.renmeren.roseradio.data

import android.os.Parcel
import android.os.Parcelable

class RadioRegionData() : Parcelable {
    var id: Int? = null
    var name: String? = null
    var sort: Int? = null

    /**
     * Reads in the same order writeToParcel writes; readValue keeps a null id or sort as null.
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

    companion object CREATOR : Parcelable.Creator<RadioRegionData> {
        override fun createFromParcel(parcel: Parcel): RadioRegionData {
            return RadioRegionData(parcel)
        }

        override fun newArray(size: Int): Array<RadioRegionData?> {
            return arrayOfNulls(size)
        }
    }
}
