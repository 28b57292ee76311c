/*
 * Callback interface whose one method receives channel, player type and offset.
 */
package com.galreto.soundlib;

public interface OnStopedPlayback {
	void onStoped(int Channel, int TypePlayer, long offSet);
}
