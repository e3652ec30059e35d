/*
 * Shows the details of scan results in a BarcodeDetailFragment. The results come either ready-made
 * from the launching intent's "abl" list, or from one ScanResult built from an ACTION_VIEW link
 * and saved to the database before it is shown. When neither source gives results, a tappable
 * error text is shown instead of the fragment. It also sets the static
 * MyApplicationClass.isInterstitialPending flag, which MainActivity reads and clears on its next
 * resume to show an interstitial.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.InterstitialAdController;
import app.activity.ScanResult;

import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.fragment.BarcodeDetailFragment;

import java.util.ArrayList;

public class BarcodeDetailActivity extends BaseConsentActivity {
    private static String TAG = "BarcodeDetailActivity";
    private AppLogger analytics;
    private InterstitialAdController adBanner;

    /**
     * Puts the results under "abl" and copies the launching intent's optional "ab2" string under
     * the same key, so the fragment reads both from its arguments. The fragment is added, not
     * replaced, so this is called only on a fresh creation; a second call would stack another copy
     * in the container.
     */
    private void showDetailFragment(ArrayList<ScanResult> results) {
        /* Create a detail fragment with the given list and any additional data */

        // Prepare data for fragment
        Bundle bundle=new Bundle();
        bundle.putParcelableArrayList("abl", results);

        Intent intent = getIntent();
        if(intent.hasExtra("ab2")) {
            bundle.putString("ab2", intent.getStringExtra("ab2"));
        }

        // Create fragment itself
        Fragment frag=new BarcodeDetailFragment();
        frag.setArguments(bundle);

        // Add fragment to activity
        getSupportFragmentManager().beginTransaction().add(R.id.barcode_detail_container, frag).commit();
    }

    /**
     * Shows the hidden error view with the given message. The link movement method lets links
     * inside the string resource be tapped.
     */
    private void showError(@StringRes int errString) {
        TextView errorText=this.findViewById(R.id.tV_error);

        errorText.setText(errString);
        errorText.setVisibility(View.VISIBLE);
        errorText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_detail);
        analytics=new AppLogger(TAG, this);

        adBanner=new InterstitialAdController(R.id.adView, TAG, this);
        super.setAdsLoader(adBanner.createResultCallback());

        // Ask MainActivity to show an interstitial ad when it resumes
        MyApplicationClass.isInterstitialPending=true;

        //START: Add toolbar
        Toolbar mainToolbar=findViewById(R.id.a_toolbar);
        setSupportActionBar(mainToolbar);

        //Show back head as an Up arrow
        ActionBar actionBar= getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //END: Add toolbar

        if(savedInstanceState==null) {
            // Runs only on a first creation, because after recreation the fragment manager
            // restores the fragment that was already added.
            Intent myIntent = getIntent(); // gets the previously created intent
            String myAction = myIntent.getAction();
            Uri data = myIntent.getData();

            ArrayList<ScanResult> results = myIntent.getParcelableArrayListExtra("abl");

            // A ready list takes priority over the intent action, so a list that arrives with
            // ACTION_VIEW is shown as given and the link is not parsed.
            if (results != null) {
                // Intent intermediate, no special working needed
                showDetailFragment(results);
            } else if (Intent.ACTION_VIEW.equals(myAction)) {
                if (data != null) {
                    try {
                        // Links that ScanResult.isWithinLimit rejects get the new_link_update_app
                        // message and are not parsed.
                        if (ScanResult.isWithinLimit(data)) {
                            results = new ArrayList<>(1);
                            ScanResult result = new ScanResult(data);
                            // The result is saved before the fragment is shown, so an exception
                            // while saving skips the display and ends at the broken-link message,
                            // just as a parse failure does.
                            results.add(result);

                            // Store the result opened from the link
                            result.saveToDatabase(BarcodeDetailActivity.this);

                            showDetailFragment(results);
                        } else {
                            showError(R.string.new_link_update_app);
                        }
                    } catch(Exception e) {
                        // Any exception from the limit check, parsing or saving lands here.
                        showError(R.string.link_broken);
                    }
                } else {
                    // ACTION_VIEW without data, and any other launch without a list, both end at
                    // the generic oops_error text.
                    showError(R.string.oops_error);
                }
            } else {
                showError(R.string.oops_error);
            }
        }
    }
}
