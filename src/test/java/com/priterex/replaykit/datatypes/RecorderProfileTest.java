/*
 * Tests RecorderProfile.getRecorderProfile(quality, factor) against camcorder profiles put on a
 * shadow back camera, and against screen sizes set by Robolectric qualifiers. Quality picks the
 * highest profile at or below it, the factor places the bit rate, and the screen's size is kept
 * unless it is larger than the profile. addProfiles is public so that ReplayKitHandlerTest gives
 * its recorder the same profiles.
 */
package com.priterex.replaykit.datatypes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The recorder's size, bit rate and frame rate, from the device's camcorder profiles and screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderProfileTest {

	@Before
	public void startGame() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A back camera with 1080P, 720P and QUALITY_LOW profiles, and no 480P. */
	public static void addProfiles() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is back-facing, and the profiles below are added under that same id.
		ShadowCamera.addCameraInfo(0, back);
		addProfile(CamcorderProfile.QUALITY_1080P, 10_000_000, 30, 1920, 1080);
		addProfile(CamcorderProfile.QUALITY_720P, 3_000_000, 25, 1280, 720);
		addProfile(CamcorderProfile.QUALITY_LOW, 800_000, 15, 176, 144);
	}

	private static void addProfile(int quality, int bitRate, int frameRate, int width, int height) {
		ShadowCamcorderProfile.addProfile(0, quality,
				ShadowCamcorderProfile.createProfile(0, quality, 0, 2, bitRate, frameRate, width, height, 0, 0, 0, 0));
	}

	private static void assertProfile(int quality, int bitRate, int frameRate, RecorderProfile profile) {
		assertEquals(quality, profile.profileQuality);
		assertEquals(bitRate, profile.videoBitRate);
		assertEquals(frameRate, profile.videoFrameRate);
	}

	@Test
	public void qualityCapsTheProfileAndFactorPlacesTheBitRate() {
		addProfiles();
		// A negative factor keeps the profile's own rate.
		assertProfile(CamcorderProfile.QUALITY_1080P, 10_000_000, 30, RecorderProfile.getRecorderProfile(6, -1f));
		// Factor 0.5 moves 1080P from 10,000,000 to 6,000,000, while the frame rate stays the
		// profile's 30.
		assertProfile(CamcorderProfile.QUALITY_1080P, 6_000_000, 30, RecorderProfile.getRecorderProfile(6, 0.5f));
		// Quality 5 caps the choice at 720P, so 1080P is skipped.
		assertProfile(CamcorderProfile.QUALITY_720P, 2_750_000, 25, RecorderProfile.getRecorderProfile(5, 0.5f));
		// Never above the profile's own rate.
		assertProfile(CamcorderProfile.QUALITY_720P, 3_000_000, 25, RecorderProfile.getRecorderProfile(5, 1f));
		// No 480P profile: QUALITY_LOW, in its own range.
		assertProfile(CamcorderProfile.QUALITY_LOW, 700_000, 15, RecorderProfile.getRecorderProfile(4, 0.5f));
	}

	@Test
	public void sizeIsTheScreensUnlessTheScreenIsLargerThanTheProfile() {
		addProfiles();
		// The default 320x470 screen is smaller than 720P, so the screen's own size is kept.
		assertSize(320, 470, RecorderProfile.getRecorderProfile(5, 0.5f));
		RuntimeEnvironment.setQualifiers("w1000dp-h2000dp-port");
		// A 1000x2000 portrait screen is larger than 720P, so the profile's size is used, turned
		// to portrait: 720 wide, 1280 high.
		assertSize(720, 1280, RecorderProfile.getRecorderProfile(5, 0.5f));
		RuntimeEnvironment.setQualifiers("w2000dp-h1000dp-land");
		assertSize(1280, 720, RecorderProfile.getRecorderProfile(5, 0.5f));
	}

	private static void assertSize(int width, int height, RecorderProfile profile) {
		assertEquals(width, profile.width);
		assertEquals(height, profile.height);
	}

	@Test
	public void noProfileGivesTheScreenSizeAtDefaults() {
		// With no profiles registered, the quality is -1, the rates are 4,000,000 and 30, and the
		// size is the screen's.
		RecorderProfile profile = RecorderProfile.getRecorderProfile(6, 0.5f);
		assertProfile(-1, 4_000_000, 30, profile);
		assertSize(320, 470, profile);
	}
}
