/*
 * Creates a barcode image from the content and format in the launching intent, stores it, and lets
 * the user save, share or open it. onResume starts a BarcodeTask once. Its bitmap is decoded back
 * with ML Kit to record a history entry, and SaveImageTask writes it to an internal JPEG; the same
 * task type, run without a bitmap, then copies that file into the public Pictures album through
 * MediaStore or a direct file write, depending on the SDK level. The flags isCreated and isSaved,
 * kept across recreation with the paths, decide which buttons updateViews shows. pendingAction
 * carries the requested action through the storage-permission request and its dialogs, and
 * updateMediaUri links the history row to the gallery image once both URIs are known.
 */
package com.dalneren.apps.pointnscan.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import app.activity.AppLogger;
import app.activity.BarcodeTask;
import app.activity.BaseConsentActivity;
import app.activity.InterstitialAdController;
import app.activity.ScanResult;
import app.activity.SessionInfoKeys;
import app.activity.StateCodes;
import app.activity.UiStrings;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.data.HistoryContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

/**
 * Progress is kept in fields rather than passed between calls, so the order matters for which
 * fields are filled: onResume, then BarcodeTask, then SaveImageTask with a bitmap, then
 * SaveImageTask without one.
 */
public class CreatorCreateActivity extends BaseConsentActivity {
    /**
     * Passed to both the analytics logger and the ad controller to identify this screen.
     */
    private static String TAG = "CreatorCreateActivity";
    /**
     * Written as the EXIF Make tag of every created image.
     */
    private static String AUTHOR = "Example Apps.";
    /**
     * Written as the EXIF Model tag of every created image.
     */
    private static String APP_MODEL = "Point n Scan v1.1.2";
    /**
     * Layout for the EXIF DateTime tag, which uses colons in the date part; it is formatted from
     * the same instant as the file name.
     */
    private static String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    /**
     * Gallery names carry the creation time down to milliseconds, giving CODE_ followed by the
     * formatted time and .jpg, so two images made in the same second still get different names.
     */
    private static String FILE_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";
    /**
     * Name of the single internal copy in getFilesDir; every creation overwrites it, and both
     * updateViews and the gallery copy read from it.
     */
    private static String TEMP_FILE_NAME = "tmp";
    private static String FILE_PREFIX = "CODE_";
    /**
     * Album folder under Pictures. It is used as the pre-Q directory and as the MediaStore
     * RELATIVE_PATH on Q and later, and it is quoted in the saved and folder-failure toasts.
     */
    private static String ALBUM_FOLDER = "Point n Scan";
    private static String FILE_EXTENSION = ".jpg";
    private InterstitialAdController adHelper;
    private AppLogger analytics;
    /**
     * Set while an ACTION_VIEW launch is in progress so that repeated taps open one viewer; it is
     * cleared in onResume and on every failure path of openImage.
     */
    private boolean isOpeningImage = false;
    /**
     * Read from the intent extras in every onCreate, so it is not part of the saved instance
     * state.
     */
    private String requestContent;
    private int requestFormat;
    /**
     * Which action (save, auto-save after creation, open, share) is waiting for the storage
     * permission; written by checkStoragePermissionAndRun and read by the permission result
     * handler and both dialogs.
     */
    private int pendingAction = StateCodes.noAction;
    /**
     * True once the bitmap has been written to the internal file; together with isSaved it decides
     * what onResume shows.
     */
    private boolean isCreated = false;
    /**
     * Keeps onResume from starting a second BarcodeTask. It is never cleared and is not saved, so
     * a recreated activity whose image was not yet created starts encoding again.
     */
    private boolean isCreating = false;
    /**
     * True after the gallery copy succeeded; checkImageFileExists sets it back to false when the
     * saved image can no longer be found.
     */
    private boolean isSaved = false;
    /**
     * Shared by the rationale and settings dialogs so that only one of them is on screen at a
     * time; every dialog button clears it.
     */
    private boolean dialogShowing = false;


    /**
     * Path of the internal JPEG, decoded by updateViews and used as the copy source for the
     * gallery.
     */
    private String imagePath;
    /**
     * Gallery display name, chosen when the internal file is written and reused for the public
     * copy and for the saved toast.
     */
    private String fileName;
    /**
     * Content URI string of the gallery image; empty means not saved, or no longer found.
     */
    private String savedPath;
    /**
     * Album directory, set only on the pre-Q save path and carried in the instance state.
     */
    private String albumPath;
    /**
     * URI string of the history row returned by saveToDatabase, used as the target of
     * updateMediaUri.
     */
    private String mediaUri;

