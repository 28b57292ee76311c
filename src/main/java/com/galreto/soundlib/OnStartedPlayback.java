/*
 * Callback interface whose one method receives channel, duration, player type and offset.
 */
package com.galreto.soundlib;

public interface OnStartedPlayback {
	void onStarted(int Channel, int duration, int TypePlayer, long offSet);
}
