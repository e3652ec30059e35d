/*
 * Exports scan history to a CSV file under Downloads as a foreground service, one export per start
 * request. onStartCommand creates a HandlerThread for each start, posts it one message carrying
 * the start id and a filtered flag, and shows an ongoing notification. ExportHandler.handleMessage
 * queries the history and opens an output, which is a MediaStore Downloads entry on API 29+ and a
 * plain file on older versions. It then writes header, data rows and a footer through CsvWriter
 * and hands a result code from 0 to 6 to showExportResult. That method posts a result notification
 * and a toast and stops that start id.
 */
package com.dalneren.apps.pointnscan.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import csv.CsvWriter;
import csv.CsvWriterInterface;

import app.activity.AppLogger;
import app.activity.ResultActions;
import app.activity.ScanHistoryQuery;

import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.data.HistoryContract;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ExportService extends Service {
    private static String logTag = "TorchService";
    /**
     * Includes milliseconds, so two exports started in the same second still get different file
     * names.
     */
    private static String fileNameDateFormat = "yyyy-MM-dd_HH-mm-ss_SSS";
    private static String filePrefix = "Export_";
    /**
     * These two names form the output path Downloads/<appFolderName>/<exportFolderName>, used both
     * when writing and in the success message.
     */
    private static String appFolderName = "Point n Scan";
    private static String exportFolderName = "Export";
    private static String fileExtension = ".csv";
    /**
     * Format for each row's time column and for the export time in the footer.
     */
    private static String displayDateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * One channel serves both the ongoing progress notification and the result notifications.
     */
    private String channelId = "export_channel_01";
    /**
     * A fixed id, so each new start replaces the same ongoing notification instead of adding
     * another.
     */
    private int foregroundNotificationId = 47;
    /**
     * Raised per start in onStartCommand, lowered in showExportResult and reset in onCreate.
     */
    private int activeExportCount = 0;

    /**
     * Package-private accessor for the file name pattern, read by handleMessage when naming the
     * file.
     */
    static String getFileNameDateFormat() {
        return fileNameDateFormat;
    }

    /**
     * Created in onCreate; the catch blocks in this class log through it, so it must exist before
     * any message is handled.
     */
    private AppLogger logger = null;

    /**
     * A non-permanent notification also shows its message as a long toast, on the main thread.
     */
    private Notification createNotification(String title, String message, boolean isPermanent) {
        return buildNotification(title, message, isPermanent, null);
    }

    /**
     * Returns null after logging if building throws, and callers then skip posting. The channel is
     * registered on every call, which the system allows: re-creating an existing channel id does
     * not reset the user's settings for it.
     */
    private Notification buildNotification(String title, String message, boolean isPermanent, PendingIntent targetIntent) {
        if (!isPermanent) {
            // Results may come from a thread without a Looper (the media scan callback below API 29).
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(ExportService.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }

        Notification notification = null;
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.notification_channel_name);
                String description = getString(R.string.notification_channel_description);
                // High importance allows heads-up display; once the channel exists, later calls
                // cannot change its importance.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                channel.enableVibration(false);
                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            } catch (Exception excp) {
                logger.logError(excp);
            }
        }

        try {
            // The priority set here matters only below API 26, where there are no channels; from
            // API 26 the channel importance decides.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_launcher_white_24dp)
                    .setColor(getResources().getColor(R.color.colorOnPrimary))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (targetIntent != null) {
                builder.setContentIntent(targetIntent);
            }

            // Ongoing keeps the progress notification from being swiped away while the export
            // runs.
            if (isPermanent) {
                builder.setOngoing(true);
            }
            notification = builder.build();
        } catch (Exception excp) {
            logger.logError(excp);
            return null;
        }

        return notification;
    }

    /**
     * Runs one export per instance, on the looper of the HandlerThread created for that start in
     * onStartCommand.
     */
    private final class ExportHandler extends Handler {
        public ExportHandler(Looper looper) {
            super(looper);
        }

        /**
         * Turns a result code into a notification and toast, then releases this start.
         * stopSelf(startId) stops the service only if startId is the latest start, so an export
         * started later keeps the service running.
         */
        private void showExportResult(int startId, int errorCode, String fileName, Uri uri) {
            Notification notification = null;
            // A random id keeps each result notification from replacing an earlier one. It is also
            // the PendingIntent request code, so each result's tap intent stays separate.
            int notificationId = new Random().nextInt();

            switch (errorCode) {
                case 0:
                    // Without a URI the plain success notification is built here, with no tap
                    // action; with one it is built once below, so its toast shows once.
                    if (uri == null) {
                        notification = createNotification(getString(R.string.notification_exported_title),
                                getString(R.string.notification_exported_message,
                                        Environment.DIRECTORY_DOWNLOADS + File.separator + appFolderName
                                                + File.separator + exportFolderName + File.separator + fileName),
                                false);
                    } else {
                        // The read and write grant flags pass the MediaStore URI permission to
                        // whichever app the user picks in the chooser.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "text/csv");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // If ActivityNotFoundException is thrown here, notification stays null and
                        // nothing is posted, but the counter drop and stopSelf below still run.
                        try {
                            int intentFlag = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // FLAG_IMMUTABLE exists from API 23, so it is added only there;
                                // FLAG_UPDATE_CURRENT replaces the extras of any matching pending
                                // intent.
                                intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            } else {
                                intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                            }
                            Intent chooser = Intent.createChooser(intent, getResources().getText(R.string.open_with));
                            PendingIntent pendingIntent = PendingIntent.getActivity(ExportService.this, notificationId, chooser, intentFlag);
                            notification = buildNotification(getString(R.string.notification_exported_title),
                                    getString(R.string.notification_exported_message,
                                            Environment.DIRECTORY_DOWNLOADS + File.separator + appFolderName
                                                    + File.separator + exportFolderName + File.separator + fileName),
                                    false, pendingIntent);
                        } catch (ActivityNotFoundException excp) {
                            // Do nothing. File was exported but no app to preview exists.
                        }
                    }
                    break;
                // Case labels need not be in order: code 1 and any code without its own case both
                // give the unexpected-error message.
                case 1:
                default:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.notification_error_unexpected),
                            false);
                    break;
                case 2:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.no_sd),
                            false);
                    break;
                case 3:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.notification_error_io),
                            false);
                    break;
                // The message is the resource text followed directly by the app and export folder
                // path.
                case 4:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.folder_not_created) + appFolderName + File.separator + exportFolderName,
                            false);
                    break;
                case 5:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.notification_error_db),
                            false);
                    break;
                case 6:
                    notification = createNotification(getString(R.string.notification_error_title),
                            getString(R.string.notification_error_nothing),
                            false);
            }

            if (notification != null) {
                // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it
                // the result is dropped silently, though the toast still shows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        NotificationManagerCompat notificationManager =
                                NotificationManagerCompat.from(ExportService.this);
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    NotificationManagerCompat notificationManager =
                            NotificationManagerCompat.from(ExportService.this);
                    notificationManager.notify(notificationId, notification);
                }
            }

            // These two steps run even when no notification could be built, so every call here
            // still releases its start.
            activeExportCount--;
            stopSelf(startId);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the start id and arg2 the filtered flag, both set in onStartCommand.
            int startId = msg.arg1;
            boolean filteredOnly = msg.arg2 == 1;
            Cursor cursor;

            String fullPath = null;
            ContentResolver contentResolver = null;
            Uri uri = null;
            FileWriter fileWriter = null;
            ParcelFileDescriptor parcelFileDescriptor = null;

            // 0 - success
            // 1 - Unknown error
            // 2 - SD card not in RW
            // 3 - I/O error
            // 4 - Export directory not created
            // 5 - Cannot load DB
            // 6 - No data to export
            int errorCode = 0;
            try {
                // Get all records from DB
                try {
                    // A failing query is logged and treated like a null cursor, so it ends as code
                    // 5.
                    cursor = ScanHistoryQuery.queryScans(ExportService.this, filteredOnly);
                } catch (Exception excp) {
                    logger.logError(excp);
                    cursor = null; // Continue on with DB checking. This may error out as well
                }

                if (cursor == null) {
                    errorCode = 5; // cursor didn't open
                } else {
                    // An empty result opens no file and ends as code 6.
                    if (cursor.getCount() > 0) {
                        // This one moment names the file and also fills the "Exported on" footer,
                        // so both show the same time.
                        Date currentDateTime = Calendar.getInstance().getTime();

                        String fileName = filePrefix + new SimpleDateFormat(getFileNameDateFormat(),
                                Locale.US).format(currentDateTime) + fileExtension;

                        try {
                            // From API 29 the file is a MediaStore Downloads entry written through
                            // a file descriptor. Below API 29 it is written directly under the
                            // public Downloads folder, which requires mounted external storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                contentResolver = getContentResolver();

                                ContentValues values = new ContentValues();
                                // IS_PENDING=1 hides the entry from other apps while it is
                                // written; it is cleared only after a successful write.
                                values.put(MediaStore.Downloads.IS_PENDING, 1);
                                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                                values.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
                                values.put(MediaStore.Downloads.RELATIVE_PATH,
                                        Environment.DIRECTORY_DOWNLOADS + File.separator + appFolderName
                                                + File.separator + exportFolderName);

                                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                                if (uri != null) {
                                    parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "w", null);
                                    if (parcelFileDescriptor != null) {
                                        FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                                        fileWriter = new FileWriter(fd);
                                    } else {
                                        logger.logLog("Failed to get fileDescriptor to write file.");
                                        errorCode = 1;
                                    }
                                } else {
                                    logger.logLog("Failed to add MediaStore record.");
                                    errorCode = 1;
                                }
                            } else {
                                String externalStorageState = Environment.getExternalStorageState();

                                // Check SD card state
                                if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                                    File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    File appDirectory = new File(downloadDirectory, appFolderName);
                                    // Each folder level is created only if missing, and a failed
                                    // mkdirs gives code 4.
                                    if (!appDirectory.exists() && !appDirectory.mkdirs()) {
                                        errorCode = 4;
                                    } else {
                                        File exportDirectory = new File(appDirectory, exportFolderName);
                                        if (!exportDirectory.exists() && !exportDirectory.mkdirs()) {
                                            errorCode = 4;
                                        } else {
                                            File file = new File(exportDirectory, fileName);
                                            file.createNewFile();
                                            // fullPath is kept for the media scan that reports
                                            // success on older versions.
                                            fullPath = file.toString();

                                            fileWriter = new FileWriter(file);
                                        }
                                    }
                                } else {
                                    errorCode = 2;
                                }
                            }
                        } catch (Exception excp) {
                            logger.logError(excp);
                            errorCode = 1;
                        }

                        // Code 0 here means one of the two branches above opened fileWriter.
                        if (errorCode == 0) {
                            try {
                                // Each data row holds the time, format name, scan source name and
                                // raw content.
                                CsvWriterInterface writer = new CsvWriter(fileWriter);

                                // Header
                                writer.writeRow(new String[]{"Time", "Format", "Obtained by", "Content"});

                                // Data rows
                                cursor.moveToFirst();
                                // Counts through the rows with moveToNext, starting from the
                                // moveToFirst above.
                                for (int counter = 0; counter < cursor.getCount(); counter++) {
                                    // The stored local time is parsed with Timestamp.valueOf, so
                                    // it must be in JDBC form such as yyyy-mm-dd hh:mm:ss. A null
                                    // or differently shaped value throws IllegalArgumentException,
                                    // which ends the export as code 1.
                                    writer.writeRow(new String[]{
                                            new SimpleDateFormat(displayDateFormat, Locale.US)
                                                    .format(new Date(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME)))
                                                            .getTime())),
                                            ResultActions.getFormatName(cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryColumns.COLUMN_FORMAT)), ExportService.this),
                                            ResultActions.getScanSourceName(cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE)), ExportService.this),
                                            cursor.getString(cursor.getColumnIndex(HistoryContract.HistoryColumns.COLUMN_RAW_VALUE))
                                    });

                                    cursor.moveToNext();
                                }

                                // Empty rows
                                writer.writeRow(new String[]{""});
                                writer.writeRow(new String[]{""});

                                // Export details
                                String[] details = new String[]{"Exported on",
                                        new SimpleDateFormat(displayDateFormat, Locale.US)
                                                .format(currentDateTime)};

                                writer.writeRow(details);

                                // Empty row
                                writer.writeRow(new String[]{""});
                                writer.writeRow(new String[]{"Point n Scan", "v1.1.2", getString(R.string.ur_exportApplink)});
                                writer.writeRow(new String[]{getString(R.string.dalneRen), getString(R.string.ur_dalneRen)});

                                writer.close();
                            } catch (IOException e) {
                                // Write failures reported as IOException map to code 3; any other
                                // exception maps to code 1.
                                errorCode = 3;
                            } catch (Exception excp) {
                                logger.logError(excp);
                                errorCode = 1;
                            } finally {
                                try {
                                    // Both closes run in finally, so the descriptor is released
                                    // even after a failed write; errors while closing are ignored
                                    // and leave the result code unchanged.
                                    fileWriter.close();
                                } catch (Exception ex) { // Do nothing if closing threw an exception}
                                }

                                // If we used FD, close it as well
                                try {
                                    if (parcelFileDescriptor != null) {
                                        parcelFileDescriptor.close();
                                    }
                                } catch (Exception ex) { // Do nothing if closing threw an exception}
                                }
                            }
                        }

                        // On API 29+, success clears IS_PENDING and reports at once with the
                        // entry's URI, while failure deletes the pending entry so no partial file
                        // stays listed. Below API 29, success is reported from the scan callback,
                        // whose URI may be null and then gives the message without a tap action.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (errorCode == 0) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                                    contentResolver.update(uri, values, null, null);
                                    showExportResult(startId, errorCode, fileName, uri);
                                } else {
                                    if (uri != null) {
                                        contentResolver.delete(uri, null, null);
                                    }
                                }
                            } else {
                                if (errorCode == 0) {
                                    // On older versions success is reported only after the media
                                    // scan ends; without a URI it is the plain success result.
                                    MediaScannerConnection.scanFile(ExportService.this, new String[]{fullPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            // Reports code 0 whatever the scan outcome, because
                                            // the file is already written.
                                            showExportResult(startId, 0, fileName, uri);
                                        }
                                    });
                                } // else - do nothing. It will be handled in the final if not tied up to SDK 29
                            }
                        } catch (Exception excp) {
                            logger.logError(excp);
                            errorCode = 1;
                        }
                    } else {
                        errorCode = 6;
                    }
                    cursor.close();
                }
            } catch (Exception excp) {
                logger.logError(excp);
                errorCode = 1;
            }

            // Each failure is reported here, with no file name or URI; successes were reported
            // above.
            if (errorCode != 0) {
                showExportResult(startId, errorCode, null, null);
            }
            // This start's thread has done its one job.
            getLooper().quitSafely();
        }
    }

    @Override
    public void onCreate() {
        // Created once per service instance and shared by all export threads.
        if (logger == null) {
            logger = new AppLogger(logTag, this);
        }

        activeExportCount = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start request gets its own background thread, so concurrent exports run in
        // parallel. The thread quits once its job is done.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();


        // Get the HandlerThread's Looper and use it for our Handler
        Handler serviceHandler = new ExportHandler(thread.getLooper());
        // Raised here on the main thread before the job message is posted.
        activeExportCount++;

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        // The "ef" extra selects a filtered export. This dereferences intent, so the
        // service must not be restarted with a null intent; START_NOT_STICKY below avoids such
        // restarts.
        msg.arg2 = intent.getBooleanExtra("ef", false) ? 1 : 0;
        serviceHandler.sendMessage(msg);

        // Show an ongoing notification while the export is in progress.
        Notification notification = createNotification(getString(R.string.notification_export_title), getString(R.string.notification_export_message), true);

        // If the progress notification could not be built, the service does not enter the
        // foreground.
        if (notification != null) {
            // Run as a foreground service, so the system won't kill it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 a foreground service type is required; the short-service type is for
                // brief tasks, and the system limits how long such a service may run.
                startForeground(foregroundNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(foregroundNotificationId, notification);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Nothing to release here, since each export thread quits its own looper when done.
     */
    @Override
    public void onDestroy() {
    }
}
