/*
 * Forwards recording, preview and initialisation events from the replay-kit listener interface to
 * Unity scripts. Each callback sends a string message through UnityPlayer.UnitySendMessage to the
 * "ReplayKitInternal" game object. Events without data send an empty string, and the
 * preview-shared flag is sent as the text "true" or "false".
 */
package com.priterex.replaykit;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener {

	/**
	 * The Unity scene must contain a game object with exactly this name, with methods named like
	 * the message strings below.
	 */
	static final String NativeGameObjectName = "ReplayKitInternal";

	@Override
	public void onPreviewOpened() {
		SendMessage("OnReplayKitPreviewOpened", "");
	}

	@Override
	public void onPreviewClosed() {
		SendMessage("OnReplayKitPreviewClosed", "");
	}

	@Override
	public void onPreviewShared(boolean success) {
		SendMessage("OnReplayKitPreviewShared", success ? "true" : "false");
	}

	@Override
	public void onInitialiseSuccess() {
		SendMessage("OnReplayKitInitialiseSuccess", "");
	}

	@Override
	public void onInitialiseFailed(String message) {
		// A null message is sent as an empty string, so Unity always gets a string argument.
		SendMessage("OnReplayKitInitialiseFailed", message == null ? "" : message);
	}

	@Override
	public void onRecordingStarted() {
		SendMessage("OnReplayKitRecordingStarted", "");
	}

	@Override
	public void onRecordingAvailable(String path) {
		SendMessage("OnReplayKitRecordingAvailable", path);
	}

	@Override
	public void onRecordingStopped() {
		SendMessage("OnReplayKitRecordingStopped", "");
	}

	@Override
	public void onRecordingFailed(String errorString) {
		// A null error is replaced with "Unknown Error" so the Unity side always gets some
		// description.
		SendMessage("OnReplayKitRecordingFailed", errorString == null ? "Unknown Error" : errorString);
	}

	@Override
	public void onPreviewSaveSuccess() {
		SendMessage("OnReplayKitPreviewSaveSuccess", "");
	}

	@Override
	public void onPreviewSaveFailed(String reason) {
		SendMessage("OnReplayKitPreviewSaveFailed", reason);
	}

	private void SendMessage(String name, String value) {
		UnityPlayer.UnitySendMessage(NativeGameObjectName, name, value);
	}
}
