/*
 * String keys for saved session state, named for creation and save status, file, album and image
 * paths, a media URI, scroll, permission status, selection and item count.
 */
package app.activity;

public abstract class SessionInfoKeys {
    public static String createdKey = "sisa";
    public static String savedKey = "sisb";
    public static String fileNameKey = "sisc";
    public static String savedPathKey = "sisd";
    public static String albumPathKey = "sise";
    public static String imagePathKey = "sisf";
    public static String mediaUriKey = "sisg";
    /**
     * These are separate from scrollPosition and scrollOffset below, whose values are different,
     * so the two pairs are not interchangeable.
     */
    public static String KEY_SCROLL_POSITION = "sish";
    public static String KEY_SCROLL_OFFSET = "sisi";
    public static String KEY_PERMISSION_REQUESTED = "sisj";
    public static String KEY_PERMISSION_GRANTED = "sisk";
    public static String KEY_PERMISSION_PENDING = "sisl";
    public static String scrollPosition = "sism";
    public static String scrollOffset = "sisn";
    public static String selectedPosition = "siso";
    public static String itemCount = "sisp";
}
