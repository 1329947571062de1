/*
 * Callers implement it to resume or abandon their work once the user answers.
 */
package com.priterex.replaykit.interfaces;

/**
 * Outcome of a runtime-permission request, reported once.
 */
public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}
