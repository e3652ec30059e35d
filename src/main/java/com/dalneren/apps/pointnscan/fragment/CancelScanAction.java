/*
 * Center-button action while an image is scanned: returning the fragment to state 0 drops the
 * pending result and rechecks permission to reopen the camera.
 */
package com.dalneren.apps.pointnscan.fragment;

class CancelScanAction extends ScanFragment.CenterButtonAction {
    final ScanFragment fragment;

    CancelScanAction(ScanFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void perform() {
        super.perform();
        fragment.setScanState(0);
    }
}
