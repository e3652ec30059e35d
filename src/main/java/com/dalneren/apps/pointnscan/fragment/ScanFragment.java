/*
 * Runs a barcode scanner on the legacy Camera API, sharing the open camera through the static
 * MyApplicationClass.camera. Once permission is granted, showCameraView opens the camera and adds
 * a TextureView; its surface callback sizes and starts the preview and requests one frame at a
 * time for the ML Kit barcode client until a code is found. Picked images are decoded by a loader
 * and scanned the same way, with scanState driving the center text and the one-shot center button.
 * Found codes are saved, the image is written by SaveBitmapTask, and the detail activity opens.
 * resumeCamera and stopCameraIfVisible pair through cameraResumed.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.CameraSettings;
import app.activity.LaunchKeys;
import app.activity.TwoFingerScaleDetector;
import app.activity.Priorities;
import app.activity.RemoteConfigKeys;
import app.ScanInterval;
import app.activity.ScanResult;
import app.activity.UiStrings;

import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MultiWindowFix;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.ui.BarcodeDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SurfaceTexture listener, one-shot preview callback and bitmap loader callback,
 * so the TextureView, the camera and LoaderManager all report back into the methods below.
 */
public class ScanFragment extends Fragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, LoaderManager.LoaderCallbacks<Bitmap> {
    private static String logTag = "ScanFragment";

    // Model variables
    private int previewWidth;
    private int previewHeight;
    /**
     * Rotation in degrees (0, 90, 180 or 270) set in showCameraView. It rotates frames for the
     * barcode client and saved bitmaps, and at 90 or 270 configurePreview swaps width and height.
     */
    private int displayOrientation;
    private int sensorOrientation;
    private int screenRotation;

    // View variables
    private int layoutWidth;
    /**
     * layoutWidth and layoutHeight hold the TextureView size in pixels: first the chosen preview
     * size in screen orientation, then scaled in configurePreview to cover the panel.
     */
    private int layoutHeight;
    /**
     * Size of the parentPanel view, read each time a surface becomes available; the texture is
     * scaled to cover it.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Scroll offsets that center an oversized texture inside cameraContainer, so the overflow is
     * cropped evenly on both sides.
     */
    private int scrollX;
    private int scrollY;

    // Model variables
    private int scanMode;
    private int scanIntervalSetting;
    private boolean keepScreenOn;
    /**
     * Only 0 or 1 after onCreateView. 0 selects the back flash and zoom fields and 1 the front
     * ones, and flipping toggles between them.
     */
    private int cameraId;
    /**
     * Set by updateFlashButton; setFlashEnabled does nothing and returns false while it is false.
     */
    private boolean flashAvailable;
    private boolean flashOnBack;
    /**
     * Front flash is restored from the saved instance state, not from preferences, so a fresh
     * start begins with it off even though onStop stores it.
     */
    private boolean flashOnFront;
    private boolean frontCameraAvailable;
    private int maxZoom;
    /**
     * Largest zoom ratio as a whole multiple, capped at maxZoomRatioLimit. applyPinchZoom divides
     * pinch changes by it, so cameras with more zoom move more slowly per gesture.
     */
    private float maxZoomRatio;
    /**
     * Zoom index per camera. -1 means none is stored yet, and startScanning replaces it with a
     * default; both values are written to preferences in onStop.
     */
    private int savedBackZoom;
    private int savedFrontZoom;
    /**
     * scanTimer repeats triggerAutoFocus at the scan interval, and autoFocusTimer repeats
     * applyAutoFocusParams. startScanning cancels any old one before making a new one, and
     * stopScanning cancels both.
     */
    private CountDownTimer scanTimer = null;
    private CountDownTimer autoFocusTimer = null;
    private float previewScale = 1f;
    private final int noValue = 0;
    /**
     * Current zoom as a fraction from 0 to 1 of maxZoom; pinch gestures update it, and it is
     * converted back to a zoom index.
     */
    private float zoomLevel = 0.0f;
    private SurfaceTexture surfaceTexture;
    private SettingsFragment.OnMainActivityInteractionListener mainListener;

    // View variables
    private FrameLayout cameraContainer;
    private TextureView textureView;
    private View cameraAnimView;
    private ImageView scannedImageView;
    private ImageView flashButton;
    private ImageView flipButton;
    private ImageView scanImageButton;
    private ProgressBar progressBar;
    private TextView centerText;
    private AppCompatButton centerButton;

    // Model variables
    private int scanState;
    private boolean multiWindowSupported;
    /**
     * True from startScanning until stopPreview; tap focus, pinch zoom and triggerAutoFocus do
     * nothing while it is false.
     */
    private boolean isPreviewing;
    /**
     * While tips show, a tap on the preview dismisses them instead of focusing.
     */
    private boolean tipVisible = false;
    private Uri imageUri;
    /**
     * Set while the TextureView's surface exists; startPreview needs it together with
     * surfaceTexture and an open camera.
     */
    private boolean surfaceReady = false;
    /**
     * True between resumeCamera and stopCameraIfVisible. Each acts only when it flips this flag,
     * so repeated calls are ignored.
     */
    private boolean cameraResumed = false;
    /**
     * Set when images arrive before the camera is resumed; resumeCamera then loads the image
     * instead of opening the camera.
     */
    private boolean pendingImageOnly = false;
    /**
     * stopScheduled marks a delayed stop posted by onDisplayChanged. pendingStop says that stop
     * should still happen when it runs; resumeCamera, stopCameraIfVisible or a return to the
     * portrait display in multi-window clear it.
     */
    private boolean stopScheduled = false;
    private boolean pendingStop = false;
    /**
     * While the settings dialog is up, checkCameraPermission returns early and no second dialog
     * opens.
     */
    private boolean permissionDialogShown = false;
    /**
     * Only the first element is read, cast to Uri, in loadPendingImage.
     */
    private ArrayList pendingImages = null;
    /**
     * Package-private so CameraPermissionAction can set it. It marks a request the user started,
     * and only then does a permanent denial open the settings dialog.
     */
    boolean permissionPending = false;
    /**
     * Vibration length in milliseconds when a code is found.
     */
    private long vibrateDuration = 200;
    private float maxZoomRatioLimit = 8.0f;
    /**
     * Starts as a no-op, so a tap before any state installs an action does nothing.
     */
    private CenterButtonAction centerButtonAction = new CenterButtonAction();

    private AppLogger logger;
    private SharedPreferences prefs;
    private GestureDetectorCompat gestureDetector;
    private TwoFingerScaleDetector scaleDetector;
    View rootView;

    private String[] projection = new String[]{MediaStore.Images.Media.DATA};

