/*
 * Two sound kinds: EFFECT and BACKGROUND.
 */
package com.galreto.soundlib;

public enum SoundType {EFFECT, BACKGROUND}
