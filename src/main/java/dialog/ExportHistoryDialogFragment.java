/*
 * Offers an export of all rows or of filtered rows, and hands the choice to ExportService as a
 * boolean extra. onCreate asks once for the permission that neededPermission picks for the running
 * API level. startExport checks the storage grant again, because the user may have refused it, and
 * then starts the service in the foreground.
 */
package dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.ExportService;

/**
 * Asks whether to export every history row or only those the history filter lets through, then
 * starts ExportService with the extra "ef". The permissions the export needs (storage below API 29,
 * notifications from API 33) are asked for when the dialog opens.
 */
public class ExportHistoryDialogFragment extends DialogFragment {

    public ExportHistoryDialogFragment() {
    }

    /**
     * API 28 and lower need storage write access, and API 33 and higher need notification posting.
     * API 29 to 32 need nothing: for example, API 30 returns null and no request is made.
     */
    private static String neededPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.POST_NOTIFICATIONS;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = neededPermission();
        // Asks only on first creation, so a dialog recreated after rotation does not ask again; a
        // permission already granted is not requested.
        if (savedInstanceState == null && permission != null
                && ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 48);
        }
    }

    private void startExport(boolean filtered) {
        Context context = getContext();
        // The notification permission is not checked here, so on API 33 and higher the export
        // starts whether or not it was granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.export_storage_denied, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(context, ExportService.class);
        intent.putExtra("ef", filtered);
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export_history_title)
                .setMessage(R.string.export_history_message)
                .setPositiveButton(R.string.export_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button exports every row and the neutral button only the
                        // filtered rows; cancel has no listener and just closes the dialog.
                        startExport(false);
                    }
                })
                .setNeutralButton(R.string.export_filtered, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startExport(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
