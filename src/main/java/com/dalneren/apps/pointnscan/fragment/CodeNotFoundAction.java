/*
 * OK action for the no-code-found message; state 0 makes the fragment, when resumed, recheck
 * camera permission and reopen the camera.
 */
package com.dalneren.apps.pointnscan.fragment;

class CodeNotFoundAction extends ScanFragment.CenterButtonAction {
    final ScanFragment fragment;

    CodeNotFoundAction(ScanFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void perform() {
        super.perform();
        fragment.setScanState(0);
    }
}
