/*
 * Stand-in for ML Kit's Barcode (not served): a plain value holder that the scanner stand-in fills
 * and ScanResult reads. barcode.Barcode and barcode.DetectedBarcode are this class. The one-letter
 * getters keep the names the app calls; each nested type is built with one constructor that takes
 * all its values. Getters give null for an absent part.
 */
package h4;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class a_2 {
    // Format bits
    public static final int FORMAT_CODE_128 = 1, FORMAT_CODE_39 = 2, FORMAT_CODE_93 = 4, FORMAT_CODABAR = 8,
            FORMAT_DATA_MATRIX = 16, FORMAT_EAN_13 = 32, FORMAT_EAN_8 = 64, FORMAT_ITF = 128, FORMAT_QR_CODE = 256,
            FORMAT_UPC_A = 512, FORMAT_UPC_E = 1024, FORMAT_PDF417 = 2048, FORMAT_AZTEC = 4096;
    // Value types
    public static final int TYPE_CONTACT_INFO = 1, TYPE_EMAIL = 2, TYPE_ISBN = 3, TYPE_PHONE = 4,
            TYPE_PRODUCT = 5, TYPE_SMS = 6, TYPE_TEXT = 7, TYPE_URL = 8, TYPE_WIFI = 9, TYPE_GEO = 10,
            TYPE_CALENDAR_EVENT = 11, TYPE_DRIVER_LICENSE = 12;

    private final Rect boundingBox;
    private final Point[] cornerPoints;
    private final String rawValue;
    private final String displayValue;
    private final int format;
    private final int valueType;
    private final Object details;

    /**
     * details is the typed part that goes with valueType (c_2, d_2, e, f_2, g_2, i_2, j_2, k_2 or
     * l_2), or null.
     */
    public a_2(Rect boundingBox, Point[] cornerPoints, String rawValue, String displayValue, int format, int valueType, Object details) {
        this.boundingBox = boundingBox;
        this.cornerPoints = cornerPoints;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.format = format;
        this.valueType = valueType;
        this.details = details;
    }

    private <T> T details(Class<T> type) {
        return type.isInstance(details) ? type.cast(details) : null;
    }

    public Rect a() { return boundingBox; }
    public c_2 b() { return details(c_2.class); }
    public d_2 c() { return details(d_2.class); }
    public Point[] d() { return cornerPoints; }
    public String e() { return displayValue; }
    public e f() { return details(e.class); }
    public f_2 g() { return details(f_2.class); }
    public int h() { return format; }
    public g_2 i() { return details(g_2.class); }
    public i_2 j() { return details(i_2.class); }
    public String k() { return rawValue; }
    public j_2 l() { return details(j_2.class); }
    public k_2 m() { return details(k_2.class); }
    public int n() { return valueType; }
    public l_2 o() { return details(l_2.class); }

    /** Address: type 0 unknown, 1 work, 2 home. */
    public static class a_3 {
        private final String[] lines;
        private final int type;
        public a_3(String[] lines, int type) { this.lines = lines; this.type = type; }
        public String[] a() { return lines; }
        public int b() { return type; }
    }

    /** Date-time: month 1-12; hours, minutes and seconds are -1 when absent. */
    public static class b_2 {
        private final int year, month, day, hours, minutes, seconds;
        private final boolean isUtc;
        private final String rawValue;
        public b_2(int year, int month, int day, int hours, int minutes, int seconds, boolean isUtc, String rawValue) {
            this.year = year; this.month = month; this.day = day;
            this.hours = hours; this.minutes = minutes; this.seconds = seconds;
            this.isUtc = isUtc; this.rawValue = rawValue;
        }
        public int a() { return day; }
        public int b() { return hours; }
        public int c() { return minutes; }
        public int d() { return month; }
        public String e() { return rawValue; }
        public int f() { return seconds; }
        public int g() { return year; }
        public boolean h() { return isUtc; }
    }

    /** Calendar event. */
    public static class c_2 {
        private final String summary, description, location, organizer, status;
        private final b_2 start, end;
        public c_2(String summary, String description, String location, String organizer, String status, b_2 start, b_2 end) {
            this.summary = summary; this.description = description; this.location = location;
            this.organizer = organizer; this.status = status; this.start = start; this.end = end;
        }
        public String a() { return description; }
        public b_2 b() { return end; }
        public String c() { return location; }
        public String d() { return organizer; }
        public b_2 e() { return start; }
        public String f() { return status; }
        public String g() { return summary; }
    }

    /** Contact info. */
    public static class d_2 {
        private final h_2 name;
        private final String organization, title;
        private final List<i_2> phones;
        private final List<f_2> emails;
        private final List<String> urls;
        private final List<a_3> addresses;
        public d_2(h_2 name, String organization, String title, List<i_2> phones, List<f_2> emails, List<String> urls, List<a_3> addresses) {
            this.name = name; this.organization = organization; this.title = title;
            this.phones = phones; this.emails = emails; this.urls = urls; this.addresses = addresses;
        }
        public List<a_3> a() { return addresses; }
        public List<f_2> b() { return emails; }
        public h_2 c() { return name; }
        public String d() { return organization; }
        public List<i_2> e() { return phones; }
        public String f() { return title; }
        public List<String> g() { return urls; }
    }

    /** Driver licence / ID document. */
    public static class e {
        private final String city, state, street, zip, birthDate, documentType, expiryDate, firstName,
                gender, issueDate, issuingCountry, lastName, licenseNumber, middleName;
        public e(String documentType, String firstName, String middleName, String lastName, String gender,
                 String street, String city, String state, String zip, String licenseNumber,
                 String issueDate, String expiryDate, String birthDate, String issuingCountry) {
            this.documentType = documentType; this.firstName = firstName; this.middleName = middleName;
            this.lastName = lastName; this.gender = gender; this.street = street; this.city = city;
            this.state = state; this.zip = zip; this.licenseNumber = licenseNumber; this.issueDate = issueDate;
            this.expiryDate = expiryDate; this.birthDate = birthDate; this.issuingCountry = issuingCountry;
        }
        public String a() { return city; }
        public String b() { return state; }
        public String c() { return street; }
        public String d() { return zip; }
        public String e() { return birthDate; }
        public String f() { return documentType; }
        public String g() { return expiryDate; }
        public String h() { return firstName; }
        public String i() { return gender; }
        public String j() { return issueDate; }
        public String k() { return issuingCountry; }
        public String l() { return lastName; }
        public String m() { return licenseNumber; }
        public String n() { return middleName; }
    }

    /** Email: type 0 unknown, 1 work, 2 home. */
    public static class f_2 {
        private final int type;
        private final String address, subject, body;
        public f_2(int type, String address, String subject, String body) {
            this.type = type; this.address = address; this.subject = subject; this.body = body;
        }
        public String a() { return address; }
        public String b() { return body; }
        public String c() { return subject; }
        public int d() { return type; }
    }

    /** Geo point. */
    public static class g_2 {
        private final double lat, lng;
        public g_2(double lat, double lng) { this.lat = lat; this.lng = lng; }
        public double a() { return lat; }
        public double b() { return lng; }
    }

    /** Person name. */
    public static class h_2 {
        private final String formattedName, pronunciation, prefix, first, middle, last, suffix;
        public h_2(String formattedName, String pronunciation, String prefix, String first, String middle, String last, String suffix) {
            this.formattedName = formattedName; this.pronunciation = pronunciation; this.prefix = prefix;
            this.first = first; this.middle = middle; this.last = last; this.suffix = suffix;
        }
        public String a() { return first; }
        public String b() { return formattedName; }
        public String c() { return last; }
        public String d() { return middle; }
        public String e() { return prefix; }
        public String f() { return pronunciation; }
        public String g() { return suffix; }
    }

    /** Phone: type 0 unknown, 1 work, 2 home, 3 fax, 4 mobile. */
    public static class i_2 {
        private final int type;
        private final String number;
        public i_2(int type, String number) { this.type = type; this.number = number; }
        public String a() { return number; }
        public int b() { return type; }
    }

    /** SMS. */
    public static class j_2 {
        private final String message, phoneNumber;
        public j_2(String message, String phoneNumber) { this.message = message; this.phoneNumber = phoneNumber; }
        public String a() { return message; }
        public String b() { return phoneNumber; }
    }

    /** URL bookmark. */
    public static class k_2 {
        private final String title, url;
        public k_2(String title, String url) { this.title = title; this.url = url; }
        public String a() { return title; }
        public String b() { return url; }
    }

    /** Wi-Fi: encryption 1 open, 2 WPA, 3 WEP. */
    public static class l_2 {
        private final int encryption;
        private final String password, ssid;
        public l_2(int encryption, String password, String ssid) {
            this.encryption = encryption; this.password = password; this.ssid = ssid;
        }
        public int a() { return encryption; }
        public String b() { return password; }
        public String c() { return ssid; }
    }
}
