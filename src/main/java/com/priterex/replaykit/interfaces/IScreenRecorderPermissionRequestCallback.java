/*
 * Lets the code that asked for screen-capture consent go on to record with the granted data, or
 * fail with a text reason.
 */
package com.priterex.replaykit.interfaces;

import android.content.Intent;

/**
 * Outcome of the system's screen-capture consent; a grant carries the result intent that the
 * media projection is created from.
 */
public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent resultData);

    void onScreenRecordingPermissionDenied(String reason);
}
