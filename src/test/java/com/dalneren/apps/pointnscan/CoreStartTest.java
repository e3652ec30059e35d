/*
 * Robolectric tests of process start-up and of the banner on a consent screen. Host builds a
 * FrameLayout container and an InterstitialAdController for it, and passes the controller's result
 * callback to setAdsLoader when loadAds is true. The tests idle the main looper, take the banner
 * fragment from that container, and check its mode argument and its first child. The last test
 * reaches private controller fields by reflection.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.ads.MaxAdView;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.activity.BannerAdFragment;
import app.activity.BaseConsentActivity;
import app.activity.InterstitialAdController;
import app.activity.RemoteConfigKeys;
import init.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    /**
     * The id is given to the container view and to the controller, and banner() looks the fragment
     * up by the same id.
     */
    private static final int CONTAINER = 0x7f0affff;

    /** A screen as the app's screens join the ads: a banner container, a controller, the ads loader. */
    public static class Host extends BaseConsentActivity {
        /**
         * Static because Robolectric creates the activity itself: a test sets it before
         * buildActivity, and setUp resets it to true.
         */
        static boolean loadAds = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            InterstitialAdController ads = new InterstitialAdController(CONTAINER, "Host", this);
            if (loadAds) super.setAdsLoader(ads.createResultCallback());
        }
    }

    @Before
    public void setUp() {
        TestGate.acceptTerms();
        Host.loadAds = true;
    }

    private static BannerAdFragment banner(Host host) {
        // Runs pending main-thread work, such as fragment transactions, so the banner is in the
        // container before the lookup.
        ShadowLooper.idleMainLooper();
        return (BannerAdFragment) host.getSupportFragmentManager().findFragmentById(CONTAINER);
    }

    private static View bannerContent(Host host) {
        // The first child is a MaxAdView once ads load, and some other view while the banner is
        // disabled.
        return ((ViewGroup) banner(host).getView()).getChildAt(0);
    }

    @Test
    public void appStartsWithRemoteConfigDefaultsAndCountsLaunches() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplicationClass);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertEquals(60, config.getLong(RemoteConfigKeys.retryLimitKey));
        assertTrue(config.getBoolean(RemoteConfigKeys.mainInterstitialEnabledKey));
        assertFalse(config.getString(RemoteConfigKeys.bannerAdUnitKey).isEmpty());
        assertTrue(MyApplicationClass.isCrashlyticsEnabled);
        // The application already ran AppInitializer once at start with no stored count, so
        // launchCount is 1. The extra call below reads the stored 1 and writes 2 to both counters.
        assertEquals(1, MyApplicationClass.launchCount);

        AppInitializer.getInstance().initialize(app); // the next launch
        assertEquals(2, MyApplicationClass.launchCount);
        assertEquals(2, MyApplicationClass.launchesSincePrompt);
    }

    @Test
    public void consentResultReachesAdsLoaderAndBannerLoads() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // With the loader set, the banner is in DEFAULT mode and its child is a MaxAdView on the
        // remote config banner unit.
        assertEquals(InterstitialAdController.AdMode.DEFAULT, banner(host).getArguments().getInt(BannerAdFragment.modeArgKey));
        MaxAdView ad = (MaxAdView) bannerContent(host);
        assertEquals(FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.bannerAdUnitKey), ad.getAdUnitId());
    }

    @Test
    public void bannerIsOnlyPlaceholderBeforeConsent() {
        // No ads loader is set, as before consent, so the banner gets DISABLED mode and no
        // MaxAdView.
        Host.loadAds = false;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals(InterstitialAdController.AdMode.DISABLED, banner(host).getArguments().getInt(BannerAdFragment.modeArgKey));
        assertFalse(bannerContent(host) instanceof MaxAdView);
    }

    @Test
    public void secondBannerClickSwitchesToSecondaryUnit() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // One click keeps DEFAULT and the second switches to SECONDARY and the secondary unit.
        // banner(host) is looked up again each time, so each check runs after pending
        // transactions.
        banner(host).notifyAdEvent(InterstitialAdController.AdEvent.adClicked);
        assertEquals(InterstitialAdController.AdMode.DEFAULT, banner(host).getArguments().getInt(BannerAdFragment.modeArgKey));
        banner(host).notifyAdEvent(InterstitialAdController.AdEvent.adClicked);
        assertEquals(InterstitialAdController.AdMode.SECONDARY, banner(host).getArguments().getInt(BannerAdFragment.modeArgKey));
        assertEquals(FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.secondaryBannerAdUnitKey),
                ((MaxAdView) bannerContent(host)).getAdUnitId());
    }

    @Test
    public void bannerClicksCountAcrossScreens() {
        ActivityController<Host> first = Robolectric.buildActivity(Host.class).setup();
        banner(first.get()).notifyAdEvent(InterstitialAdController.AdEvent.adClicked);
        // The first screen goes through its full teardown, so the second click reaches SECONDARY
        // only if the click count outlives the activity.
        first.pause().stop().saveInstanceState(new Bundle()).destroy();

        Host second = Robolectric.buildActivity(Host.class).setup().get();
        banner(second).notifyAdEvent(InterstitialAdController.AdEvent.adClicked);
        assertEquals(InterstitialAdController.AdMode.SECONDARY, banner(second).getArguments().getInt(BannerAdFragment.modeArgKey));
    }

    @Test
    public void aFailedInterstitialDisplayResumesTheCaller() throws Exception {
        InterstitialAdController ads = new InterstitialAdController(CONTAINER, "Host", Robolectric.buildActivity(Host.class).setup().get());
        // An array, because the anonymous callback can capture only effectively final locals but
        // must still record the call.
        boolean[] resumed = {false};
        // Reflection ties the test to the private field names pendingCallback and adListener;
        // renaming either one throws NoSuchFieldException.
        Field pending = InterstitialAdController.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        pending.set(ads, new InterstitialAdController.AdCallback() {
            @Override
            public void onDismissed() {
                resumed[0] = true;
            }
        });
        Field listener = InterstitialAdController.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        // The ad was shown with the caller's callback kept, and another fullscreen ad was on screen.
        ((MaxAdViewAdListener) listener.get(ads)).onAdDisplayFailed(null, new MaxErrorImpl(MaxErrorCode.FULLSCREEN_AD_ALREADY_SHOWING));
        // Passes only if onAdDisplayFailed called the kept callback's onDismissed.
        assertTrue(resumed[0]);
    }
}
