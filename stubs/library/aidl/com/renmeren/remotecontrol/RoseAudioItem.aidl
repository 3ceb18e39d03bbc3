package com.renmeren.remotecontrol;
parcelable RoseAudioItem;
