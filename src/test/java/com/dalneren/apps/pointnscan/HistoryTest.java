/*
 * Robolectric tests of the scan history page inside MainActivity. Rows are inserted straight
 * through the content resolver with store. The page is then found, laid out and read back through
 * rows and texts, and its delete, clear, filter and export actions are driven through views, menu
 * items and dialog buttons. The main activity is built on the first call to history and reused for
 * the rest of the test, so the list, dialogs and started intents all come from one instance.
 * Loading and the export service are awaited by idling the main looper in bounded polling loops.
 * Downloads receives the exported file so its text can be parsed as CSV and checked.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.apps.pointnscan.classes.ExportService;
import com.dalneren.apps.pointnscan.data.HistoryContract.HistoryColumns;
import com.dalneren.apps.pointnscan.fragment.ScanHistoryFragment;
import com.dalneren.apps.pointnscan.ui.BarcodeDetailActivity;
import com.dalneren.apps.pointnscan.ui.FilterHistoryActivity;
import com.dalneren.apps.pointnscan.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.activity.LaunchKeys;
import app.activity.ScanHistoryQuery;

/**
 * Under Robolectric the main looper only advances when a test idles it, so every helper that waits
 * does so through shadowOf(Looper.getMainLooper()).idle().
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Built lazily by history(); null until a test first needs the history page, then kept for
     * started intents and the window.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Accepts the terms before each test; without it MainActivity finishes at creation and
        // starts the terms screen, as MainScreenTest shows.
        TestGate.acceptTerms();
    }

    /** One stored result, as the history table holds it (tl is local time, ts sorts it). */
    private void store(int source, String content, String localTime) {
        // The timestamp column gets the same local-time string, so the newest-first order the
        // tests expect rests on these zero-padded, largest-unit-first strings. The path is empty
        // and version, format and value type are fixed, so rows differ only by source and content.
        ContentValues v = new ContentValues();
        v.put(HistoryColumns.COLUMN_TIMESTAMP, localTime);
        v.put(HistoryColumns.COLUMN_LOCAL_TIME, localTime);
        v.put(HistoryColumns.COLUMN_VERSION, 1);
        v.put(HistoryColumns.COLUMN_HISTORY_TYPE, source);
        v.put(HistoryColumns.COLUMN_FILE_PATH, "");
        v.put(HistoryColumns.COLUMN_RAW_VALUE, content);
        v.put(HistoryColumns.COLUMN_DISPLAY_VALUE, content);
        v.put(HistoryColumns.COLUMN_FORMAT, 256);
        v.put(HistoryColumns.COLUMN_VALUE_TYPE, 7);
        ctx.getContentResolver().insert(HistoryColumns.CONTENT_URI, v);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 rounds, each running queued main-thread work and then sleeping 10 ms
        // so background threads can post results. That is about five seconds before it gives up
        // without failing, leaving the caller's assertion to report the timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the loop runs work posted during the last sleep, after the condition
        // already held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScanHistoryFragment history() {
        if (main == null) {
            // setup() takes the activity through create, start and resume, and visible() attaches
            // its window so views measure and respond to clicks as on screen.
            main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        }
        // The first ScanHistoryFragment in the activity's support fragment manager is returned; if
        // there is none, the test fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanHistoryFragment) return (ScanHistoryFragment) f;
        }
        throw new AssertionError("no history page");
    }

    private RecyclerView list() {
        return history().getView().findViewById(R.id.barcode_list);
    }

    /** The rows the history page shows, once its loader has delivered count of them. */
    private List<View> rows(int count) throws InterruptedException {
        RecyclerView list = list();
        // Waits until the adapter holds exactly count rows; for rows(0) after clearing, this is
        // the point where the emptied result has arrived.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        assertEquals(count, list.getAdapter().getItemCount());
        // A RecyclerView creates view holders only during layout, so without this measure and
        // layout findViewHolderForAdapterPosition returns null; 720 by 4000 pixels leaves room for
        // the few rows these tests store.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private List<String> texts(int count) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Reads each row's detail text in adapter order, which is the order the list shows.
        for (View row : rows(count)) texts.add(((TextView) row.findViewById(R.id.tV_sHRDetail)).getText().toString());
        return texts;
    }

    private static AlertDialog dialog(Fragment host, String tag) {
        // Showing a DialogFragment only commits a transaction; running pending transactions
        // attaches it, so findFragmentByTag finds it and its dialog exists.
        host.getChildFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void listShowsStoredResultsNewestFirstAndOpensOne() throws Exception {
        // Inserted out of time order so the assertion checks the page's own sorting: newest first
        // gives third, second, first.
        store(1, "first", "2024-03-01 10:00:00");
        store(3, "third", "2024-03-03 10:00:00");
        store(2, "second", "2024-03-02 10:00:00");

        assertEquals(Arrays.asList("third", "second", "first"), texts(3));
        View top = rows(3).get(0);
        // The stored format is expected to show the format_QR label, and the top row, stored with
        // source 3, shows the create icon.
        assertEquals(ctx.getString(R.string.format_QR), ((TextView) top.findViewById(R.id.tV_sHRType)).getText().toString());
        assertTrue(((TextView) top.findViewById(R.id.tV_sHRTime)).getText().length() > 0);
        assertEquals(R.drawable.ic_create_black_24dp, shadowOf(((android.widget.ImageView)
                top.findViewById(R.id.btn_sHRHistoryType)).getDrawable()).getCreatedFromResId());

        // Clicking a row starts BarcodeDetailActivity with that row as a ScanResult in the list
        // extra abl; Robolectric records the start instead of launching it.
        top.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BarcodeDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("third", ((app.activity.ScanResult) opened.getParcelableArrayListExtra("abl").get(0)).content);
    }

    @Test
    public void deleteRemovesOneRowAndClearAllEmptiesTheList() throws Exception {
        store(1, "keep", "2024-03-01 10:00:00");
        store(1, "drop", "2024-03-02 10:00:00");
        store(2, "also", "2024-03-03 10:00:00");

        // Newest first, the rows are also, drop, keep, so position 1 is drop and the rows left are
        // also and keep.
        rows(3).get(1).findViewById(R.id.btn_sHRDelete).performClick();
        assertEquals(Arrays.asList("also", "keep"), texts(2));

        // Clear history asks first: the menu item shows the chd dialog, and its positive button
        // confirms.
        history().onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
        dialog(history(), "chd").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(0);
        // With no rows left, the page swaps the list for the empty message.
        assertEquals(View.VISIBLE, history().getView().findViewById(R.id.barcode_noList).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void failedDeleteShowsTheErrorSnackbar() throws Exception {
        store(1, "gone already", "2024-03-01 10:00:00");
        // The row view is taken while its record exists; the record is then removed directly, so
        // the delete button acts on a row whose data is already gone.
        View row = rows(1).get(0);
        ctx.getContentResolver().delete(HistoryColumns.CONTENT_URI, null, null); // deleted elsewhere

        row.findViewById(R.id.btn_sHRDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The error text is searched for anywhere in the decor view's tree, where a snackbar's
        // text view is placed.
        assertTrue(shows(main.getWindow().getDecorView(), ctx.getString(R.string.oops_error)));
    }

    private static boolean shows(View view, String text) {
        // Depth-first search that returns on the first TextView whose whole text equals the
        // string, so partial matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void pick(FragmentActivity screen, int field, String tag, int y, int mo, int d, int h, int mi) {
        // Tapping the field opens a date dialog under the given tag. Confirming it opens a time
        // dialog under the fixed tag atp, so the date must be confirmed before the time dialog can
        // be found.
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // DatePickerDialog months count from 0, so a month argument of 2 shows as 03 in the field,
        // as the assertion in the filter-screen test reads.
        date.updateDate(y, mo, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("atp")).getDialog();
        time.updateTime(h, mi);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterScreenLimitsTheListToTickedSourcesInTheRange() throws Exception {
        store(1, "camera in range", "2024-03-10 10:00:00");
        store(2, "image in range", "2024-03-11 10:00:00");
        store(3, "created before", "2024-02-20 10:00:00");
        store(3, "created in range", "2024-03-12 10:00:00");
        store(4, "link after", "2024-03-20 10:00:00");

        FilterHistoryActivity filter = Robolectric.buildActivity(FilterHistoryActivity.class).setup().get();
        // Each box is clicked once. The camera box ends up unticked and the time box ticked, so
        // source 1 rows drop out and the picked range applies.
        filter.findViewById(R.id.cB_filterScanCamera).performClick();
        filter.findViewById(R.id.cB_filterTime).performClick();
        // The start picks day 1 at 00:00 and the end day 15 at 23:59, both in zero-based month 2,
        // the month most rows were stored in.
        pick(filter, R.id.tIET_filterTime_start, "adps", 2024, 2, 1, 0, 0);
        pick(filter, R.id.tIET_filterTime_end, "adpe", 2024, 2, 15, 23, 59);
        assertEquals("2024/03/01 00:00", ((TextView) filter.findViewById(R.id.tIET_filterTime_start)).getText().toString());

        // The filter screen's choices reach the history page built afterwards. Camera is unticked,
        // created before and link after fall outside the range, and the two rows left come newest
        // first.
        assertEquals(Arrays.asList("created in range", "image in range"), texts(2));
    }

    @Test
    public void filterRules() {
        store(1, "camera", "2024-03-10 10:00:00");
        store(2, "image", "2024-03-20 10:00:00");
        // Filter settings live in the sharedPreferences_reset file under LaunchKeys names, which
        // ScanHistoryQuery reads. The one editor is reused, so the second step adds to the first.
        android.content.SharedPreferences.Editor prefs = ctx.getSharedPreferences(
                ctx.getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE).edit();
        // Only an end bound: everything up to it.
        prefs.putBoolean(LaunchKeys.filterTimeKey, true).putLong(LaunchKeys.filterEndKey,
                java.sql.Timestamp.valueOf("2024-03-15 00:00:00").getTime()).commit();
        // queryScans with true applies the filter; with only the end bound set, the camera row
        // before it passes and the image row after it does not.
        assertEquals(Arrays.asList("camera"), contents(ScanHistoryQuery.queryScans(ctx, true)));
        // Every source unticked: nothing passes; the unfiltered query (export all) still has all.
        prefs.putBoolean(LaunchKeys.filterScanCameraKey, false).putBoolean(LaunchKeys.filterScanImageKey, false)
                .putBoolean(LaunchKeys.filterCreatedKey, false).putBoolean(LaunchKeys.filterViewUrlKey, false).commit();
        assertEquals(new ArrayList<String>(), contents(ScanHistoryQuery.queryScans(ctx, true)));
        // With false every filter setting is ignored, so both rows come back, newest first.
        assertEquals(Arrays.asList("image", "camera"), contents(ScanHistoryQuery.queryScans(ctx, false)));
    }

    private static List<String> contents(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(HistoryColumns.COLUMN_RAW_VALUE)));
        c.close();
        return out;
    }

    /** Downloads as MediaStore serves them on a device (there is no media provider here). */
    public static class Downloads extends ContentProvider {
        /**
         * Static so the test can read, after the export service has written it, the file made by
         * whichever instance Robolectric built; null means no insert happened.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Each insert makes a file in the cache directory, named by the display name the
            // exporter asks for, replaces the field's earlier reference and answers with id 1
            // under the given URI.
            file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            return ContentUris.withAppendedId(uri, 1);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The exporter writes through this descriptor, opened in whatever mode it asks for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * update and delete report one row changed; delete also removes the file.
         */
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { file.delete(); return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "text/csv"; }
    }

    /** Runs the export that the history menu's dialog starts (filtered or not); returns the notification titled so. */
    private Notification export(int button, String title) throws Exception {
        // Granted up front so the export service may post its result notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registers Downloads under the media authority, which MediaStore.Downloads URIs use, so
        // the export's insert and openFile land in the class above.
        Robolectric.setupContentProvider(Downloads.class, "media");
        // Cleared so a test can tell whether this export made a file; otherwise a file from an
        // earlier export would remain visible.
        Downloads.file = null;
        history().onOptionsItemSelected(new RoboMenuItem(R.id.action_export_history));
        // The ehd dialog chooses the export; the button passed in picks which kind.
        dialog(history(), "ehd").getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the intent is checked to target
        // ExportService, then the service is built and sent one start command by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExportService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ExportService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        // The service may finish on another thread, so notifications are polled until one has the
        // wanted title; found is an array so the lambda can set it.
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) found[0] = n;
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    @Test
    public void exportWritesTheStoredResultsToCsvAndNotifies() throws Exception {
        store(1, "plain", "2024-03-01 10:00:00");
        // The second content holds a quote, a comma and a line break, each of which CSV must quote
        // for the value to come back whole.
        store(2, "Say \"hi\", then\nleave", "2024-03-02 10:00:00");

        Notification done = export(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.notification_exported_title));
        assertNotNull(done.contentIntent);
        // The file is read as UTF-8 and split into records by parse, as a spreadsheet would read
        // it.
        List<List<String>> csv = parse(new String(Files.readAllBytes(Downloads.file.toPath()), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Time", "Format", "Obtained by", "Content"), csv.get(0));
        // Record 1 is the newer row, stored with source 2 and shown with the source_image label;
        // its content survives quoting unchanged.
        assertEquals(Arrays.asList("2024-03-02 10:00:00", ctx.getString(R.string.format_QR),
                ctx.getString(R.string.source_image), "Say \"hi\", then\nleave"), csv.get(1));
        assertEquals("plain", csv.get(2).get(3));
        // parse adds a record at each line feed, so a single empty cell as record 3 means the file
        // ends with an empty line after the last data row.
        assertEquals(Arrays.asList(""), csv.get(3));
    }

    @Test
    public void exportOfAnEmptyHistoryReportsNothingToExport() throws Exception {
        // With nothing stored, the export ends in the error notification, and Downloads.file
        // staying null shows that no file was inserted.
        Notification n = export(DialogInterface.BUTTON_NEUTRAL, ctx.getString(R.string.notification_error_title));
        assertEquals(ctx.getString(R.string.notification_error_nothing), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(null, Downloads.file);
    }

    /** RFC 4180 records, as a spreadsheet reads them back. */
    private static List<List<String>> parse(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // Outside quotes, a comma ends a cell and a carriage return is dropped, so CRLF and LF
        // both work; a line feed ends the cell and the record. Text after the last line feed is
        // never added.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote is one literal quote and the index skips the
                // second; a lone quote ends the quoted part. For example "a""b" reads back as a"b.
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else if (c == '"') quoted = false;
                else cell.append(c);
            } else if (c == '"') quoted = true;
            else if (c == ',') { record.add(cell.toString()); cell.setLength(0); }
            else if (c == '\r') continue;
            else if (c == '\n') { record.add(cell.toString()); cell.setLength(0); records.add(record); record = new ArrayList<>(); }
            else cell.append(c);
        }
        return records;
    }
}
