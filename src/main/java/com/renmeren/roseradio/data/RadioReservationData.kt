/*
 * Pairs a RadioChannelData with day values, startTime and stopTime, a time string and the enable
 * and stopEnable flags, and makes the whole set Parcelable. The channel is nested as its own
 * Parcelable, and the Parcel constructor mirrors writeToParcel field by field.
 */
package com.renmeren.roseradio.data

import android.os.Parcel
import android.os.Parcelable

class RadioReservationData() : Parcelable {

    var enable: Boolean = true
    var radioChannel : RadioChannelData? = null
    var day: ArrayList<Int>? = null
    var startTime: Long? = null
    var stopTime: Long? = null
    var time: String? = null
    var stopEnable: Boolean? = null

    /**
     * Reads must follow writeToParcel's order exactly; enable comes last because it is written
     * last, overwriting its default of true.
     */
    constructor(parcel: Parcel) : this() {
        radioChannel = parcel.readParcelable(RadioChannelData::class.java.classLoader)
        // A null day list comes back as null.
        day = parcel.readSerializable() as? ArrayList<Int>
        startTime = parcel.readValue(Long::class.java.classLoader) as? Long
        stopTime = parcel.readValue(Long::class.java.classLoader) as? Long
        time = parcel.readString()
        stopEnable = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // Any nonzero byte means true, though only 1 or 0 is ever written.
        enable = parcel.readByte() != 0.toByte()
    }

    /**
     * writeParcelable also records the channel's class name, so readParcelable can find its
     * CREATOR. enable is non-null, so it is stored as a single byte rather than a tagged value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(radioChannel, flags)
        // ArrayList is Serializable, so the day list is written as a serialized object.
        parcel.writeSerializable(day)
        parcel.writeValue(startTime)
        parcel.writeValue(stopTime)
        parcel.writeString(time)
        parcel.writeValue(stopEnable)
        parcel.writeByte(if (enable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RadioReservationData> {
        override fun createFromParcel(parcel: Parcel): RadioReservationData {
            return RadioReservationData(parcel)
        }

        override fun newArray(size: Int): Array<RadioReservationData?> {
            return arrayOfNulls(size)
        }
    }
}
