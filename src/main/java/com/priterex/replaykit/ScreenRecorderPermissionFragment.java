package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

/**
 * Headless fragment that shows the system screen-capture consent dialog when it is first attached.
 * It reports the result once and then removes itself.
 */
public class ScreenRecorderPermissionFragment extends Fragment {

    private MediaProjectionManager mProjectionManager;
    /**
     * Kept distinct from the runtime-permission request code, since both fragments can sit in the
     * same activity.
     */
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;
    private IScreenRecorderPermissionRequestCallback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept across a configuration change, such as a rotation while the dialog is open, so the
        // listener stays; it attaches again then, and the request already made is not repeated.
        setRetainInstance(true);
        // The listener must be set before the add transaction is committed, because the request
        // starts on attach.
        onContextAttached(activity);
    }

    private void onContextAttached(Context context) {
        if (mProjectionManager == null)
            requestRecordingPermission();
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener) {
        this.mListener = listener;
    }

    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void finish() {
        mProjectionManager = null;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else {
                if (mListener != null) {
                    // The toast is shown only when a listener is set.
                    Toast.makeText(getActivity(), "Allow permission for screen capture to proceed.", Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied("Allow permission for screen capture to proceed.");
                }
            }
            // The fragment is removed after any result with this code, whether granted or denied.
            finish();
        }
    }
}
