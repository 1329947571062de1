/*
 * Adds the preview's open and close and the share outcome to the recorder events, for one
 * listener.
 */
package com.priterex.replaykit.interfaces;

/**
 * Events that ReplayKitHandler hands on to the game.
 */
public interface IReplayKitListener extends IRecordingListener {
    void onPreviewOpened();

    void onPreviewClosed();

    void onPreviewShared(boolean success);
}