    /**
     * The hint starts false, so onResume does not open the camera; the camera starts once the hint
     * turns true while the fragment is resumed.
     */
    public ScanFragment() {
        scanState = 0;
        setUserVisibleHint(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scan_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds view variables
        rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        MultiWindowFix multiWindowFix = rootView.findViewById(R.id.multiWindowFix);
        // A multi-window change can recreate the activity through MultiWindowChangeListener.
        multiWindowFix.setOnChangeListener(new MultiWindowChangeListener(this));
        logger = new AppLogger(logTag, getContext());

        final BaseConsentActivity theBaseConsentActivity = (BaseConsentActivity) getActivity();

        flashAvailable = false;
        cameraContainer = rootView.findViewById(R.id.sV_camera);
        scannedImageView = rootView.findViewById(R.id.iV_showImage);
        flashButton = rootView.findViewById(R.id.btn_flash);
        flipButton = rootView.findViewById(R.id.btn_flipCamera);
        scanImageButton = rootView.findViewById(R.id.btn_scanImage);
        cameraAnimView = rootView.findViewById(R.id.anim_camera);
        progressBar = rootView.findViewById(R.id.pB_scanImageWait);
        centerText = rootView.findViewById(R.id.tV_centerText);
        centerButton = rootView.findViewById(R.id.btn_centerButton);

        // Binds required variables
        prefs = getContext().getSharedPreferences(getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE);
        gestureDetector = new GestureDetectorCompat(getContext(), new SingleTapListener());
        scaleDetector = new TwoFingerScaleDetector(getContext(), new PinchZoomListener());
        // Touches on the camera area go to both the tap detector and the pinch detector through
        // touchListener.
        cameraContainer.setOnTouchListener(touchListener);

        // Gets values from settings
        scanMode = prefs.getInt(LaunchKeys.SCAN_MODE, Priorities.CONTINUOUS);
        scanIntervalSetting = prefs.getInt(LaunchKeys.SCAN_INTERVAL, ScanInterval.AUTO);
        keepScreenOn = prefs.getBoolean(LaunchKeys.KEEP_SCREEN_ON,false);
        cameraId = prefs.getInt(LaunchKeys.CAMERA_ID,0);
        // -1 when no zoom has been stored for that camera yet.
        savedBackZoom = prefs.getInt(LaunchKeys.BACK_ZOOM,-1);
        savedFrontZoom = prefs.getInt(LaunchKeys.FRONT_ZOOM,-1);
        flashOnBack = prefs.getBoolean(LaunchKeys.BACK_FLASH,false);
        // Front flash comes only from a saved instance state, so it survives recreation but not a
        // fresh launch.
        if (savedInstanceState != null) {
            flashOnFront = savedInstanceState.getBoolean(LaunchKeys.FRONT_FLASH,false);
        } else {
            flashOnFront = false;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            multiWindowSupported = true;
        }

        // Add listeners
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlashClick(v);
            }
        });
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlipCameraClick(v);
            }
        });
        scanImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logSelectContent(AppLogger.AnalyticsValues.BUTTON, UiStrings.scanImageTitle, UiStrings.scanImageButtonId);
                pickImage();
            }
        });
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action runs once; it is replaced with a no-op before it runs, so a second tap
                // does nothing unless the action (or a new state) installs its own action.
                CenterButtonAction action = centerButtonAction;
                centerButtonAction = new CenterButtonAction();
                action.perform();
            }
        });

        // Without a front camera, or with a stored id other than 0 or 1, the id falls back to 0,
        // so later code only sees 0 or 1.
        frontCameraAvailable = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (!frontCameraAvailable) {
            cameraId = 0;
        }
        if (cameraId != 0 && cameraId != 1) {
            cameraId = 0;
        }
        return rootView;
    }

    //region Event Handlers
    public void onFlashClick(View view) {
        logger.logSelectContent(AppLogger.AnalyticsValues.BUTTON, UiStrings.flashTitle, UiStrings.flashButtonId);
        // The flag for the active camera flips only if setFlashEnabled applied the torch setting.
        // With no torch, or after a failed call, the stored choice stays.
        if (cameraId == 0) {
            boolean success = setFlashEnabled(!flashOnBack, true);
            if (success) {
                flashOnBack = !flashOnBack;
            }
        } else if (cameraId == 1) {
            boolean success = setFlashEnabled(!flashOnFront, true);
            if (success) {
                flashOnFront = !flashOnFront;
            }
        }
    }

    public void onFlipCameraClick(View view) {
        logger.logSelectContent(AppLogger.AnalyticsValues.BUTTON, UiStrings.flipCameraTitle, UiStrings.flipCameraButtonId);
        // stopScanning releases the camera and removes the texture. Toggling the id and rechecking
        // permission then opens the other camera with a fresh TextureView.
        if (frontCameraAvailable) {
            stopScanning();
            cameraId = cameraId == 0 ? 1 : 0;
            checkCameraPermission();
        }
        // The counters rise on every tap, including when no front camera exists and nothing flips.
        MyApplicationClass.scanCount++;
        MyApplicationClass.totalScanCount++;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The menu handlers check mainListener for null, so settings and share taps after detach
        // are ignored.
        mainListener = null;
    }

    /**
     * A move to the portrait display resumes the camera unless a delayed stop is waiting. A move
     * elsewhere in multi-window schedules that stop 500 ms later, and a later return clears
     * pendingStop to cancel it.
     */
    public void onDisplayChanged(int displayId, boolean usingMultiwindow, int portraitDisplayId) {
        // Back on the portrait display: when a delayed stop is pending in multi-window, it is
        // cancelled instead of resuming; when a stop is pending outside multi-window, nothing
        // happens; with no stop pending, the camera resumes.
        if (displayId == portraitDisplayId && isResumed()) {
            if (stopScheduled && pendingStop) {
                if (usingMultiwindow) {
                    pendingStop = false;
                }
            } else {
                resumeCamera();
            }
        }

        if (displayId != portraitDisplayId && usingMultiwindow && isResumed()) {
            pendingStop = true;
            if (!stopScheduled) {
                stopScheduled = true;
                // stopScheduled keeps repeated display changes from posting more than one
                // delayed stop.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopScheduled is cleared first so a later display change can post a new
                        // stop, and any exception from the stop is ignored.
                        try {
                            stopScheduled = false;
                            if (pendingStop) {
                                if (isResumed()) {
                                    stopCameraIfVisible();
                                }
                            }
                        } catch (Exception e) { }
                    }
                }, 500);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true; settings and share go to the host's listener only while
        // it is attached.
        if (id == R.id.action_scan_image) {
            logger.logSelectContent(AppLogger.AnalyticsValues.BUTTON, UiStrings.scanImageActionBarEvent, UiStrings.scanImageActionId);
            pickImage();
            return true;
        } else if (id == R.id.action_settings) {
            if (mainListener != null){
                mainListener.onSettingsAction();
            }
            return true;
        } else if (id == R.id.action_share) {
            if (mainListener != null){
                mainListener.onShareAction();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the camera through the same path as losing visibility.
        stopCameraIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint change acts only while the fragment is resumed; otherwise onResume or onPause
        // handles the camera.
        if (isVisibleToUser && isResumed()) {
            resumeCamera();
        }
        if (!isVisibleToUser && isResumed()) {
            stopCameraIfVisible();
        }
    }

    /**
     * Set list of images to scan
     */
    public void setPendingImages(ArrayList images) {
        // A null or empty list is ignored. If the camera is resumed, the first image is loaded
        // now; otherwise resumeCamera loads it later.
        if (images != null && images.size() > 0) {
            pendingImages = images;
            if (cameraResumed) {
                loadPendingImage();
            } else {
                pendingImageOnly = true;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, final Bitmap imageBitmap) {
        // Every loaded bitmap, including null on failure, goes to handleLoadedImage.
        handleLoadedImage(imageBitmap);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        try {
            // Called once per requestOneShotPreview. The NV21 frame is tagged with
            // displayOrientation so the barcode client sees it upright. The next frame is
            // requested only when no code is found or detection fails, so scanning pauses after a
            // hit.
            final InputImage image = InputImage.fromByteArray(data, previewWidth, previewHeight, displayOrientation, ImageFormat.NV21);

            BarcodeScanning.getClient().process(image).addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                @Override
                public void onSuccess(List<Barcode> barcodes) {
                    int i;
                    Barcode eachBarcode;
                    ScanResult scanResult;
                    String content;
                    Bitmap bitmap = null;

                    try {
                        // Collects results with non-empty content; each kept result is saved
                        // through saveToDatabase before the detail screen opens.
                        final ArrayList results = new ArrayList<ScanResult>(noValue);
                        for (i = 0; i < barcodes.size(); i++) {
                            eachBarcode = barcodes.get(i);
                            // The second argument is 1 for camera frames and 2 for picked images.
                            scanResult = new ScanResult(eachBarcode, 1);
                            content = scanResult.content;
                            if (content != null && !content.equals("")) {
                                results.add(scanResult);
                                scanResult.saveToDatabase(getContext());
                            }
                        }
                        // No usable code, so the next frame is requested, which keeps the scan
                        // loop going.
                        if (results.isEmpty()) {
                            requestOneShotPreview();
                        } else {
                            final Context context = getContext();
                            if (context != null) {
                                try {
                                    Camera.Parameters parameters = camera.getParameters();
                                    // Re-encodes the frame as a quality-50 JPEG and decodes it,
                                    // then rotates it by displayOrientation so the saved image
                                    // matches the screen. Example: a 1920x1080 frame at 90 degrees
                                    // gives a 1080x1920 bitmap.
                                    YuvImage image = new YuvImage(data, parameters.getPreviewFormat(),
                                            previewWidth, previewHeight, null);
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    image.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight),
                                            50, out);
                                    byte[] imageBytes = out.toByteArray();
                                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                    if (displayOrientation != 0) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(displayOrientation);
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, previewWidth, previewHeight, matrix, true);
                                    }
                                } catch (Exception e) {
                                    // On failure the bitmap may stay null; SaveBitmapTask then
                                    // reports failure, and the detail screen opens without the ab2
                                    // file name.
                                    logger.logError(e);
                                }
                                SaveBitmapTask saveBitmapTask = new SaveBitmapTask(bitmap, new ResultCallback() {
                                    @Override
                                    public void onResult(boolean success, String fileName) {
                                        // Vibration is on unless the VIBRATE preference is false,
                                        // and it uses the one-shot effect from API 26 onward.
                                        if (prefs.getBoolean(LaunchKeys.VIBRATE, true)) {
                                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                            if (v != null) {
                                                if (v.hasVibrator()) {
                                                    if (Build.VERSION.SDK_INT >= 26) {
                                                        v.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
                                                    } else {
                                                        v.vibrate(vibrateDuration);
                                                    }
                                                }
                                            }
                                        }
                                        // The results go under abl. The file name goes under ab2
                                        // only when the save succeeded with a non-empty path.
                                        Intent intent = new Intent(context, BarcodeDetailActivity.class);
                                        intent.putParcelableArrayListExtra("abl", results);
                                        if (success) {
                                            if (fileName != null && !fileName.equals("")) {
                                                intent.putExtra("ab2", fileName);
                                            }
                                        }
                                        context.startActivity(intent);
                                    }
                                });
                                // No new frame is requested here; scanning resumes when a new
                                // surface calls requestOneShotPreview after the camera is
                                // reopened.
                                saveBitmapTask.execute();
                            }
                        }
                    } catch (Exception e) {
                        logger.logError(e);
                        // Any error while handling results is logged, and the next frame is
                        // requested so the loop does not stall.
                        requestOneShotPreview();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed detection also requests the next frame.
                    requestOneShotPreview();
                }
            });
        } catch (Exception e) {
            logger.logError(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 303: {
                // Request 303 is the camera permission request made in this class. When it is
                // granted, the camera view is shown and opened.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logger.logStatus(Manifest.permission.CAMERA, true, false);
                    showCameraView();
                } else {
                    // For each denied permission, only the status is logged if a rationale can
                    // still be shown. Otherwise the denial is permanent, and the settings dialog
                    // opens once if the user started this request from the center button. In both
                    // cases the access error with its OK button is shown.
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (shouldShowRequestPermissionRationale(permission)) {
                                logger.logStatus(Manifest.permission.CAMERA, false, false);
                            } else {
                                logger.logStatus(Manifest.permission.CAMERA, false, true);
                                if (permissionPending) {
                                    permissionPending = false;
                                    showPermissionDialog(303);
                                }
                            }
                            showCameraAccessError(true);
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera starts only when the fragment is also the visible page.
        if (getUserVisibleHint()) {
            resumeCamera();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Front flash is kept across recreation here; onStop also persists both flags to preferences.
        outState.putBoolean(LaunchKeys.FRONT_FLASH,flashOnFront);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the camera and saves the camera settings.
     */
    @Override
    public void onStop() {
        // stopScanning releases the camera. The camera id, both zoom indexes and both flash flags
        // are then persisted for the next launch, with apply writing asynchronously.
        super.onStop();
        stopScanning();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LaunchKeys.CAMERA_ID, cameraId);
        editor.putInt(LaunchKeys.BACK_ZOOM, savedBackZoom);
        editor.putInt(LaunchKeys.FRONT_ZOOM, savedFrontZoom);
        editor.putBoolean(LaunchKeys.BACK_FLASH, flashOnBack);
        editor.putBoolean(LaunchKeys.FRONT_FLASH, flashOnFront);
        editor.apply();
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Decodes imageUri on a background thread into an ARGB_8888 bitmap; a missing stream or
        // any error yields null, which handleLoadedImage treats as an error. onStartLoading forces
        // a load, so each restartLoader decodes afresh.
        class BitmapLoader extends AsyncTaskLoader<Bitmap> {
            private Uri uri;
            private String[] projection;

            public BitmapLoader(Context context, Uri uri, String[] projection) {
                super(context);
                this.uri = uri;
                this.projection = projection;
            }

            @Override
            public void deliverResult(Bitmap bitmap) {
                super.deliverResult(bitmap);
            }

            @Override
            public Bitmap loadInBackground() {
                // try-with-resources closes the stream on every path.
                try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
                    if (stream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        return BitmapFactory.decodeStream(stream, null, options);
                    }
                    return null;
                } catch (Exception e) {
                    logger.logError(e);
                    return null;
                }
            }

            @Override
            protected void onStartLoading() {
                forceLoad();
            }
        }
        // imageUri is read when the loader is created, so callers set it before restartLoader.
        return new BitmapLoader(getContext(), imageUri, projection);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int previewSizeWidth, int previewSizeHeight) {
        // Order matters here. configurePreview needs the camera open and textureView present, and
        // surfaceReady and the stored texture must be set before startPreview; the final call asks
        // for the first frame.
        surfaceReady = true;
        configurePreview(previewSizeWidth, previewSizeHeight);
        this.surfaceTexture = surfaceTexture;
        startPreview();
        requestOneShotPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture; the preview is stopped
        // first so the camera stops drawing into it.
        surfaceReady = false;
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Handles the image picked for scanning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 202 is the picker started by pickImage.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 202) {
            // For a picked image, an idle fragment first hides its controls and releases the
            // camera. State 1 then shows progress and Cancel, and loader 564 decodes the Uri. A
            // cancelled pick changes nothing; any other non-OK result shows the error state.
            if (data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {
                if (scanState == 0) {
                    hideScanControls();
                }
                setScanState(1);
                imageUri = data.getData();
                LoaderManager.getInstance(this).restartLoader(564, null, this);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                if (scanState == 0) {
                    hideScanControls();
                }
                setScanState(3);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnMainActivityInteractionListener; any other host fails here
        // with an exception.
        if (context instanceof SettingsFragment.OnMainActivityInteractionListener) {
            mainListener = (SettingsFragment.OnMainActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMainActivityInteractionListener");
        }
    }
    //endregion

    //region Methods
    private void configurePreview(int previewSizeWidth, int previewSizeHeight) {
        // Runs only with an open camera. It applies the preference-driven camera settings, picks a
        // preview size from the supported list, then sizes and scrolls the TextureView so the
        // preview covers the panel.
        if (MyApplicationClass.camera != null) {
            applyInitialSettings();
            applyPreviewSettings();
            applyFeatureSettings();
            applyExtraParams();

            View parentView = rootView.findViewById(R.id.parentPanel);
            panelWidth = parentView.getWidth();
            panelHeight = parentView.getHeight();

            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

                int chkWidth = panelWidth;
                int chkHeight = panelHeight;
                // Camera sizes are in sensor orientation, so for 90 or 270 the panel size is
                // swapped before comparing.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    int temp = chkWidth;
                    chkWidth = chkHeight;
                    chkHeight = temp;
                }

                int widestWidth = 0;
                int highestHeight = 0;

                int widestIndex = 0;
                int highestIndex = 0;

                // Finds the widest and the tallest supported sizes; on ties, the first one found
                // is kept.
                for (int i = 0; i < sizes.size(); i++) {
                    Camera.Size size = sizes.get(i);
                    if (size.width > widestWidth) {
                        widestWidth = size.width;
                        widestIndex = i;
                    }
                    if (size.height > highestHeight) {
                        highestHeight = size.height;
                        highestIndex = i;
                    }
                }
                Camera.Size highestPreview = sizes.get(highestIndex);
                Camera.Size widestPreview = sizes.get(widestIndex);

                int useWidth = 0;
                int useHeight = 0;

                // If one supported size is both the widest and the tallest (same index, or an
                // equal side), that size is used.
                if (highestIndex == widestIndex || highestHeight == widestPreview.height || widestWidth == highestPreview.width) {
                    // Largest size found
                    useWidth = widestWidth;
                    useHeight = highestHeight;
                } else {
                    // widthDiff checks whether the tallest size is wide enough for the panel, and
                    // heightDiff whether the widest size is tall enough.
                    int widthDiff = highestPreview.width - chkWidth;
                    int heightDiff = widestPreview.height - chkHeight;

                    boolean widthNotEnough = false;
                    boolean heightNotEnough = false;

                    if (heightDiff < 0) {
                        heightNotEnough = true;
                    }
                    if (widthDiff < 0) {
                        widthNotEnough = true;
                    }
                    // If both fit, the larger area wins, and a tie goes to the closest ratio. If
                    // neither fits, the candidate whose height-to-width ratio is closest to the
                    // panel's is chosen.
                    if ((!heightNotEnough && !widthNotEnough) || (heightNotEnough && widthNotEnough)) {
                        int height = highestHeight * highestPreview.width;
                        int width = widestWidth * widestPreview.height;
                        if (height > width && !widthNotEnough) {
                            useWidth = highestPreview.width;
                            useHeight = highestHeight;
                        } else if (width > height && !widthNotEnough) {
                            useHeight = widestPreview.height;
                            useWidth = widestWidth;
                        } else {
                            float windowRatioRequired = Float.valueOf(chkHeight) / chkWidth;
                            float windowRatioFound1 = Float.valueOf(widestPreview.height) / widestWidth;
                            float windowRatioFound2 = Float.valueOf(highestHeight) / highestPreview.width;
                            float rDiff1 = windowRatioFound1 - windowRatioRequired;
                            float rDiff2 = windowRatioFound2 - windowRatioRequired;

                            float finalRDiff = Math.abs(rDiff2);
                            if (Math.abs(rDiff1) > finalRDiff) {
                                useWidth = highestPreview.width;
                                useHeight = highestHeight;
                            } else {
                                useWidth = widestWidth;
                                useHeight = widestPreview.height;
                            }
                        }
                    } else if (!widthNotEnough) {
                        useWidth = highestPreview.width;
                        useHeight = highestHeight;
                    } else {
                        useWidth = widestWidth;
                        useHeight = widestPreview.height;
                    }
                }

                // Back to screen orientation; the example gives a 1080x1920 layout.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    layoutWidth = useHeight;
                    layoutHeight = useWidth;
                } else {
                    layoutHeight = useHeight;
                    layoutWidth = useWidth;
                }

                parameters.setPreviewSize(useWidth, useHeight);
                MyApplicationClass.camera.setParameters(parameters);

                // The preview size is read back from the camera, since frames arrive in that size.
                Camera.Size size = MyApplicationClass.camera.getParameters().getPreviewSize();
                if (size != null) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            } catch (Exception e) {
                logger.logError(e);
            }

            try {
                // Scales to fill the panel width, then scales up to the panel height if still
                // shorter, and centers the overflow by scrolling. Example: a 1080x1920 layout in a
                // 1080x2000 panel becomes 1125x2000, with scrollX 23 and scrollY 0.
                layoutHeight = Math.round((float) layoutHeight * panelWidth / layoutWidth);
                layoutWidth = panelWidth;

                // Fix the scale
                if (layoutHeight < panelHeight) {
                    layoutWidth = Math.round((float) layoutWidth * panelHeight / layoutHeight);
                    layoutHeight = panelHeight;
                }
                float scale = (float) layoutHeight / panelHeight;
                float scaleX = (float) layoutWidth / panelWidth;
                if (!(scale > scaleX)) {
                    scale = scaleX;
                }
                previewScale = scale;

                if (previewScale < 1.0f) {
                    previewScale = 1.0f;
                }

                ViewGroup.LayoutParams parms = textureView.getLayoutParams();
                parms.height = layoutHeight;
                parms.width = layoutWidth;
                textureView.setLayoutParams(parms);

                scrollY = Math.round((layoutHeight - panelHeight) / 2f);
                scrollX = Math.round((layoutWidth - panelWidth) / 2f);
                cameraContainer.scrollTo(scrollX, scrollY);
            } catch (Exception e) {
                logger.logError(e);
            }
        }
    }

    private void applyInitialSettings() {
    }

    /**
     * Needs an open camera, a texture and a live surface. Without them, it releases everything and
     * rechecks permission, which reopens the camera and adds a fresh TextureView when permission
     * is granted. A start failure shows the open-error toast.
     */
    private void startPreview() {
        if (MyApplicationClass.camera != null && surfaceTexture != null && surfaceReady) {
            try {
                MyApplicationClass.camera.setPreviewTexture(surfaceTexture);
                MyApplicationClass.camera.startPreview();
                startScanning();
            } catch (Exception e) {
                showToast(R.string.camera_open_error, Toast.LENGTH_LONG);
                logger.logError(e);
            }
        } else {
            stopScanning();
            checkCameraPermission();
            return;
        }
    }

    private void stopPreview() {
        // Cleared first so taps, pinches and queued autofocus stop touching the camera. The torch
        // is switched off without changing the stored flash flags or the icon.
        isPreviewing = false;
        if (keepScreenOn) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if(MyApplicationClass.camera != null) {
            setFlashEnabled(false, false);
            try {
                MyApplicationClass.camera.stopPreview();
            } catch (Exception e) { }
        }
    }

    /**
     * Marks previewing and applies keep-screen-on. It then restores flash and zoom for the active
     * camera, starts the focus timers chosen from scanMode and scanIntervalSetting, and queues one
     * autofocus 500 ms later.
     */
    private void startScanning() {
        isPreviewing = true;

        scannedImageView.setVisibility(View.INVISIBLE);

        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (frontCameraAvailable) {
            flipButton.setVisibility(View.VISIBLE);
        }

        if (MyApplicationClass.camera != null) {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            // The stored torch choice for the active camera is re-applied only when a torch is
            // available.
            boolean flashEnabled = updateFlashButton();
            if (flashEnabled) {
                boolean flashValue = false;
                if (cameraId == 0) {
                    flashValue = flashOnBack;
                } else if (cameraId == 1) {
                    flashValue = flashOnFront;
                }
                setFlashEnabled(flashValue, true);
            }

            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                if (parameters.isZoomSupported()) {
                    maxZoom = parameters.getMaxZoom();
                    List<Integer> zoomRatios = parameters.getZoomRatios();
                    // Zoom ratios are in hundredths, and integer division drops the fraction, so a
                    // last ratio of 399 gives 3. Values above the limit of 8 are capped.
                    maxZoomRatio = zoomRatios.get(zoomRatios.size() - 1) / 100;
                    if (maxZoomRatio > maxZoomRatioLimit) {
                        maxZoomRatio = maxZoomRatioLimit;
                    }

                    int savedZoom = 0;
                    if (cameraId == 0) {
                        savedZoom = savedBackZoom;
                    } else if (cameraId == 1) {
                        savedZoom = savedFrontZoom;
                    }
                    // With no stored zoom, the start is half of maxZoom if the remote config flag
                    // says so, else 0, and it is remembered for this camera. Example: maxZoom 60
                    // starts at 30 with zoomLevel 0.5.
                    if (savedZoom == -1) {
                        if (remoteConfig.getBoolean(RemoteConfigKeys.HALF_ZOOM_START)) {
                            savedZoom = maxZoom / 2;
                        } else {
                            savedZoom = 0;
                        }
                        if (cameraId == 0) {
                            savedBackZoom = savedZoom;
                        } else if (cameraId == 1) {
                            savedFrontZoom = savedZoom;
                        }
                    }
                    if (savedZoom > maxZoom) {
                        savedZoom = maxZoom;
                    }
                    zoomLevel = (float) savedZoom / maxZoom;

                    // Only a non-zero zoom is written to the camera.
                    if (savedZoom > 0) {
                        parameters.setZoom(savedZoom);
                        MyApplicationClass.camera.setParameters(parameters);
                    }
                }
            } catch (Exception e) {
                logger.logError(e);
            }

            applyAutoFocusParams();

            // Sets scan mode variables to be compared in AutoFocusCallback
            boolean intervalTrigger = true;
            boolean continousFocusing = false;

            // AUTO with CONTINUOUS runs both timers, using the remote continuous interval. MANUAL,
            // or AUTO with another mode, runs neither timer. Any other interval setting runs only
            // scanTimer, every ScanInterval.getSeconds times 1000 ms.
            if (scanIntervalSetting == ScanInterval.AUTO && scanMode == Priorities.CONTINUOUS) {
                continousFocusing = true;
            }

            if (scanIntervalSetting == ScanInterval.MANUAL) {
                intervalTrigger = false;
            } else if (scanIntervalSetting == ScanInterval.AUTO) {
                if (!continousFocusing) {
                    intervalTrigger = false;
                }
            }

            try {
                if (continousFocusing) {
                    if (autoFocusTimer != null) {
                        try {
                            autoFocusTimer.cancel();
                        } catch (Exception e) {
                        }
                        autoFocusTimer = null;
                    }
                    // Runs effectively without end, re-applying focus parameters every
                    // FOCUS_INTERVAL milliseconds from remote config until cancelled.
                    autoFocusTimer = new CountDownTimer(Long.MAX_VALUE, remoteConfig.getLong(RemoteConfigKeys.FOCUS_INTERVAL)) {
                        public void onTick(long millisUntilFinished) {
                            applyAutoFocusParams();
                        }

                        public void onFinish() {
                        }
                    };
                    autoFocusTimer.start();
                }
                if (intervalTrigger) {
                    long interval = 0;
                    if (continousFocusing) {
                        interval = remoteConfig.getLong(RemoteConfigKeys.CONTINUOUS_SCAN_INTERVAL);
                    } else {
                        interval = ScanInterval.getSeconds(scanIntervalSetting) * 1000;
                    }

                    if (scanTimer != null) {
                        try {
                            scanTimer.cancel();
                        } catch (Exception e) {
                        }
                        scanTimer = null;
                    }
                    // Each tick runs triggerAutoFocus. This drives focus only; frames are
                    // requested separately through the one-shot preview callback.
                    scanTimer = new CountDownTimer(Long.MAX_VALUE, interval) {
                        public void onTick(long millisUntilFinished) {
                            triggerAutoFocus();
                        }

                        public void onFinish() {
                        }
                    };
                    scanTimer.start();
                }

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        triggerAutoFocus();
                    }
                };
                // One extra autofocus runs half a second after start, whatever the mode;
                // triggerAutoFocus itself checks isPreviewing.
                handler.postDelayed(r, 500);
            } catch (Exception e) {
                logger.logError(e);
            }
        }
    }

    /**
     * Puts the cover view back at once, cancels both timers, removes the TextureView and releases
     * the shared camera.
     */
    private void stopScanning() {
        cameraAnimView.animate().alpha(1).setDuration(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                cameraAnimView.setVisibility(View.VISIBLE);
            }
        });
        if (autoFocusTimer != null) {
            try {
                autoFocusTimer.cancel();
            } catch (Exception e) {
            }
            autoFocusTimer = null;
        }
        if (scanTimer != null) {
            try {
                scanTimer.cancel();
            } catch (Exception e) {
            }
            scanTimer = null;
        }
        removeTextureView();
        try {
            releaseCamera();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the camera buttons and releases the camera before an image is scanned.
     */
    private void hideScanControls() {
        flashButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.GONE);
        scanImageButton.setVisibility(View.GONE);
        stopScanning();
    }

    /**
     * Only the first pending image is scanned. pendingImageOnly is cleared so a later resumeCamera
     * opens the camera normally.
     */
    private void loadPendingImage() {
        pendingImageOnly = false;
        if (scanState == 0) {
            hideScanControls();
        }
        setScanState(1);
        imageUri = (Uri) pendingImages.get(0);
        LoaderManager.getInstance(this).restartLoader(564, null, this);
    }

    private void handleLoadedImage(final Bitmap imageBitmap) {
        // The loader is destroyed first so the same bitmap is not delivered again.
        LoaderManager.getInstance(this).destroyLoader(564);

        // Any state other than 1 means the scan was cancelled or replaced, so the bitmap is
        // dropped.
        if (scanState != 1) {
            return;
        }

        if (imageBitmap == null) {
            if (scanState == 1) {
                setScanState(3);
            }
            return;
        }

        try {
            InputImage image = InputImage.fromBitmap(imageBitmap, 0);
            // Each async callback rechecks scanState == 1, so a cancel during detection is
            // respected.
            BarcodeScanning.getClient().process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            int i;
                            Barcode eachBarcode;
                            ScanResult scanResult;
                            String content;

                            try {
                                final ArrayList results = new ArrayList<ScanResult>(noValue);
                                for (i = 0; i < barcodes.size(); i++) {
                                    eachBarcode = barcodes.get(i);
                                    scanResult = new ScanResult(eachBarcode, 2);
                                    content = scanResult.content;
                                    if (content != null && !content.equals("")) {
                                        results.add(scanResult);
                                        scanResult.saveToDatabase(getContext());
                                    }
                                }
                                // No code or a detection failure shows the not-found state; a null
                                // bitmap or an exception shows the error state.
                                if (results.isEmpty()) {
                                    if (scanState == 1) {
                                        setScanState(2);
                                    }
                                } else {
                                    final Context context = getContext();
                                    if (context != null && scanState == 1) {
                                        SaveBitmapTask saveBitmapTask = new SaveBitmapTask(imageBitmap, new ResultCallback() {
                                            @Override
                                            public void onResult(boolean success, String fileName) {
                                                if (prefs.getBoolean(LaunchKeys.VIBRATE, true)) {
                                                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                                    if (v != null) {
                                                        if (v.hasVibrator()) {
                                                            if (Build.VERSION.SDK_INT >= 26) {
                                                                v.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
                                                            } else {
                                                                v.vibrate(vibrateDuration);
                                                            }
                                                        }
                                                    }
                                                }

                                                Intent intent = new Intent(context, BarcodeDetailActivity.class);
                                                intent.putParcelableArrayListExtra("abl", results);
                                                if (success) {
                                                    if (fileName != null && !fileName.equals("")) {
                                                        intent.putExtra("ab2", fileName);
                                                    }
                                                }
                                                // State is reset directly instead of through
                                                // setScanState(0), so the camera is not reopened
                                                // here; that is left to resumeCamera.
                                                scanState = 0;
                                                showIdleState();
                                                context.startActivity(intent);
                                            }
                                        });
                                        saveBitmapTask.execute();
                                    }
                                }
                            } catch (Exception e) {
                                logger.logError(e);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (scanState == 1) {
                                setScanState(2);
                            }
                        }
                    });
        } catch (Exception e) {
            logger.logError(e);
            if (scanState == 1) {
                setScanState(3);
            }
        }
    }

    private synchronized void stopCameraIfVisible() {
        pendingStop = false;
        boolean resumed = cameraResumed;
        // cameraResumed is read and then updated before acting, so re-entrant calls see the new
        // value. This pairs with resumeCamera.
        cameraResumed = false; // Don't change order
        if (resumed) {
            // Image states already released the camera through hideScanControls, so only idle
            // stops it here. On API 24 or later in multi-window mode, the camera stays open and
            // only the flag changes.
            if (scanState == 0) {
                if (Build.VERSION.SDK_INT < 24 || !getActivity().isInMultiWindowMode()) {
                    stopScanning();
                }
            }
        }
    }

    /**
     * Acts only when cameraResumed turns from false to true. Pending images take priority. Idle
     * releases any leftover camera and texture before the permission check reopens them, and other
     * states redraw their center UI.
     */
    private synchronized void resumeCamera() {
        pendingStop = false;
        boolean resumed = cameraResumed;
        cameraResumed = true; // Don't change order
        if (!resumed) {
            if (pendingImageOnly) {
                loadPendingImage();
            } else if (scanState == 0) {
                stopScanning();
                checkCameraPermission();
            } else {
                setScanState(scanState);
            }
        }
    }

    private void checkCameraPermission() {
        // A visible settings dialog blocks further checks until one of its buttons is pressed.
        if (permissionDialogShown) {
            return;
        }
        int hasCameraPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is due, the system dialog is requested. When one is due, the
            // access error is shown and its OK button makes the request.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // No explanation needed, directly request permission.
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        303);
            } else {
                showCameraAccessError(true);
            }
        } else {
            showCameraView();
        }
    }

    private void pickImage() {
        // Uses ACTION_PICK on external images inside a chooser. The result returns to
        // onActivityResult with code 202, and a missing picker app shows a toast.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.select_image)),
                    202);
        } catch (ActivityNotFoundException exp) {
            showToast(R.string.no_app, Toast.LENGTH_LONG);
        }
    }

    private boolean updateFlashButton() {
        // True only when the device reports a flash, the current flash mode is non-null and torch
        // mode is supported. The button is shown or hidden only while a camera is open.
        flashAvailable = false;
        if (MyApplicationClass.camera != null) {
            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    if (parameters.getFlashMode() != null && flashModes != null) {
                        for (int i = 0; i < flashModes.size(); i++) {
                            String flashMode = flashModes.get(i);
                            if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                flashAvailable = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.logError(e);
            }

            if (!flashAvailable) {
                flashButton.setVisibility(View.GONE);
            } else {
                flashButton.setVisibility(View.VISIBLE);
            }
        }
        return flashAvailable;
    }

    private boolean triggerAutoFocus() {
        boolean success = false;
        try {
            // Returns true whenever focus modes are listed, even if only the parameters were
            // re-applied.
            if (isPreviewing && MyApplicationClass.camera != null) {
                Camera.Parameters params = MyApplicationClass.camera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes != null) {
                    success = true;
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        // Autofocus is needed, so use it
                        MyApplicationClass.camera.cancelAutoFocus();
                        // Any running focus cycle is cancelled first; in CONTINUOUS or SINGLE
                        // mode, the callback calls cancelAutoFocus again once focusing ends.
                        MyApplicationClass.camera.autoFocus(new Camera.AutoFocusCallback() {
                            boolean autoFocusDone = false;

                            public void onAutoFocus(boolean success, Camera camera) {
                                try {
                                    if (scanMode == Priorities.CONTINUOUS || scanMode == Priorities.SINGLE) {
                                        MyApplicationClass.camera.cancelAutoFocus();
                                    }
                                    if (!autoFocusDone) {
                                        autoFocusDone = true;
                                    }
                                } catch (Exception e) {
                                    logger.logError(e);
                                }
                            }
                        });
                    } else {
                        // Force focus
                        applyAutoFocusParams();
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(e);
        }
        return success;
    }

    /**
     * Returns true only when the torch mode was applied. imageChange also swaps the button icon,
     * and on success CameraSettings.applyFlashSetting is applied as well.
     */
    private boolean setFlashEnabled(boolean enabled, boolean imageChange) {
        boolean success = false;
        if (flashAvailable && MyApplicationClass.camera != null) {
            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                if (enabled) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                MyApplicationClass.camera.setParameters(parameters);
                success = true;
            } catch (Exception e) {
                logger.logError(e);
            }

            if (success && imageChange) {
                if (enabled) {
                    flashButton.setImageResource(R.drawable.ic_flash_on_white_30dp);
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_off_white_30dp);
                }
            }

            if (success) {
                applyFlashSetting(enabled);
            }
        }
        return success;
    }

    /**
     * Returns false at the zoom limits, without zoom support or on error, and true otherwise.
     */
    private boolean applyPinchZoom(float scale) {
        if (MyApplicationClass.camera != null) {
            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                if (parameters.isZoomSupported()) {
                    int currentZoom = parameters.getZoom();
                    if (!(currentZoom == maxZoom && scale > 1)) {
                        if (!(currentZoom == 0 && scale < 1)) {
                            float scaleChange = scale;
                            // The pinch factor is damped by maxZoomRatio, then applied twice to
                            // zoomLevel shifted by 0.33, so growth can start from 0. Example:
                            // scale 1.2, maxZoomRatio 4 and zoomLevel 0.25 give scaleChange 1.05
                            // and zoomLevel about 0.309; with maxZoom 60, the new index is 18.
                            if (scale > 1) {
                                scaleChange = ((scale - 1) / maxZoomRatio) + 1;
                            } else if (scale < 1) {
                                scaleChange = 1 - ((1 - scale) / maxZoomRatio);
                            }
                            zoomLevel = (zoomLevel + 0.33f) * scaleChange * scaleChange - 0.33f;
                            if (zoomLevel < 0) {
                                zoomLevel = 0;
                            }
                            if (zoomLevel > 1) {
                                zoomLevel = 1;
                            }
                            int newZoom = (int) (zoomLevel * maxZoom);
                            // The new index is written and remembered for the active camera only
                            // when it changed.
                            if (newZoom != currentZoom) {
                                parameters.setZoom(newZoom);
                                MyApplicationClass.camera.setParameters(parameters);
                                if (cameraId == 0) {
                                    savedBackZoom = newZoom;
                                } else if (cameraId == 1) {
                                    savedFrontZoom = newZoom;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                logger.logError(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Installs the action run by the next tap; the click handler swaps in a no-op before running
     * it.
     */
    private void setCenterButton(int textId, CenterButtonAction action) {
        centerButton.setText(textId);
        centerButtonAction = action;
        centerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Tips are turned off in preferences, so showCameraView will not show them again.
     */
    private void hideTips() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LaunchKeys.SHOW_TIPS, false);
        editor.apply();
        rootView.findViewById(R.id.tip_bg).setVisibility(View.GONE);
        rootView.findViewById(R.id.tip_pinch).setVisibility(View.GONE);
        rootView.findViewById(R.id.tip_pinchout).setVisibility(View.GONE);
        rootView.findViewById(R.id.tip_focus).setVisibility(View.GONE);
        rootView.findViewById(R.id.tip_Close).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_tipClose).setVisibility(View.GONE);
        tipVisible = false;
    }

    private void applyExtraParams() {
        if (MyApplicationClass.camera != null) {
            // Scene mode and center areas are applied only when SAFE_MODE is false; it defaults to
            // true.
            boolean safeMode = prefs.getBoolean(LaunchKeys.SAFE_MODE, true);

            if (safeMode == false) {
                try {
                    Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                    CameraSettings.applyBarcodeSceneMode(parameters);
                    CameraSettings.applyCenterAreas(parameters);
                    MyApplicationClass.camera.setParameters(parameters);
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        }
    }

    private void applyPreviewSettings() {
        if (MyApplicationClass.camera != null) {
            // The negative effect is applied only when PREVIEW_SETTING is true; it defaults to
            // false.
            boolean invertColor = prefs.getBoolean(LaunchKeys.PREVIEW_SETTING, false);
            if (invertColor == true) {
                try {
                    Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                    CameraSettings.applyNegativeEffect(parameters);
                    MyApplicationClass.camera.setParameters(parameters);
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        }
    }

    private void applyFeatureSettings() {
        if (MyApplicationClass.camera != null) {
            // Auto white balance is applied only when FEATURE_SETTING is false; it defaults to
            // true.
            boolean srgb = prefs.getBoolean(LaunchKeys.FEATURE_SETTING, true);
            if (srgb == false) {
                try {
                    Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                    CameraSettings.applyAutoWhiteBalance(parameters);
                    MyApplicationClass.camera.setParameters(parameters);
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        }
    }

    private void applyAutoFocusParams() {
        // Skipped in MANUAL scan mode. It is called at start, on each autoFocusTimer tick, and by
        // triggerAutoFocus when autofocus mode is unsupported.
        if (MyApplicationClass.camera != null && scanMode != Priorities.MANUAL) {
            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                CameraSettings.applyFocusSetting(parameters, true, false, false);
                MyApplicationClass.camera.setParameters(parameters);
            } catch (Exception e) {
                logger.logError(e);
            }
        }
    }

    private void applyFlashSetting(boolean flashOn) {
        if (MyApplicationClass.camera != null) {
            try {
                Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                CameraSettings.applyFlashSetting(parameters, flashOn);
                MyApplicationClass.camera.setParameters(parameters);
            } catch (Exception e) {
                logger.logError(e);
            }
        }
    }

    private void requestOneShotPreview() {
        if (MyApplicationClass.camera != null) {
            // Delivers one next frame to onPreviewFrame; each path that wants more frames must
            // call this again.
            MyApplicationClass.camera.setOneShotPreviewCallback(this);
        }
    }

    private boolean addTextureView() {
        try {
            // A new TextureView is made on each open; when its surface becomes available,
            // onSurfaceTextureAvailable configures and starts the preview.
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
            cameraContainer.addView(textureView);
            return true;
        } catch (Exception e) {
            logger.logError(e);
        }
        return false;
    }

    private boolean removeTextureView() {
        try {
            // Failures are ignored and reported as false.
            cameraContainer.removeView(textureView);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private void releaseCamera() {
        // Stop and release errors are ignored, and the shared field is nulled either way, so later
        // checks see no camera.
        if (MyApplicationClass.camera != null) {
            try {
                MyApplicationClass.camera.stopPreview();
            } catch (Exception e) { }
            try {
                MyApplicationClass.camera.release();
            } catch (Exception e) { }
            MyApplicationClass.camera = null;
        }
    }
    //endregion

    //region Event Interactions and Data separation
    // States: 0 idle, 1 scanning an image, 2 no code found, 3 error
    final void setScanState(int state) {
        // scanState is set first so actions and async callbacks see the new state. State 0 re-runs
        // the permission check, which reopens the camera. States 1 to 3 show center text and a
        // one-shot button: Cancel in 1, OK in 2 and 3. Other values only store the number.
        scanState = state;
        switch (state) {
            case 0:
                if (isResumed()) {
                    checkCameraPermission();
                }
                break;
            case 1:
                scanImageButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                centerText.setText(R.string.scanning);
                centerText.setVisibility(View.VISIBLE);
                setCenterButton(R.string.cancel, new CancelScanAction(this));
                break;
            case 2:
                scanImageButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                centerText.setText(R.string.code_not_found);
                centerText.setVisibility(View.VISIBLE);
                setCenterButton(R.string.ok, new CodeNotFoundAction(this));
                break;
            case 3:
                scanImageButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                centerText.setText(R.string.oops_error);
                centerText.setVisibility(View.VISIBLE);
                setCenterButton(R.string.ok, new ScanErrorAction(this));
                break;
            default:
                break;
        }
    }

    private void showCameraAccessError(boolean visible) {
        // false does nothing; showCameraView passes false and hides the text through showIdleState
        // instead.
        if (visible) {
            scanImageButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            centerText.setText(R.string.camera_access_alert);
            centerText.setVisibility(View.VISIBLE);
            setCenterButton(R.string.ok, new CameraPermissionAction(this));
        }
    }

    private void showPermissionDialog(final int type) {
        // One dialog at a time. It cannot be dismissed by back or outside taps, and both buttons
        // clear permissionDialogShown so checks can run again.
        if (permissionDialogShown) {
            return;
        }
        permissionDialogShown = true;
        final Context accessContext = getContext();
        final AlertDialog dialog = new AlertDialog.Builder(accessContext).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.alert));
        // Type 303 is the camera case; 336 picks another message, and other types leave the
        // message empty.
        if (type == 303) {
            dialog.setMessage(getString(R.string.camera_access_alert));
        } else if (type == 336) {
            dialog.setMessage(getString(R.string.scan_access_alert));
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.caps_dont_allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int id) {
                dialog2.dismiss();
                permissionDialogShown = false;
                if (type == 303) {
                    showCameraAccessError(true);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.caps_go_to_settings), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
                permissionDialogShown = false;
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Opens this app's details page in system settings, in a new task without history.
                i.setData(Uri.parse("package:" + accessContext.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                accessContext.startActivity(i);
            }
        });
        dialog.show();
    }

    private void showToast(int textId, int duration) {
        Toast toast = Toast.makeText(getContext(), textId, duration);
        // Keeps the default gravity and x offset but doubles the y offset.
        toast.setGravity(toast.getGravity(), toast.getXOffset(), toast.getYOffset() * 2);
        toast.show();
    }

    /**
     * Order matters: the orientation is computed before addTextureView, because the surface
     * callback then runs configurePreview, which reads displayOrientation.
     */
    private void showCameraView() {
        showCameraAccessError(false);
        cameraAnimView.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                cameraAnimView.setVisibility(View.GONE);
            }
        });
        showIdleState();

        // Tips show until dismissed; dismissing stores SHOW_TIPS as false.
        if(prefs.getBoolean(LaunchKeys.SHOW_TIPS, true)) {
            rootView.findViewById(R.id.tip_bg).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tip_pinch).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tip_pinchout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tip_focus).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tip_Close).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_tipClose).setVisibility(View.VISIBLE);
            tipVisible = true;
            AppCompatButton btn = rootView.findViewById(R.id.btn_tipClose);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logSelectContent(AppLogger.AnalyticsValues.BUTTON, UiStrings.finishTutorialTitle, UiStrings.tipCloseButtonId);
                    hideTips();
                }
            });
        }

        if (frontCameraAvailable) {
            flipButton.setVisibility(View.VISIBLE);
            if (cameraId == 1) {
                flipButton.setImageResource(R.drawable.ic_camera_front_white_30dp);
            } else {
                flipButton.setImageResource(R.drawable.ic_camera_rear_white_30dp);
            }
        }

        boolean openSuccess = openCamera(cameraId);
        if (openSuccess) {
            if (MyApplicationClass.camera != null) {
                try {
                    Camera.Parameters parameters = MyApplicationClass.camera.getParameters();

                    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(cameraId, info);
                    sensorOrientation = info.orientation;

                    int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    screenRotation = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            screenRotation = 0;
                            break;
                        case Surface.ROTATION_90:
                            screenRotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            screenRotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            screenRotation = 270;
                            break;
                    }

                    // Front camera: sensor plus screen rotation, then mirrored, so sensor 270 at
                    // rotation 0 gives (360 - 270) % 360 = 90. Back camera: sensor minus rotation,
                    // so sensor 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        displayOrientation = (sensorOrientation + screenRotation) % 360;
                        displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
                    } else {  // back-facing
                        displayOrientation = (sensorOrientation - screenRotation + 360) % 360;
                    }

                    MyApplicationClass.camera.setDisplayOrientation(displayOrientation);
                    parameters.setRotation(displayOrientation);
                    MyApplicationClass.camera.setParameters(parameters);
                } catch (Exception e) {
                    logger.logError(e);
                }
                try {
                    Camera.Parameters parameters = MyApplicationClass.camera.getParameters();
                    // Stabilization is turned on only when supported and when the
                    // VIDEO_STABILIZATION remote config flag is set.
                    if (parameters.isVideoStabilizationSupported()
                            && FirebaseRemoteConfig.getInstance().getBoolean(RemoteConfigKeys.VIDEO_STABILIZATION)) {
                        parameters.setVideoStabilization(true);
                        MyApplicationClass.camera.setParameters(parameters);
                    }
                } catch (Exception e) {
                    logger.logError(e);
                }

                // Added last, so its surface callback starts the preview after the camera is
                // configured.
                addTextureView();
            }
        }
    }

    private boolean openCamera(int cameraId) {
        try {
            // Any camera still held is released first, since the shared field holds one camera. A
            // failed open shows a toast and leaves the field null, so false is returned.
            releaseCamera();
            MyApplicationClass.camera = Camera.open(cameraId);
        } catch (Exception e) {
            showToast(R.string.camera_open_error, Toast.LENGTH_LONG);
            logger.logError(e);
        }
        if(MyApplicationClass.camera != null) {
            return true;
        } else {
            return false;
        }
    }

    private void showIdleState() {
        // Idle UI: the scan image button is shown, and the progress bar, center text and center
        // button are hidden.
        scanImageButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        centerText.setVisibility(View.GONE);
        centerButton.setVisibility(View.GONE);
    }
    //endregion

    //region Inner Classes
    private class SaveBitmapTask extends AsyncTask<Void,Void,Integer> {
        /**
         * Writes a bitmap as a quality-100 JPEG to the file prcl in the app files directory,
         * overwriting the previous one. It then passes success and the path to the callback on the
         * main thread.
         */
        private Bitmap bitmap;
        private String savedPath = null;
        private ResultCallback callback;

        public SaveBitmapTask(Bitmap bitmap, ResultCallback callback) {
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 0 means saved; 1 covers a null bitmap, a failed compress and any exception.
            if (bitmap == null) {
                return 1;
            }
            FileOutputStream out = null;
            boolean closed = false;

            try {
                File file = new File(getContext().getFilesDir(), "prcl");
                // savedPath is set before writing, so the callback can receive a path even when
                // saving failed; callers use it only when success is true.
                savedPath = file.getPath();
                out = new FileOutputStream(file);
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                closed = true;
                if (compressed) {
                    return 0;
                } else {
                    return 1;
                }

            } catch (IOException e) {
                logger.logError(e);
            } catch (Exception e) {
                logger.logError(e);
            } finally {
                // The stream is closed here only if the try block did not close it.
                if (!closed && out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        logger.logError(e);
                    } catch (Exception e) {
                        logger.logError(e);
                    }
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer resultValue) {
            // 0 means the bitmap was saved
            if (callback != null) {
                callback.onResult(resultValue == 0, savedPath);
            }
        }
    }

    private class PinchZoomListener extends TwoFingerScaleDetector.SimpleScaleListener {
        @Override
        public boolean onScale(TwoFingerScaleDetector detector) {
            // Pinches zoom only while previewing.
            if (isPreviewing) {
                return applyPinchZoom(detector.getScaleFactor());
            }
            return false;
        }
    }

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A tap first dismisses visible tips; otherwise, while previewing with an open camera,
            // it forces an autofocus.
            if (tipVisible) {
                logger.logSelectContent(AppLogger.AnalyticsValues.GESTURE, UiStrings.tutorialATapOutEvent, UiStrings.tapOutTutorialAKey);
                hideTips();
                return true;
            } else if (isPreviewing) {
                logger.logSelectContent(AppLogger.AnalyticsValues.GESTURE, UiStrings.forceAutoFocusTitle, UiStrings.tapAutoFocusKey);
                if(MyApplicationClass.camera != null) {
                    return triggerAutoFocus();
                }
            }
            return false;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Both detectors run before the results are combined, so the pinch detector sees every
            // event even when the tap detector handles it.
            boolean gestureHandled = gestureDetector.onTouchEvent(motionEvent);
            boolean scaleHandled = scaleDetector.onTouchEvent(motionEvent);
            return gestureHandled || scaleHandled;
        }
    };
    //endregion

    //region Callbacks
    private interface ResultCallback {
        /**
         * success is true only when the file was written; the path may be set on failure too.
         */
        void onResult(boolean success, String bitmapFilePath);
    }

    /**
     * The base action is a no-op. Subclasses call super.perform() and then act; as an inner class
     * it needs a ScanFragment instance, hence fragment.super() in their constructors.
     */
    class CenterButtonAction {
        public void perform() {
        }
    }
    //endregion
}
