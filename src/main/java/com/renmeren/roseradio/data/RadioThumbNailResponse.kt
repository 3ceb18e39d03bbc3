/*
 * Adds one nullable RadioThumbData, named file, to RoseResponseState.
 */
package com.renmeren.roseradio.data

class RadioThumbNailResponse : RoseResponseState() {

    var file: RadioThumbData? = null
}
