/*
 * Holds one radio channel as nullable fields plus genre, region and language lists, and makes it
 * Parcelable. writeToParcel and the Parcel constructor must visit the fields in the same order.
 * The nested lists are rebuilt through each element type's own CREATOR. toString gives a one-line
 * debug summary.
 */
package com.renmeren.roseradio.data

import android.os.Parcel
import android.os.Parcelable

class RadioChannelData() : Parcelable {
    var id: Int? = null
    var key: String? = null
    var title: String? = null
    var url: String? = null
    var retryUrl: String? = null
    var sort: Int? = null
    var status: String? = null
    var imageUrl: String? = null
    var bitrate: String? = null
    var codec: String? = null
    var fileId: Int? = null
    var popularPoint: Int? = null
    var favorite: Boolean? = null
    var memberChannel: Boolean? = null
    var online: Boolean? = null
    var genres : ArrayList<RadioGenreData>? = null
    var regions : ArrayList<RadioRegionData>? = null
    var languages : ArrayList<RadioLanguageData>? = null

    /**
     * Covers only the fields up to popularPoint; favorite, memberChannel, online and the three
     * lists are left out.
     */
    override fun toString(): String {
        return "id : ${id} / key : ${key} / title : ${title} / url : ${url} / retryUrl : ${retryUrl} / sort : ${sort} / status : ${status} /" +
                " imageUrl : ${imageUrl} / bitrate : ${bitrate} / codec : ${codec} / fileId : ${fileId} / popularPoint : ${popularPoint}"
    }

    /**
     * Each read must match the write at the same position in writeToParcel, or every later field
     * shifts. A written null comes back as null from readValue, and as? turns an unexpected type
     * into null instead of throwing.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        key = parcel.readString()
        title = parcel.readString()
        url = parcel.readString()
        retryUrl = parcel.readString()
        sort = parcel.readValue(Int::class.java.classLoader) as? Int
        status = parcel.readString()
        imageUrl = parcel.readString()
        bitrate = parcel.readString()
        codec = parcel.readString()
        fileId = parcel.readValue(Int::class.java.classLoader) as? Int
        popularPoint = parcel.readValue(Int::class.java.classLoader) as? Int
        favorite = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        memberChannel = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        online = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // The companion objects serve as the Parcelable.Creator for the elements; a list written
        // as null reads back as null.
        genres = parcel.createTypedArrayList(RadioGenreData)
        regions = parcel.createTypedArrayList(RadioRegionData)
        languages = parcel.createTypedArrayList(RadioLanguageData)
    }

    /**
     * writeValue tags each value with its type, so a null survives the round trip: popularPoint =
     * null is written as a null tag and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(key)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(retryUrl)
        parcel.writeValue(sort)
        parcel.writeString(status)
        parcel.writeString(imageUrl)
        parcel.writeString(bitrate)
        parcel.writeString(codec)
        parcel.writeValue(fileId)
        parcel.writeValue(popularPoint)
        parcel.writeValue(favorite)
        parcel.writeValue(memberChannel)
        parcel.writeValue(online)
        parcel.writeTypedList(genres)
        parcel.writeTypedList(regions)
        parcel.writeTypedList(languages)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to unparcel this class, so the companion must
     * keep that name.
     */
    companion object CREATOR : Parcelable.Creator<RadioChannelData> {
        override fun createFromParcel(parcel: Parcel): RadioChannelData {
            return RadioChannelData(parcel)
        }

        override fun newArray(size: Int): Array<RadioChannelData?> {
            return arrayOfNulls(size)
        }
    }
}
