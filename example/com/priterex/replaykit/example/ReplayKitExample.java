/*
 * Drives ReplayKitHandler's singleton through one full session in a fixed order: initialise,
 * permission and consent, record, stop, preview, save, share, discard. SystemDialogs answers each
 * system dialog as a user who allows it. Every call goes through step, which prints the result and
 * runs the main looper. It then prints only the log lines, started activities and broadcasts that
 * are new since the previous step. The two counters carry that position from step to step, so the
 * steps share one activity and must run in this order.
 */
package com.priterex.replaykit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.priterex.replaykit.ReplayKitHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import systemstandin.SystemDialogs;

/**
 * The game's part, run under Robolectric: it calls the plug-in as a Unity game does, through jobs
 * 1 to 10, and the user allows every request. It prints what the game object ReplayKitInternal
 * receives, and the activities started and broadcasts sent.
 * Run it with: mvn -q test -Dtest=ReplayKitExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayKitExample {

	private Activity game;
	/**
	 * Index of the first UnityPlayer log line not yet printed; the log keeps growing over the
	 * whole run.
	 */
	private int messagesShown;
	/**
	 * Index of the first broadcast not yet printed, because the application's broadcast list is
	 * never drained.
	 */
	private int broadcastsShown;

	@Test
	public void playGame() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the singleton is first taken, as the tests do, since the handler keeps the
		// context it is first built with.
		UnityPlayer.currentActivity = game;
		ReplayKitHandler replayKit = ReplayKitHandler.getInstance();

		step("1. initialise(true, false, false)", () -> replayKit.initialise(true, false, false));
		step("2. isRecordingApiAvailable()", replayKit::isRecordingApiAvailable);
		step("3. startRecording(true, 3, 0.5f, false)", () -> {
			replayKit.startRecording(true, 3, 0.5f, false);
			// The permission dialog must be answered before the consent, because each answer pops
			// the request started last and the consent is started only after the grant.
			System.out.println("   user allows " + String.join(", ", SystemDialogs.answerPermissionRequest(game, true)));
			System.out.println("   user allows the screen capture");
			SystemDialogs.answerScreenCapture(game, true);
		});
		step("   isRecording()", replayKit::isRecording);
		// Index 0 is the first line under that tag, which holds the settings this run's only
		// recording was given.
		step("4. recorder settings", () -> ShadowLog.getLogsForTag("ScreenRecorderFragment").get(0).msg);
		step("5. stopRecording()", replayKit::stopRecording);
		step("6. isPreviewAvailable()", replayKit::isPreviewAvailable);
		step("   getRecordingPath()", replayKit::getRecordingPath);
		step("7. previewRecording()", replayKit::previewRecording);
		step("8. savePreviewRecordingToGallery(\"clip\")", () -> {
			replayKit.savePreviewRecordingToGallery("clip");
			System.out.println("   user allows " + String.join(", ", SystemDialogs.answerPermissionRequest(game, true)));
		});
		step("9. sharePreviewRecording(\"Look at this\", \"My clip\")", () -> replayKit.sharePreviewRecording("Look at this", "My clip"));
		step("10. discardRecording()", replayKit::discardRecording);
		step("   isPreviewAvailable()", replayKit::isPreviewAvailable);
	}

	/**
	 * Wraps a void call so that it returns null, which the printing overload treats as no result
	 * to show.
	 */
	private void step(String title, Runnable call) {
		step(title, () -> {
			call.run();
			return null;
		});
	}

	/** Prints the step and its result, then what the game object received and what was started or sent. */
	private void step(String title, Supplier<Object> call) {
		System.out.println(title);
		Object result = call.get();
		if (result != null) {
			System.out.println("   = " + result);
		}
		// Runs posted main-thread work so the messages, activities and broadcasts it produces
		// exist before they are read.
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		// Starts at the count already shown, so a step prints only what it caused.
		for (; messagesShown < messages.size(); messagesShown++) {
			System.out.println("   game object hears " + messages.get(messagesShown).msg);
		}
		List<Intent> started = new ArrayList<>();
		// Drains the started activities; Robolectric hands back the newest first, so the list is
		// reversed below to print in start order.
		for (Intent intent; (intent = shadowOf(game).getNextStartedActivity()) != null; ) {
			started.add(intent);
		}
		Collections.reverse(started);
		for (Intent intent : started) {
			System.out.println("   activity started: " + describe(intent));
		}
		List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
		for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
			System.out.println("   broadcast sent: " + describe(broadcasts.get(broadcastsShown)));
		}
	}

	/**
	 * A chooser holds its target intent under EXTRA_INTENT, so describe recurses into it. For
	 * example, the share step prints the chooser, its title and then the SEND intent with its
	 * EXTRA_STREAM URI. Other intents show their data, such as the view URI or the scanned file.
	 */
	private static String describe(Intent intent) {
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		if (inner != null) {
			return intent + " \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" around " + describe(inner);
		}
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		Uri uri = stream != null ? stream : intent.getData();
		return intent + (uri != null ? " " + uri : "");
	}
}
