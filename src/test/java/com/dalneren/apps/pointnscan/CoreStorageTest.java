/*
 * Tests how ScanResult values are saved to the history content provider and rebuilt from cursor
 * rows, and how they are rebuilt from share links. They also check stored JSON payloads that are
 * partial or malformed, the conversion of date-time fields to Date, and the Wi-Fi detail rows with
 * their copy-to-clipboard menu action. Robolectric supplies the application context, content
 * resolver, activity and clipboard. fromRow passes every stored column to ScanResult's row
 * constructor, so the storage test checks the whole save-then-rebuild round trip rather than the
 * insert alone.
 */
package com.dalneren.apps.pointnscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalneren.apps.pointnscan.data.HistoryContract.HistoryColumns;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activity.ScanResult;
import com.google.mlkit.vision.barcode.common.Barcode;

@RunWith(RobolectricTestRunner.class)
public class CoreStorageTest {

    /**
     * Rebuilds a result from the row the cursor is positioned on, passing the columns in the order
     * the nine-argument constructor takes them: id, version, history type, file path, JSON text,
     * raw value, display value, format and value type. The caller must move the cursor onto a row
     * first.
     */
    private static ScanResult fromRow(Cursor c) {
        return new ScanResult(c.getLong(c.getColumnIndex(HistoryColumns._ID)),
                c.getInt(c.getColumnIndex(HistoryColumns.COLUMN_VERSION)),
                c.getInt(c.getColumnIndex(HistoryColumns.COLUMN_HISTORY_TYPE)),
                c.getString(c.getColumnIndex(HistoryColumns.COLUMN_FILE_PATH)),
                c.getString(c.getColumnIndex(HistoryColumns.COLUMN_JSON_TEXT)),
                c.getString(c.getColumnIndex(HistoryColumns.COLUMN_RAW_VALUE)),
                c.getString(c.getColumnIndex(HistoryColumns.COLUMN_DISPLAY_VALUE)),
                c.getInt(c.getColumnIndex(HistoryColumns.COLUMN_FORMAT)),
                c.getInt(c.getColumnIndex(HistoryColumns.COLUMN_VALUE_TYPE)));
    }

    @Test
    public void savedResultsComeBackNewestFirstWithTheirDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The trailing 1 is the source, which ends up in the history type column and is checked on
        // the Wi-Fi row below.
        new ScanResult(new Barcode(null, null, "WIFI:S:Home;T:WPA;P:secret;;", "Home", Barcode.FORMAT_QR_CODE,
                Barcode.TYPE_WIFI, new Barcode.WiFi(2, "secret", "Home")), 1).saveToDatabase(context);
        // Without this pause both rows could get the same timestamp, and the descending sort below
        // could then return them in either order.
        Thread.sleep(1100); // the timestamp column holds whole seconds
        Barcode.ContactInfo card = new Barcode.ContactInfo(new Barcode.PersonName("Ann Lee", null, null, "Ann", null, "Lee", null), "Acme", null,
                Arrays.asList(new Barcode.Phone(4, "+15550100")), Arrays.asList(new Barcode.Email(1, "ann@acme.test", null, null)),
                null, Arrays.asList(new Barcode.Address(new String[]{"1 Main St", "Town"}, 2)));
        // The returned Uri ends in the new row id, which ContentUris.parseId recovers so it can be
        // compared with the rebuilt result's recordId.
        Uri contactRow = new ScanResult(new Barcode(null, null, "MECARD:N:Lee,Ann;;", "Ann Lee", Barcode.FORMAT_QR_CODE,
                Barcode.TYPE_CONTACT_INFO, card), 2).saveToDatabase(context);

        // Sorting newest first puts the contact, saved second, at the first row and the Wi-Fi
        // network at the second.
        try (Cursor c = context.getContentResolver().query(HistoryColumns.CONTENT_URI, null, null, null,
                HistoryColumns.COLUMN_TIMESTAMP + " DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            ScanResult contact = fromRow(c);
            assertEquals(ContentUris.parseId(contactRow), contact.recordId);
            // The name, organisation, phone, email and address lines can come back only through
            // the stored JSON payload, so these asserts show that the nested lists survive
            // serialisation.
            assertEquals("Ann Lee", contact.contact.name.formattedName);
            assertEquals("Acme", contact.contact.organization);
            assertEquals(4, contact.contact.phones.get(0).type);
            assertEquals("+15550100", contact.contact.phones.get(0).number);
            assertEquals("ann@acme.test", contact.contact.emails.get(0).address);
            assertEquals(Arrays.asList("1 Main St", "Town"), Arrays.asList(contact.contact.addresses.get(0).lines));

            c.moveToNext();
            ScanResult wifi = fromRow(c);
            // Source 1 is read back from the history type column, and 256 is
            // Barcode.FORMAT_QR_CODE, the format given when saving.
            assertEquals(1, wifi.source);
            assertEquals(256, wifi.barcodeFormat);
            assertEquals("Home", wifi.wifi.ssid);
            assertEquals("secret", wifi.wifi.password);
            assertEquals(2, wifi.wifi.encryption);
        }
    }

