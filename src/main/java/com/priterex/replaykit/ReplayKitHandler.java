/*
 * Acts as the entry point for screen recording: a lazily created single instance takes the
 * platform calls, runs the permission steps, drives a ScreenRecorderController and forwards
 * outcomes to an IReplayKitListener, by default a UnityReplayKitListener. Starting a recording
 * takes three steps in order: runtime permissions via PermissionRequestFragment, screen-capture
 * consent via ScreenRecorderPermissionFragment, then ScreenRecorderController.startRecording. The
 * controller reports back through this class's IRecordingListener methods, which keep
 * mRecordingPath, the last finished recording, up to date. Preview, save, share and discard all
 * act on that path, and each refuses while it is null, by a false return, a failure callback or a
 * silent return.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener, IScreenRecorderPermissionRequestCallback {

    /**
     * Created by the first getInstance call and then returned to every later caller.
     */
    private static ReplayKitHandler INSTANCE = null;
    private static String TAG = "ReplayKitHandler";

    private IReplayKitListener mListener;
    private Context mContext;

    /**
     * Decides whether onScreenRecordingPermissionGranted asks for the microphone; initialise sets
     * it to false.
     */
    private boolean mRequestMicrophonePermissionOnInit = false;
    /**
     * Path of the last recording the controller reported; null before any recording, after
     * discardRecording and after a failure.
     */
    private String mRecordingPath;
    private ScreenRecorderController screenRecorderController;
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;

    /**
     * Consent result from the screen-capture dialog, which the controller turns into a
     * MediaProjection.
     */
    private Intent screenRecordingPermissionIntentData;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    private ReplayKitHandler() {
        mContext = Helper.getCurrentContext();
        setListener(new UnityReplayKitListener());
        // Passing this routes the controller's events through the IRecordingListener methods below
        // before they reach mListener.
        screenRecorderController = new ScreenRecorderController(this);
    }

    public static ReplayKitHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReplayKitHandler();
        }
        return INSTANCE;
    }

    public void setListener(IReplayKitListener listener) {
        mListener = listener;
    }

    // platform calls

    public void initialise(boolean requestMicrophone, boolean makeRecordingsPublic, boolean prioritiseAppAudioWhenUsingMicrophone) {
        // No permission is asked here; success is reported at once and permissions are requested
        // when a recording starts.
        mRequestMicrophonePermissionOnInit = false;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;
        onInitialiseSuccess();
    }

    public boolean isRecordingApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void startRecording(final boolean enableMicrophone, final int preferredQuality, final float bitRateFactor, final boolean makeRecordingPublic) {
        // A second start is ignored without any callback while a recording runs or while the
        // controller is still setting one up.
        if (isRecording()) return;
        if (isRecordingApiAvailable()) {
            // A private recording replaces the previous file, so that file is removed first; when
            // the new recording is public the previous one is left on disk.
            if (!makeRecordingPublic) {
                //destroy any existing recording
                discardRecording();
            }
            // With neither microphone nor public storage the list is empty, so the grant callback
            // runs at once and goes straight to the consent dialog.
            PermissionRequestFragment.requestPermissions(getRequiredPermissions(enableMicrophone, makeRecordingPublic),
                    new IPermissionRequestCallback() {
                        @Override
                        public void onPermissionGrant() {
                            onPermissionGrantForRecording(enableMicrophone, preferredQuality, bitRateFactor, makeRecordingPublic);
                        }

                        @Override
                        public void onPermissionDeny() {
                            String message = getPermissionDeniedForRecordingMessage(enableMicrophone, makeRecordingPublic);
                            if (mListener != null) {
                                mListener.onRecordingFailed(message);
                            }
                        }
                    });
        } else {
            if (mListener != null) {
                mListener.onRecordingFailed("Recording API not available!");
            }
        }
    }

    public void stopRecording() {
        // The controller's stopRecording fires onRecordingStopped and then onRecordingAvailable,
        // which stores the path here.
        if (isRecordingApiAvailable()) {
            if (screenRecorderController != null) {
                screenRecorderController.stopRecording();
            }
        } else {
            if (mListener != null) {
                mListener.onRecordingFailed("Recording API not available!");
            }
        }
    }

    public boolean isRecording() {
        if (screenRecorderController != null) {
            return screenRecorderController.isRecording();
        }
        return false;
    }

    public void hideCameraPreview() {

    }

    public boolean showCameraPreviewAt(int anchor, int margin) {
        return false;
    }

    public boolean isPreviewAvailable() {
        // True from onRecordingAvailable until discardRecording or onRecordingFailed clears the
        // path.
        return mRecordingPath != null;
    }

    public boolean previewRecording() {

        if(!isRecordingApiAvailable()){
            return false;
        }
        // shows preview controller of recording, returns false if preview not available
        if (mRecordingPath != null) {
            Context context = Helper.getCurrentContext();
            File mediaFile = new File(mRecordingPath);
            // A content URI with a read grant lets an outside player open a file in app storage;
            // the authority must match the app's declared FileProvider.
            Uri uri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthorityName(), mediaFile);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.finishOnCompletion", false);

            Runnable openVideoGallery = new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            };
            ((Activity) context).runOnUiThread(openVideoGallery);
            return true;
        }
        Log.e(TAG, "No recording found!");
        return false;
    }

    public boolean discardRecording() {

        if(isRecordingApiAvailable()) {
            if (mRecordingPath != null) {
                File videoFile = new File(mRecordingPath);
                // delete recording from gallery if it was saved in public folder
                if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    Helper.deleteFileFromMediaStore(videoFile);
                } else {
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                }
                // Cleared, and true returned, whenever a path was set, whether or not a file was
                // actually deleted.
                mRecordingPath = null;
                return true;
            }
        }

        return false;
    }

    public String getRecordingPath() {
        return mRecordingPath;
    }

    // callback handlers : internal

    private  void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback callback) {
        // Cleared first so a new consent dialog is shown for this request instead of reusing
        // earlier result data.
        screenRecordingPermissionIntentData = null;
        if (screenRecordingPermissionIntentData == null) {
            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            Activity activity = (Activity) Helper.getCurrentContext();
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added over android.R.id.content of the current activity; the fragment starts the
            // consent dialog when it attaches.
            fragmentTransaction.add(android.R.id.content, screenRecorderPermissionFragment);
            // Set before commit, which runs the transaction later, so the listener is in place by
            // the time the dialog's result comes back.
            screenRecorderPermissionFragment.setListener(callback);
            fragmentTransaction.commit();
        } else {
            if (callback != null) {
                callback.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());
            }
        }
    }

    @Override
    public void onInitialiseSuccess() {
        if (mListener != null) {
            mListener.onInitialiseSuccess();
        }
    }

    @Override
    public void onInitialiseFailed(String message) {
        if (mListener != null) {
            mListener.onInitialiseFailed(message);
        }
    }

    @Override
    public void onRecordingStarted() {
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
    }

    @Override
    public void onRecordingStopped() {
        if (mListener != null) {
            mListener.onRecordingStopped();
        }
    }

    @Override
    public void onRecordingAvailable(String path) {
        // Stored before forwarding, so a listener that calls previewRecording or
        // savePreviewRecordingToGallery from this callback already sees the new path.
        mRecordingPath = path;
        Log.d(TAG, "onRecordingAvailable : " + path);
        if (mListener != null) {
            mListener.onRecordingAvailable(path);
        }
    }

    @Override
    public void onRecordingFailed(String message) {
        // A failed recording leaves nothing to preview, so any earlier path is dropped too.
        mRecordingPath = null;
        Log.d(TAG, "onRecordingFailed : " + message);
        if (mListener != null) {
            mListener.onRecordingFailed(message);
        }
    }


    @Override
    public void onPreviewSaveSuccess() {
        if (mListener != null) {
            mListener.onPreviewSaveSuccess();
        }
    }

    @Override
    public void onPreviewSaveFailed(String message) {
        if (mListener != null) {
            mListener.onPreviewSaveFailed(message);
        }
    }

    public void savePreviewRecordingToGallery(final String outputFileName) {
        // With no recording the failure code PREVIEW_UNAVAILABLE is sent and no permission is
        // asked.
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
        } else {
            String fileName = outputFileName;
            if (fileName == null || fileName.equals("")) {
                // Default name is the current time in milliseconds, saved as that number followed
                // by .mp4.
                fileName = "" + System.currentTimeMillis();
            }
            final String updatedFileName = fileName;
            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery",
                    new IPermissionRequestCallback() {
                        @Override
                        public void onPermissionGrant() {
                            // The public recordings folder is created if missing; for
                            // outputFileName "clip" the copy lands at that folder plus /clip.mp4.
                            String outputFolderPath = Helper.getRecordingsFolder(true);
                            new File(outputFolderPath).mkdirs();
                            File sourceFile = new File(mRecordingPath);
                            File destinationFile = new File(outputFolderPath + "/" + updatedFileName + ".mp4");
                            // On a failed copy only SAVE_FAILED is reported and the media scan is
                            // skipped.
                            if (!Helper.copyFile(sourceFile, destinationFile)) {
                                onPreviewSaveFailed("SAVE_FAILED");
                                return;
                            }
                            Helper.scanMedia(destinationFile.getAbsolutePath());
                            onPreviewSaveSuccess();
                        }

                        @Override
                        public void onPermissionDeny() {
                            showMessage("Need external storage permission for saving video to gallery!");
                            onPreviewSaveFailed("PERMISSION_UNAVAILABLE");
                        }
                    });
        }
    }

    public void sharePreviewRecording(String endingText, String title) {

        // Without a recording the call returns with no callback.
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            return;
        } else {
            Helper.shareVideo(mRecordingPath, endingText, title);
        }

    }

    public void showMessage(String message) {
        Log.w(TAG, message);
        // The toast needs an Activity and its UI thread; with no current activity only the log
        // line remains.
        final Activity activity = (Activity) Helper.getCurrentContext();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onScreenRecordingPermissionGranted(Intent resultData) {
        // Caches the consent data, reports success, then asks for the microphone only if
        // mRequestMicrophonePermissionOnInit is set; with the flag false the list is empty and the
        // grant callback calls onInitialiseSuccess again at once.
        screenRecordingPermissionIntentData = resultData;
        onInitialiseSuccess();
        PermissionRequestFragment.requestPermissions(getRequiredPermissions(mRequestMicrophonePermissionOnInit, false),
                new IPermissionRequestCallback() {
                    @Override
                    public void onPermissionGrant() {
                            onInitialiseSuccess();
                    }

                    @Override
                    public void onPermissionDeny() {
                        // Always the microphone message, since with makeRecordingPublic false only
                        // RECORD_AUDIO can be in the request.
                        String message = getPermissionDeniedForRecordingMessage(true, false);
                        onInitialiseFailed(message);
                    }
                });
    }

    @Override
    public void onScreenRecordingPermissionDenied(String reason) {
        if (mListener != null) {
            mListener.onInitialiseFailed(reason);
        }
    }

    /**
     * For (true, true) the list is RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE;
     * for (false, false) it is empty.
     */
    private ArrayList<String> getRequiredPermissions(boolean enableMicrophone, boolean makeRecordingPublic) {
        ArrayList<String> requiredPermissions = new ArrayList<>();
        if (enableMicrophone) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (makeRecordingPublic) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requiredPermissions;
    }

    private void onPermissionGrantForRecording(final boolean enableMicrophone, final int preferredQuality, final float bitRateFactor, final boolean makeRecordingPublic) {
        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback() {
            @Override
            public void onScreenRecordingPermissionGranted(Intent data) {
                // Kept on the handler; the controller receives the same Intent to build its
                // MediaProjection.
                screenRecordingPermissionIntentData = data;
                // Quality is inverted before it reaches RecorderProfile: a preferredQuality of 1
                // becomes 5, and 5 becomes 1.
                screenRecorderController.startRecording(enableMicrophone, 6 - preferredQuality, bitRateFactor,
                        makeRecordingPublic, screenRecordingPermissionIntentData, mPrioritiseAppAudioWhenUsingMicrophone);
            }

            @Override
            public void onScreenRecordingPermissionDenied(String reason) {
                if (mListener != null) {
                    mListener.onRecordingFailed(reason);
                }
            }
        });
    }

    private String getPermissionDeniedForRecordingMessage(boolean enableMicrophone, boolean makeRecordingPublic) {
        String message;
        // The final branch also covers storage-only requests; with neither flag the permission
        // list is empty, so no denial can reach this method.
        if (enableMicrophone && makeRecordingPublic) {
            message = "Please enable Microphone and Storage permissions from settings.";
        } else if (enableMicrophone) {
            message = "Please enable Microphone permission from settings.";
        } else {
            message = "Please enable Storage permission from settings.";
        }
        return message;
    }
}
