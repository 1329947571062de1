/*
 * Asks for Android runtime permissions through a headless fragment and reports the answer to one
 * IPermissionRequestCallback. The static requestPermissions grants at once below Android M or for
 * an empty list. Otherwise it puts the permission names into the fragment's arguments and adds the
 * fragment to the current activity. onCreate reads them back and either asks the system or grants
 * straight away, and onRequestPermissionsResult turns the answer into a grant or deny; both paths
 * end in finish.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE                   = 1112;
    /**
     * Bundle key under which the static requestPermissions hands the permission names to onCreate.
     */
    private static final String PERMISSION_LIST                         = "PERMISSION_LIST";
    private IPermissionRequestCallback mListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a configuration change, such as a rotation while the dialog is open, so the
        // listener stays and onCreate does not ask a second time.
        setRetainInstance(true);
        String[] permissions = getArguments().getStringArray(PERMISSION_LIST);
        // The system dialog only appears when Helper.hasPermissions reports something missing;
        // otherwise the listener hears a grant with no prompt.
        if (!Helper.hasPermissions(permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        } else {
            if (mListener != null) {
                mListener.onPermissionGrant();
            }
            finish();
        }
    }

    public void setListener(IPermissionRequestCallback listener) {
        this.mListener = listener;
    }

    public void finish() {
        // Cleared before removal so a late result cannot reach the caller's callback a second
        // time.
        mListener = null;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this).commit();
    }

    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // The platform returns an empty array when the request is cancelled, so that case
            // counts as a denial.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                // Every entry must be granted: with results [granted, denied] the listener gets
                // onPermissionDeny.
                if (verifyPermissions(grantResults)) {
                    if (mListener != null) {
                        mListener.onPermissionGrant();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onPermissionDeny();
                    }
                }
                finish();
                break;
            }
        }
    }

    public static void requestPermissions(ArrayList<String> permissions, IPermissionRequestCallback listener) {
        // Below M, permissions are granted at install time, and an empty list has nothing to ask,
        // so both cases grant without creating a fragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.size() == 0) {
            if (listener != null) {
                listener.onPermissionGrant();
            }
            return;
        }
        PermissionRequestFragment permissionRequestFragment =  new PermissionRequestFragment();
        permissionRequestFragment.setListener(listener);
        // The current context must be an Activity, since the fragment is attached through its
        // fragment manager.
        Activity activity = (Activity) Helper.getCurrentContext();
        Bundle args = new Bundle();
        String[] permissionValues = permissions.toArray(new String[permissions.size()]);
        args.putStringArray(PERMISSION_LIST, permissionValues);
        permissionRequestFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        // Container id 0 adds the fragment without a view, so it only drives the permission dialog
        // and its result.
        fragmentTransaction.add(0, permissionRequestFragment);
        fragmentTransaction.commit();
    }
}