    /**
     * Builds the logger and ad controller, installs the toolbar, restores state and reads the
     * request. No encoding happens here: onResume starts it, so a recreated activity that already
     * has an image does not create another.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creator_create);
        // *** SET VARIABLES ***
        // Analytics logger
        analytics = new AppLogger(TAG, this);
        // Create interstitial ad controller and connect with ad view
        adHelper = new InterstitialAdController(R.id.adView, TAG, this);
        super.setAdsLoader(adHelper.createResultCallback());
        MyApplicationClass.isInterstitialPending = true;
        // *** END SET VARIABLES ***
        // *** ToolBar STUFF ***
        // Replace default actionbar with our custom toolbar
        Toolbar toolbarA = findViewById(R.id.a_toolbar);
        setSupportActionBar(toolbarA);
        // Enable back button in toolbar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up button is only enabled when a bar is
        // present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // *** END ToolBar STUFF ***
        // *** SET INFO ***
        if (savedInstanceState != null) {
            // Retrieve information saved before the activity was recreated
            isCreated = savedInstanceState.getBoolean(SessionInfoKeys.createdKey, false);
            isSaved = savedInstanceState.getBoolean(SessionInfoKeys.savedKey, false);
            // Bundle.getString with a default gives empty instead of null for absent or null
            // entries, which the later empty checks rely on.
            fileName = savedInstanceState.getString(SessionInfoKeys.fileNameKey, "");
            savedPath = savedInstanceState.getString(SessionInfoKeys.savedPathKey, "");
            albumPath = savedInstanceState.getString(SessionInfoKeys.albumPathKey, "");
            imagePath = savedInstanceState.getString(SessionInfoKeys.imagePathKey, "");
            mediaUri = savedInstanceState.getString(SessionInfoKeys.mediaUriKey, "");
        } else {
            // A fresh start always begins with nothing created or saved.
            isCreated = false;
            isSaved = false;
        }
        // *** END INFO ***
        // *** GET INFO FROM INTENT ***
        Intent intent = getIntent();
        // A missing ac extra leaves requestContent null, which onResume treats like empty content
        // and finishes on.
        requestContent = intent.getStringExtra("ac");
        // The format falls back to 0x100 when the af extra is absent.
        requestFormat = intent.getIntExtra("af", 0x100);
        // *** END GET INFO FROM INTENT ***
        // *** Set/Reset some information ***
        isOpeningImage = false;
    }

    /**
     * Resumes or abandons pendingAction when the storage request coded 333 returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 333) {
            // Received permission result for storage permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted, do the pending action - save image, etc
                analytics.logStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false);
                // Both save states start the task without a bitmap, which copies the existing
                // internal file to the gallery.
                if (pendingAction == StateCodes.saveImage || pendingAction == StateCodes.saveCreatedImage) {
                    new SaveImageTask(null).execute();
                } else if (pendingAction == StateCodes.openImage) {
                    openImage();
                } else if (pendingAction == StateCodes.shareImage) {
                    shareImage();
                }
            } else {
                // Storage permission request was denied.
                if (pendingAction == StateCodes.saveImage || pendingAction == StateCodes.saveCreatedImage) {
                    // show toast saying image cannot be saved because we could not get storage permission
                    showToast(R.string.image_not_saved, Toast.LENGTH_LONG);

                    // Reached only for a pending save; a denied open or share ends without a
                    // message. Each denied entry shows the rationale dialog when the system would
                    // still ask again, and the settings dialog otherwise; dialogShowing stops a
                    // second dialog from stacking.
                    for (int i = 0, len = permissions.length; i < len; i++) {
                        String permission = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                                // The user may still be asked again, so explain why the
                                // permission is needed and offer to request it again
                                analytics.logStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, false);
                                showPermissionDialog(requestCode);
                            } else {
                                // The user chose not to be asked again, so we will have to
                                // navigate them to App Info settings
                                analytics.logStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true);
                                showSettingsDialog(requestCode);
                            }
                        }
                    }

                }
            }

        }

    }

    /**
     * Explains why storage access is needed and offers to ask again. The message depends on
     * whether pendingAction reads (open, share) or writes (both saves). Returns at once if a
     * dialog is already up.
     */
    private void showPermissionDialog(int requestCode) {
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        final Activity activity = this;
        androidx.appcompat.app.AlertDialog dialog;
        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.create();
        // Not cancelable, so a button is the only way out, and each button resets dialogShowing.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.alert));
        if (requestCode == 333) {
            if (pendingAction == StateCodes.openImage || pendingAction == StateCodes.shareImage) {
                dialog.setMessage(getString(R.string.read_access_alert));
            } else {
                dialog.setMessage(getString(R.string.save_access_alert));
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.caps_dont_allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogShowing = false;
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.caps_allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogShowing = false;
                // Re-requests with the same code 333, so the answer returns to
                // onRequestPermissionsResult and resumes pendingAction.
                if (requestCode == 333) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 333);
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a resource toast with its vertical offset doubled, which moves it further from the
     * edge it is anchored to.
     */
    private void showToast(int messageId, int duration) {
        // Customise a basic toast
        Toast toast = Toast.makeText(this, messageId, duration);
        toast.setGravity(toast.getGravity(), toast.getXOffset(), toast.getYOffset() * 2);
        toast.show();
    }

    /**
     * Records a view_item analytics event using keyMessage as both item id and item name, then
     * shows the toast.
     */
    private void showToastAndLog(int messageId, int duration, String keyMessage) {
        analytics.logBundle(
                new AppLogger.EventBundleBuilder("view_item")
                        .putString("item_category", AppLogger.AnalyticsValues.messageCategory)
                        .putString("item_id", keyMessage)
                        .putString("item_name", keyMessage)
        );
        showToast(messageId, duration);
    }

    /**
     * Same as showToast, but for text built at run time, such as messages that include the album
     * path.
     */
    private void showTextToast(CharSequence message, int duration) {
        // Customise a toast for text
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(toast.getGravity(), toast.getXOffset(), toast.getYOffset() * 2);
        toast.show();
    }

    /**
     * Text counterpart of showToastAndLog, with the same event fields.
     */
    private void showTextToastAndLog(CharSequence message, int duration, String keyMessage) {
        analytics.logBundle(
                new AppLogger.EventBundleBuilder("view_item")
                        .putString("item_category", AppLogger.AnalyticsValues.messageCategory)
                        .putString("item_id", keyMessage)
                        .putString("item_name", keyMessage)
        );
        showTextToast(message, duration);
    }

    /**
     * Stores the state before checking so the permission result callback and the dialogs know what
     * to resume. Codes: saveImage save button, saveCreatedImage auto-save after creation,
     * openImage open, shareImage share.
     */
    private void checkStoragePermissionAndRun(int state) {
        // state tells which action is waiting for the storage permission
        pendingAction = state;

        // SDK 29+ writes through MediaStore without needing WRITE_EXTERNAL_STORAGE
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The permission is available, so the action runs now; the codes map to the same calls
            // as in onRequestPermissionsResult.
            if (state == StateCodes.saveImage || state == StateCodes.saveCreatedImage) {
                new SaveImageTask(null).execute();
            } else if (state == StateCodes.openImage) {
                openImage();
            } else if (state == StateCodes.shareImage) {
                shareImage();
            }
        } else {
            // Storage permission not available
            if (state == StateCodes.saveCreatedImage) {
                // The image was just created; show it so the user can try to save it again.
                updateViews(true);
            }
            // With a rationale, save actions first toast that the image was not saved, and then
            // both kinds show the explain-and-retry dialog. Without a rationale the system request
            // goes out directly, and its answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (state == StateCodes.saveImage || state == StateCodes.saveCreatedImage) {
                    showToast(R.string.image_not_saved, Toast.LENGTH_LONG);
                    showPermissionDialog(333);
                } else if (state == StateCodes.openImage || state == StateCodes.shareImage) {
                    showPermissionDialog(333);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 333);
            }
        }
    }

    /**
     * Used when no image exists to work with: the message is shown and the screen closes.
     */
    private void showErrorAndFinish(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Drives the screen from state. An image that is created and saved shows Share and Open if its
     * gallery entry still exists, one that is created but unsaved shows Save, and otherwise
     * creation starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Allow the image to be opened again after returning
        isOpeningImage = false;
        // Check if it is created or not
        if (isCreated) {
            // The image is already created
            if (isSaved) {
                // The image is already saved; show it only if it still exists
                if (checkImageFileExists()) {
                    // When the entry is gone, checkImageFileExists has already reset the state and
                    // shown the Save button, so nothing else is needed here.
                    updateViews(false);
                }
            } else {
                // The image is not saved yet
                updateViews(true);
            }
        } else {
            // Check if content is null
            if (requestContent == null || requestContent.equals("")) {
                // Empty content leaves nothing to encode, so the screen closes with the generic
                // error.
                Toast.makeText(this, R.string.oops_error, Toast.LENGTH_LONG).show();
                // Destroy current activity
                this.finish();
            } else if (!isCreating) {
                // Create the code image from the requested content, once: a resume while it is
                // still being created or stored must not start it again
                isCreating = true;
                encodeImage();
            }
        }
    }

    /**
     * Keeps the flags and paths that let onResume skip re-encoding; isCreating, pendingAction and
     * the request extras are not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the state so it can be restored when the activity is recreated
        savedInstanceState.putBoolean(SessionInfoKeys.createdKey, isCreated);
        savedInstanceState.putBoolean(SessionInfoKeys.savedKey, isSaved);
        savedInstanceState.putString(SessionInfoKeys.fileNameKey, fileName);
        savedInstanceState.putString(SessionInfoKeys.savedPathKey, savedPath);
        savedInstanceState.putString(SessionInfoKeys.albumPathKey, albumPath);
        savedInstanceState.putString(SessionInfoKeys.imagePathKey, imagePath);
        savedInstanceState.putString(SessionInfoKeys.mediaUriKey, mediaUri);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sends the gallery URI to a chooser as image/jpeg. Nothing happens if the image is missing or
     * savedPath is empty, and any other exception is only logged.
     */
    private void shareImage() {
        try {
            if (checkImageFileExists()) {
                //check that there is a path provided
                if ((savedPath != null) && !savedPath.equals("")) {
                    // If the image was saved in gallery, image path is available
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(savedPath));
                    shareIntent.setType("image/jpeg");
                    // Let the receiving app read the image
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // Without an app to receive the image, the toast is logged under a key
                        // that joins the not-found message with the share event name.
                        startActivity(Intent.createChooser(shareIntent,
                                getResources().getText(R.string.share_image)));
                    } catch (ActivityNotFoundException ex) {
                        String keyMessage = UiStrings.appNotFoundMessage + UiStrings.shareImageEvent;
                        showToastAndLog(R.string.no_app, Toast.LENGTH_LONG, keyMessage);
                    }
                }
            }
        } catch (Exception ex) {
            analytics.logError(ex);
        }
    }

    /**
     * Opens the saved gallery image in a viewer. isOpeningImage stays set after a successful
     * launch and is reset on every path that does not start an activity.
     */
    private void openImage() {
        try {
            if (isOpeningImage) {
                return;
            } else {
                isOpeningImage = true;
            }
            // *** BODY ***
            if (checkImageFileExists()) {
                //check that there is a path provided
                if ((savedPath != null) && !savedPath.equals("")) {
                    // If the image was saved in gallery, image path is available

                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setDataAndType(Uri.parse(savedPath), "image/*");
                    // Let the viewing app read the image
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        startActivity(openIntent);
                        // Note: Do not set isOpeningImage to false here. It is reset in onResume
                        // when the user comes back
                    } catch (ActivityNotFoundException ex) {
                        String keyMessage = UiStrings.appNotFoundMessage + UiStrings.openImageTitle;
                        showToastAndLog(R.string.no_app, Toast.LENGTH_LONG, keyMessage);
                        isOpeningImage = false;
                    }
                } else {
                    isOpeningImage = false;
                }
            } else {
                isOpeningImage = false;
            }
            // *** END BODY ***
        } catch (Exception ex) {
            isOpeningImage = false;
            analytics.logError(ex);
        }
    }

    /**
     * Checks that savedPath still resolves to a MediaStore row by querying its id and name, and
     * returns true only when a first row exists. Any other outcome clears fileName and savedPath,
     * shows the file-missing toast, drops isSaved and redraws with the Save button before
     * returning false. That includes an empty savedPath, a null or empty cursor, or an exception,
     * so callers need not handle the missing case themselves.
     */
    private boolean checkImageFileExists() {
        try {
            if ((savedPath != null) && !savedPath.equals("")) {
                // If the image was saved in gallery, image path is available

                final String[] projection = new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME
                };

                // An exception from the query is logged and falls through to the missing-file
                // handling below.
                Cursor c = getContentResolver().query(Uri.parse(savedPath), projection, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        // Image file exists - so close cursor and return true
                        c.close();
                        return true;
                    } else {
                        // No image file exists
                        c.close();
                    }
                }
            }
        } catch (Exception ex) {
            analytics.logError(ex);
        }

        fileName = "";
        savedPath = "";
        showToast(R.string.file_nx, Toast.LENGTH_LONG);
        // Reset isSaved and update views immediately to refresh screen
        isSaved = false;
        updateViews(true);
        return false;
    }


    /**
     * showSaveButton true shows the Save button (only if isCreated); false shows Share and Open (only
     * if isSaved). The image is reloaded from imagePath each time, so the internal "tmp" file must
     * still be present.
     */
    private void updateViews(boolean showSaveButton) {
        // *** INFO ***
        // Important View references
        ProgressBar pB_creatingWait = findViewById(R.id.pB_creatingWait);
        TextView tV_creating = findViewById(R.id.tV_creating);
        LinearLayout lL_contents = findViewById(R.id.lL_contents);
        ImageView iV_codeImg = findViewById(R.id.iV_codeImg);
        LinearLayout lL_buttons = findViewById(R.id.lL_buttons);
        MaterialButton btn_open = findViewById(R.id.btn_open);
        MaterialButton btn_save = findViewById(R.id.btn_save);
        // *** END INFO ***

        // *** RETRIEVE IMAGE ***
        try {
            // decodeFile returns null rather than throwing when the file is missing or cannot be
            // decoded, which leaves the view empty.
            iV_codeImg.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } catch (Exception ex) {
            analytics.logError(ex);
        }
        // *** END RETRIEVE IMAGE ***

        // *** CHANGES IN ALL CASES ***
        pB_creatingWait.setVisibility(View.GONE);
        // The progress indicator and creating text go away, and the image and button row appear,
        // whichever buttons follow.
        tV_creating.setVisibility(View.GONE);
        lL_contents.setVisibility(View.VISIBLE);
        iV_codeImg.setVisibility(View.VISIBLE);
        lL_buttons.setVisibility(View.VISIBLE);
        // *** END CHANGES IN ALL CASES ***

        // *** CONDITIONAL CHANGES ***
        if (showSaveButton) {
            // Save appears only once the internal file exists; before that, no button changes.
            if (isCreated) {
                try {
                    // The image is created but not saved yet
                    btn_open.setVisibility(View.GONE);
                    btn_save.setText(R.string.save);
                    btn_save.setIconResource(R.drawable.ic_save_black_24dp);
                    btn_save.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    analytics.logError(ex);
                }
            }
        } else {
            try {
                // The same button becomes Share once the image is saved, which is why btn_save
                // checks isSaved to choose between saving and sharing.
                if (isSaved) {
                    // Image is already saved
                    btn_save.setText(R.string.share);
                    btn_save.setIconResource(R.drawable.ic_share_black_24dp);
                    btn_save.setVisibility(View.VISIBLE);
                    btn_open.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                analytics.logError(ex);
            }
        } // END showSaveButton
        // *** END CONDITIONAL CHANGES ***
    }

    /**
     * Runs a BarcodeTask for the requested format and content, and only the first result is used.
     * A bitmap is scanned back into history and handed to SaveImageTask, and an error message
     * finishes the screen with that text. Anything else finishes with the generic error, including
     * a null or empty result array, a result with neither bitmap nor message, or an exception.
     */
    private void encodeImage() {
        // encode the content to a code image
        BarcodeTask task = new BarcodeTask(new BarcodeTask.BarcodeCallback() {
            @Override
            public void onResult(BarcodeTask.BarcodeResult[] result) {
                try {
                    if (result != null && result.length > 0) {
                        BarcodeTask.BarcodeResult actualResult = result[0];
                        if (actualResult != null) {
                            // Both steps are started here and finish independently: the scan
                            // records the history row while the task writes the file, and
                            // updateMediaUri links them in whichever order they complete.
                            if (actualResult.bitmap != null) {
                                // Scan the created barcode into database
                                scanBarcodes(actualResult.bitmap);
                                // Run SaveImage asynchronously and pass created bitmap
                                new SaveImageTask(actualResult.bitmap).execute();
                                return;
                            }
                            if (actualResult.errorMessage != null && !actualResult.errorMessage.equals("")) {
                                showErrorAndFinish(actualResult.errorMessage);
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    analytics.logError(ex);
                }

                // No usable result, so show a generic error
                try {
                    showErrorAndFinish(getString(R.string.oops_error));
                } catch (Exception ex) {
                    analytics.logError(ex);
                }
            }
        }, this);

        task.execute(new BarcodeTask.BarcodeRequest(requestFormat, requestContent));
    }

    /**
     * Writes savedPath into the file-path column of the history row at mediaUri and returns the
     * number of rows changed, or 0 when either string is empty or the update fails. It is called
     * after the scan stores mediaUri and again after a save sets savedPath. For example, if the
     * scan finishes first, savedPath is still empty and the call returns 0; the later save call
     * then updates the row. It is synchronized, and one caller is the save task's background
     * thread while the others run on the UI thread.
     */
    private synchronized int updateMediaUri() {
        int result = 0;
        // Point the history entry to the image saved in the gallery
        if ((mediaUri != null) && !mediaUri.equals("") &&
                (savedPath != null) && !savedPath.equals("")) {
            // mediaUri is path to the barcode in the database
            // savedPath is the path to the barcode image in the gallery

            try {
                Uri historyUri = Uri.parse(mediaUri);
                ContentValues contentValues = new ContentValues();
                contentValues.put(HistoryContract.HistoryColumns.COLUMN_FILE_PATH, savedPath);
                // Update database entry to point to the saved image in the gallery
                result = getContentResolver().update(historyUri, contentValues, null, null);
            } catch (Exception ex) {
                analytics.logError(ex);
            }
        }
        return result;
    }

    /**
     * Used when the user chose not to be asked again. It has the same guard and messages as
     * showPermissionDialog, but the positive button opens this app's details page in system
     * settings, where the permission can be granted by hand.
     */
    private void showSettingsDialog(int requestCode) {
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        final Activity activity = this;
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.alert));
        if (requestCode == 333) {
            if (pendingAction == StateCodes.openImage || pendingAction == StateCodes.shareImage) {
                dialog.setMessage(getString(R.string.read_access_alert));
            } else {
                dialog.setMessage(getString(R.string.save_access_alert));
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.caps_dont_allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogShowing = false;
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.caps_go_to_settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogShowing = false;
                        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out
                        // of this screen's back stack and out of the recents list.
                        Intent i = new Intent();
                        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI selects this app's own details page.
                        i.setData(Uri.parse("package:" + activity.getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(i);
                    }
                });
        dialog.show();
    }

    /**
     * Decodes the created bitmap with ML Kit and saves each barcode with non-empty content to the
     * history database; the URI of the last one saved becomes mediaUri. Failures are logged or
     * ignored, so a missing history entry does not stop the image from being saved.
     */
    private void scanBarcodes(Bitmap photo) {
        if (photo == null) {
            return;
        }
        try {
            InputImage image = InputImage.fromBitmap(photo, 0);

            BarcodeScanning.getClient().process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            try {
                                // Task completed successfully
                                List<ScanResult> list = new ArrayList<ScanResult>(0);
                                for (Barcode barcode : barcodes) {
                                    ScanResult result = new ScanResult(barcode, 3);
                                    if (null != result.content && !result.content.equals("")) {
                                        list.add(result);
                                        Uri uri = result.saveToDatabase(CreatorCreateActivity.this);
                                        // updateMediaUri is posted to the UI thread for each saved
                                        // entry; if savedPath is still empty at this point, the
                                        // save path makes the link later.
                                        mediaUri = uri.toString();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                updateMediaUri();
                                            }
                                        });
                                    }
                                }
                                // An empty list leaves mediaUri as it was, so no history row gets
                                // linked for this image.
                                if (list.isEmpty()) {
                                    // No barcode was found in the image
                                }
                            } catch (Exception ex) {
                                analytics.logError(ex);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Scan failures are ignored
                        }
                    });
        } catch (Exception ex) {
            analytics.logError(ex);
        }
    }

    // *** FUNCTIONS CALLED ON IMAGE BUTTON CLICK/TAP ***
    public void btn_open(View view) {
        // Logs the tap and routes opening through the permission check, which calls openImage
        // directly on Q and later.
        analytics.logSelectContent(AppLogger.AnalyticsValues.buttonType, UiStrings.openImageTitle, UiStrings.openImageButtonId);
        checkStoragePermissionAndRun(StateCodes.openImage);
    }

    /**
     * One button serves both steps, saving before the image is saved and sharing afterwards, which
     * matches the label updateViews gives it.
     */
    public void btn_save(View view) {
        if (!isSaved) {
            analytics.logSelectContent(AppLogger.AnalyticsValues.buttonType, UiStrings.saveImageTitle, UiStrings.saveImageButtonId);
            checkStoragePermissionAndRun(StateCodes.saveImage);
        } else {
            analytics.logSelectContent(AppLogger.AnalyticsValues.buttonType, UiStrings.shareImageEvent, UiStrings.shareImageButtonId);
            checkStoragePermissionAndRun(StateCodes.shareImage);
        }
    }
    // *** END FUNCTIONS CALLED ON IMAGE BUTTON CLICK/TAP ***

    private class SaveImageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * With a bitmap the task writes the internal JPEG; with null it copies that file to the
         * gallery. hasBitmap fixes which branch both doInBackground and onPostExecute take.
         */
        Bitmap bitmap;
        boolean hasBitmap;

        public SaveImageTask(Bitmap passedBitmap) {
            bitmap = passedBitmap;
            hasBitmap = bitmap != null;
        }

        /**
         * Returns 0 on success; 1 on any write, copy or MediaStore failure; 2 when pre-Q external
         * storage is not mounted; and 3 when the album folder cannot be made. onPostExecute maps
         * these codes to messages.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // NOTE: This runs in a background thread, not on UI thread
            Integer result = 0;
            // Creation mode chooses both fileName and imagePath, so the later gallery copy depends
            // on this step having run first.
            if (hasBitmap) {
                // *** SAVE THE IMAGE TO INTERNAL FOLDER FIRST (ALSO USED LATER) ***
                try {
                    // Create date instance from current time and format it as required
                    Date date = Calendar.getInstance().getTime();
                    // Locale.US keeps the digits and separators in the name fixed regardless of
                    // the device language.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(FILE_DATE_FORMAT, Locale.US);
                    String date_name = dateFormat.format(date);

                    fileName = FILE_PREFIX + date_name + FILE_EXTENSION;
                    // The same internal path every time, so the previous image is replaced.
                    File file = new File(getFilesDir(), TEMP_FILE_NAME);
                    imagePath = file.getPath();

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // JPEG at quality 100; compress returning false counts as failure code 1.
                        boolean isCompressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        if (!isCompressed) {
                            // return fail code
                            result = 1;
                        }
                    } catch (IOException e) {
                        analytics.logError(e);
                        result = 1;
                    } catch (Exception ex) {
                        analytics.logError(ex);
                        result = 1;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                analytics.logError(e);
                            } catch (Exception ex) {
                                analytics.logError(ex);
                            }
                        }
                    }
                    // EXIF is added only if the JPEG was written; ExifInterface rewrites the file
                    // at saveAttributes, and any exception there also yields 1.
                    if (result == 0) {
                        // Add EXIF information to the output image
                        SimpleDateFormat matchingFormat =
                                new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US);
                        String exifDateTime = matchingFormat.format(date);
                        ExifInterface ei = new ExifInterface(imagePath);
                        // Add datetime
                        ei.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
                        // Add app model
                        ei.setAttribute(ExifInterface.TAG_MODEL, APP_MODEL);
                        // Add author
                        ei.setAttribute(ExifInterface.TAG_MAKE, AUTHOR);
                        ei.saveAttributes();
                    }
                } catch (Exception ex) {
                    analytics.logError(ex);
                    result = 1;
                }
                // *** END SAVE THE IMAGE TO INTERNAL FOLDER FIRST ***
            } else {
                // Gallery mode. Q and later need only the resolver; older versions need mounted
                // external storage and an album directory, giving codes 2 and 3 when those are
                // missing.
                String imageFilePath = null;
                Uri imageUri = null;
                ContentResolver resolver = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver = getContentResolver();
                    } else {
                        String state = Environment.getExternalStorageState();
                        if (!Environment.MEDIA_MOUNTED.equals(state)) {
                            // No external storage mounted
                            result = 2;
                        } else {
                            File path = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES);
                            File album = new File(path, ALBUM_FOLDER);
                            // mkdirs runs only when the folder is absent, and an existing folder
                            // is reused.
                            if (!album.exists() && !album.mkdirs()) {
                                // Album folder could not be created
                                result = 3;
                            } else {
                                albumPath = album.toString();
                                // The copy goes into the album under the name chosen at creation.
                                File imageFile = new File(album, fileName);
                                imageFilePath = imageFile.toString();
                            }
                        }
                    }
                } catch (Exception ex) {
                    analytics.logError(ex);
                    result = 1;
                }

                if (result == 0) {
                    // Copy the internal image to its public location
                    try {
                        FileChannel source = null;
                        FileChannel destination = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // create a new MediaStore entry, specifying the path, file name, and mime type
                            ContentValues contentValues = new ContentValues();
                            // IS_PENDING 1 hides the new record from other apps until the bytes
                            // are written; below, it is set to 0 on success, or the record is
                            // deleted on failure.
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            // RELATIVE_PATH puts the image in the album folder under Pictures, the
                            // same place the pre-Q branch writes to.
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                    Environment.DIRECTORY_PICTURES + File.separator + ALBUM_FOLDER);
                            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    contentValues);
                            if (imageUri != null) {
                                try {
                                    // The writable descriptor is wrapped in an auto-close stream,
                                    // and that stream's channel becomes the copy destination.
                                    ParcelFileDescriptor fileDescriptor =
                                            resolver.openFileDescriptor(imageUri, "w", null);
                                    if (fileDescriptor != null) {
                                        destination = new ParcelFileDescriptor.AutoCloseOutputStream(fileDescriptor)
                                                .getChannel();
                                    } else {
                                        AppLogger.logLog("Failed to get fileDescriptor to write file.");
                                        result = 1;
                                    }
                                } catch (Exception ex) {
                                    analytics.logError(ex);
                                    result = 1;
                                }
                            } else {
                                AppLogger.logLog("Failed to add MediaStore record.");
                                result = 1;
                            }
                        } else {
                            // Before Q the destination is a plain file stream on the album path.
                            destination = new FileOutputStream(imageFilePath).getChannel();
                        }

                        if (result == 0) {
                            try {
                                source = new FileInputStream(imagePath).getChannel();
                                // Copies the whole internal file, source.size() bytes starting at
                                // position 0, with one transferFrom call.
                                destination.transferFrom(source, 0, source.size());
                            } catch (IOException e) {
                                analytics.logError(e);
                                result = 1;
                            } catch (Exception ex) {
                                analytics.logError(ex);
                                result = 1;
                            } finally {
                                // Both channels are closed whether or not the copy succeeded.
                                if (source != null) {
                                    source.close();
                                }
                                if (destination != null) {
                                    destination.close();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        analytics.logError(ex);
                        result = 1;
                    }
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (result == 0) {
                            // savedPath becomes the MediaStore item URI, which
                            // checkImageFileExists queries and which share and open pass to other
                            // apps.
                            savedPath = imageUri.toString();
                            ContentValues contentValues = new ContentValues();
                            // Clearing IS_PENDING publishes the image; updateMediaUri then links
                            // history while still on this background thread.
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            resolver.update(imageUri, contentValues, null, null);
                            updateMediaUri();
                        } else {
                            // Remove the unfinished MediaStore record
                            if (imageUri != null) {
                                // A failed copy leaves no half-written gallery record behind.
                                resolver.delete(imageUri, null, null);
                            }
                        }
                    } else {
                        // Before Q the new file is scanned to get a content URI. savedPath and the
                        // history link are set only in the scan callback, which can arrive after
                        // onPostExecute has run.
                        if (result == 0) {
                            // Tell the media scanner about the new file so that it is
                            // immediately available to the user.
                            MediaScannerConnection.scanFile(CreatorCreateActivity.this, new String[]{imageFilePath}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            if (uri != null) {
                                                savedPath = uri.toString();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        updateMediaUri();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    }
                } catch (Exception ex) {
                    analytics.logError(ex);
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread with the code returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // NOTE: This runs in UI thread, not in a background thread
            if (hasBitmap) {
                // The created image was stored internally; now request storage access and
                // save it to the gallery
                isCreated = result == 0;
                // The gallery copy needs the internal file, so a failed write ends the screen
                // like a failed creation.
                if (isCreated) {
                    // Saving to the gallery follows creation at once through the permission check;
                    // the saveCreatedImage state makes a missing permission still show the created
                    // image.
                    checkStoragePermissionAndRun(StateCodes.saveCreatedImage);
                } else {
                    showErrorAndFinish(getString(R.string.oops_error));
                }
            } else {
                isSaved = result == 0;
                // isSaved has just been set from the result; hasBitmap is false in this branch, so
                // updateViews(hasBitmap) shows Share and Open.
                if (result == 0) {
                    // There was no serious error in saving image
                    updateViews(hasBitmap);
                    // Builds the location shown to the user from Pictures, the album folder and
                    // fileName, for example the saved-to text, then Pictures, a separator, the
                    // album, a separator and CODE_ plus the time and .jpg.
                    String extra = CreatorCreateActivity.this.getString(R.string.image_saved_to) + Environment.DIRECTORY_PICTURES +
                            File.separator + ALBUM_FOLDER + File.separator + fileName;
                    showTextToastAndLog(extra, Toast.LENGTH_LONG, UiStrings.imageSavedMessage);
                } else {
                    updateViews(true);
                    // A failure shows Save again, then an optional specific toast, then the
                    // generic not-saved toast. For code 3 that is the folder toast followed by the
                    // not-saved toast; code 1 shows only the generic one.
                    if (result == 2) {
                        showToastAndLog(R.string.no_sd, Toast.LENGTH_LONG, UiStrings.sdCardNotFoundMessage);
                    }
                    if (result == 3) {
                        String extra = CreatorCreateActivity.this.getString(R.string.folder_not_created) + Environment.DIRECTORY_PICTURES + File.separator + ALBUM_FOLDER;
                        showTextToastAndLog(extra, Toast.LENGTH_LONG, UiStrings.folderNotCreatedMessage);
                    }
                    // there was a problem in saving image
                    showToastAndLog(R.string.image_not_saved, Toast.LENGTH_LONG, UiStrings.imageNotSavedMessage);
                }
            }
        }
    }
}
