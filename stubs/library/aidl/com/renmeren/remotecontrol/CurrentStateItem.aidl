// Stand-in for the device library's parcelable declaration of CurrentStateItem.
package com.renmeren.remotecontrol;
parcelable CurrentStateItem;
