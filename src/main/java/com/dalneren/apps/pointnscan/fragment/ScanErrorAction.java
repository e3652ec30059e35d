/*
 * OK action for the scan error message; like the no-code action, it returns the fragment to idle
 * state 0, reopening the camera when resumed.
 */
package com.dalneren.apps.pointnscan.fragment;

class ScanErrorAction extends ScanFragment.CenterButtonAction {
    final ScanFragment fragment;

    ScanErrorAction(ScanFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void perform() {
        super.perform();
        fragment.setScanState(0);
    }
}
