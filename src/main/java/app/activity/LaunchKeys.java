package app.activity;

/**
 * Keys in the reset preferences file. The fields are not final, so any code can reassign them and
 * every later reader sees the new value.
 */
public abstract class LaunchKeys {
    public static String SCAN_MODE="bg";
    public static String SCAN_INTERVAL="bh";
    public static String KEEP_SCREEN_ON="bi";
    public static String CAMERA_ID="bj";
    public static String BACK_FLASH="bk";
    public static String FRONT_FLASH="bl";
    public static String BACK_ZOOM="bm";
    public static String FRONT_ZOOM="bo";
    public static String VIBRATE="c";
    public static String SHOW_TIPS="d";
    public static String SAFE_MODE="h";
    public static String PREVIEW_SETTING="j";
    public static String FEATURE_SETTING="b";
    public static String invertColorKey="j"; // the same key as PREVIEW_SETTING
    public static String vibrateKey="c"; // the same key as VIBRATE
    public static String filterScanCameraKey="w";
    public static String filterScanImageKey="x";
    public static String filterCreatedKey="y";
    public static String filterViewUrlKey="z";
    public static String filterTimeKey="rc";
    public static String filterStartKey="rd";
    public static String filterEndKey="re";
    public static String keyRf="rf";
    public static String keyRg="rg";
    public static String keyRh="rh";
    public static String keyRi="ri";
    public static String keyRj="rj";
    public static String keyRk="rk";
}
