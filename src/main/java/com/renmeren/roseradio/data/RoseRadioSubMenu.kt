/*
 * Holds one node of a radio menu tree: nested submenus plus the channels, languages or regions it
 * lists, a display name and a count. It works out which kind of menu it is from the playlist type
 * and the stored menu type.
 */
package com.renmeren.roseradio.data

import java.util.ArrayList

class RoseRadioSubMenu {
    enum class MENU_TYPE {
        NONE, RECEOMMAND, RECENT, FAVORITE, GENRE_INFO, COUNTRY, LANGUAGE, COUNTRY_KEYWORD, CHANNEL_INFO
    }

    var submenu: ArrayList<RoseRadioSubMenu>? = null
    var channels: ArrayList<RadioChannelData>? = null
    var languages: ArrayList<RadioLanguageData>? = null
    var countrys: ArrayList<RadioRegionData>? = null
    var playlistType: String? = null

    var menu_type: MENU_TYPE? = MENU_TYPE.NONE

    var totalcount: String? = null
    var nm: String? = null
    var visibleHeader = 0

    constructor() {}
    constructor(pMenu_type: MENU_TYPE) {
        menu_type = pMenu_type
    }

    constructor(pMenu_type: MENU_TYPE, pNm: String?) {
        menu_type = pMenu_type
        nm = pNm
    }

    // Without a playlist type the menu has no type; otherwise an unset menu type falls back to NONE
    fun getType(): MENU_TYPE {
        val type = MENU_TYPE.NONE
        if (playlistType == null) {
            return MENU_TYPE.NONE
        }
        val menuType = menu_type
        if (menuType != null && menuType != MENU_TYPE.NONE) {
            return menuType
        }
        // This line is reached only when menu_type is null or NONE; since type is always NONE, a
        // null menu_type is stored back as NONE.
        menu_type = type
        return type
    }

    /**
     * This clears menu_type, so any menu type chosen earlier must be set again after this call, or
     * getType returns NONE.
     */
    fun setType(type: String?) {
        playlistType = type
        menu_type = MENU_TYPE.NONE
    }

}
