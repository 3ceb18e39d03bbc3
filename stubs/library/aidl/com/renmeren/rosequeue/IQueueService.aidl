// Stand-in for the interface of the device's queue service (called members only).
package com.renmeren.rosequeue;

interface IQueueService {
    String getCurrentTrackPlayer();
}
