/*
 * Callback interface with a single no-argument method, OnComplete.
 */
package com.galreto.soundlib;

public interface fbnPlayerCallbacks {
    void OnComplete();
}
