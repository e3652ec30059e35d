/*
 * Center-button action for the camera access error: flags the request as user-started, so a
 * permanent denial shows the settings dialog, then re-requests camera permission.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.Manifest;

class CameraPermissionAction extends ScanFragment.CenterButtonAction {
    final ScanFragment fragment;

    CameraPermissionAction(ScanFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void perform() {
        super.perform();
        fragment.permissionPending = true;
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 303);
    }
}
