/*
 * Six player states: EMPTY, INIT, PLAY, PAUSE, STOP and ERROR.
 */
package com.galreto.soundlib;

public enum FbnPlayerState {EMPTY, INIT, PLAY, PAUSE, STOP, ERROR}
