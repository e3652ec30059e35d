/*
 * Decides when to ask the user to rate the app, and runs the chain of dialogs that does the
 * asking. shouldShowPrompt checks a local opt-out flag, network state, remote config thresholds,
 * launch counts and the scan count, and returns true only when all of them pass. showPrompt opens
 * the three-choice dialog. From there the user reaches either the rate dialog (which opens the
 * store) or the feedback dialog (which opens an email app). Every dialog shares one preferences
 * file: recordPromptShown and disablePrompt write to it when a dialog closes, and shouldShowPrompt
 * reads it the next time it is called.
 */
package app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.activity.AppLogger.EventBundleBuilder;
import app.activity.AppLogger.EventType;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateAppManager {
    /**
     * Used both as the logger tag and as the item id and item name of the view event in
     * showPrompt.
     */
    private static String analyticsTag = "RateThisApp";
    /**
     * Preference key for how many times the prompt has been recorded; an absent value reads as 1,
     * which selects the first-prompt thresholds.
     */
    private static String promptCountKey = "be";
    /**
     * Preference key for the local opt-out; once it is false, shouldShowPrompt returns false
     * without reading remote config.
     */
    private static String promptEnabledKey = "bf";

    private AppCompatActivity activity;
    private AppLogger analytics;
    private boolean dismissed = false;
    private SharedPreferences prefs;

    /**
     * The activity is kept so that showPrompt can reach its support fragment manager.
     */
    public RateAppManager(AppCompatActivity context) {
        activity = context;
        analytics = new AppLogger(analyticsTag, context);
        prefs = context.getSharedPreferences(
                context.getString(R.string.sharedPreferences_backup),
                Context.MODE_PRIVATE);
    }
    static String getTag() {
        return analyticsTag;
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI lets only email apps handle the intent, with the
     * recipient and subject prefilled from resources.
     */
    public static void sendFeedbackEmail(Context context, AppLogger analytics) {
        try {
            String[] to = {context.getString(R.string.email_to)};
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO)
                    .setData(Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_EMAIL, to)
                    .putExtra(Intent.EXTRA_SUBJECT,
                            context.getString(R.string.email_subject));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // The inner catch handles only the case where no email app is installed, showing a
            // toast; any other failure reaches the outer catch and is logged.
            try {
                startActivitySafely(context, emailIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.no_app,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            analytics.logError(e);
        }
    }

    /**
     * Tries the Play Store app first through a market URI. If no activity handles that, it retries
     * with the web listing. If that also fails, it shows the no-app toast.
     */
    public static void openPlayStore(Context context, AppLogger analytics) {
        try {
            try {
                startActivitySafely(context, buildStoreIntent(context, "market://details?id="));
            } catch (android.content.ActivityNotFoundException ex) {
                // Fallback to the web page of the store listing
                startActivitySafely(context,
                        buildStoreIntent(context, "http://play.google.com/store/apps/details?id=").setPackage(null));
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_app,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            analytics.logError(e);
        }
    }

    /**
     * Does nothing when dismissed is true. Otherwise it moves the prompt to its next round: the
     * count goes from the default 1 to 2, so later checks use the "later" thresholds. The launch
     * counter is reset both in memory and in preferences, and now is stored as the time the next
     * period is measured from.
     */
    private static void recordPromptShown(Context context, boolean dismissed) {
        if (!dismissed) {

            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.sharedPreferences_backup),
                    Context.MODE_PRIVATE);
            // Reading with a default of 1 and then incrementing means the first recorded prompt
            // always stores at least 2.
            int promptCount = prefs.getInt(promptCountKey, 1);
            promptCount++;
            MyApplicationClass.launchesSincePrompt = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(promptCountKey, promptCount);
            editor.putInt(PreferenceKeys.launchesSincePromptKey, 0);
            editor.putLong(PreferenceKeys.promptTimeKey, System.currentTimeMillis());
            editor.apply();
        }
    }

    public static Intent buildStoreIntent(Context context, String storePrefix) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(storePrefix + context.getPackageName()));
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        rateIntent.setPackage("com.android.vending");
        return rateIntent;
    }

    /**
     * Returns false when the opt-out flag is off, when there is no active connected network, or
     * when the remote master switch is off. It also returns false when any exception is thrown,
     * after logging it. Otherwise it applies the launch, time and scan thresholds below.
     */
    public static boolean shouldShowPrompt(Context context) {
        AppLogger analytics = new AppLogger(analyticsTag, context);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.sharedPreferences_backup),
                Context.MODE_PRIVATE);
        boolean should = false;
        if (prefs.getBoolean(promptEnabledKey, true)) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if (isConnected) {
                    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                    if (remoteConfig.getBoolean(RemoteConfigKeys.promptEnabledKey)) {

                        // Zero means no time has been stored yet. The first install time then
                        // stands in for the last prompt time and is saved, so later calls measure
                        // from install until recordPromptShown overwrites it.
                        Long promptTime = prefs.getLong(PreferenceKeys.promptTimeKey, 0);
                        Date firstLaunch = new Date();
                        if (promptTime == 0) {
                            try {
                                PackageInfo info = context.getPackageManager()
                                        .getPackageInfo(context.getPackageName(), 0);
                                // If the package lookup fails, firstLaunch keeps the current time,
                                // and that time is what gets stored.
                                firstLaunch = new Date(info.firstInstallTime);
                            } catch (PackageManager.NameNotFoundException e) {
                                analytics.logError(e);
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(PreferenceKeys.promptTimeKey,
                                    firstLaunch.getTime());
                            editor.apply();
                        } else {
                            firstLaunch = new Date(promptTime);
                        }
                        Long remindPeriod = remoteConfig.getLong(RemoteConfigKeys.laterDaysKey);
                        Long minLaunches =
                                remoteConfig.getLong(RemoteConfigKeys.laterMinLaunchesKey);
                        Long maxLaunches =
                                remoteConfig.getLong(RemoteConfigKeys.laterMaxLaunchesKey);

                        // the first prompt has its own thresholds
                        int promptCount = prefs.getInt(promptCountKey, 1);
                        // While the stored count is still the default 1, the first-prompt values
                        // replace the "later" ones read above.
                        if (promptCount == 1) {
                            remindPeriod =
                                    remoteConfig.getLong(RemoteConfigKeys.firstLaunchDaysKey);
                            minLaunches = remoteConfig.getLong(RemoteConfigKeys.firstLaunchMinLaunchesKey);
                            maxLaunches = remoteConfig.getLong(RemoteConfigKeys.firstLaunchMaxLaunchesKey);
                        }
                        // The day count is truncated to an int and converted: 3 days gives
                        // 259,200,000 ms.
                        long periodMs = TimeUnit.DAYS.toMillis(remindPeriod.intValue());
                        // Java binds && tighter than ||, so this reads as: launches above max, OR
                        // (period elapsed AND launches above min). For example, with min 5 and max
                        // 20, 21 launches pass at once, while 6 launches pass only once the period
                        // is over.
                        if (MyApplicationClass.launchesSincePrompt > maxLaunches.intValue() ||
                                ((new Date().getTime() - firstLaunch.getTime()) >= periodMs) &&
                                MyApplicationClass.launchesSincePrompt > minLaunches.intValue()) {
                            Long minRating =
                                    remoteConfig.getLong(RemoteConfigKeys.minRatingKey);
                            // The remote value is a threshold that the total scan count must
                            // strictly exceed, even after the launch and time checks pass.
                            if (MyApplicationClass.totalScanCount > minRating.intValue()) {
                                should = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                analytics.logError(ex);
            }
        }
        return should;
    }

    /**
     * Turns the local opt-out off so that shouldShowPrompt stops offering the prompt. Like
     * recordPromptShown, it does nothing when dismissed is true.
     */
    private static void disablePrompt(Context context, boolean dismissed) {
        if (!dismissed) {
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.sharedPreferences_backup),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(promptEnabledKey, false);
            editor.apply();
        }
    }

    /**
     * Offers rate now, later or never. Each choice logs a click. Because AlertDialog buttons
     * dismiss the dialog, onDismiss then also logs a close and calls recordPromptShown.
     */
    public static class RateDialogFragment extends DialogFragment {
        private static String argKey = "m1";
        private AppLogger analytics;
        private boolean dismissed;

        /**
         * The flag goes into the fragment arguments rather than a field, so it survives when the
         * fragment is recreated and is restored in onCreate.
         */
        public static RateDialogFragment newInstance(boolean dismissed) {
            RateDialogFragment fragment = new RateDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(argKey, dismissed);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                dismissed = getArguments().getBoolean(argKey);
            }
        }

        /**
         * analytics is created here, and onCancel and onDismiss depend on this having run before
         * they use it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();
            analytics = new AppLogger(analyticsTag, context);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.rta_dialog_title);
            builder.setMessage(R.string.rta_dialog_message);
            builder.setPositiveButton(R.string.rta_dialog_now,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.rateNowLabel, UiStrings.rateThisAppNowKey);
                            openPlayStore(context, analytics);
                            // After the store is opened, the prompt is switched off so it is not
                            // offered again.
                            disablePrompt(context, dismissed);
                        }
                    });
            builder.setNegativeButton(R.string.rta_dialog_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.rateLaterLabel, UiStrings.rateThisAppLaterKey);
                            // "Later" records the prompt so the reprompt period and launch count
                            // start over.
                            recordPromptShown(context, dismissed);
                        }
                    });
            builder.setNeutralButton(R.string.rta_dialog_never,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.rateNeverLabel, UiStrings.rateThisAppNeverKey);
                            disablePrompt(context, dismissed);
                        }
                    });
            Dialog dialog = builder.create();
            // Back presses and outside touches do not close it, so the user has to choose a
            // button. The flag is the fragment's, which DialogFragment applies to the dialog.
            setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Cancelling also records the prompt, so the next request waits for the "later"
         * thresholds.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.rateCancelLabel,
                    UiStrings.rateThisAppCancelKey);
            recordPromptShown(getContext(), dismissed);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.rateDismissLabel,
                    UiStrings.rateThisAppDismissKey);
            recordPromptShown(getContext(), dismissed);
        }
    }

    /**
     * The entry dialog. "Yes" leads to the rate dialog, while the middle and "no" answers turn the
     * prompt off and lead to the feedback dialog.
     */
    public static class ThreeChoiceDialogFragment extends DialogFragment {
        private static String argKey = "m1";
        private AppLogger analytics;
        private boolean dismissed;

        public static ThreeChoiceDialogFragment newInstance(boolean dismissed) {
            ThreeChoiceDialogFragment fragment = new ThreeChoiceDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(argKey, dismissed);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                dismissed = getArguments().getBoolean(argKey);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();
            // The activity is cast so that the next dialog can be shown through its support
            // fragment manager from within the click handlers.
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            analytics = new AppLogger(analyticsTag, context);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.lta_dialog_title);
            builder.setMessage(R.string.lta_dialog_message);
            builder.setPositiveButton(R.string.lta_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.likeAppYesLabel, UiStrings.ltaDialogYesKey);
                            // The dismissed flag is passed on, so the next dialog follows the same
                            // rule about writing to preferences.
                            RateDialogFragment.newInstance(dismissed)
                                    .show(activity.getSupportFragmentManager(), "r");
                        }
                    });
            builder.setNeutralButton(R.string.lta_dialog_medium,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.likeAppMediumLabel, UiStrings.ltaDialogMediumKey);
                            // The prompt is turned off before feedback is offered, so a user who
                            // does not like the app is not asked to rate it again.
                            disablePrompt(context, dismissed);
                            FeedbackDialogFragment.newInstance(dismissed)
                                    .show(activity.getSupportFragmentManager(), "f");
                        }
                    });
            builder.setNegativeButton(R.string.lta_dialog_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.likeAppNoLabel, UiStrings.ltaDialogNoKey);
                            disablePrompt(context, dismissed);
                            FeedbackDialogFragment.newInstance(dismissed)
                                    .show(activity.getSupportFragmentManager(), "f");
                        }
                    });
            Dialog dialog = builder.create();
            setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.likeAppCancelLabel,
                    UiStrings.ltaCancelKey);
            recordPromptShown(getContext(), dismissed);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.likeAppDismissLabel,
                    UiStrings.ltaDismissKey);
            recordPromptShown(getContext(), dismissed);
        }
    }

    /**
     * Asks whether the user will send feedback. "Yes" opens an email app, "no" only logs, and
     * closing the dialog records the prompt.
     */
    public static class FeedbackDialogFragment extends DialogFragment {
        private static String argKey = "m1";
        private AppLogger analytics;
        private boolean dismissed;

        public static FeedbackDialogFragment newInstance(boolean dismissed) {
            FeedbackDialogFragment fragment = new FeedbackDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(argKey, dismissed);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                dismissed = getArguments().getBoolean(argKey);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();
            analytics = new AppLogger(analyticsTag, context);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.fta_dialog_title);
            builder.setMessage(R.string.fta_dialog_message);
            builder.setPositiveButton(R.string.fta_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.feedbackAppYesLabel, UiStrings.ftaDialogYesKey);
                            sendFeedbackEmail(context, analytics);
                        }
                    });
            builder.setNegativeButton(R.string.fta_dialog_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.logSelectContent(EventType.buttonClick,
                                    UiStrings.feedbackAppNoLabel, UiStrings.ftaDialogNoKey);
                        }
                    });
            Dialog dialog = builder.create();
            setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Along with onDismiss, this records the prompt again after the entry dialog's own close
         * has already done so; recordPromptShown only increments the count and resets the same
         * values each time.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.feedbackAppCancelLabel,
                    UiStrings.ftaCancelKey);
            recordPromptShown(getContext(), dismissed);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            analytics.logSelectContent(EventType.dialogClose, UiStrings.feedbackAppDismissLabel,
                    UiStrings.feedbackAppDismissKey);
            recordPromptShown(getContext(), dismissed);
        }
    }

    /**
     * Logs a view event with the dialog-view category, then shows the entry dialog under the tag
     * "l".
     */
    public void showPrompt() {
        analytics.logBundle(new EventBundleBuilder("view_item")
                .putString("item_category", EventType.dialogView)
                .putString("item_id", analyticsTag)
                .putString("item_name", analyticsTag)
        );

        ThreeChoiceDialogFragment.newInstance(dismissed).show(activity.getSupportFragmentManager(), "l");
    }

    /**
     * Returns without doing anything when the intent is null. ActivityNotFoundException is not
     * caught here, so the callers can fall back or show a toast.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
