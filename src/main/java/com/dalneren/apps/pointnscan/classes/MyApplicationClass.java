/*
 * Application class holding process-wide static flags and counters that the app's screens and
 * services share, plus one SharedState instance and a timer-based cooldown. Startup first installs
 * multidex support. It then runs two calls before the base onCreate and the app initializer after
 * it. isStartupPending is cleared only after all of these return.
 */
package com.dalneren.apps.pointnscan.classes;

import android.content.Context;
import android.hardware.Camera;
import android.os.CountDownTimer;
import androidx.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import app.activity.SharedState;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import init.AppInitializer;

public class MyApplicationClass extends MultiDexApplication {

    public static boolean isStartupPending = false;
    public static boolean isScanning = false;
    public static boolean isCrashlyticsEnabled = false;
    public static boolean isCameraInUse = false;
    public static boolean isCooldownOver = true;
    public static int scanCount = 0;
    public static int totalScanCount = 0;
    public static boolean hasShownInterstitial = false;
    public static int interstitialCount = 0;
    public static int launchCount = 1;
    public static int launchesSincePrompt = 1;
    public static boolean isInterstitialPending = false;
    public static boolean isFocused = false;
    public static Camera camera = null;
    public static boolean isSoundOn = false;
    public static boolean isVibrateOn = false;
    public static boolean isDarkMode = false;
    public static boolean isNotificationShown = false;

    public static SharedState sharedState = new SharedState();

    /**
     * Clears isCooldownOver now and sets it again when the timer ends. For seconds = 5 the timer
     * runs 5000 ms, and its 1000 ms ticks do nothing. CountDownTimer posts to the calling thread's
     * looper, so callers need a looper thread. Zero or negative seconds end the cooldown at once.
     */
    public static void startCooldown(int seconds) {
        isCooldownOver = false;
        new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                isCooldownOver = true;
            }
        }.start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads secondary dex files before any of their classes are used; this matters only on
        // releases without native multidex.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // These two calls run before super.onCreate, so they act before any base initialization.
        Logger.d("SafeDK|SafeDK: App> Lcom/dalneren/apps/pointnscan/classes/MyApplicationClass;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        AppInitializer.getInstance().initialize(this);

        isStartupPending = false;
    }
}
