/*
 * Picks video recording settings from the device's camcorder profiles, the screen size and
 * orientation, and a caller-supplied bit-rate factor. getRecorderProfile searches the fixed
 * quality list from highest to lowest, falls back to QUALITY_LOW, then caps the frame size by the
 * profile. getPreferredBitRate places the bit rate inside a per-quality range from the static
 * table. If no camcorder profile is found, fixed defaults at full screen size are used.
 */
package com.priterex.replaykit.datatypes;

import android.graphics.Point;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {
	public int width, height;
	public int videoBitRate;
	public int videoFrameRate;
	public int profileQuality;

	private final static String TAG = "RecorderProfile";

	/**
	 * Ordered from highest to lowest resolution, so the first supported entry found by the search
	 * is the best one the caller allows.
	 */
	public static final int[] allProfiles = { CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
			CamcorderProfile.QUALITY_480P };

	/**
	 * Per-quality bit-rate bounds in bits per second, filled once by the static block below and
	 * only read afterwards.
	 */
	private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();

	static {
		// Mapping - lower bound and upper bound in bps
		bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<Integer>(4_000_000, 8_000_000));
		bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<Integer>(1_500_000, 4_000_000));
		bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<Integer>(1_200_000, 1_500_000));
		// lowRes
		bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<Integer>(400_000, 1_000_000));
	}

	public static RecorderProfile getRecorderProfile(int frameSizeIndex, float bitRateFactor) {
		CamcorderProfile usedCamcorderProfile = null;
		try {
			// Find highest video profile supported on the device.
			for (int quality : allProfiles) {
				// CamcorderProfile quality constants grow with resolution, so frameSizeIndex acts
				// as an upper limit: passing QUALITY_720P skips 1080P and tries 720P, then 480P.
				if (quality <= frameSizeIndex) {
					usedCamcorderProfile = CamcorderProfile.get(quality);
					if (usedCamcorderProfile != null) {
						break;
					}
				}
			}

			if (usedCamcorderProfile == null) {
				usedCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error fetching Camcorder profile : " + e.getMessage());
		}

		RecorderProfile requiredProfile = new RecorderProfile();
		Point realSize = Helper.getRawScreenSize();
		boolean isLandscape = Helper.isLandscape();
		if (usedCamcorderProfile != null) {
			Log.d(TAG, "Bit rate : " + usedCamcorderProfile.audioBitRate + " Sample Rate : "
					+ usedCamcorderProfile.audioSampleRate + " Channels : " + usedCamcorderProfile.audioChannels);
			// Profile sizes are swapped in portrait so they line up with the screen's width and
			// height axes.
			int maxWidth = isLandscape ? usedCamcorderProfile.videoFrameWidth : usedCamcorderProfile.videoFrameHeight;
			int maxHeight = isLandscape ? usedCamcorderProfile.videoFrameHeight : usedCamcorderProfile.videoFrameWidth;
			int screenWidth = realSize.x;
			int screenHeight = realSize.y;

			// If the screen exceeds the profile in either axis, the profile size is used as a
			// pair. Otherwise the screen size is used. Example: a landscape 1280x720 profile with
			// a 2400x1080 screen gives 1280x720, and a 1280x720 screen gives 1280x720 taken from
			// the screen.
			requiredProfile.width = (maxWidth < screenWidth || maxHeight < screenHeight) ? maxWidth : screenWidth;
			requiredProfile.height = (maxWidth < screenWidth || maxHeight < screenHeight) ? maxHeight : screenHeight;

			requiredProfile.videoBitRate = getPreferredBitRate(usedCamcorderProfile.quality, usedCamcorderProfile.videoBitRate, bitRateFactor);
			requiredProfile.videoFrameRate = usedCamcorderProfile.videoFrameRate;
			requiredProfile.profileQuality = usedCamcorderProfile.quality;
		} else {
			Log.e(TAG, "Didn't find any camcorder profiles. Setting default settings");
			requiredProfile.width = realSize.x;
			requiredProfile.height = realSize.y;
			requiredProfile.videoBitRate = 4_000_000;
			requiredProfile.videoFrameRate = 30;
			// -1 marks that no camcorder profile was used.
			requiredProfile.profileQuality = -1;
		}
		return requiredProfile;
	}

	/**
	 * Interpolates linearly between the range bounds and never returns more than the profile's own
	 * bit rate. Example: for 720P with factor 0.5, 1,500,000 + 0.5 × 2,500,000 = 2,750,000, then
	 * min(2,750,000, original). A factor of 0 gives the lower bound.
	 */
	private static int getPreferredBitRate(int quality, int original, float bitRateFactor) {
		int preferredBitRate = original;

		// negative value denotes it should be unmodified.
		if(bitRateFactor < 0)
			return preferredBitRate;

		Range<Integer> range = bitRateMapping.get(quality);
		// Don't know this quality
		if(range == null)
			return preferredBitRate;

		preferredBitRate = (int)(range.getLower() + bitRateFactor * (range.getUpper() - range.getLower()));
		preferredBitRate = Math.min(preferredBitRate, original);
		return preferredBitRate;
	}

	@Override
	public String toString() {
		return "Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : "
				+ videoFrameRate;
	}
}
