package com.renmeren.roseradio.common;

/**
 * Held by ControlPlayView; it declares no members that the app calls.
 */
public class ClickTimeCheckManager {
}
