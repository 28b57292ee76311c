package com.galreto.soundlib;

/**
 * Where AssetsManager reads sounds from; ChannelsJNI.Init maps ids 1, 2 and 3 to these.
 */
public enum StoreType {ASSETS, OBB_ZIP, OBB_NATIVE}
