/*
 * Drives barcode creation end to end under Robolectric with native graphics.
 * CreatorDetailsActivity is opened with a content type in extra at and a format in extra af. Once
 * the form is filled in, Next passes the encoded content in extra ac to CreatorCreateActivity,
 * which draws the code, saves it to the gallery and writes a history row. The in-process providers
 * Pictures and Contacts answer the media and contacts authorities, and ZXing decodes the drawn
 * images so each test can compare what was drawn with what was typed. Other tests cover validation
 * messages, the character filter, the date and time pickers, conversion to UTC and the main
 * screen's create page.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalneren.apps.pointnscan.data.HistoryContract.HistoryColumns;
import com.dalneren.apps.pointnscan.ui.CreatorCreateActivity;
import com.dalneren.apps.pointnscan.ui.CreatorDetailsActivity;
import com.dalneren.apps.pointnscan.ui.MainActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.activity.BarcodeTask;
import app.activity.ResultActions;
import app.creator.CalendarCreatorFragment;
import app.creator.ContactCreatorFragment;
import app.creator.CreatorFragment;
import app.creator.EmailCreatorFragment;
import app.creator.GeoCreatorFragment;
import app.creator.PhoneCreatorFragment;
import app.creator.SmsCreatorFragment;
import app.creator.UrlCreatorFragment;
import app.creator.WifiCreatorFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so each test starts with the terms already accepted.
        TestGate.acceptTerms();
        // Registering Pictures under the media authority makes the gallery inserts, writes and
        // reads done by the code under test go to this class's map.
        Robolectric.setupContentProvider(Pictures.class, "media");
    }

    /** The gallery as MediaStore serves it on a device (there is no media provider here). */
    public static class Pictures extends ContentProvider {
        /**
         * Maps each gallery id to a file in the cache directory named by the inserted display
         * name.
         */
        final Map<Long, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the map size, so with two images already stored the next id is 3, which
            // is appended to the collection Uri to form the content Uri the caller then opens for
            // writing.
            long id = files.size() + 1;
            files.put(id, new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file behind the id in whatever mode the caller asks for, so the
            // generator's write and the test's later read reach the same file.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME});
            File file = files.get(ContentUris.parseId(uri));
            // A row is returned only once the file holds bytes, so an id whose image has not been
            // written yet reads as absent.
            if (file != null && file.length() > 0) cursor.addRow(new Object[]{ContentUris.parseId(uri), file.getName()});
            return cursor;
        }
        /**
         * Reports one row changed without storing anything.
         */
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return files.remove(ContentUris.parseId(uri)) != null ? 1 : 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** One contact, Ada Lovelace, as the contacts provider answers the form's queries. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The last path segment names the kind of data being queried, and each kind gets one
            // row with its value in data1 and the given and family names in data2 and data3. Any
            // kind other than postals, phones or emails gets the website value.
            String kind = uri.getLastPathSegment();
            String data1 = kind.equals("postals") ? "12 Main St" : kind.equals("phones") ? "+1 555 0100"
                    : kind.equals("emails") ? "ada@example.com" : "https://ada.example";
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "data1", "data2", "data3"});
            cursor.addRow(new Object[]{7, data1, "Ada", "Lovelace"});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times, 10 ms apart, which is about 15 seconds, and runs the queued
        // main-looper tasks each round so that background work posting back to the main thread can
        // finish. The final idle runs whatever the last check left queued. On timeout it returns
        // quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CreatorDetailsActivity form(int type, int format) {
        // Extra at carries the content type and extra af the barcode format, the two values the
        // details screen uses to pick its form.
        Intent intent = new Intent(ctx, CreatorDetailsActivity.class).putExtra("at", type).putExtra("af", format);
        return Robolectric.buildActivity(CreatorDetailsActivity.class, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps Next; returns the generate screen's intent, or null when the form refused. */
    private static Intent next(CreatorDetailsActivity screen) {
        screen.findViewById(R.id.btn_next).performClick();
        // Idling lets the work posted by the click run before the started activity is read, and
        // null then means the form refused.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the generate screen until the code is drawn, stored and saved (or the screen ends). */
    private CreatorCreateActivity generate(Intent intent) throws Exception {
        // A null intent here means the form refused the input.
        assertNotNull(intent);
        assertEquals(CreatorCreateActivity.class.getName(), intent.getComponent().getClassName());
        CreatorCreateActivity screen = Robolectric.buildActivity(CreatorCreateActivity.class, intent).setup().get();
        // Generation is done when the screen finishes on an error, or when the save button has
        // turned into Share and a history row links to a gallery image, since those two signs show
        // the background drawing and saving are both complete.
        waitFor(() -> screen.isFinishing()
                || (ctx.getString(R.string.share).contentEquals(((TextView) screen.findViewById(R.id.btn_save)).getText())
                && linked()));
        return screen;
    }

    /** Whether a history row points at a gallery image. */
    private boolean linked() {
        try (Cursor c = ctx.getContentResolver().query(HistoryColumns.CONTENT_URI, null,
                HistoryColumns.COLUMN_FILE_PATH + " LIKE 'content://media/%'", null, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /** Source and image path of the history row holding content; {"", ""} when there is none. */
    private String[] history(String content) {
        try (Cursor c = ctx.getContentResolver().query(HistoryColumns.CONTENT_URI, null,
                HistoryColumns.COLUMN_RAW_VALUE + " = ?", new String[]{content}, null)) {
            // The empty pair lets a caller assert that a content was never stored, as the
            // refused-code test does.
            if (c == null || !c.moveToFirst()) return new String[]{"", ""};
            String path = c.getString(c.getColumnIndexOrThrow(HistoryColumns.COLUMN_FILE_PATH));
            return new String[]{c.getString(c.getColumnIndexOrThrow(HistoryColumns.COLUMN_HISTORY_TYPE)), path == null ? "" : path};
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Copies every ARGB pixel into ZXing's luminance source, which HybridBinarizer turns into
        // black and white.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades speed for accuracy, and if no code is found decode throws, which fails
        // the test.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
    }

    /** The image the generate screen drew and shows. */
    private static String drawn(CreatorCreateActivity screen) throws Exception {
        // The generate screen writes the drawn bitmap to a file named tmp in its files directory,
        // so decoding that file checks exactly the image the screen produced.
        try (FileInputStream in = new FileInputStream(new File(screen.getFilesDir(), "tmp"))) {
            return decode(BitmapFactory.decodeStream(in));
        }
    }

    private static String infoMessage(Activity screen) {
        Fragment form = ((CreatorDetailsActivity) screen).getSupportFragmentManager().findFragmentById(R.id.lL_cDForm);
        // A dialog shown through a fragment manager is added only when the pending transactions
        // run, so they are run first. Tag inf holds the form's info dialog, and null means none
        // was shown.
        form.getChildFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("inf");
        if (dialog == null) return null;
        return ((TextView) ((AlertDialog) dialog.getDialog()).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void qrUrlIsDrawnReadBackStoredSavedAndShared() throws Exception {
        // Type 8 with format 256 is a URL drawn as a QR code.
        CreatorDetailsActivity details = form(8, 256);
        type(details, R.id.tIET_url, "https://example.com/a?b=1");
        CreatorCreateActivity screen = generate(next(details));

        assertEquals("https://example.com/a?b=1", drawn(screen));
        String[] row = history("https://example.com/a?b=1");
        // History type 3 marks a generated code, as every create test in this class expects.
        assertEquals("3", row[0]);
        // The gallery copy is in MediaStore, and the history row points at it.
        Uri saved = Uri.parse(row[1]);
        assertTrue(row[1], saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("https://example.com/a?b=1", decode(BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(saved))));

        // After saving, the save button shares: it starts a chooser wrapping an ACTION_SEND of the
        // gallery Uri, and the open button views the same Uri.
        screen.findViewById(R.id.btn_save).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        screen.findViewById(R.id.btn_open).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved, open.getData());
    }

    @Test
    public void wifiNetworkIsDrawnAndReadBack() throws Exception {
        // Format 4096 is Aztec in ML Kit's numbering.
        CreatorDetailsActivity details = form(9, 4096);
        type(details, R.id.tIET_wifi_ssid, "Home Net");
        type(details, R.id.tIET_wifi_password, "s3cret;pass");
        ((AutoCompleteTextView) details.findViewById(R.id.aCTV_wifi_security)).setText("WEP", false);
        Intent intent = next(details);
        // The semicolon inside the password is escaped with a backslash, the fields run type,
        // SSID, password, and two semicolons close the string.
        assertEquals("WIFI:T:WEP;S:Home Net;P:s3cret\\;pass;;", intent.getStringExtra("ac"));

        CreatorCreateActivity screen = generate(intent);
        assertEquals(intent.getStringExtra("ac"), drawn(screen));
        assertEquals("3", history(intent.getStringExtra("ac"))[0]);
    }

    @Test
    public void contactPickedFromContactsIsDrawnAndReadBack() throws Exception {
        // Contacts answers under the real contacts authority, and granting READ_CONTACTS lets the
        // form query it without a permission prompt.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        CreatorDetailsActivity details = form(1, 16);
        details.findViewById(R.id.btn_contact_contacts).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning contact id 7 as the pick result makes the form query each kind of data, and
        // Contacts answers every kind with one row.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("Ada", ((TextView) details.findViewById(R.id.tIET_contact_fname)).getText().toString());

        Intent intent = next(details);
        // The name is written family name first, and only the colon inside the URL is escaped.
        assertEquals("MECARD:N:Lovelace,Ada;ADR:12 Main St;TEL:+1 555 0100;EMAIL:ada@example.com;URL:https\\://ada.example;;",
                intent.getStringExtra("ac"));
        CreatorCreateActivity screen = generate(intent);
        assertEquals(intent.getStringExtra("ac"), drawn(screen));
        assertEquals("3", history(intent.getStringExtra("ac"))[0]);
    }

    @Test
    public void calendarFormTakesItsStartFromTheDateAndTimePickers() {
        CreatorDetailsActivity details = form(11, 256);
        type(details, R.id.tIET_cal_summary, "Team, weekly");
        // Tapping the start field opens a date picker under tag dps in the form's child fragment
        // manager, where month 2 is zero-based and so means March.
        details.findViewById(R.id.tIET_cal_start).performClick();
        Fragment form = details.getSupportFragmentManager().findFragmentById(R.id.lL_cDForm);
        form.getChildFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("dps")).getDialog();
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.getChildFragmentManager().executePendingTransactions();
        // Accepting the date opens a time picker under tag tp, and its result completes the start
        // field as year/month/day hour:minute.
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("tp")).getDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024/03/05 14:30", ((TextView) details.findViewById(R.id.tIET_cal_start)).getText().toString());

        // The comma in the summary is escaped with a backslash, and the start is sent with 00
        // seconds and a Z suffix.
        assertEquals("BEGIN:VEVENT\nSUMMARY:Team\\, weekly\nDTSTART:20240305T143000Z\nEND:VEVENT", next(details).getStringExtra("ac"));
    }

    @Test
    public void ean13FromTheTextFormDecodesToItsDigits() throws Exception {
        // Format 32 is EAN-13, and the twelve typed digits get check digit 7 appended. The
        // odd-place digits sum to 17, the even-place digits sum to 22, which tripled is 66, the
        // total is 83, and 7 brings it to 90.
        CreatorDetailsActivity details = form(7, 32);
        type(details, R.id.tIET_url, "590123412345");
        CreatorCreateActivity screen = generate(next(details));
        assertEquals("5901234123457", drawn(screen));
        assertEquals("3", history("5901234123457")[0]);
    }

    @Test
    public void eachTypeOpensItsFormWhichRefusesAnEmptyRequiredField() {
        // Maps each content type to the form fragment the details screen must host, with types 7
        // and 8 sharing the URL form.
        Map<Integer, Class<?>> forms = new HashMap<>();
        forms.put(1, ContactCreatorFragment.class);
        forms.put(2, EmailCreatorFragment.class);
        forms.put(4, PhoneCreatorFragment.class);
        forms.put(6, SmsCreatorFragment.class);
        forms.put(7, UrlCreatorFragment.class);
        forms.put(8, UrlCreatorFragment.class);
        forms.put(9, WifiCreatorFragment.class);
        forms.put(10, GeoCreatorFragment.class);
        forms.put(11, CalendarCreatorFragment.class);
        for (Map.Entry<Integer, Class<?>> entry : forms.entrySet()) {
            CreatorDetailsActivity details = form(entry.getKey(), 256);
            assertEquals(entry.getValue(), details.getSupportFragmentManager().findFragmentById(R.id.lL_cDForm).getClass());
            // An untouched form must start nothing and must toast enter_required. The toast is
            // reset afterwards so the next type cannot pass on a stale message.
            assertNull(next(details));
            assertEquals(ctx.getString(R.string.enter_required), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void formsRefuseBadValuesWithTheirMessage() {
        CreatorDetailsActivity geo = form(10, 256);
        // A latitude that is not a number is refused, and the message appears in the form's info
        // dialog rather than as a toast.
        type(geo, R.id.tIET_lat, "north");
        type(geo, R.id.tIET_lng, "2.5");
        assertNull(next(geo));
        assertEquals(ctx.getString(R.string.invalid_lat), infoMessage(geo));

        CreatorDetailsActivity calendar = form(11, 256);
        type(calendar, R.id.tIET_cal_summary, "Meeting");
        type(calendar, R.id.tIET_cal_end, "someday");
        assertNull(next(calendar));
        assertEquals(ctx.getString(R.string.invalid_end_time), infoMessage(calendar));

        // Next checks the content against the format.
        CreatorDetailsActivity text = form(7, 32);
        type(text, R.id.tIET_url, "12345");
        assertNull(next(text));
        // Five digits for EAN-13 give a message naming the format and its allowed lengths, 12 and
        // 13.
        assertEquals(ctx.getString(R.string.digits_length, ctx.getString(R.string.format_EAN_13), 12, 13), infoMessage(text));
    }

    @Test
    public void validationFollowsWhatEachFormatCanDraw() {
        // validateInput takes the content, the format, the content type and a context, and a valid
        // result's message is the content itself, as the last assert shows.
        assertTrue(ResultActions.validateInput("5901234123457", 32, 7, ctx).valid);
        ResultActions.ValidationResult wrongCheck = ResultActions.validateInput("5901234123458", 32, 7, ctx);
        assertFalse(wrongCheck.valid);
        // Changing the last digit from 7 to 8 breaks the check digit, and the message reports the
        // expected digit, 7.
        assertEquals(ctx.getString(R.string.bad_check_digit, 7), wrongCheck.message);
        // UPC-E's check digit is that of its UPC-A expansion, and its number system is 0 or 1.
        assertTrue(ResultActions.validateInput("06543217", 1024, 7, ctx).valid);
        // This code ends in 1 instead of its expansion's check digit 7, and the next one starts
        // with number system 2.
        assertFalse(ResultActions.validateInput("06543211", 1024, 7, ctx).valid);
        assertFalse(ResultActions.validateInput("2654321", 1024, 7, ctx).valid);
        // Format 128 refuses three digits, and format 8 accepts A123B but not A123, whose stop
        // letter is missing.
        assertFalse(ResultActions.validateInput("123", 128, 7, ctx).valid);
        assertFalse(ResultActions.validateInput("A123", 8, 7, ctx).valid);
        assertTrue(ResultActions.validateInput("A123B", 8, 7, ctx).valid);
        // Format 1 refuses é and names the first character it cannot encode, and 81 characters
        // exceed its 1 to 80 length limit.
        assertEquals(ctx.getString(R.string.bad_char_input, '\u00e9'), ResultActions.validateInput("caf\u00e9", 1, 7, ctx).message);
        assertEquals(ctx.getString(R.string.length_min1_max80, 81),
                ResultActions.validateInput(new String(new char[81]).replace('\0', '7'), 1, 7, ctx).message);
        // Format 256 refuses 3000 characters, yet it accepts é, which then comes back as the
        // message.
        assertFalse(ResultActions.validateInput(new String(new char[3000]).replace('\0', 'x'), 256, 7, ctx).valid);
        assertEquals("caf\u00e9", ResultActions.validateInput("caf\u00e9", 256, 7, ctx).message);
    }

    @Test
    public void inputFilterKeepsOnlyTheFormatsCharacters() {
        EditText field = new EditText(ctx);
        // As text is set, the filter for format 32 keeps only digits, and the filter for format 1
        // keeps ñ but drops é.
        field.setFilters(new InputFilter[]{new CreatorFragment.InputCharFilter(32)});
        field.setText("12ab-34");
        assertEquals("1234", field.getText().toString());
        field.setFilters(new InputFilter[]{new CreatorFragment.InputCharFilter(1)});
        field.setText("A\u00e9b\u00f1");
        assertEquals("Ab\u00f1", field.getText().toString());
    }

    @Test
    public void upcEPrintsTheCheckDigitTheBarsEncode() throws Exception {
        BarcodeTask.BarcodeResult[][] out = new BarcodeTask.BarcodeResult[1][];
        // The one-element array lets the callback lambda publish its results to the polling loop
        // below.
        new BarcodeTask(results -> out[0] = results, ctx).execute(new BarcodeTask.BarcodeRequest(1024, "0654321"));
        waitFor(() -> out[0] != null);
        Bitmap code = out[0][0].bitmap;
        // 0654321 is drawn as UPC-E, and the reader returns it with check digit 7 appended.
        assertEquals("06543217", decode(code));

        // The digit right of the bars is the check digit of the UPC-A expansion, 7, as the bars encode it, not 1.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(300);
        paint.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto.ttf"));
        // Passes only if drawing a 7 there differs from the image in fewer than a tenth as many
        // pixels as drawing a 1 does.
        assertTrue(differs(code, paint, "7") < differs(code, paint, "1") / 10);
    }

    /** Dark pixels that differ between the code's check digit area and digit drawn there. */
    private static int differs(Bitmap code, Paint paint, String digit) {
        Bitmap ref = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ref);
        canvas.drawColor(Color.WHITE);
        // The digit's baseline is drawn at x 1825, y 1485, and the compared region runs from x
        // 1800 and y 1240 to the image's right and bottom edges.
        canvas.drawText(digit, 1825, 1485, paint);
        int count = 0;
        for (int x = 1800; x < code.getWidth(); x++) {
            for (int y = 1240; y < code.getHeight(); y++) {
                // Only the red channel is tested against the midpoint 128, so each pixel counts as
                // dark or light in both images.
                if ((Color.red(code.getPixel(x, y)) < 128) != (Color.red(ref.getPixel(x, y)) < 128)) count++;
            }
        }
        return count;
    }

    @Test
    public void aCodeTheGeneratorRefusesEndsTheScreenWithItsMessage() throws Exception {
        // Eighty-one sevens exceed format 1's 80-character limit, and sending them straight to the
        // generate screen skips the form, so the generator itself must refuse them.
        String tooLong = new String(new char[81]).replace('\0', '7');
        CreatorCreateActivity screen = generate(new Intent(ctx, CreatorCreateActivity.class).putExtra("ac", tooLong).putExtra("af", 1));
        assertTrue(screen.isFinishing());
        assertEquals(ctx.getString(R.string.length_min1_max80, 81), ShadowToast.getTextOfLatestToast());
        // An empty source shows that no history row was written for the refused content.
        assertEquals("", history(tooLong)[0]);
    }

    /** The create page of the main screen, with the view of the tile at position. */
    private static View tile(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gV_chooseCode);
        // getView builds a fresh tile with no view to reuse, and the card inside it is what the
        // tests tap.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.cV_chooseCode);
    }

    /** The next screen started, past the scan page's camera permission request. */
    private Intent nextScreen(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Skips past permission request intents by recursing and returns the first other activity
        // started, or null when none is left.
        return intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) ? nextScreen(screen) : intent;
    }

    @Test
    public void createPageAsksA2dFormatForItsContentTypeAndSends1dToTheTextForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vP_main)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, ((GridView) main.findViewById(R.id.gV_chooseCode)).getAdapter().getCount());
        while (nextScreen(main) != null) ;

        tile(main, 0).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Tile 0 opens a type chooser under tag stf listing nine content types, where position 6
        // is Wi-Fi, sent on as type 9 with QR format 256.
        AlertDialog types = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("stf")).getDialog();
        assertEquals(9, types.getListView().getCount());
        assertEquals(ctx.getString(R.string.type_wifi), types.getListView().getItemAtPosition(6).toString());
        types.getListView().performItemClick(null, 6, 6);
        Intent wifi = nextScreen(main);
        assertEquals(CreatorDetailsActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(9, wifi.getIntExtra("at", 0));
        assertEquals(256, wifi.getIntExtra("af", 0));

        // Tile 12, the last of the thirteen, is format 128 and goes straight to the text form as
        // type 7, with no chooser.
        tile(main, 12).performClick();
        Intent itf = nextScreen(main);
        assertEquals(7, itf.getIntExtra("at", 0));
        assertEquals(128, itf.getIntExtra("af", 0));
    }

    @Test
    public void sharedTextOnTheCreatePageGoesThroughTheFormatCheck() {
        // Text shared into MainActivity becomes the create page's pending content, which the next
        // tile tap checks against its format.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello 42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (nextScreen(main) != null) ;

        // EAN-13 refuses the text: the validation error dialog tells why, and nothing starts.
        tile(main, 11).performClick();
        // The create page fragment shows the validation error dialog under tag vedf in its own
        // child fragment manager.
        Fragment page = pageOf(main);
        page.getChildFragmentManager().executePendingTransactions();
        AlertDialog error = (AlertDialog) ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("vedf")).getDialog();
        // The message is the validation prefix followed by the first character EAN-13 cannot take,
        // h.
        assertEquals(ctx.getString(R.string.validation_error_prefix) + ctx.getString(R.string.bad_char_input, 'h'),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextScreen(main));

        // The text is still pending: QR takes it and generates it at once.
        tile(main, 0).performClick();
        Intent create = nextScreen(main);
        assertEquals(CreatorCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("hello 42", create.getStringExtra("ac"));
        assertEquals(256, create.getIntExtra("af", 0));
    }

    private static Fragment pageOf(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fully qualified name separates this page fragment from the imported
            // app.creator.CreatorFragment.
            if (f instanceof com.dalneren.apps.pointnscan.fragment.CreatorFragment) return f;
        }
        return null;
    }

    @Test
    public void calendarTimesAreSentInUtc() {
        TimeZone local = TimeZone.getDefault();
        // With the default zone fixed at +02:00, local 14:30 becomes 12:30 UTC and 16:00 becomes
        // 14:00. The finally block restores the original zone so later tests are not shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            CreatorDetailsActivity details = form(11, 256);
            type(details, R.id.tIET_cal_summary, "Team");
            type(details, R.id.tIET_cal_start, "2024/03/05 14:30");
            type(details, R.id.tIET_cal_end, "2024/03/05 16:00");
            assertEquals("BEGIN:VEVENT\nSUMMARY:Team\nDTSTART:20240305T123000Z\nDTEND:20240305T140000Z\nEND:VEVENT",
                    next(details).getStringExtra("ac"));
        } finally {
            TimeZone.setDefault(local);
        }
    }

    @Test
    public void emailSubjectAndMessageKeepTheirSpaces() {
        CreatorDetailsActivity details = form(2, 256);
        type(details, R.id.tIET_email_to, "ada@example.com");
        type(details, R.id.tIET_email_subject, "hi there");
        type(details, R.id.tIET_email_message, "see you");
        // Spaces are percent-encoded as %20 rather than +, and the subject comes before the body.
        assertEquals("mailto:ada@example.com?subject=hi%20there&body=see%20you", next(details).getStringExtra("ac"));
    }
}
