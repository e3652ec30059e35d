package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinUserService;
import com.android.billingclient.api.Purchase;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.fragment.SettingsFragment;
import com.dalneren.apps.pointnscan.ui.TermsActivity;

import java.util.ArrayList;
import java.util.List;

import billing.BillingHelper;

/**
 * Base of the app's screens. It settles the user's ads consent at start and hands the result to
 * every ads loader, and passes banner events on to the screen's InterstitialAdController.
 */
public class BaseConsentActivity extends AppCompatActivity implements BannerAdFragment.OnAdEventListener {
    /**
     * Gets every ad event passed through onAdEvent. While it is null, the events are dropped.
     */
    public BannerAdFragment.OnAdEventListener updateListener;
    /**
     * This screen's Play Billing client; it hands the owned subscriptions to onPurchasesUpdated.
     */
    protected BillingHelper billing;

    /**
     * Loaders stay registered for the screen's life, so each one also gets any later result from
     * showConsentFormForUser.
     */
    private final List<InterstitialAdController.ResultCallback> adsLoaders = new ArrayList<>();
    /**
     * Null until the consent step is settled.
     */
    private Boolean consentResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the terms gate, so onDestroy can end its connection even when this screen
        // finishes at once.
        billing = new BillingHelper(this);
        // Terms gate: until the current terms are accepted, the terms screen opens instead,
        // handing on the intent this screen was started with.
        if (getSharedPreferences(getString(R.string.sharedPreferences_device), MODE_PRIVATE).getInt("Terms_Version", 0)
                < getResources().getInteger(R.integer.term_Version)) {
            startActivity(new Intent(this, TermsActivity.class).putExtra(Intent.EXTRA_INTENT, getIntent()));
            finish();
            return;
        }
        // Reached only once the current terms are accepted.
        requestConsent();
    }

    @Override
    protected void onStart() {
        // Before the fragments start, so that the banner's start event finds the counts restored.
        onAdEvent(InterstitialAdController.AdEvent.restoreCounts);
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller commits fragment transactions, so it stops before the state is saved.
        onAdEvent(InterstitialAdController.AdEvent.saveAndDisable);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        onAdEvent(InterstitialAdController.AdEvent.destroyAd);
        billing.endConnection();
        super.onDestroy();
    }

    /**
     * Gets the owned subscriptions, on the UI thread: once billing has connected (an empty list
     * when it is unavailable) and after every purchases update. An owned subscription is premium,
     * and the ad controller drops or restores its banner.
     */
    public void onPurchasesUpdated(@NonNull List<Purchase> purchases) {
        // Set before the event, so the controller reads the new premium state.
        MyApplicationClass.isFocused = BillingHelper.ownsSubscription(purchases);
        onAdEvent(InterstitialAdController.AdEvent.modeChanged);
    }

    @Override
    public void onAdEvent(int event) {
        if (updateListener != null) updateListener.onAdEvent(event);
    }

    /**
     * The callback gets the consent result once it is settled, at once if it already is.
     */
    public void setAdsLoader(InterstitialAdController.ResultCallback callback) {
        adsLoaders.add(callback);
        if (consentResult != null) callback.onResult(consentResult);
    }

    /**
     * Opens the ads SDK's consent choice; its answer settles the consent step.
     */
    public void showConsentFormForUser() {
        final Context context = this;
        AppLovinSdk.getInstance(this).getUserService().showConsentDialog(this,
                new AppLovinUserService.OnConsentDialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        // The choice is read back from the SDK after the dialog closes, whether or
                        // not the user changed it.
                        settleConsent(AppLovinPrivacySettings.hasUserConsent(context));
                    }
                });
    }

    /**
     * The ads SDK tells, once it has started, whether consent applies to this user. Where it does
     * not, ads need no consent; where it does, a stored choice is used or the user is asked.
     */
    private void requestConsent() {
        final Context context = this;
        AppLovinSdk.getInstance(this).initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Any state other than APPLIES settles consent as granted without asking.
                if (configuration.getConsentDialogState() != AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    settleConsent(true);
                    return;
                }
                getSharedPreferences(getString(R.string.sharedPreferences_device), MODE_PRIVATE)
                        .edit().putBoolean(SettingsFragment.consentKey, true).apply();
                if (AppLovinPrivacySettings.isUserConsentSet(context)) {
                    settleConsent(AppLovinPrivacySettings.hasUserConsent(context));
                } else {
                    showConsentFormForUser();
                }
            }
        });
    }

    private void settleConsent(boolean result) {
        // Stored before the callbacks run, so a loader added from inside one of them gets the
        // result at once.
        consentResult = result;
        // Iterates over a copy, so a callback that calls setAdsLoader cannot change the list
        // during the loop.
        for (InterstitialAdController.ResultCallback callback : new ArrayList<>(adsLoaders)) {
            callback.onResult(result);
        }
    }
}
