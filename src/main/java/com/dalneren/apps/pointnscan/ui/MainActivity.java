/*
 * Hosts the four main pages (scan, history, create, settings) in a ViewPager backed by
 * MainPagerAdapter and routes incoming intents to them. A single shared image becomes pending
 * images on the scan page, and shared text is preselected on the create page. View links either
 * switch pages or open BarcodeDetailActivity. Page-scroll events are reduced to settled and
 * unsettled notices for the scan fragment. The activity also serves the settings fragment's share
 * and settings actions, sends back presses to the scan page, and shows an interstitial on resume
 * when another screen has set MyApplicationClass.isInterstitialPending.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.InterstitialAdController;
import app.activity.UiStrings;

import com.google.android.material.tabs.TabLayout;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.fragment.CreatorFragment;
import com.dalneren.apps.pointnscan.fragment.ScanFragment;
import com.dalneren.apps.pointnscan.fragment.ScanHistoryFragment;
import com.dalneren.apps.pointnscan.fragment.SettingsFragment;

import java.util.ArrayList;

public class MainActivity extends BaseConsentActivity
        // Access to MainActivity by other fragments
        implements SettingsFragment.OnMainActivityInteractionListener {
    private static String TAG="MainActivity";

    private MainPagerAdapter pagerAdapter;
    /**
     * The page fields are created in onCreate or replaced by restored fragments, and the adapter
     * returns these same objects. Calls such as selectCode and setPendingImages therefore reach
     * the pages that are on screen.
     */
    private ScanFragment scanFragment;
    private ScanHistoryFragment historyFragment;
    private CreatorFragment createFragment;
    private SettingsFragment settingsFragment;
    /**
     * shareText is filled from ur_appBarShare in onCreate, and shareIntent stays null until
     * prepareShareIntent builds it from that text.
     */
    private String shareText;
    private Intent shareIntent;
    private SharedPreferences prefs;
    private ViewPager viewPager;
    private AppLogger analytics;
    private InterstitialAdController adBanner;

    /**
     * Acts only on ACTION_SEND with a MIME type and on ACTION_VIEW with data; any other start
     * leaves the pager where it is. The MIME type is checked by prefix: image/png goes to the
     * stream handler. text/plain with non-empty EXTRA_TEXT is preselected on the create page,
     * index 2. Missing or empty text does nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Pass shared content to the matching page
            if (type.startsWith("image/")) {
                handleStreamIntent(intent, false);
            }
            if (type.startsWith("text/")) {
                String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if ((extraText != null) && (!extraText.equals(""))) {
                    createFragment.selectCode(extraText);

                    viewPager.setCurrentItem(2, false);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // Only the last path segment is checked, by prefix: a segment starting with scan opens
            // page 0, and one starting with create opens page 2. One starting with view hands the
            // whole link to BarcodeDetailActivity, which parses it. Any other segment is ignored.
            String lastPathSegment = data.getLastPathSegment();
            if (lastPathSegment != null) {
                if (lastPathSegment.startsWith("scan")) {
                    viewPager.setCurrentItem(0, false);
                } else if (lastPathSegment.startsWith("create")) {
                    viewPager.setCurrentItem(2, false);
                } else if (lastPathSegment.startsWith("view")) {
                    startActivitySafely(this, new Intent(MainActivity.this, BarcodeDetailActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(data));
                }
            }
        }
    }

    /**
     * In this class it is only called with multiple false, so the single EXTRA_STREAM Uri is
     * wrapped in a one-item list. When the extra is missing, neither the scan page nor the pager
     * changes.
     */
    private void handleStreamIntent(Intent intent, boolean multiple) {
        // Find out the fileUri
        ArrayList<Uri> fileUris;

        if (multiple) {
            fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                fileUris = new ArrayList<>(1);
                fileUris.add(fileUri);
            } else {
                fileUris = null;
            }
        }

        if (fileUris != null) {
            scanFragment.setPendingImages(fileUris);
            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * The share intent is only a plain-text ACTION_SEND; onShareAction wraps it in a chooser each
     * time.
     */
    private void prepareShareIntent() {
        if (shareText != null) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
        }
    }

    /**
     * Passes the page index and whether the swipe has settled to the scan fragment, with 0 as the
     * third argument. Exceptions from the fragment are swallowed so paging keeps working.
     */
    private void notifyPageChanged(int position, boolean hasSettled) {
        try {
            if (scanFragment != null) {
                scanFragment.onDisplayChanged(position, hasSettled, 0);
            }
        } catch (Exception e) {
            // Ignore error
        }
    }

    @Override
    public void onShareAction() {
        // The event is logged before launching, so it is counted even when no app can receive the
        // share.
        analytics.logSelectContent(AppLogger.AnalyticsValues.ACTION, UiStrings.shareActionBarEvent, UiStrings.shareActionId);

        try {
            // An ActivityNotFoundException from startActivity passes through startActivitySafely
            // and is turned into the no_app toast.
            startActivitySafely(MainActivity.this, Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
        } catch (ActivityNotFoundException e) {
            // No activity received this
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    // Handle back presses
    @Override
    public void onBackPressed() {
        // On the Scan page, use the default handling
        if (viewPager.getCurrentItem() == 0) {
            // Only the scan page closes the activity. Any other page first scrolls, with
            // animation, back to page 0.
            super.onBackPressed();
        } else {
            // Else switch to Scan page
            viewPager.setCurrentItem(0);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Behind the terms gate the base has opened the terms screen and finished this one, so no
        // page is built and no shared content or link is handled yet.
        if (isFinishing()) {
            return;
        }

        prefs=getSharedPreferences(getString(R.string.sharedPreferences_reset),
                MODE_PRIVATE);

        setContentView(R.layout.activity_main);
        analytics=new AppLogger(TAG, this);

        // New page instances are created first and kept only for page types that the fragment
        // manager did not restore.
        scanFragment=new ScanFragment();
        historyFragment=new ScanHistoryFragment();
        createFragment=new CreatorFragment();
        settingsFragment=new SettingsFragment();
        // After recreation the pager shows the pages that the fragment manager restored, so those
        // take the place of the new ones.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof ScanFragment) {
                scanFragment = (ScanFragment) restored;
            } else if (restored instanceof ScanHistoryFragment) {
                historyFragment = (ScanHistoryFragment) restored;
            } else if (restored instanceof CreatorFragment) {
                createFragment = (CreatorFragment) restored;
            } else if (restored instanceof SettingsFragment) {
                settingsFragment = (SettingsFragment) restored;
            }
        }

        // Set up the ViewPager with all the 4 fragments
        viewPager = findViewById(R.id.vP_main);
        // The adapter uses the activity's fragment manager and returns the page fields by
        // position. It is set before handleIntent runs below, so page switches and fragment calls
        // find the pager ready. handleIntent runs on every creation with the intent that started
        // the activity.
        pagerAdapter=new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // currentPage is the page last reported by onPageSelected. notifiedPage is the last
            // page passed to notifyPageChanged, so repeated scroll callbacks for the same page do
            // not repeat the notice.
            int currentPage = 0; // Denotes current page of swipe
            int notifiedPage=0; // Denotes last page number notified about

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Position equal to currentPage means a drag toward the next page. Any offset
                // above 0 reports position+1 as unsettled, and offset 0 reports position as
                // settled. From page 1, a partial drag reports page 2 once, and drifting back to
                // offset 0 reports page 1 as settled.
                if (position == currentPage) {
                    if (positionOffset > 0) {
                        // Page stil to slide
                        if ((position + 1) != notifiedPage) {
                            notifiedPage = position + 1;
                            notifyPageChanged(position + 1, false);
                        }
                    } else {
                        if (position != notifiedPage) {
                            // Page slide completed
                            notifiedPage = position;
                            notifyPageChanged(position, true);
                        }
                    }
                } else { // Swiped to previous
                    // A different position means a drag toward the previous page. Offset below 1
                    // reports position as unsettled, and offset 1 or more reports position+1 as
                    // settled. From page 2, dragging back gives position 1, so page 1 is reported
                    // once as unsettled.
                    if (positionOffset >= 1) {
                        // Page still to slide
                        if ((position + 1) != notifiedPage) {
                            notifiedPage = position + 1;
                            notifyPageChanged(position + 1, true);
                        }
                    } else {
                        // Page slide completed
                        if (position != notifiedPage) {
                            notifiedPage = position;
                            notifyPageChanged(position, false);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selection always reports the page as settled and resets both trackers, so the
                // next drag is measured from the new page.
                notifyPageChanged(position, true);
                currentPage = position;
                notifiedPage = position;
            }

        });

        // Handle the intent this activity was started with
        handleIntent(getIntent());

        // Set icons for every tab
        TabLayout tabLayout = findViewById(R.id.tL_main);
        // setupWithViewPager makes one tab per adapter page, so the four getTabAt calls rely on
        // getCount returning 4.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_scan_black_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_history_black_24dp);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_create_black_24dp);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_settings_black_24dp);



        adBanner=new InterstitialAdController(R.id.adView, TAG, this);
        super.setAdsLoader(adBanner.createResultCallback());

        // Must be set before prepareShareIntent at the end of onCreate, or shareIntent stays null.
        shareText=getString(R.string.ur_appBarShare);

        //START: Add toolbar
        Toolbar mainToolbar=findViewById(R.id.a_toolbar);
        setSupportActionBar(mainToolbar);

        getSupportActionBar();
        //END: Add toolbar

        //Prepare intent content for share action
        prepareShareIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) { // Has NEW intent arrived?
        // The already running activity routes the new intent the same way as in onCreate.
        // getIntent is not updated here, so it still returns the first intent.
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Another screen set isInterstitialPending, so an interstitial shows once on return, and the flag is
        // cleared first so it will not show again.
        if(MyApplicationClass.isInterstitialPending) {
            // The flag is a static field of MyApplicationClass that BarcodeDetailActivity sets.
            // adBanner is created in onCreate, before the first onResume.
            MyApplicationClass.isInterstitialPending = false;
            adBanner.showInterstitial(new InterstitialAdController.AdCallback());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() { // Invoked before onResume()
        super.onStart();
    }

    //After onPause()
    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onSettingsAction() {
        // The settings action jumps to page 3 without animation, unlike the animated return in
        // onBackPressed.
        analytics.logSelectContent(AppLogger.AnalyticsValues.ACTION, UiStrings.settingsActionBarEvent, UiStrings.settingsActionId);

        // Switch to settings page directly
        viewPager.setCurrentItem(3, false);
    }

    // Tie swipe view with menu
    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the activity's page fields and never builds new fragments. Positions outside 0
         * to 3 fall back to the scan page, and getCount fixes the pager at four pages.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return scanFragment;

                case 1:
                    return historyFragment;

                case 2:
                    return createFragment;

                case 3:
                    return settingsFragment;

                default:
                    return scanFragment;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Same helper as in CreatorDetailsActivity: it logs a fixed message through Logger, ignores a
     * null intent, and lets exceptions from startActivity reach the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
