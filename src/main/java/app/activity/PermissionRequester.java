/*
 * Queues runtime permission requests for a fragment and takes each one through a check, an
 * optional explanation dialog, the system prompt and the result, ending in a callback. addRequest
 * or addSimpleRequest stores a request and returns its index. runRequest with that index starts
 * the check. The host must forward onRequestPermissionsResult so the answer reaches the request
 * whose code matches. A request built with a rationale message can explain itself and ask again,
 * or can send the user to the app's system settings page once the platform stops offering the
 * prompt. Storage read and write permissions are reported as granted at once from API 29 upward.
 */
package app.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

import java.util.ArrayList;

public class PermissionRequester {
    /**
     * Holds PermissionRequest objects in the order they were added. The indices returned by the
     * add methods are positions in this list, and nothing is ever removed, so an index stays valid
     * for the life of the requester.
     */
    private ArrayList requests;

    private Fragment fragment;

    /**
     * Chooses which PermissionRequest constructor the add methods call. The fragment constructor
     * leaves it true.
     */
    private boolean useFragment = true;

    private FragmentActivity activity;
    private Context context;

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
        requests = new ArrayList();
        context = fragment.getContext();
    }

    /**
     * Registers a request that shows the rationaleMessage string resource before asking again, and
     * a settings dialog after a denial the platform won't prompt for again. It returns the list
     * index to pass to runRequest, so the first call returns 0 and the second returns 1.
     */
    public int addRequest(int requestCode, String permission, int rationaleMessage, PermissionCallback callback) {
        if (useFragment) {
            requests.add(new PermissionRequest(fragment, permission, requestCode, rationaleMessage, callback));
            return (requests.size() - 1);
        } else {
            requests.add(new PermissionRequest(activity, permission, requestCode, rationaleMessage, callback));
            return (requests.size() - 1);
        }
    }

    /**
     * Registers a request with no dialogs, so every denial goes straight to callback.onDenied.
     */
    public int addSimpleRequest(int requestCode, String permission, PermissionCallback callback) {
        if (useFragment) {
            requests.add(new PermissionRequest(fragment, permission, requestCode, callback));
            return (requests.size() - 1);
        } else {
            requests.add(new PermissionRequest(activity, permission, requestCode, callback));
            return (requests.size() - 1);
        }
    }

    /**
     * Only the first request registered with a matching code handles the result. If two requests
     * share a code, later ones never see their answers. Codes that match no request are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Object object : requests) {
            PermissionRequest request = (PermissionRequest) object;
            if (request.requestCode == requestCode) {
                request.handleResult(permissions, grantResults);
                break;
            }
        }
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for an index that no add method returned.
     */
    public void runRequest(int requestIndex) {
        PermissionRequest request = (PermissionRequest) requests.get(requestIndex);
        request.checkPermission();
    }


    /**
     * Holds the state for one permission. It is bound to either a fragment or an activity, which
     * it uses for the rationale check and the prompt.
     */
    private static class PermissionRequest {
        private static String TAG = "Permission";

        private boolean useFragment;

        String permission;
        int requestCode;
        int rationaleMessage;
        boolean showRationale;
        private FragmentActivity activity;
        private Fragment fragment;
        PermissionCallback callback;
        /**
         * Set while a rationale or settings dialog is open. checkPermission and both dialog
         * methods return early while it is set, so repeated calls don't stack dialogs. Each button
         * handler clears it before taking its next step.
         */
        private boolean dialogShowing;
        private Context context;

        public PermissionRequest(FragmentActivity activity, String permission, int requestCode, int rationaleMessage, PermissionCallback callback) {
            useFragment = false;
            dialogShowing = false;
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
            this.rationaleMessage = rationaleMessage;
            this.showRationale = true;
            this.callback = callback;
            context = activity;
        }

        public PermissionRequest(FragmentActivity activity, String permission, int requestCode, PermissionCallback callback) {
            useFragment = false;
            dialogShowing = false;
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
            this.showRationale = false;
            this.callback = callback;
            context = activity;
        }

        public PermissionRequest(Fragment fragment, String permission, int requestCode, int rationaleMessage, PermissionCallback callback) {
            dialogShowing = false;
            useFragment = true;
            this.fragment = fragment;
            this.permission = permission;
            this.requestCode = requestCode;
            this.rationaleMessage = rationaleMessage;
            this.showRationale = true;
            this.callback = callback;
            context = fragment.getContext();
        }

        public PermissionRequest(Fragment fragment, String permission, int requestCode, PermissionCallback callback) {
            dialogShowing = false;
            useFragment = true;
            this.fragment = fragment;
            this.permission = permission;
            this.requestCode = requestCode;
            this.showRationale = false;
            this.callback = callback;
            context = fragment.getContext();
        }

        /**
         * Reached after a denial where the platform no longer offers a rationale, so a new prompt
         * would not appear. Back presses and outside touches can't cancel the dialog, so the user
         * must press a button, and that is what clears dialogShowing.
         */
        private void showSettingsDialog() {
            if (dialogShowing) {
                return;
            }
            dialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(context.getString(R.string.alert));
            alertDialog.setMessage(context.getString(rationaleMessage));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.caps_dont_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dialogShowing = false;
                    callback.onDenied();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.caps_go_to_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dialogShowing = false;
                    // Opens this app's details page in system settings. NEW_TASK is needed because
                    // the activity is started from a plain Context, and NO_HISTORY plus
                    // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and recents. The
                    // outcome of the visit is not observed here, so the caller must run the
                    // request again to learn the new state.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    logAndStartActivity(context, intent);
                }

                // Starts the activity unless the intent is null.
                public static void logAndStartActivity(Context context, Intent intent) {
                    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                    if (intent == null) {
                        return;
                    }

                    {
                        context.startActivity(intent);
                    }
                }
            });
            alertDialog.show();
        }

        /**
         * If the permission is already granted, onGranted runs synchronously. If it isn't, the
         * rationale dialog opens only when this request has a message and the platform says to
         * explain. Otherwise the system prompt appears, and its answer arrives later through
         * handleResult.
         */
        private void checkPermission() {
            if (dialogShowing) {
                return;
            }
            // From API 29, these two storage permissions are reported as granted without any check
            // or prompt.
            if (Build.VERSION.SDK_INT >= 29 && (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                callback.onGranted();
                return;
            }
            if (useFragment) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (showRationale && fragment.shouldShowRequestPermissionRationale(permission)) {
                        showRationaleDialog();
                    } else {
                        requestPermission();
                    }
                } else {
                    callback.onGranted();
                }
            } else {
                if ((ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)) {
                    if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        showRationaleDialog();
                    } else {
                        requestPermission();
                    }
                } else {
                    callback.onGranted();
                }
            }
        }

        /**
         * Asks for exactly one permission under this request's code, so the outer
         * onRequestPermissionsResult can route the answer back to this object.
         */
        private void requestPermission() {
            if (useFragment) {
                fragment.requestPermissions(new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }

        /**
         * Its positive button asks the platform for the permission. Its negative button reports a
         * denial.
         */
        private void showRationaleDialog() {
            if (dialogShowing) {
                return;
            }
            dialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(context.getString(R.string.alert));
            alertDialog.setMessage(context.getString(rationaleMessage));

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.caps_dont_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dialogShowing = false;
                    callback.onDenied();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.caps_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    dialogShowing = false;
                    requestPermission();
                }
            });
            alertDialog.show();
        }

        /**
         * Acts only on the entry whose name matches this request's permission. If the platform
         * would still show a rationale, the user declined but can be asked again, so the rationale
         * dialog reopens. If it would not, the prompt won't appear again, so the settings dialog
         * opens instead. Requests without a rationale message report onDenied in both cases.
         */
        void handleResult(String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(permission)) {
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // The flags passed to logStatus are (true, false) here, (false, false)
                        // when a rationale can still be shown, and (false, true) when it can't.
                        new AppLogger(TAG, context).logStatus(permission, true, false);
                        callback.onGranted();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if ((useFragment && fragment.shouldShowRequestPermissionRationale(permission)) || (!useFragment && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))) {
                            new AppLogger(TAG, context).logStatus(permission, false, false);
                            if (showRationale) {
                                showRationaleDialog();
                            } else {
                                callback.onDenied();
                            }
                        } else {
                            new AppLogger(TAG, context).logStatus(permission, false, true);
                            if (showRationale) {
                                showSettingsDialog();
                            } else {
                                callback.onDenied();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses must implement onGranted. onDenied does nothing unless overridden, so simple
     * callers can ignore denials.
     */
    public static abstract class PermissionCallback {
        public abstract void onGranted();

        public void onDenied() {
        }
    }
}
