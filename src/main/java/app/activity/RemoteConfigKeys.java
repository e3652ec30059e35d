package app.activity;

/**
 * Keys to use in the Firebase remote config
 */
public abstract class RemoteConfigKeys {
    /**
     * Key names must match the parameter names defined on the remote config side; renaming one
     * here makes lookups return the remote config default instead.
     */
    public static String remoteKey01 = "UI";
    public static String remoteKey02 = "UF";
    public static String remoteKey03 = "S_MA_IA";
    public static String remoteKey04 = "MObfA";
    public static String remoteKey05 = "MCbfA";
    public static String remoteKey06 = "MCbwA";
    public static String remoteKey07 = "MApS";

    // Master key to turn the rate this app prompt on or off
    public static String promptEnabledKey = "SRtA";
    public static String remoteKey08 = "IMZD";
    public static String remoteKey09 = "Cf_Nd";
    public static String remoteKey10 = "Cf_TS";
    public static String remoteKey11 = "Cf_TL";
    public static String remoteKey12 = "AB_O";
    public static String remoteKey13 = "AB_S";
    public static String remoteKey14 = "AB_C";
    public static String remoteKey15 = "AI_Td";
    public static String remoteKey16 = "AI_O";
    public static String remoteKey17 = "SRfTD";
    public static String remoteKey18 = "FRfTD";
    public static String remoteKey19 = "SRAS";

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
    public static String remoteKey20 = "VS";
}