    @Test
    public void shareLinkRebuildsTheResultAndRefusesAMissingField() {
        String base = "https://share.example/barcode/view?";
        // b=256 is the QR format and c=10 is ML Kit's geo type. d is URL-encoded JSON whose keys a
        // and b become latitude and longitude, and f is the raw content.
        Uri link = Uri.parse(base + "a=1&b=256&c=10&d=" + Uri.encode("{\"a\":48.85,\"b\":2.35}") + "&f=geo:48.85,2.35");
        ScanResult r = new ScanResult(link);
        // The test expects source 4 from a link even though the link carries a=1.
        assertEquals(4, r.source);
        assertEquals("geo:48.85,2.35", r.content);
        assertEquals(48.85, r.geo.latitude, 0);
        assertEquals(2.35, r.geo.longitude, 0);
        assertTrue(ScanResult.isWithinLimit(link));

        // A link without f, or with a=0, must make the constructor throw NullPointerException, and
        // a=2 must fail isWithinLimit where a=1 passed.
        assertThrows(NullPointerException.class, () -> new ScanResult(Uri.parse(base + "a=1&b=256&c=7")));
        assertThrows(NullPointerException.class, () -> new ScanResult(Uri.parse(base + "a=0&b=256&c=7&f=x")));
        assertFalse(ScanResult.isWithinLimit(Uri.parse(base + "a=2&b=256&c=7&f=x")));
    }

    @Test
    public void storedPayloadLeavesAbsentPartsNull() {
        // Value type 9 is ML Kit's Wi-Fi type, and JSON that cannot be parsed must leave wifi null
        // rather than throw.
        ScanResult corrupt = new ScanResult(1, 1, 1, "", "{not json", "x", null, 256, 9);
        assertNull(corrupt.wifi);

        // Value type 11 is a calendar event. JSON key a fills the summary, and because there are
        // no start or end keys, start and end stay null.
        ScanResult event = new ScanResult(2, 1, 1, "", "{\"a\":\"Meet\"}", "x", null, 256, 11);
        assertEquals("Meet", event.calendar.summary);
        assertNull(event.calendar.start);
        assertNull(event.calendar.end);

        // Value type 1 is contact info. Key b fills organization, and with no name key the name
        // stays null rather than becoming an empty PersonName.
        ScanResult card = new ScanResult(3, 1, 1, "", "{\"b\":\"Acme\"}", "x", null, 256, 1);
        assertEquals("Acme", card.contact.organization);
        assertNull(card.contact.name);
    }

    @Test
    public void dateTimeWithoutSecondsHasNoStraySeconds() {
        Calendar cal = Calendar.getInstance();
        // A seconds argument of -1 means the seconds are unset, and the test expects both seconds
        // and milliseconds to be zero, so nothing from the current clock carries into the Date.
        cal.setTime(new ScanResult.DateTimeInfo(2024, 3, 5, 14, 30, -1, false, "").toDate());
        assertEquals(14, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, cal.get(Calendar.MINUTE));
        assertEquals(0, cal.get(Calendar.SECOND));
        assertEquals(0, cal.get(Calendar.MILLISECOND));

        // Month 3 comes out as Calendar.MARCH, so the month argument is one-based, and with hour
        // and minute also -1 the result is midnight of 5 March.
        cal.setTime(new ScanResult.DateTimeInfo(2024, 3, 5, -1, -1, -1, false, "").toDate());
        assertEquals(5, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
        assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, cal.get(Calendar.MINUTE));
    }

    @Test
    public void detailRowsShowTheFieldsAndCopyPutsTheValueOnTheClipboard() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(rows);
        // With value type 9 the wifi part is built from JSON keys a (the SSID), b (the password)
        // and c (encryption code 2).
        ScanResult r = new ScanResult(1, 1, 1, "", "{\"a\":\"Home\",\"b\":\"secret\",\"c\":2}", "WIFI:", null, 256, 9);
        r.wifi.addToLayout(rows, r, activity);

        // The three rows are the SSID, the encryption and the password, in the order
        // getDisplayText prints its label and value pairs, and encryption code 2 is shown as
        // WPA/WPA2.
        assertEquals(3, rows.getChildCount());
        assertEquals("WPA/WPA2", ((TextView) rows.getChildAt(1).findViewById(R.id.tV_bDRTemplateDetail)).getText().toString());
        assertEquals("Wi-Fi network (SSID)\nHome\nWi-Fi encryption\nWPA/WPA2\nWi-Fi password\nsecret\n", ScanResult.getDisplayText(r));

        // addCopyAction gives the copy entry menu item id 1, which the test looks up and clicks
        // directly without showing the popup.
        ScanResult.ActionMenu menu = new ScanResult.ActionMenu(rows, activity).addCopyAction("secret", activity, rows);
        assertTrue(menu.onMenuItemClick(menu.menu.getMenu().findItem(1)));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
