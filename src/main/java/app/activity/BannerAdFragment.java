/*
 * Shows an AppLovin MAX banner inside R.layout.fragment_ad and reports what happens to it to the
 * hosting Activity. Arguments read in onCreate pick the mode and the analytics tag. In adaptive
 * mode onCreateView only reserves an empty frame of banner height; in any other mode it builds a
 * MaxAdView from a Remote Config ad unit ID, adds a listener that logs events and forwards some of
 * them, then starts loading. The host must implement OnAdEventListener, which onAttach enforces.
 * Start and stop events go to the host, auto refresh follows resume and pause, and onDestroyView
 * destroys the banner.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalneren.apps.pointnscan.R;

public class BannerAdFragment extends Fragment {

    /**
     * Bundle keys read in onCreate: tagArgKey holds the analytics tag string and modeArgKey holds
     * the mode int.
     */
    public static String tagArgKey = "tag";
    public static String modeArgKey = "fb";

    /**
     * Null in adaptive mode and after onDestroyView, so every lifecycle method checks it before
     * use.
     */
    private MaxAdView adView;
    private String analyticsTag;
    /**
     * Not reassigned in this class, so every logged event name is this prefix plus a suffix, such
     * as prefix + "_AdLoaded".
     */
    private String eventPrefix = InterstitialAdController.AdType.defaultEventPrefix;
    private int adMode;
    private OnAdEventListener eventListener;

    /**
     * The host Activity implements this and receives InterstitialAdController.AdEvent int codes.
     */
    public interface OnAdEventListener {
        void onAdEvent(int adEvent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, analyticsTag stays null and adMode stays 0.
        if (getArguments() != null) {
            analyticsTag = getArguments().getString(BannerAdFragment.tagArgKey);
            adMode = getArguments().getInt(BannerAdFragment.modeArgKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ad, container, false);
        LinearLayout adContainer = rootView.findViewById(R.id.adContainer);

        // No MaxAdView is made here, so adView stays null and resume, pause and destroy skip this
        // case.
        if (adMode == InterstitialAdController.AdMode.adaptive) {
            final MaxAdFormat adFormat = MaxAdFormat.BANNER;
            final int heightDp = adFormat.getAdaptiveSize(getActivity()).getHeight();
            // The adaptive size is in dp and LayoutParams take pixels, hence the conversion.
            final int heightPx = AppLovinSdkUtils.dpToPx(getContext(), heightDp);

            FrameLayout bannerPlaceHolder = new FrameLayout(getContext());
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
            adContainer.addView(bannerPlaceHolder, frameLayoutParams);
        } else {
            // Initialize ad
            if (adMode == InterstitialAdController.AdMode.primary) {
                // The ad unit ID is read from Firebase Remote Config by mode. Any mode value other
                // than adaptive, primary or secondary uses the default bannerAdUnitKey.
                String primaryAdUnitId = FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.primaryBannerAdUnitKey);
                adView = new MaxAdView(primaryAdUnitId, getContext());
            } else if (adMode == InterstitialAdController.AdMode.secondary) {
                String secondaryAdUnitId = FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.secondaryBannerAdUnitKey);
                adView = new MaxAdView(secondaryAdUnitId, getContext());
            } else {
                String defaultAdUnitId = FirebaseRemoteConfig.getInstance().getString(RemoteConfigKeys.bannerAdUnitKey);
                adView = new MaxAdView(defaultAdUnitId, getContext());
            }

            // Only load and click reach the host through notifyAdEvent. Display, hide and failures
            // are only logged, and expand and collapse do nothing.
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(MaxAd ad) {
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    AppLogger.logEvent(analyticsTag, eventPrefix + "_AdLoaded");
                    notifyAdEvent(InterstitialAdController.AdEvent.adLoaded);
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    AppLogger.logEvent(analyticsTag, eventPrefix + "_AdShown");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    AppLogger.logEvent(analyticsTag, eventPrefix + "_AdDismissed");
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    AppLogger.logEvent(analyticsTag, eventPrefix + "_AdClicked");
                    notifyAdEvent(InterstitialAdController.AdEvent.adClicked);
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // Both failure callbacks go through the shared reportAdError with the same
                    // prefix and tag.
                    InterstitialAdController.reportAdError(error, eventPrefix, analyticsTag);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    InterstitialAdController.reportAdError(error, eventPrefix, analyticsTag);
                }
            });

            // Full-width banner at the adaptive banner height
            final int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
            final int heightPx = AppLovinSdkUtils.dpToPx( getContext(), heightDp );

            FrameLayout.LayoutParams frameLayoutParams =
                    new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx );
            adView.setLayoutParams( frameLayoutParams );

            // Adaptive banner with a transparent background
            adView.setExtraParameter( "adaptive_banner", "true" );
            adView.setBackgroundColor(getResources().getColor(R.color.transparent));

            // Load the ad
            adContainer.addView(adView);
            // With no tag argument the placement is the literal "Unknown", while the logged events
            // still get a null tag.
            adView.setPlacement(analyticsTag == null ? "Unknown" : analyticsTag);
            adView.loadAd();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Any exception from destroy is caught and ignored, so super.onDestroyView still runs.
        if (adView != null) {
            try {
                adView.destroy();
                adView = null;
            } catch (Exception e) {

            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyAdEvent does nothing once the fragment has left its host.
        eventListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host gets adStarted and adStopped on every start and stop in every mode, even
        // adaptive, where no ad loads.
        notifyAdEvent(InterstitialAdController.AdEvent.adStarted);
    }

    @Override
    public void onStop() {
        super.onStop();
        notifyAdEvent(InterstitialAdController.AdEvent.adStopped);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            try {
                // Refresh runs only between resume and pause, so the banner is not refreshed while
                // the fragment is in the background. A failure is logged through a new AppLogger
                // built with the tag.
                adView.startAutoRefresh();
            } catch (Exception e) {
                AppLogger adAnalytics = new AppLogger(analyticsTag, getContext());
                adAnalytics.logError(e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            try {
                adView.stopAutoRefresh();
            } catch (Exception e) {
                AppLogger adAnalytics = new AppLogger(analyticsTag, getContext());
                adAnalytics.logError(e);
            }
        }
    }

    /**
     * Public and null-checked, so a call before onAttach or after onDetach is silently dropped.
     */
    public void notifyAdEvent(int adEvent) {
        if (eventListener != null) {
            eventListener.onAdEvent(adEvent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnAdEventListener throws. The fragment
        // can therefore only live in hosts that take its events.
        if (context instanceof BannerAdFragment.OnAdEventListener) {
            eventListener = (BannerAdFragment.OnAdEventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAdEventListener");
        }
    }

}
