/*
 * Robolectric tests that drive the settings page, the purchase screen and the rate prompt through
 * their real activities and check what ends up in shared preferences, the history provider,
 * toasts, dialogs and started intents. Most tests build MainActivity or PurchaseActivity, call
 * settle() so queued main-thread work and billing callbacks finish, then act on views or dialogs.
 * Several static counters and flags on MyApplicationClass are shared by all tests, so tearDown
 * puts them back after each one. The purchase tests give the screens hand-built Purchase and
 * ProductDetails objects instead of store answers.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.data.HistoryContract.HistoryColumns;
import com.dalneren.apps.pointnscan.fragment.SettingsFragment;
import com.dalneren.apps.pointnscan.ui.MainActivity;
import com.dalneren.apps.pointnscan.ui.PurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.activity.BaseConsentActivity;
import app.activity.DurationFormatter;
import app.activity.LaunchKeys;
import app.activity.RateAppManager;
import app.activity.ScanResult;
import billing.BillingHelper;
import billing.BillingListener;
import com.google.mlkit.vision.barcode.common.Barcode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestGate.acceptTerms();
    }

    @After
    public void tearDown() {
        // These fields are static and outlive a single test, so a premium flag or prompt counter
        // set by one test would otherwise change the outcome of the next.
        MyApplicationClass.isFocused = false;
        MyApplicationClass.isInterstitialPending = false;
        MyApplicationClass.launchesSincePrompt = 1;
        MyApplicationClass.totalScanCount = 0;
    }

    /** Runs the main looper until the billing client and the queued work have answered. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 25 ms sleep give roughly half a second for callbacks posted
        // from other threads to reach the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private SettingsFragment openSettings() throws InterruptedException {
        // A fresh activity is built on each call, so a preference committed between two calls is
        // read by the second page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSettingsAction();
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        // Reached only when no SettingsFragment was added after onSettingsAction and the looper
        // settled.
        throw new AssertionError("no settings page");
    }

    private SharedPreferences resetPrefs() {
        // The reset test expects a key the page never writes to be removed, which shows the reset
        // empties this whole file rather than only known keys.
        return app.getSharedPreferences(app.getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE);
    }

    private static Purchase purchase(String product, int state) throws Exception {
        // The JSON has the fields Purchase reads; the tests pass state 0 for an owned purchase and
        // 4 for a pending one.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig");
    }

    private static void click(int which) {
        // Only the most recent dialog is used, so in a two-step prompt the second call presses a
        // button on the dialog opened by the first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Idling lets the click handler's posted work run, such as showing the next dialog, before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesSaveUnderTheKeysTheScannerReads() throws Exception {
        View page = openSettings().getView();
        // The vibrate switch starts checked with empty preferences.
        assertTrue(((Switch) page.findViewById(R.id.sw_vibrate)).isChecked());
        page.findViewById(R.id.btn_vibrate).performClick();
        page.findViewById(R.id.btn_invertColor).performClick();

        // Each read uses the opposite of the expected value as its default, so a missing key
        // fails: vibrate must be stored as false and the invert-colour setting as true.
        assertFalse(resetPrefs().getBoolean(LaunchKeys.VIBRATE, true));
        assertTrue(resetPrefs().getBoolean(LaunchKeys.PREVIEW_SETTING, false));
    }

    @Test
    public void clearHistoryAsksThenEmptiesTheProvider() throws Exception {
        // One record is saved first so that a count of zero proves the provider was emptied rather
        // than never filled.
        new ScanResult(new Barcode(null, null, "hello", "hello", Barcode.FORMAT_QR_CODE, Barcode.TYPE_TEXT, null), 1)
                .saveToDatabase(app);
        openSettings().getView().findViewById(R.id.btn_clearHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);

        try (Cursor c = app.getContentResolver().query(HistoryColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void resetClearsTheSettings() throws Exception {
        View page = openSettings().getView();
        page.findViewById(R.id.btn_vibrate).performClick();
        resetPrefs().edit().putString("other", "x").commit();

        page.findViewById(R.id.btn_reset).performClick();

        // After the reset the switch is checked again and the stored vibrate value is true even
        // with a default of false.
        assertTrue(((Switch) page.findViewById(R.id.sw_vibrate)).isChecked());
        assertTrue(resetPrefs().getBoolean(LaunchKeys.VIBRATE, false));
        assertFalse(resetPrefs().contains("other"));
        assertEquals(app.getString(R.string.toast_reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revokeConsentShowsOnlyOnceConsentWasRecorded() throws Exception {
        assertEquals(View.GONE, openSettings().getView().findViewById(R.id.btn_revokeConsent).getVisibility());
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_device), Context.MODE_PRIVATE)
                .edit().putBoolean(SettingsFragment.consentKey, true).commit();
        assertEquals(View.VISIBLE, openSettings().getView().findViewById(R.id.btn_revokeConsent).getVisibility());
    }

    @Test
    public void linkWithNoAppToOpenItShowsTheNoAppMessage() throws Exception {
        View page = openSettings().getView();
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // opening the terms link has no handler and the page's no-app toast is expected.
        shadowOf(app).checkActivities(true);
        page.findViewById(R.id.btn_terms).performClick();
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseScreenShowsBillingUnavailableAndUserStaysUnpaid() throws Exception {
        // No billing stub is installed here, so the screen gets no working billing service and
        // must show the no-billing message.
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        settle();

        TextView error = screen.findViewById(R.id.tV_purchaseError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.purchase_listError_noBilling), error.getText().toString());
        assertFalse(MyApplicationClass.isFocused);
    }

    /** The store's answer for one subscription with one offer of the given phases. */
    private static ProductDetails product(String id, String phases) throws Exception {
        // The ProductDetails constructor that takes the store's JSON is not public, hence the
        // reflection.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        // The title is set to the id and the description to "d"; the expected screen text lists
        // the title and "d", and the name "n" does not appear.
        return c.newInstance("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"title\":\"" + id
                + "\",\"name\":\"n\",\"description\":\"d\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"tok\","
                + "\"basePlanId\":\"b\",\"offerTags\":[],\"pricingPhases\":[" + phases + "]}]}");
    }

    private static String phase(String price, String period, int cycles, int recurrence) {
        // In the test below, recurrence mode 2 with one cycle is expected to read "for 1 period"
        // and mode 1 to read "renews automatically".
        return "{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":1,\"priceCurrencyCode\":\"USD\","
                + "\"billingPeriod\":\"" + period + "\",\"billingCycleCount\":" + cycles + ",\"recurrenceMode\":" + recurrence + "}";
    }

    private static void texts(View view, List<String> out) {
        // Buttons are TextViews too, so their labels are collected; only each view's own
        // visibility is checked, not that of its parents.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void purchaseScreenListsOffersAndMarksTheOwnedProductManaged() throws Exception {
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().visible().get();
        settle();
        final List<ProductDetails> products = Arrays.asList(
                product("premium_monthly", phase("$0.99", "P1M", 0, 1)),
                product("premium_yearly", phase("Free", "P1W", 1, 2) + "," + phase("$9.99", "P1Y", 0, 1)));
        // The private field is replaced so later product queries are answered at once with the
        // list above, through the listener, with response code 0 (OK).
        Field billing = BaseConsentActivity.class.getDeclaredField("billing");
        billing.setAccessible(true);
        billing.set(screen, new BillingHelper(screen) { // the store's answer, given by the test
            @Override
            public boolean isFeatureSupported(String featureType) {
                return true;
            }

            @Override
            public void queryProductDetails(List<String> productIds, BillingListener listener) {
                listener.onProductDetailsResult(BillingResult.newBuilder().setResponseCode(0).build(), products);
            }
        });

        // An owned monthly purchase makes the screen rebuild its list and mark that product as
        // managed.
        screen.onPurchasesUpdated(Collections.singletonList(purchase("premium_monthly", 0)));
        settle();
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window at a fixed 720 by 2560 makes the list create and
        // bind its rows, which the text walk needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
        List<String> shown = new ArrayList<>();
        texts(screen.findViewById(R.id.rV_purchaseList), shown);

        // Expected order: readme, subscription header, then for each product its title and
        // description, and finally either a manage button for the owned product or the joined
        // phase text plus a buy button.
        assertEquals(Arrays.asList(app.getString(R.string.purchase_readme), app.getString(R.string.purchase_header_subs),
                "premium_monthly", "d", app.getString(R.string.btn_purchaseSubsManage),
                "premium_yearly", "d",
                "Free / week for 1 period\n$9.99 / year renews automatically", app.getString(R.string.btn_purchaseItemBuy)),
                shown);
        assertTrue(MyApplicationClass.isFocused);
    }

    @Test
    public void ownedSubscriptionSetsPremiumAndRemovesTheBanner() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Before any purchase arrives, the banner fragment is present in adView.
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.adView));

        main.onPurchasesUpdated(Collections.singletonList(purchase("premium_monthly", 0)));
        settle();

        assertTrue(MyApplicationClass.isFocused);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.adView));
    }

    @Test
    public void onlyAPurchasedSubscriptionOfThisAppIsPremium() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // A pending purchase must not set the flag, and neither must a purchased product with
        // another id.
        main.onPurchasesUpdated(Collections.singletonList(purchase("premium_monthly", 4))); // pending
        assertFalse(MyApplicationClass.isFocused);
        main.onPurchasesUpdated(Collections.singletonList(purchase("other_product", 0)));
        assertFalse(MyApplicationClass.isFocused);
    }

    @Test
    public void ratePromptBeforeAnInterstitialLeadsToTheAppsStorePage() throws Exception {
        // The counters are set high so the prompt is shown when the activity starts instead of
        // waiting for real launches and scans.
        MyApplicationClass.isInterstitialPending = true;
        MyApplicationClass.launchesSincePrompt = 100;
        MyApplicationClass.totalScanCount = 100;
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();

        click(DialogInterface.BUTTON_POSITIVE); // like it
        click(DialogInterface.BUTTON_POSITIVE); // rate now
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Once the user goes to the store page, the prompt is not offered again even with the
        // counters still high.
        assertFalse(RateAppManager.shouldShowPrompt(app));
    }

    @Test
    public void dislikeLeadsToTheFeedbackEmail() throws Exception {
        // PurchaseActivity serves only as a host activity for the prompt's dialogs.
        PurchaseActivity host = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        new RateAppManager(host).showPrompt();
        shadowOf(Looper.getMainLooper()).idle();

        click(DialogInterface.BUTTON_NEGATIVE); // does not like it
        click(DialogInterface.BUTTON_POSITIVE); // send e-mail
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The mail intent has only the mailto scheme as its data; the recipient comes from
        // EXTRA_EMAIL.
        assertEquals(app.getString(R.string.email_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void promptWaitsForEnoughScans() {
        // With launches already far past any limit, only the scan count decides: 5 gives false, 6
        // gives true.
        MyApplicationClass.launchesSincePrompt = 100;
        MyApplicationClass.totalScanCount = 5; // the default minimum is 5, and it must be exceeded
        assertFalse(RateAppManager.shouldShowPrompt(app));
        MyApplicationClass.totalScanCount = 6;
        assertTrue(RateAppManager.shouldShowPrompt(app));
    }

    @Test
    public void offerPeriodsReadAsText() throws Exception {
        // A single unit of one part drops its count ("month"); with more than one part the count
        // is kept ("1 year 2 weeks").
        assertEquals("month", DurationFormatter.describeIsoDuration("P1M"));
        assertEquals("3 months", DurationFormatter.describeIsoDuration("P3M"));
        assertEquals("1 year 2 weeks", DurationFormatter.describeIsoDuration("P1Y2W"));
        // A zero duration, an empty time part and text that is not ISO 8601 all throw.
        assertThrows(Exception.class, () -> DurationFormatter.describeIsoDuration("P0D"));
        assertThrows(Exception.class, () -> DurationFormatter.describeIsoDuration("PT"));
        assertThrows(Exception.class, () -> DurationFormatter.describeIsoDuration("one month"));
    }
}
