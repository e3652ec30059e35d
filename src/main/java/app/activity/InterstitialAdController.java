/*
 * Drives a screen's ad container and its optional AppLovin MAX interstitial. A BannerAdFragment
 * fills the container with a mode computed from two hard-failure counters and a consent result,
 * and the fragment sends event codes back through fragmentListener into handleEvent. Clicks mark
 * soft failures in a three-slot array; enough recent ones set a hard-failure counter, and a
 * two-second timer counts all counters down so the mode steps from PRIMARY to SECONDARY to
 * DEFAULT, replacing the fragment at each step. Counters persist in the backup SharedPreferences
 * across saves and restores, and showInterstitial weighs remote config and shared
 * MyApplicationClass counters before showing an ad.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;

public class InterstitialAdController {
    /**
     * Prefixes for logged event names, as in "Interstitial_AdLoaded"; defaultEventPrefix aliases
     * BANNER.
     */
    public abstract static class AdType {
        public static String INTERSTITIAL = "Interstitial";
        public static String BANNER = "Banner";
        public static String defaultEventPrefix = BANNER;
    }

    /**
     * Codes 1 to 8 each match one branch of handleEvent, and the fragment aliases reuse those
     * values, so a fragment's adLoaded arms the retry timer and its adStopped persists the
     * counters.
     */
    public abstract static class AdEvent {
        public static int startRetry = 1;
        public static int recordFailure = 2;
        public static int restoreCounts = 3;
        public static int restoreState = 4;
        public static int saveState = 5;
        public static int saveAndDisable = 6;
        public static int destroyAd = 7;
        public static int modeChanged = 8;
        // Banner fragment events, on the states they drive
        public static int adLoaded = startRetry;
        public static int adClicked = recordFailure;
        public static int adStarted = restoreState;
        public static int adStopped = saveState;
    }

    /**
     * currentMode yields PRIMARY, SECONDARY or DEFAULT from the hard-failure counters, and
     * computeMode may lower that to DISABLED before it is passed to the fragment.
     */
    public abstract static class AdMode {
        public static int DISABLED = 0, DEFAULT = 1, SECONDARY = 2, PRIMARY = 3;
        // Banner fragment modes: adaptive shows only a placeholder
        public static int adaptive = DISABLED, secondary = SECONDARY, primary = PRIMARY;
    }

    /**
     * No-op base; the subclass returned by createResultCallback acts on the first result only.
     */
    public static class ResultCallback {
        public void onResult(boolean result) {
        }
    }

    /**
     * Resumes the caller of showInterstitial; pendingCallback starts as this no-op, so a dismissal
     * with no stored caller does nothing.
     */
    public static class AdCallback {
        public void onDismissed() {
        }
    }

    private boolean isAdEnabled = false;
    /**
     * Set by the first consent result; until then computeMode returns DISABLED and loadAdIfReady
     * loads nothing.
     */
    private boolean hasConsentResult = false;
    private AdCallback pendingCallback = new AdCallback();
    private boolean consentResult = false;
    /**
     * Copied from MyApplicationClass.isFocused at construction; onModeChanged compares the two to
     * notice a change. While true no fragment is shown and the interstitial stays disabled.
     */
    private boolean isPremium = MyApplicationClass.isFocused;
    /**
     * Mode given to the newest fragment; restoreState and onModeChanged compare it with
     * computeMode to skip replacing a fragment whose mode would not change.
     */
    private int lastMode = AdMode.DISABLED;
    /**
     * Set by saveAndDisable and cleared by restoreCounts; while set, showFragment and
     * onModeChanged return at once.
     */
    private boolean isDestroyed = false;
    private String tag, adUnitId, interstitialEnabledKey;
    private BaseConsentActivity activity;
    private MaxInterstitialAd interstitialAd;
    private int containerId;
    private String adTypeName = AdType.INTERSTITIAL;

    /**
     * Interstitial listener; the expand and collapse callbacks do nothing.
     */
    private MaxAdViewAdListener adListener = new MaxAdViewAdListener() {

        @Override
        public void onAdLoaded(MaxAd ad) {
            AppLogger.logEvent(tag, adTypeName + "_AdLoaded");
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            AppLogger.logEvent(tag, adTypeName + "_AdShown");
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            AppLogger.logEvent(tag, adTypeName + "_AdDismissed");
            // On dismissal the scan counter is reset and interstitialCount is increased before the
            // cooldown starts and the next ad is loaded, and only then is the caller resumed.
            MyApplicationClass.hasShownInterstitial = true;
            MyApplicationClass.scanCount = 0;
            MyApplicationClass.interstitialCount++;
            // The cooldown length is read from remote config on each dismissal and narrowed from
            // long to int.
            MyApplicationClass.startCooldown((int) FirebaseRemoteConfig.getInstance().getLong(RemoteConfigKeys.interstitialCooldownKey));
            loadAdIfReady();
            pendingCallback.onDismissed();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            AppLogger.logEvent(tag, adTypeName + "_AdClicked");
            // A click on the interstitial counts as a soft failure, just as a banner click does.
            handleEvent(AdEvent.recordFailure);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            reportAdError(error, adTypeName, tag);
            // No ad closes after a failed display, so a new one is loaded and the caller resumed here.
            loadAdIfReady();
            pendingCallback.onDismissed();
        }

        @Override
        public void onAdLoadFailed(String unitId, MaxError error) {
            // A failed load is only reported; nothing here retries, so loading resumes on the next
            // loadAdIfReady call, for example when showInterstitial finds no ready ad.
            reportAdError(error, adTypeName, tag);
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
        }
    };

    /**
     * Builds the reason for the "<adType>_AdFailed" event: listed MAX codes map to their constant
     * names, and only when none matches is the mediated network code tried. A mediated code
     * outside the listed values, or an exception while reading it, leaves "UNSPECIFIED".
     */
    public static void reportAdError(MaxError error, String adType, String tag) {
        String errorReason;
        int err = error.getCode();
        if (err == MaxErrorCode.NO_FILL) {
            errorReason = "NO_FILL";
        } else if (err == MaxErrorCode.AD_LOAD_FAILED) {
            errorReason = "AD_LOAD_FAILED";
        } else if (err == MaxErrorCode.NETWORK_ERROR) {
            errorReason = "NETWORK_ERROR";
        } else if (err == MaxErrorCode.NETWORK_TIMEOUT) {
            errorReason = "NETWORK_TIMEOUT";
        } else if (err == MaxErrorCode.NO_NETWORK) {
            errorReason = "NO_NETWORK";
        } else if (err == MaxErrorCode.FULLSCREEN_AD_ALREADY_SHOWING) {
            errorReason = "FULLSCREEN_AD_ALREADY_SHOWING";
        } else if (err == MaxErrorCode.FULLSCREEN_AD_NOT_READY) {
            errorReason = "FULLSCREEN_AD_NOT_READY";
        } else if (err == MaxErrorCode.NO_ACTIVITY) {
            errorReason = "NO_ACTIVITY";
        } else if (err == MaxErrorCode.DONT_KEEP_ACTIVITIES_ENABLED) {
            errorReason = "DONT_KEEP_ACTIVITIES_ENABLED";
        } else {
            errorReason = "UNSPECIFIED";
        }

        if (errorReason.equals("UNSPECIFIED")) {
            try {
                err = error.getMediatedNetworkErrorCode();
                if (err == 8) {
                    errorReason = "ADMOB_ERROR_CODE_APP_ID_MISSING";
                } else if (err == 0) {
                    errorReason = "ADMOB_ERROR_CODE_INTERNAL_ERROR";
                } else if (err == 11) {
                    errorReason = "ADMOB_ERROR_CODE_INVALID_AD_STRING";
                } else if (err == 1) {
                    errorReason = "ADMOB_ERROR_CODE_INVALID_REQUEST";
                } else if (err == 9) {
                    errorReason = "ADMOB_ERROR_CODE_MEDIATION_NO_FILL";
                } else if (err == 2) {
                    errorReason = "ADMOB_ERROR_CODE_NETWORK_ERROR";
                } else if (err == 3) {
                    errorReason = "ADMOB_ERROR_CODE_NO_FILL";
                } else if (err == 10) {
                    errorReason = "ADMOB_ERROR_CODE_REQUEST_ID_MISMATCH";
                }
            } catch (Exception ignored) {

            }
        }
        AppLogger.logEventWithMessage(tag, adType + "_AdFailed", errorReason);
    }

    /**
     * prefs must be set before loadState reads the counters, and fragmentListener is registered
     * before the first fragment is shown so its events reach handleEvent. That first fragment gets
     * DISABLED, as no consent result can have arrived yet. An exception is logged and leaves the
     * controller partly set up.
     */
    public InterstitialAdController(int containerId, String tag, BaseConsentActivity activity) {
        this.tag = tag;
        this.activity = activity;
        this.containerId = containerId;
        this.isDestroyed = false;
        try {
            this.prefs = this.activity.getSharedPreferences(activity.getString(R.string.sharedPreferences_backup), Context.MODE_PRIVATE);
            loadState();
            this.activity.updateListener = this.fragmentListener;

            showFragment();

            // Only the "MainActivity" tag turns on interstitials and sets interstitialEnabledKey; premium
            // always overrides it.
            if (tag.equals("MainActivity")) {
                isAdEnabled = true;
                interstitialEnabledKey = RemoteConfigKeys.mainInterstitialEnabledKey;
            }
            if (isPremium) isAdEnabled = false;
            if (isAdEnabled) {
                // The ad unit id comes from remote config, and the ad object is created only when
                // interstitials are enabled.
                adUnitId = FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.interstitialAdUnitKey);
                interstitialAd = new MaxInterstitialAd(adUnitId, this.activity);
                interstitialAd.setListener(adListener);
                loadAdIfReady();
            }
        } catch (Exception e) {
            new AppLogger(tag, this.activity).logError(e);
        }
    }

    /**
     * Loads only after a consent result and while interstitials are enabled; load errors are
     * logged instead of reaching the listener or constructor callers.
     */
    private void loadAdIfReady() {
        if (hasConsentResult && isAdEnabled) {
            try {
                interstitialAd.loadAd();
            } catch (Exception e) {
                new AppLogger(tag, this.activity).logError(e);
            }
        }
    }

    /**
     * Overwrites the smallest slot with retryLimit. With retryLimit 10 and maxFailures 4 the
     * threshold is 6: from [0,0,0] slot 2 becomes 10, leaving one slot above 6, so nothing more
     * happens; a second failure writes slot 0, giving [10,0,10] with two slots above 6, so
     * applyFailureState runs. When all three slots are non-zero and the mode is DEFAULT, it runs
     * at once.
     */
    private void recordFailure() {
        failureCounts[failureCounts[0] <= failureCounts[1]
                ? (failureCounts[0] < failureCounts[2] ? 0 : 2) // Prioritize 3rd element (index 2) in case of tie.
                : (failureCounts[1] < failureCounts[2] ? 1 : 2)] = retryLimit;
        if (failureCounts[0] == 0 || failureCounts[1] == 0 || failureCounts[2] == 0 || currentMode() == AdMode.PRIMARY || currentMode() == AdMode.SECONDARY) {
            int slotsAbove = 0, threshold = (retryLimit - maxFailures);
            for (int i = 0; i < failureCounts.length; i++) if (failureCounts[i] > threshold) slotsAbove++;
            if (slotsAbove > 1) applyFailureState();
        } else applyFailureState();
    }

    /**
     * Already PRIMARY or SECONDARY renews or starts counter B; DEFAULT starts counter A. The
     * fragment is replaced only when the mode was not PRIMARY, because from PRIMARY the mode stays
     * the same.
     */
    private void applyFailureState() {
        if (currentMode() == AdMode.PRIMARY) {
            failureCountB = maxFailures;
            AppLogger.logEvent(this.tag, UiStrings.cfcaTag);
        } else {
            if (currentMode() == AdMode.SECONDARY) {
                failureCountB = maxFailures;
                AppLogger.logEvent(this.tag, UiStrings.cfcTag);
            } else {
                failureCountA = maxFailures;
                AppLogger.logEvent(this.tag, UiStrings.cfsTag);
            }
            showFragment();
        }
    }

    /**
     * Reloads persisted counters, keeping in-memory values for missing keys, replaces the fragment
     * only if the computed mode differs from lastMode, and restarts the countdown if startRetry
     * has already armed it.
     */
    private void restoreState() {
        failureCountB = prefs.getInt(PreferenceKeys.failureCountBKey, failureCountB);
        failureCountA = prefs.getInt(PreferenceKeys.failureCountAKey, failureCountA);
        failureCounts[0] = prefs.getInt(PreferenceKeys.failureCountKey0, failureCounts[0]);
        failureCounts[1] = prefs.getInt(PreferenceKeys.failureCountKey1, failureCounts[1]);
        failureCounts[2] = prefs.getInt(PreferenceKeys.failureCountKey2, failureCounts[2]);
        if (lastMode != computeMode()) showFragment();
        startRetryTimer();
    }

    /**
     * The same reload as restoreState without touching the fragment or the timer.
     */
    private void restoreCounts() {
        failureCountB = prefs.getInt(PreferenceKeys.failureCountBKey, failureCountB);
        failureCountA = prefs.getInt(PreferenceKeys.failureCountAKey, failureCountA);
        failureCounts[0] = prefs.getInt(PreferenceKeys.failureCountKey0, failureCounts[0]);
        failureCounts[1] = prefs.getInt(PreferenceKeys.failureCountKey1, failureCounts[1]);
        failureCounts[2] = prefs.getInt(PreferenceKeys.failureCountKey2, failureCounts[2]);
    }

    /**
     * Creates the timer only after startRetry has set isTimerRunning and while no timer exists;
     * with Long.MAX_VALUE as its length it stops only through cancelRetryTimer. Each tick, every
     * 2000 ms, subtracts 2 and clamps at 0, so a counter falls by one per second.
     */
    private void startRetryTimer() {
        if (retryTimer == null && isTimerRunning)
            retryTimer = new CountDownTimer(Long.MAX_VALUE, 2000) {
                public void onTick(long millisUntilFinished) {
                    for (int i = 0; i < failureCounts.length; i++) { // Count down soft failures.
                        if (failureCounts[i] != 0) {
                            if (failureCounts[i] > 2) {
                                failureCounts[i] -= 2;
                            } else {
                                failureCounts[i] = 0;
                            }
                        }
                    }
                    if (failureCountB != 0) { // Count down hard failure B.
                        if (failureCountB > 2) {
                            failureCountB -= 2;
                        } else {
                            failureCountB = 0;
                            // When B runs out the mode steps down to SECONDARY by starting A; the
                            // A block below runs in the same tick, so A begins at maxFailures
                            // minus 2, or drops straight to 0 and refreshes again when maxFailures
                            // is 1 or 2.
                            failureCountA = maxFailures;
                            showFragment();
                        }
                    }
                    if (failureCountA != 0) { // Count down hard failure A.
                        if (failureCountA > 2) {
                            failureCountA -= 2;
                        } else {
                            failureCountA = 0;
                            showFragment();
                        }
                    }
                }

                public void onFinish() {
                }
            }.start();
    }

    /**
     * The timer is cancelled first, so the stored values keep matching the in-memory ones until
     * restoreState restarts the countdown.
     */
    private void saveState() {
        cancelRetryTimer();
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt(PreferenceKeys.failureCountBKey, failureCountB);
        preferenceEditor.putInt(PreferenceKeys.failureCountAKey, failureCountA);
        preferenceEditor.putInt(PreferenceKeys.failureCountKey0, failureCounts[0]);
        preferenceEditor.putInt(PreferenceKeys.failureCountKey1, failureCounts[1]);
        preferenceEditor.putInt(PreferenceKeys.failureCountKey2, failureCounts[2]);
        preferenceEditor.apply();
    }

    private void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Turning the shared isFocused flag on disables the interstitial and removes the container's
     * fragment, and turning it off shows a fragment again; with no change, a non-premium screen is
     * refreshed only when its mode has moved.
     */
    private void onModeChanged() {
        if (isDestroyed) return;
        if (isPremium != MyApplicationClass.isFocused) {
            isPremium = MyApplicationClass.isFocused;
            if (isPremium) {
                isAdEnabled = false;
                try {
                    Fragment frg = activity.getSupportFragmentManager().findFragmentById(containerId);
                    if (frg != null) activity.getSupportFragmentManager().beginTransaction().remove(frg).commit();
                } catch (Exception e) {
                    new AppLogger(tag, this.activity).logError(e);
                }
            } else showFragment();
        } else if (!isPremium && lastMode != computeMode()) showFragment();
    }

    /**
     * Releases the interstitial if one was created; exceptions are swallowed.
     */
    private void destroyAd() {
        try {
            if (interstitialAd != null) interstitialAd.destroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * failureCounts holds boxed values that loadState fills in the constructor before any
     * comparison unboxes them.
     */
    private boolean isTimerRunning = false;
    private CountDownTimer retryTimer = null;
    private Integer[] failureCounts = new Integer[3];
    private SharedPreferences prefs;
    /**
     * maxFailures and retryLimit come from remote config in loadState; failureCountB and
     * failureCountA are the hard-failure counters that select PRIMARY and SECONDARY.
     */
    private int maxFailures, retryLimit, failureCountB, failureCountA;

    /**
     * Besides dispatching, restoreCounts clears and saveAndDisable sets isDestroyed, so after
     * saveAndDisable no fragment changes until a later restoreCounts; unknown codes are ignored.
     */
    private void handleEvent(int event) {
        if (event == AdEvent.startRetry) {
            if (!isTimerRunning) {
                isTimerRunning = true;
                startRetryTimer();
            }
        } else if (event == AdEvent.recordFailure) {
            recordFailure();
        } else if (event == AdEvent.restoreCounts) {
            isDestroyed = false;
            restoreCounts();
        } else if (event == AdEvent.restoreState) {
            restoreState();
        } else if (event == AdEvent.saveState) {
            saveState();
        } else if (event == AdEvent.saveAndDisable) {
            isDestroyed = true;
            saveState();
        } else if (event == AdEvent.destroyAd) {
            destroyAd();
        } else if (event == AdEvent.modeChanged) {
            onModeChanged();
        }
    }

    private int currentMode() {
        // B outranks A: with B at 3 and A at 5 the mode is PRIMARY, and only when both are 0 is it
        // DEFAULT.
        return failureCountB > 0 ? AdMode.PRIMARY : (failureCountA > 0 ? AdMode.SECONDARY : AdMode.DEFAULT);
    }

    /**
     * Unlike currentMode this can have a side effect: PRIMARY with the remote disable flag set
     * becomes DISABLED and arms the countdown, so B can still run out and the mode recover.
     */
    private int computeMode() {
        int mode = currentMode();
        // No fragment mode is used until a result callback has set hasConsentResult.
        if (!hasConsentResult) {
            mode = AdMode.DISABLED;
        } else if (mode == AdMode.PRIMARY && FirebaseRemoteConfig.getInstance().getBoolean(RemoteConfigKeys.primaryFailureDisablesAdsKey)) {
            mode = AdMode.DISABLED;
            handleEvent(AdEvent.startRetry);
        }
        return mode;
    }

    /**
     * Missing keys read as 0; the two remote-config limits are narrowed from long to int.
     */
    private void loadState() {
        failureCountB = prefs.getInt(PreferenceKeys.failureCountBKey, 0);
        failureCountA = prefs.getInt(PreferenceKeys.failureCountAKey, 0);
        failureCounts[0] = prefs.getInt(PreferenceKeys.failureCountKey0, 0);
        failureCounts[1] = prefs.getInt(PreferenceKeys.failureCountKey1, 0);
        failureCounts[2] = prefs.getInt(PreferenceKeys.failureCountKey2, 0);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        maxFailures = (int) remoteConfig.getLong(RemoteConfigKeys.maxFailuresKey);
        retryLimit = (int) remoteConfig.getLong(RemoteConfigKeys.retryLimitKey);
    }

    /**
     * Each call creates a new BannerAdFragment carrying the tag and the computed mode and records
     * that mode in lastMode; premium screens and destroyed controllers get no fragment, and errors
     * are logged.
     */
    private void showFragment() {
        if (isDestroyed) return;
        try {
            if (!isPremium) {
                Bundle arguments = new Bundle();
                arguments.putString(BannerAdFragment.tagArgKey, this.tag);
                arguments.putInt(BannerAdFragment.modeArgKey, lastMode = computeMode());
                Fragment fragment = new BannerAdFragment();
                fragment.setArguments(arguments);
                FragmentManager fragmentMgr = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentMgr.beginTransaction();
                transaction.replace(containerId, fragment).commit();
            }
        } catch (Exception e) {
            new AppLogger(tag, this.activity).logError(e);
        }
    }

    /**
     * A due rating prompt takes priority: the caller resumes first and then the prompt shows.
     * Without interstitials, or in multi-window mode (checked only from API 24), the caller
     * resumes at once; an ad that is not ready triggers a load and the caller resumes at once.
     */
    public void showInterstitial(InterstitialAdController.AdCallback callback) {
        RateAppManager rateAppManager = new RateAppManager(this.activity);
        if (RateAppManager.shouldShowPrompt(this.activity)) {
            callback.onDismissed();
            rateAppManager.showPrompt();
            return;
        }
        boolean isInMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.activity.isInMultiWindowMode();
        if (isAdEnabled && !isInMultiWindowMode) {
            if (!interstitialAd.isReady()) {
                loadAdIfReady();
                callback.onDismissed();
                return;
            }

            boolean shouldShow = false;
            Long remoteLimit = 0L;
            // The interstitial shows only when the cooldown is over, no hard failure is active,
            // the remote flag for interstitialEnabledKey is on and interstitialCount is below its remote limit.
            if (MyApplicationClass.isCooldownOver &&
                    currentMode() == AdMode.DEFAULT && FirebaseRemoteConfig.getInstance().getBoolean(interstitialEnabledKey)) {
                // With a limit of 2, shows are allowed while interstitialCount is 0 or 1, so after
                // the second dismissal no further interstitial shows.
                remoteLimit = FirebaseRemoteConfig.getInstance().getLong(RemoteConfigKeys.maxInterstitialsKey);
                if (MyApplicationClass.interstitialCount < remoteLimit.intValue()) {
                    // The required scanCount depends on hasShownInterstitial; when it is false, launchCount
                    // must first exceed its own remote limit.
                    if (MyApplicationClass.hasShownInterstitial) {
                        // remoteLimit is reused for each threshold; with this one at 3, scanCount
                        // must reach 4 after the reset at the last dismissal, because the
                        // comparison is strict.
                        remoteLimit = FirebaseRemoteConfig.getInstance().getLong(RemoteConfigKeys.scansBetweenInterstitialsKey);
                        if (MyApplicationClass.scanCount > remoteLimit.intValue()) shouldShow = true;
                    } else {
                        remoteLimit = FirebaseRemoteConfig.getInstance().getLong(RemoteConfigKeys.firstInterstitialMinLaunchesKey);
                        if (MyApplicationClass.launchCount > remoteLimit.intValue()) {
                            remoteLimit = FirebaseRemoteConfig.getInstance().getLong(RemoteConfigKeys.firstInterstitialMinScansKey);
                            if (MyApplicationClass.scanCount > remoteLimit.intValue()) shouldShow = true;
                        }
                    }
                }
            }
            if (shouldShow) {
                // The callback is kept and runs from onAdHidden, after the ad closes, or from onAdDisplayFailed.
                this.pendingCallback = callback;
                // A null tag is sent as the placement "Unknown".
                interstitialAd.showAd(this.tag == null ? "Unknown" : this.tag);
            } else callback.onDismissed();
        } else {
            callback.onDismissed();
        }
    }

    /**
     * The constructor assigns it to the activity's updateListener, and it forwards every fragment
     * event code to handleEvent.
     */
    public BannerAdFragment.OnAdEventListener fragmentListener = new BannerAdFragment.OnAdEventListener() {
        @Override
        public void onAdEvent(int event) {
            handleEvent(event);
        }
    };

    /**
     * Only the first result is kept and later calls do nothing; that first result lets computeMode
     * return modes other than DISABLED and allows the first interstitial load.
     */
    public ResultCallback createResultCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (!hasConsentResult) {
                    consentResult = result;
                    hasConsentResult = true;
                    try {
                        showFragment();
                        loadAdIfReady();
                    } catch (Exception e) {
                        new AppLogger(tag, activity).logError(e);
                    }
                }
            }
        };
    }
}
