/*
 * Routes the app's logging through one helper: logLog writes Crashlytics breadcrumbs only while
 * MyApplicationClass.isCrashlyticsEnabled is set, and an instance bound to a screen tag and a
 * Context sends Firebase Analytics events, each gated on its enabled field. Instance methods build
 * one Bundle per event and often pair it with a readable breadcrumb. Error and selection counters
 * persist in the SharedPreferences file named by R.string.sharedPreferences_backup. Selections of
 * category "Button" also advance the shared scan counters in MyApplicationClass that the
 * interstitial logic reads.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;

public class AppLogger {
    /**
     * Preference keys in the backup preferences file: EVENT_COUNT_KEY is bumped on each content
     * selection and FAILURE_PREF_KEY on each logged error.
     */
    public static String EVENT_COUNT_KEY = "bb", FAILURE_PREF_KEY = "bc";

    /**
     * Turns on the shared flag that logLog, logError, logAddToCart, logSelectContentDetailed and
     * logStatus check before touching Crashlytics; each of them skips Crashlytics while it is
     * false.
     */
    public static void initCrashlytics(Context context) {
        try {
            MyApplicationClass.isCrashlyticsEnabled = true;
        } catch (Exception ignored) {
            MyApplicationClass.isCrashlyticsEnabled = false;
        }
    }

    /**
     * Parameter keys and sentence pieces for events and breadcrumbs; the private fields stay
     * reachable from the enclosing AppLogger, which reads most of them directly and a few through
     * the getters below.
     */
    public abstract static class AnalyticsKeys {
        public static String
                setToPrefix = "Set to ",
                PREFIX_TEXT = setToPrefix;
        private static String
                activityNameKey = "Activity_Name",
                extraKey = "Extra",
                permitForKey = "Permit_For",
                permissionKey = "Permission",
                grantedText = "Granted",
                deniedText = "Denied",
                userSelectedPrefix = "User selected the ",
                inText = " in ",
                extraSuffix = ". Extra: ",
                byUserSuffix = " by user.",
                neverAskSuffix = " with NEVER ASK AGAIN",
                addedToCartPrefix = "User added to cart ",
                resultKey = "Result";

        static String getUserSelectedPrefix() {
            return userSelectedPrefix;
        }

        static String getInText() {
            return inText;
        }

        static String getNeverAskText() {
            return neverAskSuffix;
        }
    }

    /**
     * Fluent builder for custom events: the constructor fixes the event name, and each put adds a
     * parameter and returns the same builder so calls chain, until logBundle sends the name and
     * Bundle together.
     */
    public static class EventBundleBuilder {
        String bundleName;
        Bundle bundle;

        public EventBundleBuilder(String eventName) {
            bundleName = eventName;
            bundle = new Bundle();
        }

        public EventBundleBuilder putString(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        /**
         * The value must be an Integer at runtime: the cast throws ClassCastException for a Long
         * or Double, and a null value throws NullPointerException on unboxing.
         */
        public EventBundleBuilder putInt(String key, Number value) {
            bundle.putInt(key, (Integer) value);
            return this;
        }
    }

    /**
     * The upper-case names alias the lower-case strings, so BUTTON equals "Button", the category
     * that logSelectContentDetailed counts as a scan.
     */
    public abstract static class AnalyticsValues {
        public static String
                buttonType = "Button",
                tapType = "Tap",
                toastType = "Toast",
                dialogType = "Dialog",
                switchType = "Switch",
                BUTTON = buttonType,
                GESTURE = tapType,
                TOGGLE = switchType,
                CLICK = "Click",
                ACTION = "Action",
                contentType = "Content",
                messageCategory = toastType;
    }

    public abstract static class EventType {
        public static String
                SELECT_CONTENT = FirebaseAnalytics.Event.SELECT_CONTENT,
                buttonClick = AnalyticsValues.CLICK,
                dialogClose = "Dialog_Close",
                dialogView = AnalyticsValues.dialogType;
    }

    private FirebaseAnalytics firebaseAnalytics;
    private String tag;
    private Context context;
    /**
     * Gates every Firebase Analytics event sent by an instance and starts true; Crashlytics
     * breadcrumbs are gated separately by the shared flag.
     */
    private boolean enabled = true;

    /**
     * The tag becomes the activity name in events and breadcrumbs; the Context is used for
     * preferences and resource strings.
     */
    public AppLogger(String tag, Context context) {
        this.tag = tag;
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logLog(String msg) {
        if (MyApplicationClass.isCrashlyticsEnabled) FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void logEvent(String tag, String eventName) {
    }

    public static void logEventWithMessage(String tag, String eventName, String message) {
    }

    /**
     * Records the exception to Crashlytics when enabled, then always bumps the persisted error
     * count, so an absent count becomes 1 and a stored 4 becomes 5; apply writes asynchronously.
     */
    public void logError(Exception ex) {
        if (MyApplicationClass.isCrashlyticsEnabled) FirebaseCrashlytics.getInstance().recordException(ex);
        SharedPreferences prefs = context.
                getSharedPreferences(context.getString(R.string.sharedPreferences_backup),
                        Context.MODE_PRIVATE);

        int errorCount = prefs.getInt(FAILURE_PREF_KEY, 0);
        errorCount++;
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt(FAILURE_PREF_KEY, errorCount);
        preferenceEditor.apply();
    }

    public void logException(Exception ex) {
        logError(ex);
    }

    /**
     * Sends one item: quantity is fixed at 1 and price fills both PRICE and VALUE, so the reported
     * value equals one unit's price; price must be non-null because putDouble takes a primitive.
     */
    public void logBeginCheckout(String itemCategory, String itemName, String itemId, Double price, String currency) {
        if (enabled) {
            Bundle checkout = new Bundle();
            checkout.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            checkout.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            checkout.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
            checkout.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            checkout.putDouble(FirebaseAnalytics.Param.PRICE, price);
            checkout.putDouble(FirebaseAnalytics.Param.VALUE, price);
            checkout.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, checkout);
        }
    }

    /**
     * Sends the same bundle as logBeginCheckout under ADD_TO_CART, preceded by a breadcrumb such
     * as "User added to cart Pro Upgrade" for item "Pro" in category "Upgrade".
     */
    public void logAddToCart(String itemCategory, String itemName, String itemId, Double price, String currency) {
        if (MyApplicationClass.isCrashlyticsEnabled) logLog(AnalyticsKeys.addedToCartPrefix + itemName + " " + itemCategory);
        if (enabled) {
            Bundle selectedPurchase = new Bundle();
            selectedPurchase.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            selectedPurchase.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            selectedPurchase.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
            selectedPurchase.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            selectedPurchase.putDouble(FirebaseAnalytics.Param.PRICE, price);
            selectedPurchase.putDouble(FirebaseAnalytics.Param.VALUE, price);
            selectedPurchase.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, selectedPurchase);
        }
    }

    public void logSelectContent(String itemCategory, String itemName, String itemId) {
        logSelectContentDetailed(itemCategory, itemName, itemId, null);
    }

    /**
     * The two branches differ only in the extra text: a null or empty extraMessage drops the Extra
     * parameter and ends the breadcrumb with a period. For item "Scan", category "Button" and tag
     * "MainActivity" it reads "User selected the Scan Button in MainActivity."; with extra "QR" it
     * ends "in MainActivity. Extra: QR".
     */
    public void logSelectContentDetailed(String itemCategory, String itemName, String itemId, String extraMessage) {
        if (extraMessage != null && !extraMessage.equals("")) {
            if (MyApplicationClass.isCrashlyticsEnabled)
                logLog(AnalyticsKeys.getUserSelectedPrefix() + itemName + " " + itemCategory + AnalyticsKeys.getInText() + tag + AnalyticsKeys.extraSuffix + extraMessage);
            if (enabled) {
                Bundle selectedContent = new Bundle();
                selectedContent.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                selectedContent.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                // The category is sent as CONTENT_TYPE, not as ITEM_CATEGORY as in the purchase
                // events.
                selectedContent.putString(FirebaseAnalytics.Param.CONTENT_TYPE, itemCategory);
                selectedContent.putString(AnalyticsKeys.extraKey, extraMessage);
                selectedContent.putString(AnalyticsKeys.activityNameKey, tag);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectedContent);
            }
        } else {
            if (MyApplicationClass.isCrashlyticsEnabled)
                logLog(AnalyticsKeys.getUserSelectedPrefix() + itemName + " " + itemCategory + AnalyticsKeys.getInText() + tag + ".");
            if (enabled) {
                Bundle selectedContent = new Bundle();
                selectedContent.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                selectedContent.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                selectedContent.putString(FirebaseAnalytics.Param.CONTENT_TYPE, itemCategory);
                selectedContent.putString(AnalyticsKeys.activityNameKey, tag);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectedContent);
            }
        }
        SharedPreferences prefs = context.
                getSharedPreferences(context.getString(R.string.sharedPreferences_backup),
                        Context.MODE_PRIVATE);

        // Each selection increments a persistent counter under EVENT_COUNT_KEY, whether or not
        // analytics is enabled.
        int eventCount = prefs.getInt(EVENT_COUNT_KEY, 0);
        eventCount++;
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt(EVENT_COUNT_KEY, eventCount);
        preferenceEditor.apply();
        // Only "Button" selections advance scanCount, which feeds the interstitial scan threshold,
        // and also advance totalScanCount.
        if (AnalyticsValues.buttonType.equals(itemCategory)) {
            MyApplicationClass.scanCount++;
            MyApplicationClass.totalScanCount++;
        }
    }

    /**
     * Sends the builder's name and Bundle unchanged, so the caller must add any activity name
     * itself.
     */
    public void logBundle(EventBundleBuilder eventBundleBuilder) {
        if (enabled) {
            firebaseAnalytics.logEvent(eventBundleBuilder.bundleName, eventBundleBuilder.bundle);
        }
    }

    /**
     * Granted gives "Granted", denied gives "Denied", and denied with isAskAgain set gives "Denied
     * with NEVER ASK AGAIN". For "CAMERA" denied that way, the breadcrumb reads "CAMERA Permission
     * Denied with NEVER ASK AGAIN by user." and the "Permission" event carries the tag, the
     * permission and that text.
     */
    public void logStatus(String permission, boolean isGranted, boolean isAskAgain) {
        String statusText;
        if (!isGranted) {
            if (isAskAgain) {
                statusText = AnalyticsKeys.deniedText + AnalyticsKeys.getNeverAskText();
            } else {
                statusText = AnalyticsKeys.deniedText;
            }
        } else {
            statusText = AnalyticsKeys.grantedText;
        }
        // Permission results are sent only when isCrashlyticsEnabled is set; the analytics bundle is also
        // checked against enabled.
        if (MyApplicationClass.isCrashlyticsEnabled) {
            logBundle(new EventBundleBuilder(AnalyticsKeys.permissionKey)
                    .putString(AnalyticsKeys.activityNameKey, tag)
                    .putString(AnalyticsKeys.permitForKey, permission)
                    .putString(AnalyticsKeys.resultKey, statusText));
            logLog(permission + " " + AnalyticsKeys.permissionKey + " " + statusText + AnalyticsKeys.byUserSuffix);
        }
    }
}
