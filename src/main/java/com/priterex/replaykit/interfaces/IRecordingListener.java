/*
 * Callbacks of one recording session: initialise result, then start, stop and the file's path in
 * that order, with failures and gallery-save outcomes reported on their own.
 */
package com.priterex.replaykit.interfaces;

/**
 * Recorder events, from ScreenRecorderController to ReplayKitHandler.
 */
public interface IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String message);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String path);

    void onRecordingFailed(String message);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String message);
}
