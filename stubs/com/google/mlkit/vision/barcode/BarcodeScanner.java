/*
 * Stand-in for ML Kit's BarcodeScanner, the client that BarcodeScanning.getClient() gives (ML Kit
 * is not served). It hands the decoding to ZXing core: the luminance of the image is turned
 * upright by the image's rotation, every code in it is read, and ZXing's result parsers give the
 * typed content; AAMVA driver-licence and ID card data in a PDF417, which ZXing does not parse, is
 * read here. Work runs on one background thread; listeners added without an executor run on the
 * main thread. Nothing found is a success with an empty list.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/**
 * ML Kit's BarcodeScanner is an interface with close(); this stub is a plain class with no
 * close().
 */
public class BarcodeScanner {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BarcodeScanner");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern DTSTART = Pattern.compile("DTSTART[^:\\r\\n]*:([^\\r\\n]+)");
    private static final Pattern DTEND = Pattern.compile("DTEND[^:\\r\\n]*:([^\\r\\n]+)");
    /**
     * AAMVA header up to its number of subfiles: compliance indicator, file type, issuer id, AAMVA
     * version, and from version 02 on a jurisdiction version.
     */
    private static final Pattern AAMVA = Pattern.compile("@\n\u001e\r(?:ANSI |AAMVA)\\d{6}(?:01|\\d{4})(\\d{2})");

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner() {
        // Every listed format is always searched, whereas an ML Kit client can be limited to the
        // formats chosen in its options.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(final InputImage image) {
        return Tasks.call(worker, new Callable<List<Barcode>>() {
            @Override
            public List<Barcode> call() {
                return decode(image);
            }
        });
    }

    private List<Barcode> decode(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        if (image.getBitmap() != null) {
            int[] pixels = new int[width * height];
            image.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Transparent pixels count as white, the usual background of a code
                int alpha = c >>> 24;
                int r = ((c >> 16) & 0xff) * alpha / 255 + 255 - alpha;
                int g = ((c >> 8) & 0xff) * alpha / 255 + 255 - alpha;
                int b = (c & 0xff) * alpha / 255 + 255 - alpha;
                luminance[i] = (byte) ((r * 77 + g * 150 + b * 29) >> 8);
            }
        } else if (image.getFormat() == ImageFormat.NV21) {
            // NV21 starts with the full-size luminance plane
            System.arraycopy(image.getByteArray(), 0, luminance, 0, luminance.length);
        } else {
            // Only bitmaps and NV21 bytes are read. Other formats that ML Kit accepts, such as
            // YV12 or YUV_420_888, make the returned task fail with this exception.
            throw new IllegalArgumentException("Unsupported image format " + image.getFormat());
        }

