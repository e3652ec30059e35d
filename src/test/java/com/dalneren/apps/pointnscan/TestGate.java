package com.dalneren.apps.pointnscan;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/** Tests begin behind the terms gate: they hold the accepted terms version as a person who accepted would. */
public final class TestGate {
    private TestGate() {
    }

    public static void acceptTerms() {
        Context context = RuntimeEnvironment.getApplication();
        // commit, not apply, writes before returning, so the stored version is in place before any
        // activity starts.
        context.getSharedPreferences(context.getString(R.string.sharedPreferences_device), Context.MODE_PRIVATE)
                .edit().putInt("Terms_Version", context.getResources().getInteger(R.integer.term_Version)).commit();
    }
}
