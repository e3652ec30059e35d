package app.activity;

/**
 * Keys of values kept in the shared preferences files. The failure counts, the launch counts and
 * the prompt keys live in the backup file (R.string.sharedPreferences_backup).
 */
public abstract class PreferenceKeys {
    /**
     * Stored values are found by these strings. Renaming one leaves the values already saved under
     * the old key unread.
     */
    public static String failureCountBKey = "cb";
    public static String failureCountAKey = "ca";
    public static String failureCountKey0 = "c0";
    public static String failureCountKey1 = "c1";
    public static String failureCountKey2 = "c2";
    public static String launchCountKey = "lc";
    public static String launchesSincePromptKey = "lp";
    public static String promptTimeKey = "pt";
    // History filter, in R.string.sharedPreferences_reset, under the keys FilterHistoryActivity
    // writes: show history types 1 camera, 2 picked image, 3 created, 4 opened link; the time
    // range switch and its bounds (millis, 0 = open).
    public static String FILTER_SCAN_CAMERA = LaunchKeys.filterScanCameraKey;
    /**
     * Each filter name takes its key string from LaunchKeys, so both names address the same stored
     * entry.
     */
    public static String FILTER_SCAN_IMAGE = LaunchKeys.filterScanImageKey;
    public static String FILTER_CREATED = LaunchKeys.filterCreatedKey;
    public static String FILTER_VIEW_URL = LaunchKeys.filterViewUrlKey;
    public static String FILTER_BY_DATE = LaunchKeys.filterTimeKey;
    public static String FILTER_DATE_FROM = LaunchKeys.filterStartKey;
    public static String FILTER_DATE_TO = LaunchKeys.filterEndKey;
}
