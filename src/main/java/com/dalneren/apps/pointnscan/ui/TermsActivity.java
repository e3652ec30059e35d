/*
 * Shows the terms text and records the user's answer in device preferences. Accepting stores the
 * current terms version and restarts the task at the activity passed in the launching intent's
 * EXTRA_INTENT extra, or at MainActivity when there is none. Declining stores 0 and closes the
 * screen. A nonzero stored version means terms were accepted before, so the screen then shows the
 * update wording.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

public class TermsActivity extends AppCompatActivity {
    private SharedPreferences pref;

    public void btn_accept(View view) {
        Intent intent;

        // The version comes from resources, so stored acceptances can be compared against the
        // current terms version.
        int termVersion = getResources().getInteger(R.integer.term_Version);

        SharedPreferences.Editor prefEdit = pref.edit();

        prefEdit.putInt("Terms_Version", termVersion);
        prefEdit.apply();

        Bundle extras = getIntent().getExtras();
        if (extras != null) intent = (Intent) extras.get(Intent.EXTRA_INTENT);
        else intent = null;

        // makeRestartActivityTask starts the chosen component as the root of a new cleared task.
        // It falls back to MainActivity both when there are no extras and when the extras carry no
        // intent.
        Intent intentResume =
                Intent.makeRestartActivityTask(
                        extras == null
                                ? new Intent(getApplicationContext(), MainActivity.class).getComponent()
                                : (intent == null
                                ? new Intent(getApplicationContext(), MainActivity.class).getComponent()
                                : intent.getComponent()
                        )
                );
        intentResume.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivitySafely(this, intentResume);
        // Finishing here keeps the terms screen out of the back stack after the restart.
        finish();
    }

    public void btn_decline(View view) {
        SharedPreferences.Editor prefEdit = pref.edit();

        // Zero is also the default onCreate reads when nothing is stored, so declining looks the
        // same as never having answered.
        prefEdit.putInt("Terms_Version", 0);
        prefEdit.apply();

        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        TextView textViewTerm = findViewById(R.id.tV_term);

        // Load the Preferences
        pref = getSharedPreferences(getString(R.string.sharedPreferences_device), Context.MODE_PRIVATE);

        // Any nonzero version means some version of the terms was accepted earlier, so the text
        // switches to the update notice.
        if(pref.getInt("Terms_Version",0) != 0)
            textViewTerm.setText(R.string.tV_termUpdate);

        // Makes links in the terms text respond to taps.
        textViewTerm.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Logs the call and ignores a null intent. Any other intent is started with the given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
