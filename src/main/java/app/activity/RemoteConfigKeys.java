package app.activity;

/**
 * Keys to use in the Firebase remote config
 */
public abstract class RemoteConfigKeys {
    /**
     * Key names must match the parameter names defined on the remote config side; renaming one
     * here makes lookups return the remote config default instead.
     */
    public static String CONTINUOUS_SCAN_INTERVAL = "UI";
    public static String FOCUS_INTERVAL = "UF";
    public static String mainInterstitialEnabledKey = "S_MA_IA";
    public static String firstInterstitialMinLaunchesKey = "MObfA";
    public static String firstInterstitialMinScansKey = "MCbfA";
    public static String scansBetweenInterstitialsKey = "MCbwA";
    public static String maxInterstitialsKey = "MApS";

    // Master key to turn the rate this app prompt on or off
    public static String promptEnabledKey = "SRtA";
    public static String HALF_ZOOM_START = "IMZD";
    public static String primaryFailureDisablesAdsKey = "Cf_Nd";
    public static String maxFailuresKey = "Cf_TS";
    public static String retryLimitKey = "Cf_TL";
    // Banner ad unit ids: the default one, and those shown after click failures
    public static String bannerAdUnitKey = "AB_O";
    public static String secondaryBannerAdUnitKey = "AB_S";
    public static String primaryBannerAdUnitKey = "AB_C";
    public static String interstitialCooldownKey = "AI_Td";
    public static String interstitialAdUnitKey = "AI_O";
    public static String remoteKey17 = "SRfTD";
    public static String remoteKey18 = "FRfTD";
    // Shows the "Rate" row on the settings page
    public static String showRateOptionKey = "SRAS";

    // Thresholds for the rate this app prompt
    // days since first launch before we ask, only for first time case
    public static String firstLaunchDaysKey = "MiDbeR";
    // days since the last prompt before reprompting
    public static String laterDaysKey = "MiDbnR";
    // count needed once the days have passed, first time case
    public static String firstLaunchMinLaunchesKey = "MiObeR";
    // count needed once the days have passed, for reprompting
    public static String laterMinLaunchesKey = "MiObnR";
    // count above which we ask without waiting for the days, first time case
    public static String firstLaunchMaxLaunchesKey = "MxObeR";
    // count above which we ask without waiting for the days, for reprompting
    public static String laterMaxLaunchesKey = "MxObnR";
    // value that the scan count must exceed before we ask
    public static String minRatingKey = "MiCbeR";
    public static String VIDEO_STABILIZATION = "VS";
}
