/*
 * Robolectric tests of how the main screen is reached and what it does with the intents it
 * receives. They cover the terms gate on first start, tab and back navigation, the page menus,
 * images and text shared into the app, view links and the scan slice. Most tests accept the terms
 * through main(), build MainActivity with a given intent and idle the main looper. They then read
 * the activity Robolectric recorded as started next through nextStarted, which skips the scan
 * page's camera permission request. QR images are drawn with ZXing and AWT, so the scan path
 * decodes real pixels.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.slice.Slice;
import androidx.slice.builders.ListBuilder;
import androidx.viewpager.widget.ViewPager;

import app.activity.ScanResult;

import com.dalneren.apps.pointnscan.ui.BarcodeDetailActivity;
import com.dalneren.apps.pointnscan.ui.MainActivity;
import com.dalneren.apps.pointnscan.ui.TermsActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Native graphics mode gives bitmaps real pixels, which the shared-image test needs for decoding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * The action of the intent Robolectric records when an activity requests permissions;
     * nextStarted uses it to skip such requests.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static ActivityController<MainActivity> main(Intent intent) {
        // Accepting the terms first keeps MainActivity from finishing at create and starting
        // TermsActivity instead.
        TestGate.acceptTerms();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idles once more after setup, so work the activity posted while starting, such as
        // handling its intent, has run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.vP_main);
    }

    /** The next screen started, past the scan page's camera permission request. */
    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Recurses past any number of permission requests; null means nothing else was started.
        return intent != null && PERMISSIONS.equals(intent.getAction()) ? nextStarted() : intent;
    }

    @Test
    public void firstStartShowsTermsAndAcceptOpensMainScreen() {
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/barcode/view?a=1&b=256&c=7&f=hello"));
        // Terms are not accepted here, so create alone finishes MainActivity and starts
        // TermsActivity, which carries the original intent in EXTRA_INTENT.
        MainActivity gated = Robolectric.buildActivity(MainActivity.class, start).create().get();
        assertTrue(gated.isFinishing());
        Intent terms = nextStarted();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(start, terms.getParcelableExtra(Intent.EXTRA_INTENT));
        assertNull(nextStarted()); // the link is not handled behind the gate

        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // Accepting finishes the terms screen and starts MainActivity; the following build of
        // MainActivity stays open and shows four tabs.
        termsScreen.findViewById(R.id.btn_accept).performClick();
        assertTrue(termsScreen.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tL_main)).getTabCount());
    }

    @Test
    public void declineClosesTermsAndTheGateStays() {
        // create alone is enough to trigger the gate and start the terms screen.
        Robolectric.buildActivity(MainActivity.class, launcher()).create();
        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, nextStarted()).setup().get();
        termsScreen.findViewById(R.id.btn_decline).performClick();
        assertTrue(termsScreen.isFinishing());
        assertNull(nextStarted());

        // Declining lets nothing through, so a new launch is gated again.
        assertTrue(Robolectric.buildActivity(MainActivity.class, launcher()).create().get().isFinishing());
    }

    @Test
    public void tabsAndBackMoveBetweenPages() {
        MainActivity activity = main(launcher()).get();
        TabLayout tabs = activity.findViewById(R.id.tL_main);
        // Selecting tabs 1 to 3 in turn moves the pager to the same index each time.
        for (int page = 1; page < 4; page++) {
            tabs.getTabAt(page).select();
            assertEquals(page, pager(activity).getCurrentItem());
        }
        assertNotNull(tabs.getTabAt(2).getIcon());

        // Back from page 3 returns to page 0 rather than page 2, and a second back on page 0
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(0, pager(activity).getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAndShareActionsFromThePageMenus() {
        MainActivity activity = main(launcher()).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(3, pager(activity).getCurrentItem());

        // Share wraps a send intent in a chooser; the text offered is the ur_appBarShare string.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.ur_appBarShare), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedImageIsScannedOnTheScanPageAndOpensTheResult() throws Exception {
        // A 300 by 300 QR code is drawn black on white with AWT and written as a PNG, so the
        // shared URI points at a real image file.
        BitMatrix matrix = new QRCodeWriter().encode("shared image text", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        File file = File.createTempFile("shared", ".png");
        ImageIO.write(image, "png", file);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // A shared image keeps the pager on page 0, the scan page, which decodes the stream off
        // the main thread.
        MainActivity activity = main(share).get();
        assertEquals(0, pager(activity).getCurrentItem());
        Intent result = null;
        // Polls up to 100 times, 50 ms apart, so decoding can finish before the started detail
        // screen is looked for.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            result = nextStarted();
        }
        assertEquals(BarcodeDetailActivity.class.getName(), result.getComponent().getClassName());
        ScanResult scanned = (ScanResult) result.getParcelableArrayListExtra("abl").get(0);
        assertEquals("shared image text", scanned.content);
    }

    @Test
    public void sharedTextGoesToTheCreatePage() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        ActivityController<MainActivity> controller = main(share);
        // Shared text opens page 2, and choosing a code there passes the text on under the extra
        // ac.
        assertEquals(2, pager(controller.get()).getCurrentItem());
        controller.get().findViewById(R.id.cV_chooseCode).performClick();
        assertEquals("hello", nextStarted().getStringExtra("ac"));

        // After recreation (rotation), new shared text reaches the create page that is shown
        controller.recreate();
        // After recreate the page instances are new; a second share delivered through newIntent
        // must still reach the create page that is shown, as the next ac extra proves.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "again"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.cV_chooseCode).performClick();
        assertEquals("again", nextStarted().getStringExtra("ac"));

        // An empty shared text is not routed to the create page; the activity stays on page 0.
        share.putExtra(Intent.EXTRA_TEXT, "");
        assertEquals(0, pager(main(share).get()).getCurrentItem());
    }

    @Test
    public void viewLinkOpensTheResultScreen() {
        Uri link = Uri.parse("https://share.example/barcode/view?a=1&b=256&c=7&f=hello");
        main(new Intent(Intent.ACTION_VIEW, link));
        // A view link on the barcode view path is forwarded unchanged as the data of
        // BarcodeDetailActivity, which then stays open.
        Intent result = nextStarted();
        assertEquals(BarcodeDetailActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(link, result.getData());
        assertFalse(Robolectric.buildActivity(BarcodeDetailActivity.class, result).setup().get().isFinishing());

        // A link on another path starts nothing.
        main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/barcode/other")));
        assertNull(nextStarted());
    }

    @Test
    public void scanSliceActionOpensTheMainScreenOnTheScanPage() throws Exception {
        // The slice provider is registered under the package name, so the content URI it builds
        // matches its own authority.
        MySliceProvider provider = Robolectric.setupContentProvider(MySliceProvider.class, app.getPackageName());
        // A web link on the slices scan path maps to the scan content URI, whose slice row has a
        // title, subtitle and icon; any other path binds to null.
        Uri uri = provider.onMapIntentToUri(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://apps.vendor.example/pointnscan/slices/scan")));
        assertEquals("content://" + app.getPackageName() + "/scan", uri.toString());
        Slice slice = provider.onBindSlice(uri);
        ListBuilder.RowBuilder row = slice.getRows().get(0);
        assertEquals(app.getString(R.string.scan_qr_barcode_etc), row.getTitle());
        assertEquals(app.getString(R.string.with_flash_to_torch_app), row.getSubtitle());
        assertNotNull(row.getTitleIcon());
        assertNull(provider.onBindSlice(uri.buildUpon().path("/other").build()));

        ActivityController<MainActivity> controller = main(launcher());
        // The pager is first moved off the scan page, so the final assertion shows that the
        // slice's action brings it back to page 0.
        pager(controller.get()).setCurrentItem(2, false);
        // The primary action is a PendingIntent; sending it records a start of MainActivity, which
        // is then given to the running activity through newIntent.
        row.getPrimaryAction().getAction().send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = nextStarted();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        assertEquals(0, pager(controller.get()).getCurrentItem());
    }
}