        // Clockwise rotation into the upright image, so that bounds and points are in its coordinates
        int rotation = image.getRotationDegrees();
        if (rotation != 0) {
            byte[] upright = new byte[luminance.length];
            int newWidth = rotation == 180 ? width : height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int nx, ny;
                    if (rotation == 90) {
                        nx = height - 1 - y;
                        ny = x;
                    } else if (rotation == 180) {
                        nx = width - 1 - x;
                        ny = height - 1 - y;
                    } else {
                        nx = y;
                        ny = width - 1 - x;
                    }
                    upright[ny * newWidth + nx] = luminance[y * width + x];
                }
            }
            luminance = upright;
            if (rotation != 180) {
                height = width;
                width = newWidth;
            }
        }

        Result[] results = read(luminance, width, height);
        int margin = 0;
        if (results.length == 0) {
            // A code drawn edge to edge has no quiet zone, which ZXing's detectors need: retry on a white border
            margin = Math.max(16, Math.min(width, height) / 10);
            int paddedWidth = width + 2 * margin;
            byte[] padded = new byte[paddedWidth * (height + 2 * margin)];
            Arrays.fill(padded, (byte) 0xff);
            for (int y = 0; y < height; y++) {
                System.arraycopy(luminance, y * width, padded, (y + margin) * paddedWidth + margin, width);
            }
            results = read(padded, paddedWidth, height + 2 * margin);
        }
        List<Barcode> barcodes = new ArrayList<>(results.length);
        for (Result result : results) {
            barcodes.add(toBarcode(result, margin));
        }
        return barcodes;
    }

    private Result[] read(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }

    private static Barcode toBarcode(Result result, int margin) {
        ResultPoint[] resultPoints = result.getResultPoints();
        Point[] points = new Point[resultPoints == null ? 0 : resultPoints.length];
        Rect bounds = null;
        for (int i = 0; i < points.length; i++) {
            // These are ZXing's result points, for example the finder pattern centres of a QR code
            // or the two ends of a 1D code, not the four corners ML Kit gives. The bounds built
            // around them can therefore be smaller than the code, and they stay null when there
            // are no points.
            points[i] = new Point(Math.round(resultPoints[i].getX()) - margin, Math.round(resultPoints[i].getY()) - margin);
            if (bounds == null) {
                bounds = new Rect(points[i].x, points[i].y, points[i].x, points[i].y);
            } else {
                bounds.union(points[i].x, points[i].y);
            }
        }

        ParsedResult parsed = ResultParser.parseResult(result);
        String raw = result.getText();
        // ZXing's display text joins every field (a Wi-Fi code gives SSID, type, password and the
        // hidden flag); where the typed details show those fields, the display value is the main one.
        String display = parsed.getDisplayResult();
        int type = Barcode.TYPE_TEXT;
        Object details = null;
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                AddressBookParsedResult card = (AddressBookParsedResult) parsed;
                type = Barcode.TYPE_CONTACT_INFO;
                details = contact(card);
                display = plain(first(card.getNames()), plain(card.getOrg(), display));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
                type = Barcode.TYPE_EMAIL;
                details = new Barcode.Email(0, first(email.getTos()), email.getSubject(), email.getBody());
                display = plain(first(email.getTos()), display);
                break;
            case PRODUCT:
                type = Barcode.TYPE_PRODUCT;
                break;
            case URI:
                URIParsedResult uri = (URIParsedResult) parsed;
                type = Barcode.TYPE_URL;
                details = new Barcode.UrlBookmark(uri.getTitle(), uri.getURI());
                break;
            case GEO:
                GeoParsedResult geo = (GeoParsedResult) parsed;
                type = Barcode.TYPE_GEO;
                details = new Barcode.GeoPoint(geo.getLatitude(), geo.getLongitude());
                break;
            case TEL:
                type = Barcode.TYPE_PHONE;
                details = new Barcode.Phone(0, ((TelParsedResult) parsed).getNumber());
                break;
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) parsed;
                type = Barcode.TYPE_SMS;
                details = new Barcode.Sms(sms.getBody(), first(sms.getNumbers()));
                break;
            case CALENDAR:
                CalendarParsedResult event = (CalendarParsedResult) parsed;
                type = Barcode.TYPE_CALENDAR_EVENT;
                details = new Barcode.CalendarEvent(event.getSummary(), event.getDescription(), event.getLocation(),
                        event.getOrganizer(), null,
                        dateTime(event.getStartTimestamp(), event.isStartAllDay(), DTSTART, raw),
                        dateTime(event.getEndTimestamp(), event.isEndAllDay(), DTEND, raw));
                display = plain(event.getSummary(), display);
                break;
            case WIFI:
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                String encryption = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
                int encryptionType = encryption.startsWith("WEP") ? 3
                        : (encryption.isEmpty() || encryption.equals("NOPASS")) ? 1 : 2;
                type = Barcode.TYPE_WIFI;
                details = new Barcode.WiFi(encryptionType, wifi.getPassword(), wifi.getSsid());
                display = plain(wifi.getSsid(), display);
                break;
            case ISBN:
                type = Barcode.TYPE_ISBN;
                break;
            default:
                if (result.getBarcodeFormat() == BarcodeFormat.PDF_417 && (details = licence(raw)) != null) {
                    type = Barcode.TYPE_DRIVER_LICENSE;
                }
                break;
        }
        return new Barcode(bounds, points, raw, display, format(result.getBarcodeFormat()), type, details);
    }

    /** The fields of AAMVA driver-licence or ID card data, or null when the text is not such data. */
    private static Barcode.DriverLicense licence(String text) {
        Matcher header = AAMVA.matcher(text);
        if (!header.lookingAt()) {
            return null;
        }
        // The header lists each subfile's type, offset and length (2, 4 and 4 characters); the subfiles follow it
        int end = Math.min(text.length(), header.end() + 10 * Integer.parseInt(header.group(1)));
        String documentType = null;
        int start = -1;
        for (int i = header.end(); i + 2 <= end && start < 0; i += 10) {
            documentType = text.substring(i, i + 2);
            if (documentType.equals("DL") || documentType.equals("ID")) {
                start = text.indexOf(documentType, end);
            }
        }
        if (start < 0) {
            return null;
        }
        // Each element on its own line: a three-letter id, then its value; the first follows the subfile type
        Map<String, String> fields = new HashMap<>();
        for (String line : text.substring(start + 2).split("[\\r\\n]+")) {
            if (line.length() >= 3) {
                fields.putIfAbsent(line.substring(0, 3), line.substring(3).trim());
            }
        }
        String firstName = fields.containsKey("DAC") ? fields.get("DAC") : fields.get("DCT");
        return new Barcode.DriverLicense(documentType, firstName, fields.get("DAD"), fields.get("DCS"), fields.get("DBC"),
                fields.get("DAG"), fields.get("DAI"), fields.get("DAJ"), fields.get("DAK"), fields.get("DAQ"),
                fields.get("DBD"), fields.get("DBA"), fields.get("DBB"), fields.get("DCG"));
    }

    private static String plain(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static int format(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            default: return 0;
        }
    }

    private static Barcode.ContactInfo contact(AddressBookParsedResult card) {
        Barcode.PersonName name = card.getNames() == null ? null
                : new Barcode.PersonName(first(card.getNames()), card.getPronunciation(), null, null, null, null, null);
        List<Barcode.Phone> phones = new ArrayList<>();
        String[] numbers = card.getPhoneNumbers();
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            phones.add(new Barcode.Phone(phoneType(typeAt(card.getPhoneTypes(), i)), numbers[i]));
        }
        List<Barcode.Email> emails = new ArrayList<>();
        String[] addresses = card.getEmails();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            emails.add(new Barcode.Email(placeType(typeAt(card.getEmailTypes(), i)), addresses[i], null, null));
        }
        List<String> urls = card.getURLs() == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(card.getURLs()));
        List<Barcode.Address> places = new ArrayList<>();
        String[] postal = card.getAddresses();
        for (int i = 0; postal != null && i < postal.length; i++) {
            places.add(new Barcode.Address(postal[i].split("\n"), placeType(typeAt(card.getAddressTypes(), i))));
        }
        return new Barcode.ContactInfo(name, card.getOrg(), card.getTitle(), phones, emails, urls, places);
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    private static String typeAt(String[] types, int i) {
        return types == null || i >= types.length || types[i] == null ? "" : types[i].toUpperCase();
    }

    /** 0 unknown, 1 work, 2 home, 3 fax, 4 mobile */
    private static int phoneType(String type) {
        if (type.contains("FAX")) return 3;
        if (type.contains("CELL") || type.contains("MOBILE")) return 4;
        return placeType(type);
    }

    /** 0 unknown, 1 work, 2 home */
    private static int placeType(String type) {
        if (type.contains("WORK")) return 1;
        if (type.contains("HOME")) return 2;
        return 0;
    }

    /** A date-time in local fields; times of all-day values are -1. Null when the value is absent. */
    private static Barcode.CalendarDateTime dateTime(long millis, boolean allDay, Pattern field, String raw) {
        if (millis < 0) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        Matcher m = field.matcher(raw);
        String rawValue = m.find() ? m.group(1).trim() : null;
        return new Barcode.CalendarDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                allDay ? -1 : cal.get(Calendar.HOUR_OF_DAY), allDay ? -1 : cal.get(Calendar.MINUTE),
                allDay ? -1 : cal.get(Calendar.SECOND), false, rawValue);
    }
}
