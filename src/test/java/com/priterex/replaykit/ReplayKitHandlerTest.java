/*
 * Tests ReplayKitHandler end to end under Robolectric: each test calls it as the game would and
 * answers the system's dialogs through SystemDialogs. It then checks what the game object hears
 * (the UnityPlayer log), the activities started, broadcasts, toasts and files. Setup rebuilds the
 * singleton and clears FileProvider's cached roots, so every test starts with its own context and
 * folders. heard idles the main looper first, so posted work has run before the log is read.
 * record, recordClip and rotate bundle common user steps, and reflection reaches the controller's
 * MediaRecorder and projection callback.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.datatypes.RecorderProfileTest;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import systemstandin.SystemDialogs;

/**
 * The jobs of ReplayKitHandler, called as a game calls them, with the system's dialogs answered
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest {

	/**
	 * The exact line UnitySendMessage logs: object ReplayKitInternal, the method, and an empty
	 * message between the brackets.
	 */
	private static final String STARTED = "ReplayKitInternal.OnReplayKitRecordingStarted()";
	private static final String STOPPED = "ReplayKitInternal.OnReplayKitRecordingStopped()";
	/**
	 * Authority that every preview and share URI from the handler's FileProvider must carry.
	 */
	private static final String AUTHORITY = "com.priterex.replaykitplugin.replaykit.fileprovider";

	private ActivityController<Activity> screen;
	private Activity game;
	private ReplayKitHandler replayKit;

	@Before
	public void startGame() throws Exception {
		screen = Robolectric.buildActivity(Activity.class).setup();
		game = screen.get();
		UnityPlayer.currentActivity = game;
		// The singleton keeps its first context: each test gets a fresh one.
		Field instance = ReplayKitHandler.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		replayKit = ReplayKitHandler.getInstance();
		// FileProvider keeps its roots for the process; each test has other folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Returns every message of the test so far, not just new ones, which is why tests compare
	 * whole lists or take the last element.
	 */
	private List<String> heard() {
		ShadowLooper.idleMainLooper();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * With nothing heard, get(-1) throws and the test fails, so it is used only after a step that
	 * reports.
	 */
	private String lastHeard() {
		List<String> messages = heard();
		return messages.get(messages.size() - 1);
	}

	/**
	 * Answers a permission dialog only when the microphone or public storage needs one; otherwise
	 * the consent is the first request, as deniedPermissionsFailWithTheirText shows.
	 */
	private void record(boolean microphone, int quality, float bitRateFactor, boolean makePublic) {
		replayKit.startRecording(microphone, quality, bitRateFactor, makePublic);
		if (microphone || makePublic) {
			SystemDialogs.answerPermissionRequest(game, true);
		}
		SystemDialogs.answerScreenCapture(game, true);
	}

	/** Records privately and stops: the path of the recording. */
	private String recordClip() {
		record(false, 1, 0.5f, false);
		replayKit.stopRecording();
		return replayKit.getRecordingPath();
	}

	/** The device turns: the system rebuilds the game's Activity, which Unity makes current. */
	private void rotate() {
		// recreate destroys and rebuilds the Activity, so game and currentActivity must follow it,
		// or the next dialog would be answered on the old one.
		screen.recreate();
		game = screen.get();
		UnityPlayer.currentActivity = game;
	}

	/**
	 * Reads a private field of the handler's ScreenRecorderController by name; renaming either
	 * field makes this throw NoSuchFieldException.
	 */
	private Object controllerField(String name) throws Exception {
		Field controller = ReplayKitHandler.class.getDeclaredField("screenRecorderController");
		controller.setAccessible(true);
		Field field = ScreenRecorderController.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(controller.get(replayKit));
	}

	private ShadowMediaRecorder recorder() throws Exception {
		// The shadow holds the settings the controller gave the recorder and the error and info
		// listeners it registered.
		return shadowOf((MediaRecorder) controllerField("mMediaRecorder"));
	}

	private String galleryFolder() {
		// The public folder is the external storage root plus the app's label; public recordings
		// and gallery saves are both checked against it.
		return Environment.getExternalStorageDirectory() + "/" + game.getPackageManager().getApplicationLabel(game.getApplicationInfo());
	}

	@Test
	public void initialiseSucceedsWithoutPrompt() {
		// Even with all three flags true, initialise reports success at once and starts no dialog.
		replayKit.initialise(true, true, true);
		assertEquals(Arrays.asList("ReplayKitInternal.OnReplayKitInitialiseSuccess()"), heard());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void recordingApiIsAvailable() {
		assertTrue(replayKit.isRecordingApiAvailable());
	}

	@Test
	public void startRecordingAsksPermissionsThenConsentThenRecords() {
		replayKit.startRecording(true, 1, 0.5f, true);
		// Microphone plus public storage asks for all three permissions in one request, in this
		// order.
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, SystemDialogs.answerPermissionRequest(game, true));
		// A granted permission alone does not start recording; that waits for the consent answer.
		assertFalse(replayKit.isRecording());
		SystemDialogs.answerScreenCapture(game, true);
		assertEquals(Arrays.asList(STARTED), heard());
		assertTrue(replayKit.isRecording());

		// The device turns while each dialog is open: the answers still reach the plug-in, and
		// neither dialog is asked again.
		replayKit.stopRecording();
		// Revoking the microphone makes the next start ask again, so there is a permission dialog
		// to rotate through.
		shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		replayKit.startRecording(true, 1, 0.5f, true);
		rotate();
		SystemDialogs.answerPermissionRequest(game, true);
		rotate();
		SystemDialogs.answerScreenCapture(game, true);
		assertTrue(replayKit.isRecording());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void deniedPermissionsFailWithTheirText() {
		// Each case holds the microphone flag, the public flag and the expected text, which names
		// whichever of microphone and storage was refused.
		Object[][] cases = {
				{true, true, "Please enable Microphone and Storage permissions from settings."},
				{true, false, "Please enable Microphone permission from settings."},
				{false, true, "Please enable Storage permission from settings."}};
		for (Object[] c : cases) {
			replayKit.startRecording((Boolean) c[0], 1, 0.5f, (Boolean) c[1]);
			SystemDialogs.answerPermissionRequest(game, false);
			// lastHeard is used because messages pile up over the cases.
			assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(" + c[2] + ")", lastHeard());
			assertFalse(replayKit.isRecording());
		}
		// Neither microphone nor public storage: no permission is asked, the consent comes first.
		replayKit.startRecording(false, 1, 0.5f, false);
		SystemDialogs.answerScreenCapture(game, true);
		assertTrue(replayKit.isRecording());
	}

	@Test
	public void refusedConsentShowsToastAndFails() {
		replayKit.startRecording(false, 1, 0.5f, false);
		SystemDialogs.answerScreenCapture(game, false);
		// A refused consent both shows the toast and reports the same text to the game.
		assertEquals("Allow permission for screen capture to proceed.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("ReplayKitInternal.OnReplayKitRecordingFailed(Allow permission for screen capture to proceed.)"), heard());
		assertFalse(replayKit.isRecording());

		// An allowed consent that gives no projection fails the start too.
		replayKit.startRecording(false, 1, 0.5f, false);
		// Idles so the consent activity has been started before it is popped.
		ShadowLooper.idleMainLooper();
		// RESULT_OK with null data: allowed, but with no projection token to build from.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(lastHeard().startsWith("ReplayKitInternal.OnReplayKitRecordingFailed("));
		assertFalse(replayKit.isRecording());
	}

	@Test
	public void privateStartDiscardsThePreviousAndStartWhileRecordingDoesNothing() {
		File previous = new File(recordClip());
		assertTrue(previous.exists());
		// Starting a new private recording deletes the previous private clip.
		record(false, 1, 0.5f, false);
		assertFalse(previous.exists());
		// Message count before the second start; the same count afterwards shows that starting
		// while recording sent nothing.
		int messages = heard().size();
		replayKit.startRecording(true, 1, 0.5f, true);
		ShadowLooper.idleMainLooper();
		// No dialog or consent was started either.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(messages, heard().size());
	}

	@Test
	public void recorderTakesTheAllowedProfileAndBitRate() throws Exception {
		// The profiles must exist before recording starts, because the recorder's settings are
		// chosen when it starts.
		RecorderProfileTest.addProfiles();
		// Quality 1 becomes 6 - 1 = 5, QUALITY_720P: 1080P is above it.
		record(false, 1, 0.5f, false);
		// Frame rate and bit rate come from the 720P profile at factor 0.5, the same values
		// RecorderProfileTest checks for quality 5.
		assertEquals(25, recorder().getVideoFrameRate());
		assertEquals(2_750_000, recorder().getVideoEncodingBitRate());
	}

	@Test
	public void stopReportsStoppedThenThePrivateRecording() {
		record(false, 1, 0.5f, false);
		replayKit.stopRecording();
		List<String> messages = heard();
		String path = replayKit.getRecordingPath();
		// Started, then stopped, then the path, and getRecordingPath after the stop gives the same
		// path the game heard.
		assertEquals(Arrays.asList(STARTED, STOPPED, "ReplayKitInternal.OnReplayKitRecordingAvailable(" + path + ")"), messages);
		// Private clips go to the app's files folder under ReplayKit, named by a number.
		assertTrue(path.matches(game.getFilesDir() + "/ReplayKit/\\d+\\.mp4"));
		assertTrue(new File(path).exists());
		assertFalse(replayKit.isRecording());
	}

	@Test
	public void publicRecordingGoesToTheAppLabelFolder() {
		// Public recording still passes the storage permission and consent through record.
		record(false, 1, 0.5f, true);
		replayKit.stopRecording();
		assertTrue(replayKit.getRecordingPath().matches(galleryFolder() + "/\\d+\\.mp4"));
	}

	@Test
	public void recorderErrorFailsAndMaximumDurationOrEndedCaptureStops() throws Exception {
		record(false, 1, 0.5f, false);
		// Calls the error listener the controller set on the recorder, as a recording failure on
		// the device would.
		recorder().getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Failure while recording)", lastHeard());
		assertFalse(replayKit.isRecording());
		// After an error no preview is offered.
		assertFalse(replayKit.isPreviewAvailable());

		record(false, 1, 0.5f, false);
		// Reaching the maximum duration stops the recording as stopRecording does: stopped, then
		// the available path.
		recorder().getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		List<String> messages = heard();
		assertEquals(Arrays.asList(STOPPED, "ReplayKitInternal.OnReplayKitRecordingAvailable(" + replayKit.getRecordingPath() + ")"),
				messages.subList(messages.size() - 2, messages.size()));
		assertFalse(replayKit.isRecording());

		// The capture ended by the system, as its stop control does.
		record(false, 1, 0.5f, false);
		((MediaProjection.Callback) controllerField("mMediaProjectionCallback")).onStop();
		messages = heard();
		assertEquals(Arrays.asList(STOPPED, "ReplayKitInternal.OnReplayKitRecordingAvailable(" + replayKit.getRecordingPath() + ")"),
				messages.subList(messages.size() - 2, messages.size()));
		assertFalse(replayKit.isRecording());
	}

	@Test
	public void previewIsAvailableForTheLastRecording() {
		// With nothing recorded there is no preview.
		assertFalse(replayKit.isPreviewAvailable());
		String path = recordClip();
		assertTrue(replayKit.isPreviewAvailable());
		assertEquals("ReplayKitInternal.OnReplayKitRecordingAvailable(" + path + ")", lastHeard());
	}

	@Test
	public void previewRecordingViewsTheContentUri() {
		// Gives false with nothing recorded.
		assertFalse(replayKit.previewRecording());
		String path = recordClip();
		assertTrue(replayKit.previewRecording());
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals(AUTHORITY, view.getData().getAuthority());
		// The content path ends in the file's name, tying the URI to the private clip.
		assertTrue(view.getData().getPath().endsWith(new File(path).getName()));
		assertEquals("video/mp4", view.getType());
		// The read grant lets the viewing app open a file in the app's private folder.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void saveCopiesTheRecordingToTheGalleryAndScansIt() throws Exception {
		String path = recordClip();
		Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
		replayKit.savePreviewRecordingToGallery("clip");
		// Saving asks only for write storage, even though the clip was private.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, SystemDialogs.answerPermissionRequest(game, true));
		File saved = new File(galleryFolder() + "/clip.mp4");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
		// The first broadcast of this test is the media scan of the saved copy.
		Intent scan = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveSuccess()", lastHeard());
		// Saving keeps the recording available for preview.
		assertTrue(replayKit.isPreviewAvailable());

		// An empty name gives the time in milliseconds; the permission is held now.
		long before = System.currentTimeMillis();
		replayKit.savePreviewRecordingToGallery("");
		// No dialog is answered, since the permission is already held, so idling is enough.
		ShadowLooper.idleMainLooper();
		// The second broadcast names the new file; without .mp4 its name is a millisecond count
		// that must lie between the two clock reads.
		String name = Uri.parse(shadowOf(game.getApplication()).getBroadcastIntents().get(1).getDataString()).getLastPathSegment();
		long millis = Long.parseLong(name.replace(".mp4", ""));
		assertTrue(millis >= before && millis <= System.currentTimeMillis());
	}

	@Test
	public void saveFailsWithoutRecordingOrPermission() {
		replayKit.savePreviewRecordingToGallery("clip");
		// Without a recording, the save fails with PREVIEW_UNAVAILABLE before any permission is
		// asked.
		assertEquals(Arrays.asList("ReplayKitInternal.OnReplayKitPreviewSaveFailed(PREVIEW_UNAVAILABLE)"), heard());

		recordClip();
		replayKit.savePreviewRecordingToGallery("clip");
		SystemDialogs.answerPermissionRequest(game, false);
		// A refused permission shows the toast, reports PERMISSION_UNAVAILABLE and writes no copy.
		assertEquals("Need external storage permission for saving video to gallery!", ShadowToast.getTextOfLatestToast());
		assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(PERMISSION_UNAVAILABLE)", lastHeard());
		assertFalse(new File(galleryFolder() + "/clip.mp4").exists());
	}

	@Test
	public void shareStartsChooserAroundTheVideo() {
		String path = recordClip();
		replayKit.sharePreviewRecording("Look at this", "My clip");
		ShadowLooper.idleMainLooper();
		// What is started is the chooser, with the send intent inside it under EXTRA_INTENT.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		// The first argument becomes EXTRA_TEXT and the second EXTRA_SUBJECT.
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("My clip", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals(AUTHORITY, stream.getAuthority());
		assertTrue(stream.getPath().endsWith(new File(path).getName()));
	}

	@Test
	public void shareDoesNothingWithoutTheFile() {
		// Share with nothing recorded starts nothing.
		replayKit.sharePreviewRecording("Look at this", "My clip");
		new File(recordClip()).delete();
		// The path is still set but its file is gone, and share still starts nothing.
		replayKit.sharePreviewRecording("Look at this", "My clip");
		ShadowLooper.idleMainLooper();
		// The last activity started is still the consent.
		assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void discardDeletesThePrivateFileOnce() {
		File clip = new File(recordClip());
		// The first discard returns true and clears the path and the preview; a second has nothing
		// left and returns false.
		assertTrue(replayKit.discardRecording());
		assertFalse(clip.exists());
		assertNull(replayKit.getRecordingPath());
		assertFalse(replayKit.isPreviewAvailable());
		assertFalse(replayKit.discardRecording());
	}

	@Test
	public void discardOfPublicRecordingDeletesItsMediaStoreRow() throws Exception {
		// A MediaStore provider that answers every delete with one row, so the handler's delete
		// reaches a provider and the shadow resolver records the statement.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 1; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		record(false, 1, 0.5f, true);
		replayKit.stopRecording();
		File clip = new File(replayKit.getRecordingPath());
		assertTrue(replayKit.discardRecording());
		ShadowContentResolver.DeleteStatement delete = shadowOf(game.getContentResolver()).getDeleteStatements().get(0);
		// The row is picked from external Files by its DATA column, matched against the clip's
		// canonical path.
		assertEquals(MediaStore.Files.getContentUri("external"), delete.getUri());
		assertEquals(MediaStore.Files.FileColumns.DATA + "=?", delete.getWhere());
		assertArrayEquals(new String[] {clip.getCanonicalPath()}, delete.getSelectionArgs());
	}

	@Test
	public void listenerReceivesTheEventsInsteadOfTheGame() {
		List<String> events = new ArrayList<>();
		// The proxy records each method name it is called with; the boolean from add is ignored
		// for these void methods.
		replayKit.setListener((IReplayKitListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IReplayKitListener.class}, (proxy, method, args) -> events.add(method.getName())));
		replayKit.initialise(false, false, false);
		recordClip();
		// Initialise success first, then the recording events in order.
		assertEquals(Arrays.asList("onInitialiseSuccess", "onRecordingStarted", "onRecordingStopped", "onRecordingAvailable"), events);
		// With a listener set, these events are not sent to the game object at all.
		assertTrue(heard().isEmpty());
	}
}
