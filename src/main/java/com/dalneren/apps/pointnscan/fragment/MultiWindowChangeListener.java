/*
 * When notified of a multi-window change, recreates the host activity, but only on API 24 or later
 * and only while the activity is in multi-window mode.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.os.Build;

import com.dalneren.apps.pointnscan.classes.MultiWindowFix;

class MultiWindowChangeListener implements MultiWindowFix.OnChangeListener {
    final ScanFragment fragment;

    MultiWindowChangeListener(ScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        if (Build.VERSION.SDK_INT>=24) {
            if (fragment.getActivity().isInMultiWindowMode()) {
                fragment.getActivity().recreate();
            }
        }
    }
}
