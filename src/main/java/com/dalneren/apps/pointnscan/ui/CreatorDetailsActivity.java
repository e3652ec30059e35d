/*
 * Hosts one creator form, chosen by the "at" integer extra, and hands the "af" format extra to
 * that form. When the form reports finished content, the activity opens CreatorCreateActivity with
 * that content and the same format. The Next button only calls submit on the form fragment; the
 * activity acts when onContentReady is called. The launching flag lets only the first report start
 * the next screen until this activity resumes. Form types without a case show an error toast and
 * close the activity.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.InterstitialAdController;

import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

import app.creator.CalendarCreatorFragment;
import app.creator.ContactCreatorFragment;
import app.creator.CreatorFragment;
import app.creator.CreatorResultListener;
import app.creator.EmailCreatorFragment;
import app.creator.GeoCreatorFragment;
import app.creator.PhoneCreatorFragment;
import app.creator.SmsCreatorFragment;
import app.creator.UrlCreatorFragment;
import app.creator.WifiCreatorFragment;

public class CreatorDetailsActivity extends BaseConsentActivity
        implements CreatorResultListener {
    private static String TAG="CreatorDetailsActivity";
    /**
     * formType picks the fragment class; format goes both to the fragment and to the next screen.
     */
    private int formType, format;
    /**
     * Set by the first content report and cleared in onResume, so repeated submits while the next
     * screen is opening start it only once.
     */
    private boolean launching=false;
    /**
     * Created in onCreate on a first launch, or looked up in the form container after recreation.
     */
    private CreatorFragment formFragment=null;

    private AppLogger analytics;
    private InterstitialAdController adBanner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_creator_details);
        analytics=new AppLogger(TAG, this);

        adBanner=new InterstitialAdController(R.id.adView, TAG, this);
        super.setAdsLoader(adBanner.createResultCallback());

        //START: Add toolbar
        Toolbar mainToolbar=findViewById(R.id.a_toolbar);
        setSupportActionBar(mainToolbar);

        //Show back head as an Up arrow
        ActionBar actionBar= getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //END: Add toolbar

        // Initialize values
        Intent intent=getIntent();
        // Missing extras fall back to type 7, which the switch maps to the URL form, and to format
        // 256.
        formType=intent.getIntExtra("at", 7);
        format=intent.getIntExtra("af", 256);

        if(savedInstanceState==null) {
            // Add the fragment
            switch(formType) {
                case 1:
                    formFragment=ContactCreatorFragment.newInstance(formType, format);
                    break;

                case 2:
                    formFragment=EmailCreatorFragment.newInstance(formType, format);
                    break;

                case 4:
                    formFragment=PhoneCreatorFragment.newInstance(formType, format);
                    break;

                case 7:
                // Types 7 and 8 both get UrlCreatorFragment, with the type passed on unchanged.
                // Types 3 and 5 have no case and fall to the default.
                case 8:
                    formFragment=UrlCreatorFragment.newInstance(formType, format);
                    break;

                case 6:
                    formFragment=SmsCreatorFragment.newInstance(formType, format);
                    break;

                case 9:
                    formFragment=WifiCreatorFragment.newInstance(formType, format);
                    break;

                case 10:
                    formFragment=GeoCreatorFragment.newInstance(formType, format);
                    break;

                case 11:
                    formFragment=CalendarCreatorFragment.newInstance(formType, format);
                    break;

                // formFragment stays null here, so nothing is added; the toast shows and the
                // activity closes once onCreate returns.
                default:
                    Toast.makeText(this, R.string.oops_error, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }

            if(formFragment!=null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.lL_cDForm, formFragment).commit();
            }
        }
        else {
            // After recreation the fragment manager has already put the form back in the
            // container, so the reference is recovered from there and no new form is built.
            formFragment=(CreatorFragment) getSupportFragmentManager().findFragmentById(R.id.lL_cDForm);
        }

        // Make the button work on click
        ((AppCompatButton) findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting is left to the current form fragment; nothing here reads the form
                // fields.
                formFragment.submit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen allows one more launch.
        launching=false;
    }

    @Override
    public synchronized void onContentReady(String content) {
        if(launching) {
            return;
        }
        launching=true;

        Intent intent=new Intent(this, CreatorCreateActivity.class);

        // The finished content travels under "ac".
        intent.putExtra("ac", content);
        // The format is passed on so the next screen draws the code in the format this form was
        // opened with.
        intent.putExtra("af", format);

        // Goes through the static helper below, so the activity's own startActivity is not called
        // directly here.
        startActivitySafely(this, intent);
    }

    /**
     * Logs a fixed message through Logger, ignores a null intent, and otherwise starts the intent
     * from the given context. Any exception from startActivity, such as ActivityNotFoundException,
     * goes on to the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
