/*
 * Robolectric tests of scanning and the result screen. Camera preview frames and picked images
 * that hold real ZXing-drawn codes are decoded, stored in history and opened in
 * BarcodeDetailActivity. Refused permissions, unreadable images and images without a code show
 * messages on the scan page. Each test clears the camera field in MyApplicationClass and registers
 * one back camera, so starting MainActivity with the camera permission opens a camera the test
 * drives through its shadow. Background work is awaited by idling the main looper in bounded loops
 * and draining started activities. Further tests cover result-card rebinding, share-link parsing,
 * a UTC event time and the pinch detector.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.data.HistoryContract.HistoryColumns;
import com.dalneren.apps.pointnscan.fragment.ScanFragment;
import com.dalneren.apps.pointnscan.ui.BarcodeDetailActivity;
import com.dalneren.apps.pointnscan.ui.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.activity.LaunchKeys;
import app.activity.ScanResult;
import app.activity.TwoFingerScaleDetector;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Native graphics mode gives Bitmap real pixels, which drawing and compressing the picked PNG
 * files needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * Content of the codes in several tests; the camera test expects it to be stored and passed on
     * unchanged.
     */
    private static final String URL = "https://example.com/scan";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestGate.acceptTerms();
        // The camera is a static field on the application class, so a value left by an earlier
        // test is cleared; cameraRunning then checks that the app opened a new one.
        MyApplicationClass.camera = null;
        // One back-facing camera whose sensor is turned 90 degrees; the camera test relies on this
        // to check that frames are decoded upright.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    // ---- helpers ----

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of idling and 20 ms sleeps, about six seconds, before returning without
        // failing; callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() throws InterruptedException {
        // A fixed ten rounds, for work with no condition to wait on, such as a screen filling its
        // list.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next started activity of the given class, waiting for background work to finish. */
    private Intent started(Class<?> cls) throws InterruptedException {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    private Intent started(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        settle(() -> {
            Intent next;
            // Drains every recorded start each round and drops those that do not match, such as
            // permission requests, until a match is found.
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (wanted.test(next)) found[0] = next;
            }
            return found[0] != null;
        });
        assertNotNull("not started", found[0]);
        return found[0];
    }

    private MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the scan page's start-up work finish, including its camera permission request or
        // camera opening.
        idle();
        return activity;
    }

    private static ScanFragment scanPage(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanFragment) return (ScanFragment) f;
        }
        throw new AssertionError("no scan page");
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        // A size by size QR matrix; ZXing places its quiet zone inside that size.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** An NV21 frame of width x height, grey, with the code drawn at (left, top). */
    private static byte[] nv21(BitMatrix code, int width, int height, int left, int top) {
        // NV21 holds a full-size luma plane followed by half as many interleaved chroma bytes,
        // hence width times height times 3/2; a 640 by 480 frame is 307200 luma plus 153600 chroma
        // bytes. Filling with 128 gives mid-grey luma and neutral colour.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only luma is written: dark modules as 0, light ones as 255, at row top + y and
                // column left + x. The code must fit inside the frame, or writes land in the
                // chroma plane or past the array.
                frame[(top + y) * width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private File png(BitMatrix code, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules are opaque black; other pixels form a grey ramp that darkens one
                // level every 4 columns, with 0x10101 copying the level into red, green and blue,
                // so column 100 is level 230, 0xFFE6E6E6. A null code gives the ramp alone, an
                // image without a code.
                bitmap.setPixel(x, y, code != null && code.get(x, y) ? 0xFF000000 : 0xFF000000 | (255 - x / 4) * 0x10101);
            }
        }
        // nanoTime keeps names distinct when a test writes several files.
        File file = new File(app.getCacheDir(), "pick-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the image button and answers the picker with the given file. */
    private void pick(MainActivity activity, File file) throws InterruptedException {
        activity.findViewById(R.id.btn_scanImage).performClick();
        // The image button starts a chooser for a result; the file URI comes back as RESULT_OK
        // data, as a picker would answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private int historySource(String content) {
        return history(content, HistoryColumns.COLUMN_HISTORY_TYPE);
    }

    private int history(String content, String column) {
        // Looks the row up by its raw value, which must be present; the first match supplies the
        // integer column asked for.
        try (Cursor c = app.getContentResolver().query(HistoryColumns.CONTENT_URI, null,
                HistoryColumns.COLUMN_RAW_VALUE + "=?", new String[]{content}, null)) {
            assertTrue("not in history: " + content, c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow(column));
        }
    }

    private static String centerText(Activity activity) {
        TextView text = activity.findViewById(R.id.tV_centerText);
        // null when the centre message is hidden, so callers can tell no message from an empty
        // one.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String texts(View view) {
        // Hidden views and everything under them add nothing, so the result holds only visible
        // text, one TextView per line.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static Button button(View view, String text) {
        // Matches ignoring case and returns the first match in depth-first order, or null when
        // there is none.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A touch event with one pointer at each x, all at y 200. */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so the finger at index 1 has id 1 in every event.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Down and event times are 0, meta, button and edge fields are 0, and both precisions are
        // 1; only pointer positions vary.
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Answers a camera permission request with a refusal, as the system does. */
    private static void refuseCamera(Activity activity, int requestCode) {
        // The answer has the shape Activity expects from the system permission screen: the
        // requested names and one result for each, here denied.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Delivered under the internal who value Activity uses for permission results, so the
        // activity's permission-result handling runs with the given request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    /** The camera page with permission granted and the preview surface up. */
    private MainActivity cameraRunning() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startMain();
        assertNotNull("camera not opened", MyApplicationClass.camera);
        // There is no real preview surface, so the scan page's surface callback is called by hand
        // with a 480 by 640 texture to start the preview.
        scanPage(activity).onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // ---- jobs ----

    @Test
    public void cameraFrameWithCodeIsStoredAndOpensTheResult() throws Exception {
        cameraRunning();
        Camera camera = MyApplicationClass.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The sensor is turned 90 degrees: the frame is decoded upright, as the saved image is.
        byte[] frame = nv21(qr(URL, 200), size.width, size.height, 20, 10);
        // The shadow camera hands the frame to the registered preview callback, as a device
        // delivers a preview frame.
        shadowOf(camera).invokePreviewCallback(frame);

        Intent result = started(BarcodeDetailActivity.class);
        ArrayList<ScanResult> results = result.getParcelableArrayListExtra("abl");
        assertEquals(URL, results.get(0).content);
        assertEquals(8, results.get(0).contentType);
        Rect bounds = results.get(0).bounds;
        // Turning the frame 90 degrees maps a sensor point (x, y) to (height - 1 - y, x). The code
        // spans x 20 to 220 and y 10 to 210, so upright it spans x from height - 1 - 210 to height
        // - 1 - 10 and y from 20 to 220; the decoded bounds must lie inside.
        Rect upright = new Rect(size.height - 1 - 210, 20, size.height - 1 - 10, 220);
        assertTrue("bounds " + bounds + " not in the upright code " + upright, upright.contains(bounds));
        // A camera scan is stored as source 1, and with no vibration setting saved the vibrator
        // runs for 200 ms.
        assertEquals(1, historySource(URL));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pickedImageWithCodeIsStoredAndOpensTheResult() throws Exception {
        // The Settings switch turns scan vibration off
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE)
                .edit().putBoolean(LaunchKeys.vibrateKey, false).commit();
        MainActivity activity = startMain();
        // The WiFi code's content is parsed into label, SSID and encryption type on its way to the
        // result screen.
        pick(activity, png(qr("WIFI:S:Home;T:WPA;P:secret;;", 300), 300, 300));

        Intent result = started(BarcodeDetailActivity.class);
        ScanResult scanned = (ScanResult) result.getParcelableArrayListExtra("abl").get(0);
        assertEquals(9, scanned.contentType);
        assertEquals("Home", scanned.label);
        assertEquals("Home", scanned.wifi.ssid);
        assertEquals(2, scanned.wifi.encryption);
        // A picked image is stored as source 2, and with vibration switched off the vibrator does
        // not run.
        assertEquals(2, historySource("WIFI:S:Home;T:WPA;P:secret;;"));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pickedDriverLicenceShowsTheIdCardDetails() throws Exception {
        // Made-up AAMVA data: header with one DL subfile, then one element a line
        String licence = "@\n\u001e\rANSI 636000100001DL00310098DLDAQD1234567\nDCSSAMPLE\nDACJANE\nDADQ\n"
                + "DBB01021990\nDBA01022030\nDBC2\nDAG 1 MAIN ST\nDAIANYTOWN\nDAJCA\nDAK900010000\nDCGUSA\r";
        // Encoded as PDF417 at a requested 600 by 200; png takes its size from the matrix itself,
        // so every module is drawn.
        BitMatrix code = new PDF417Writer().encode(licence, BarcodeFormat.PDF_417, 600, 200);
        MainActivity activity = startMain();
        pick(activity, png(code, code.getWidth(), code.getHeight()));

        Intent result = started(BarcodeDetailActivity.class);
        // The result screen is built from the started intent; its visible list text must include
        // the driver licence heading and the parsed name and number fields.
        BarcodeDetailActivity detail = Robolectric.buildActivity(BarcodeDetailActivity.class, result).setup().get();
        idle();
        String shown = texts(detail.findViewById(R.id.barcode_detail_list));
        assertTrue(shown, shown.contains(app.getString(R.string.bDRT_driver_licenses)));
        assertTrue(shown, shown.contains("JANE") && shown.contains("SAMPLE") && shown.contains("D1234567"));
        // The stored row's value type is checked too, so the kind reaches history and not only the
        // screen.
        assertEquals(12, history(licence, HistoryColumns.COLUMN_VALUE_TYPE));
    }

    @Test
    public void imageWithoutCodeShowsNotFoundWhoseOkStillLeadsToTheCameraRequest() throws Exception {
        MainActivity activity = startMain();
        // No camera permission was granted, so starting asked for it; that request is kept to tell
        // a later one apart.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        pick(activity, png(null, 300, 300));
        settle(() -> app.getString(R.string.code_not_found).equals(centerText(activity)));
        assertEquals(app.getString(R.string.code_not_found), centerText(activity));

        // Camera access was refused before: OK goes back to the camera, which shows its message,
        // and that message's OK asks for the camera again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With the rationale flag set, the first OK shows the camera access message instead of
        // starting the preview.
        activity.findViewById(R.id.btn_centerButton).performClick();
        assertEquals(app.getString(R.string.camera_access_alert), centerText(activity));
        activity.findViewById(R.id.btn_centerButton).performClick();
        // The message's OK makes a new camera request, a different object from the start-up
        // request.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void unreadableImageShowsTheErrorMessage() throws Exception {
        MainActivity activity = startMain();
        File notAnImage = new File(app.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes());
        }
        pick(activity, notAnImage);
        // Waits until the message leaves the scanning state, then expects the error text rather
        // than code_not_found, with its OK button visible.
        settle(() -> centerText(activity) != null && !centerText(activity).equals(app.getString(R.string.scanning)));
        assertEquals(app.getString(R.string.oops_error), centerText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_centerButton).getVisibility());
    }

    @Test
    public void torchButtonSwitchesTheFlashModeAndInvertColourAndSavedZoomReachTheCamera() throws Exception {
        // Declares a camera flash, and saves invert colour on and a back zoom of 3 before the scan
        // page starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE)
                .edit().putBoolean(LaunchKeys.invertColorKey, true).putInt(LaunchKeys.BACK_ZOOM, 3).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startMain();
        Camera camera = MyApplicationClass.camera;
        // Parameters are set after the camera opens but before the preview surface exists:
        // supported flash modes, a negative effect and zoom up to 10. The assertions show that
        // invert colour and the saved zoom are applied when the preview starts.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        parameters.set("effect-values", "none,negative");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 10);
        parameters.set("zoom-ratios", "100,200,400");
        camera.setParameters(parameters);
        scanPage(activity).onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, camera.getParameters().getColorEffect());
        assertEquals(3, camera.getParameters().getZoom());
        View torch = activity.findViewById(R.id.btn_flash);
        assertEquals(View.VISIBLE, torch.getVisibility());
        // Each click toggles between torch and off; the camera is read again from
        // MyApplicationClass each time.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MyApplicationClass.camera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, MyApplicationClass.camera.getParameters().getFlashMode());
    }

    @Test
    public void refusedCameraShowsTheAccessMessageAndRefusedForGoodOffersSettings() throws Exception {
        MainActivity activity = startMain();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The first refusal, with no rationale flag set, shows the camera access message on the
        // scan page.
        refuseCamera(activity, asked.requestCode);
        assertEquals(app.getString(R.string.camera_access_alert), centerText(activity));

        // OK asks again; a refusal for good then offers the app's settings
        activity.findViewById(R.id.btn_centerButton).performClick();
        // OK has asked again; the second refusal without rationale leads to a dialog whose
        // positive button starts the app's details settings screen.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        refuseCamera(activity, shadowOf(activity).getLastRequestedPermission().requestCode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()));
    }

    @Test
    public void resultScreenShowsUrlWithItsOpenActionAndWifiDetails() throws Exception {
        ArrayList<ScanResult> results = new ArrayList<>();
        // The results are built from ML Kit Barcode objects that carry URL bookmark and WiFi
        // details, then passed in the abl extra as a scan would pass them.
        results.add(new ScanResult(new Barcode(null, null, URL, URL, Barcode.FORMAT_QR_CODE, Barcode.TYPE_URL, new Barcode.UrlBookmark(null, URL)), 1));
        results.add(new ScanResult(new Barcode(null, null, "WIFI:S:Home;T:WPA;P:secret;;", "Home", Barcode.FORMAT_QR_CODE,
                Barcode.TYPE_WIFI, new Barcode.WiFi(2, "secret", "Home")), 1));
        BarcodeDetailActivity activity = Robolectric.buildActivity(BarcodeDetailActivity.class,
                new Intent(app, BarcodeDetailActivity.class).putParcelableArrayListExtra("abl", results)).setup().get();
        idle();

        View list = activity.findViewById(R.id.barcode_detail_list);
        String shown = texts(list);
        assertTrue(shown, shown.contains(app.getString(R.string.bDRT_wifi_ssid)) && shown.contains("Home"));
        assertTrue(shown, shown.contains(app.getString(R.string.bDRT_wifi_wpa)) && shown.contains("secret"));
        // The open_link button on the URL card starts a view intent for the URL.
        button(list, app.getString(R.string.open_link)).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
    }

    @Test
    public void shareLinkIsShownAndStored() throws Exception {
        ScanResult shared = new ScanResult(new Barcode(null, null, "tel:+15550100", "+15550100", Barcode.FORMAT_QR_CODE,
                Barcode.TYPE_PHONE, new Barcode.Phone(4, "+15550100")), 1);
        // toViewUri turns the result into a view link; MainActivity forwards it to the result
        // screen, which shows the number and stores it with source 4.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, shared.toViewUri())).setup();
        Intent view = started(BarcodeDetailActivity.class);
        BarcodeDetailActivity activity = Robolectric.buildActivity(BarcodeDetailActivity.class, view).setup().get();
        idle();

        assertTrue(texts(activity.findViewById(R.id.barcode_detail_list)).contains("+15550100"));
        assertEquals(4, historySource("tel:+15550100"));
    }

    @Test
    public void brokenOrNewerShareLinksShowTheirMessages() {
        // A non-numeric c parameter is reported as a broken link.
        String broken = "https://share.example/barcode/view?a=1&b=256&c=x&f=text";
        BarcodeDetailActivity activity = Robolectric.buildActivity(BarcodeDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(broken)).setClass(app, BarcodeDetailActivity.class)).setup().get();
        assertEquals(app.getString(R.string.link_broken), ((TextView) activity.findViewById(R.id.tV_error)).getText().toString());

        // a=2 gets the update-the-app message, while a=1 links open, as MainScreenTest shows.
        String newer = "https://share.example/barcode/view?a=2&b=256&c=7&f=text";
        activity = Robolectric.buildActivity(BarcodeDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(newer)).setClass(app, BarcodeDetailActivity.class)).setup().get();
        assertEquals(app.getString(R.string.new_link_update_app), ((TextView) activity.findViewById(R.id.tV_error)).getText().toString());
    }

    @Test
    public void reusedResultCardShowsOnlyTheNewResult() throws Exception {
        ArrayList<ScanResult> results = new ArrayList<>();
        // The first result has an image file and an empty display text; the second has text and no
        // image.
        results.add(new ScanResult(0, 1, 2, Uri.fromFile(png(qr(URL, 200), 200, 200)).toString(), null, "first", "",
                Barcode.FORMAT_QR_CODE, Barcode.TYPE_TEXT));
        results.add(new ScanResult(0, 1, 2, "", null, "second", "second", Barcode.FORMAT_QR_CODE, Barcode.TYPE_TEXT));
        BarcodeDetailActivity activity = Robolectric.buildActivity(BarcodeDetailActivity.class,
                new Intent(app, BarcodeDetailActivity.class).putParcelableArrayListExtra("abl", results)).setup().get();
        RecyclerView list = activity.findViewById(R.id.barcode_detail_list);
        // The first result's card view is held so it can be bound again directly.
        View card = list.getChildAt(0); // the first result: an image, no label
        settle(() -> card.findViewById(R.id.iV_bDRImage).getVisibility() == View.VISIBLE);

        // Binding the same holder to position 1 must show the text and hide the image left from
        // the previous binding.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(card), 1);
        idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.tV_bDRDisplayText).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.iV_bDRImage).getVisibility());
    }

    @Test
    public void aUtcEventTimeKeepsItsInstantInAnotherZone() {
        TimeZone local = TimeZone.getDefault();
        // The default zone is moved two hours east and restored in finally, so later tests keep
        // the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // The expected value is the UTC instant of the DTSTART text in the comment, so the GMT+2
        // default must not shift it by two hours.
        try {
            // DTSTART:20240301T103000Z
            assertEquals(1709289000000L, new ScanResult.DateTimeInfo(2024, 3, 1, 10, 30, 0, true, "20240301T103000Z").getTimeMillis());
        } finally {
            TimeZone.setDefault(local);
        }
    }

    @Test
    public void aPinchBeginsOnlyWithFingersWellApart() {
        boolean[] began = {false};
        // began records whether the detector ever called onScaleBegin.
        TwoFingerScaleDetector detector = new TwoFingerScaleDetector(app, new TwoFingerScaleDetector.SimpleScaleListener() {
            @Override
            public boolean onScaleBegin(TwoFingerScaleDetector d) {
                return began[0] = true;
            }

            @Override
            public boolean onScale(TwoFingerScaleDetector d) {
                return true;
            }
        });
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The second finger goes down 4 pixels from the first.
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 104));
        // Moving it to 40 pixels apart still does not begin a pinch.
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 140)); // fingers close together
        assertFalse(began[0]);
        // At 500 pixels apart, onScaleBegin is called.
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 600));
        assertTrue(began[0]);
    }
}
