package com.gardafen.members.sdk.views;

/**
 * Told when a slider field's selection changes: the index of the option the bar now points at,
 * and whether the user moved it (false when the value was set by code).
 */
public interface SeekBarProgressListener {
    void onProgressChanged(int optionIndex, boolean fromUser);
}
