/*
 * Records the screen into an MP4 file by mirroring it onto a VirtualDisplay whose surface feeds a
 * MediaRecorder. startRecording clears any earlier session, stores the settings and then runs
 * startRecordingInternal, startSession and startMediaRecorder in that order. Those steps build the
 * profile and recorder, then the MediaProjection from the consent Intent, then the recorder
 * configuration, the virtual display and the start. A failure in session or recorder setup reports
 * onRecordingFailed and calls cleanup, which stops and releases the recorder, display and
 * projection. stopRecording, a projection stopped from outside and the max-duration info event all
 * end in cleanup, followed by the stopped and available callbacks.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    private IRecordingListener mListener;

    private RecorderProfile mRecorderProfile;
    /**
     * Output file of the current or last session; cleanup leaves it so stopRecording can report
     * it, and a new start clears it.
     */
    private String mRecordingPath;
    private boolean mIsMicEnabled;
    /**
     * Turns true as soon as setup begins, before the recorder has started, and false once stopping
     * begins.
     */
    private boolean mIsRecording;
    private boolean mUseExternalStorage;
    private boolean mRequestPermission;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    private int mPreferredQuality;
    private float mBitRateFactor;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    private Intent mPermissionIntentResultData;


    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // A capture stopped from outside, as by the system's stop control, ends the
            // recording as stopRecording does.
            stopRecording();
        }
    }

    public ScreenRecorderController(IRecordingListener recordingListener) {

        mListener = recordingListener;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void startRecording(boolean enableMicrophone, int preferredQuality, float bitRateFactor, boolean makeRecordingPublic, Intent intentData, boolean prioritiseAppAudioWhenUsingMicrophone) {
        //cleanup if recording in progress
        cleanup();
        mIsMicEnabled = enableMicrophone;
        mPreferredQuality = preferredQuality;
        mBitRateFactor = bitRateFactor;
        mUseExternalStorage = makeRecordingPublic;
        mPermissionIntentResultData = intentData;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;

        startRecordingInternal();
    }

    private void startRecordingInternal() {
        mRecordingPath = null;
        // Marked as recording already during setup, so isRecording blocks another start; cleanup
        // resets it if setup fails.
        mIsRecording = true;
        mRecorderProfile = RecorderProfile.getRecorderProfile(mPreferredQuality, mBitRateFactor);
        mMediaRecorder = new MediaRecorder();
        startSession();
    }

    public void stopRecording() {
        // cleanup stops the recorder first, which finalises the file before its path is handed
        // out.
        cleanup();
        // callbacks only after cleanup is complete
        if (mListener != null) {
            mListener.onRecordingStopped();
            // Reported even when cleanup had nothing to stop, so the listener gets whatever path
            // the last setup chose, or null if none was chosen.
            mListener.onRecordingAvailable(mRecordingPath);
        }
    }

    private void stopRecordingInternal() {
        if (mMediaRecorder != null) {
            try {
                // change mRecording to false before calling mediaRecorder stop api.
                mIsRecording = false;
                // stop throws when no valid data was recorded, for example right after start; the
                // exception is logged and cleanup still resets and releases the recorder.
                mMediaRecorder.stop();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    private void cleanup() {
        // Without a recorder nothing is done, so a second call does nothing; the recorder is
        // stopped before the display and projection that feed it are released.
        if (mMediaRecorder != null) {
            stopRecordingInternal();

            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // Unregistered before stop so the projection's onStop does not call back into
                // stopRecording while cleanup is running.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            mIsRecording = false;
        }
    }

    private void startSession() {
        mMediaProjectionCallback = new MediaProjectionCallback();
        mProjectionManager = (MediaProjectionManager) Helper.getCurrentContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // RESULT_OK is passed because ScreenRecorderPermissionFragment only forwards the
            // Intent after the dialog returned RESULT_OK.
            mMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, mPermissionIntentResultData);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        } catch (Exception e) {
            // No projection, null or refused: the start fails as a recorder setup error does.
            if (mListener != null) {
                mListener.onRecordingFailed(e.getMessage());
            }
            cleanup();
            return;
        }
        startMediaRecorder();
    }

    /**
     * initialize media recorder and start recording from virtual display.
     */
    private void startMediaRecorder() {
        try {
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setOnErrorListener(this);

            // A new file per session: the recordings folder, public when mUseExternalStorage is
            // set, plus the current time in milliseconds and .mp4.
            mRecordingPath = Helper.getRecordingsFolder(mUseExternalStorage) + "/" + System.currentTimeMillis() + ".mp4";
            Helper.makePathValid(mRecordingPath);
            mMediaRecorder.setOutputFile(mRecordingPath);
            // Sources are set before setOutputFormat and encoders after it, as MediaRecorder's
            // state order requires; the audio source and encoder are only set when the microphone
            // is on.
            if (mIsMicEnabled) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            //Some phones don't support this config, so failures here are ignored
            try {
                // A failure here is only logged; the profile's frame rate is set again further
                // down.
                mMediaRecorder.setVideoFrameRate(30);
            } catch (Exception err) {
                err.printStackTrace();
                System.out.println("Exception while setting framerate : " + err);
            }

            mMediaRecorder.setVideoSize(mRecorderProfile.width, mRecorderProfile.height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (mIsMicEnabled) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            mMediaRecorder.setVideoEncodingBitRate(mRecorderProfile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(mRecorderProfile.videoFrameRate);
            // prepare must run before getSurface, which the virtual display below renders into.
            mMediaRecorder.prepare();

            // Sized to the profile's width and height so the mirrored frames match the size given
            // to setVideoSize.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording",
                    mRecorderProfile.width,
                    mRecorderProfile.height,
                    Helper.getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    mMediaRecorder.getSurface(),
                    null /* display state callback */,
                    null /* handler */);

            mMediaRecorder.start();
            mIsRecording = true;
            if (mListener != null) {
                mListener.onRecordingStarted();
            }

            Log.d("ScreenRecorderFragment", "RecorderProfile : " + mRecorderProfile);
        } catch (Exception e) {
            Log.e("ScreenRecorderFragment", "Exception : " + e);
            e.printStackTrace();
            if (mListener != null) {
                mListener.onRecordingFailed(e.getMessage());
            }
            // Releases whatever part of the session was built; a recorder that never started
            // throws on stop, and that exception is caught.
            cleanup();
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
        if (mListener != null) {
            mListener.onRecordingFailed("Failure while recording");
        }
        // A recorder error ends the session without onRecordingStopped or onRecordingAvailable.
        cleanup();
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
        // Only the max-duration event ends the recording; other info codes are just logged.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }
}
