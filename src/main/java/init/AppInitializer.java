package init;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.activity.AppLogger;
import app.activity.PreferenceKeys;

/**
 * Start-up work of the process: remote config defaults, the crash-logging switch, the launch
 * counters and the ads SDK. MyApplicationClass.onCreate runs it once per process.
 */
public class AppInitializer {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void initialize(Application app) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        AppLogger.initCrashlytics(app);
        countLaunch(app);
        // A failure of the ads SDK is logged so that start-up continues without ads.
        try {
            AppLovinSdk.getInstance(app).setMediationProvider(AppLovinMediationProvider.MAX);
            AppLovinSdk.initializeSdk(app);
        } catch (Exception e) {
            new AppLogger("AppInitializer", app).logError(e);
        }
    }

    /**
     * launchCount counts every launch, launchesSincePrompt the launches since the rate prompt was last
     * put off (RateAppManager resets both that count and its stored value). The first launch is 1.
     */
    private void countLaunch(Context context) {
        // Both counters live in the backup preferences file.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.sharedPreferences_backup), Context.MODE_PRIVATE);
        // For example a stored 4 becomes 5; with nothing stored the first launch reads 1.
        MyApplicationClass.launchCount = prefs.getInt(PreferenceKeys.launchCountKey, 0) + 1;
        MyApplicationClass.launchesSincePrompt = prefs.getInt(PreferenceKeys.launchesSincePromptKey, 0) + 1;
        // apply writes in the background; the values in MyApplicationClass are current at once.
        prefs.edit().putInt(PreferenceKeys.launchCountKey, MyApplicationClass.launchCount)
                .putInt(PreferenceKeys.launchesSincePromptKey, MyApplicationClass.launchesSincePrompt)
                .apply();
    }
}
