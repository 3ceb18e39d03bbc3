// Stand-in for the device library's parcelable declaration of RoseAudioItem.
package com.renmeren.remotecontrol;
parcelable RoseAudioItem;
