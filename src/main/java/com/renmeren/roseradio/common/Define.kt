/*
 * Holds the shared constants: broadcast action strings, short key names for passing values, popup
 * result codes, music queue origin codes, a logging switch, and RX command values. Most action
 * strings share the com.renmeren.common prefix. Code that sends and code that receives match each
 * other only by these exact string values, not by the constant names.
 */
package com.renmeren.roseradio.common

object Define {
    const val ACTION_FOCUS_KEYBOARD = "com.renmeren.common.ACTION_FOCUS_KEYBOARD"

    /**
     * Short key names kept apart from the action strings. Code on both sides must use the same
     * constant for a value to be found.
     */
    const val VALUE = "Value"
    const val VALUE2 = "Value2"
    const val TYPE = "Type"
    const val BR_KEY = "BR_KEY"
    const val BR_VALUE = "BR_VALUE"

    /**
     * Start and stop are separate actions, so a receiver that should react to both must register
     * for each one.
     */
    const val ACTION_GET_ROSE_RADIO_PLAY_START = "com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_START"
    const val ACTION_GET_ROSE_RADIO_PLAY_STOP = "com.renmeren.common.ACTION_GET_ROSE_RADIO_PLAY_STOP"

    const val ACTION_ROSE_KEY_CODE = "com.renmeren.common.ACTION_ROSE_KEY_CODE"
    const val ACTION_HOME_COMMAND_EVENT = "com.renmeren.common.ACTION_HOME_COMMAND_EVENT"

    const val ACTION_ROSE_RADIO_PLAY = "com.renmeren.common.ACTION_ROSE_RADIO_PLAY"
    /**
     * Both the name and the string value use the spelling RADID. A receiver must use this exact
     * string or it will never match.
     */
    const val ACTION_ROSE_RADID_BUFFER_START = "com.renmeren.common.ACTION_ROSE_RADID_BUFFER_START"
    const val ACTION_ROSE_RADIO_BUFFER_STOP = "com.renmeren.common.ACTION_ROSE_RADIO_BUFFER_STOP"
    const val ACTION_ROSE_RADIO_FAV_CHANGE = "com.renmeren.common.ACTION_ROSE_RADIO_FAV_CHANGE"
    const val ACTION_ROSE_RADIO_IMAGE_URL = "com.renmeren.common.ACTION_ROSE_RADIO_IMAGE_URL"
    const val ACTION_ROSE_RADIO_NOTI_UPDATE = "com.renmeren.common.ACTION_ROSE_RADIO_NOTI_UPDATE"
    const val ACTION_ROSE_RADIO_REFRESH = "com.renmeren.common.ACTION_ROSE_RADIO_REFRESH"

    /**
     * The name ends in RESULT but the string value ends in ACTION_NOTI_SHAZAM. Matching goes by
     * the string alone.
     */
    const val ACTION_NOTI_SHAZAM_RESULT = "com.renmeren.common.ACTION_NOTI_SHAZAM"
    const val ACTION_SHAZAM_NOTI_UPDATE = "com.renmeren.common.ACTION_SHAZAM_NOTI_UPDATE"
    const val ACTION_ROSE_GO_TO_TOTAL_PLAYER = "com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_PLAYER"
    const val ACTION_SHAZAM_SEARCH_CANCEL = "com.renmeren.common.ACTION_SHAZAM_SEARCH_CANCEL"
    const val ACTION_SHAZAM_SEARCH_CLOSE = "com.renmeren.common.ACTION_SHAZAM_SEARCH_CLOSE"
    const val ACTION_SHAZAM_SEARCH_SEND = "com.renmeren.common.ACTION_SHAZAM_SEARCH_SEND"

    const val ACTION_SHAZAM_SEARCH = "com.renmeren.common.ACTION_SHAZAM_SEARCH"
    const val ACTION_BLUETOOTH_DISCONNECT = "com.renmeren.common.ACTION_BLUETOOTH_DISCONNECT"
    const val ACTION_ROSE_RADIO_AUTO_PLAY = "com.renmeren.common.ACTION_ROSE_RADIO_AUTO_PLAY"
    const val ACTION_ROSE_SERVICE = "com.renmeren.common.ACTION_ROSE_SERVICE"
    const val ACTION_ROSE_PLAY_TYPE_CHANGE = "com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE"

    const val ACTION_RENMEREN_RADIO_LOG = "com.renmeren.common.ACTION_RENMEREN_RADIO_LOG"
    const val ACTION_SHAZAM_LOADING_GONE = "com.renmeren.common.ACTION_SHAZAM_LOADING_GONE"

    const val ROSE_SEARCH_RESULT = "com.renmeren.common.ROSE_SEARCH_RESULT"

    const val ACTION_RADIO_CHARSET_SET = "com.renmeren.common.ACTION_RADIO_CHARSET_SET"
    const val RADIO_SERVICE_RESTART = "com.renmeren.common.RADIO_SERVICE_RESTART"
    const val ACTION_ROSE_RADIO_GET_PATH = "com.renmeren.common.ACTION_ROSE_RADIO_GET_PATH"
    /**
     * This action does not follow the com.renmeren.common prefix used by the others.
     */
    const val ACTION_SHOW_TOAST_NOTI = "com.renmeren.show.toast.noti"

    /**
     * Three distinct result codes. A handler comparing against them should use these constants
     * rather than the raw 0, 1 and 2.
     */
    const val POPUP_CANCEL = 0
    const val POPUP_ACCEPT = 1
    const val POPUP_BACKUP = 2

    /**
     * Three consecutive codes, 17 to 19, one for each way of adding to the queue.
     */
    const val MUSIC_QUEUE_FROM_DIRECT_ADD = 17
    const val MUSIC_QUEUE_FROM_CLEAN_ADD = 18
    const val MUSIC_QUEUE_FROM_NEXT_ADD = 19

    /**
     * A compile-time constant, so every check against it resolves the same way throughout the
     * program.
     */
    const val onlyLog = false

    /** RX COMMAND  */
    const val RX_HEADER0 = 0xAA

    /**
     * These RX values are Int constants. A Kotlin Byte holding 0xAA reads as -86, so a received
     * byte must be widened with "and 0xFF" before it can equal RX_HEADER0.
     */
    const val RX_HEADER1 = 0x20

    const val RX_MUTE_STATUS = 0xA1

    const val RX_MUTE_OFF = 0x00

    const val RX_MUTE_ON = 0x00



}
