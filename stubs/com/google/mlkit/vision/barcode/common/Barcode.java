/*
 * Stand-in for ML Kit's Barcode (not served): a plain value holder that the scanner stand-in fills
 * and ScanResult reads. The getters keep ML Kit's names; each nested type is built with one
 * constructor that takes all its values. Getters give null for an absent part.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * The format and value-type numbers match ML Kit's, but this stub has no FORMAT_UNKNOWN (-1),
 * FORMAT_ALL_FORMATS (0) or TYPE_UNKNOWN (0), and it builds a Barcode from a public constructor
 * that takes every value, whereas ML Kit gives apps no such constructor and fills barcodes only
 * through its scanner.
 */
public class Barcode {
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
     * details is the typed part that goes with valueType (CalendarEvent, ContactInfo, DriverLicense,
     * Email, GeoPoint, Phone, Sms, UrlBookmark or WiFi), or null.
     */
    public Barcode(Rect boundingBox, Point[] cornerPoints, String rawValue, String displayValue, int format, int valueType, Object details) {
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

    /**
     * This stub has no getRawBytes(), which ML Kit's Barcode has.
     */
    public Rect getBoundingBox() { return boundingBox; }
    public CalendarEvent getCalendarEvent() { return details(CalendarEvent.class); }
    public ContactInfo getContactInfo() { return details(ContactInfo.class); }
    public Point[] getCornerPoints() { return cornerPoints; }
    public String getDisplayValue() { return displayValue; }
    public DriverLicense getDriverLicense() { return details(DriverLicense.class); }
    public Email getEmail() { return details(Email.class); }
    public int getFormat() { return format; }
    public GeoPoint getGeoPoint() { return details(GeoPoint.class); }
    public Phone getPhone() { return details(Phone.class); }
    public String getRawValue() { return rawValue; }
    public Sms getSms() { return details(Sms.class); }
    public UrlBookmark getUrl() { return details(UrlBookmark.class); }
    public int getValueType() { return valueType; }
    public WiFi getWifi() { return details(WiFi.class); }

    /** Address: type 0 unknown, 1 work, 2 home. */
    public static class Address {
        private final String[] lines;
        private final int type;
        public Address(String[] lines, int type) { this.lines = lines; this.type = type; }
        public String[] getAddressLines() { return lines; }
        public int getType() { return type; }
    }

    /** Date-time: month 1-12; hours, minutes and seconds are -1 when absent. */
    public static class CalendarDateTime {
        private final int year, month, day, hours, minutes, seconds;
        private final boolean isUtc;
        private final String rawValue;
        public CalendarDateTime(int year, int month, int day, int hours, int minutes, int seconds, boolean isUtc, String rawValue) {
            this.year = year; this.month = month; this.day = day;
            this.hours = hours; this.minutes = minutes; this.seconds = seconds;
            this.isUtc = isUtc; this.rawValue = rawValue;
        }
        public int getDay() { return day; }
        public int getHours() { return hours; }
        public int getMinutes() { return minutes; }
        public int getMonth() { return month; }
        public String getRawValue() { return rawValue; }
        public int getSeconds() { return seconds; }
        public int getYear() { return year; }
        public boolean isUtc() { return isUtc; }
    }

    /** Calendar event. */
    public static class CalendarEvent {
        private final String summary, description, location, organizer, status;
        private final CalendarDateTime start, end;
        public CalendarEvent(String summary, String description, String location, String organizer, String status, CalendarDateTime start, CalendarDateTime end) {
            this.summary = summary; this.description = description; this.location = location;
            this.organizer = organizer; this.status = status; this.start = start; this.end = end;
        }
        public String getDescription() { return description; }
        public CalendarDateTime getEnd() { return end; }
        public String getLocation() { return location; }
        public String getOrganizer() { return organizer; }
        public CalendarDateTime getStart() { return start; }
        public String getStatus() { return status; }
        public String getSummary() { return summary; }
    }

    /** Contact info. */
    public static class ContactInfo {
        private final PersonName name;
        private final String organization, title;
        private final List<Phone> phones;
        private final List<Email> emails;
        private final List<String> urls;
        private final List<Address> addresses;
        public ContactInfo(PersonName name, String organization, String title, List<Phone> phones, List<Email> emails, List<String> urls, List<Address> addresses) {
            this.name = name; this.organization = organization; this.title = title;
            this.phones = phones; this.emails = emails; this.urls = urls; this.addresses = addresses;
        }
        public List<Address> getAddresses() { return addresses; }
        public List<Email> getEmails() { return emails; }
        public PersonName getName() { return name; }
        public String getOrganization() { return organization; }
        public List<Phone> getPhones() { return phones; }
        public String getTitle() { return title; }
        public List<String> getUrls() { return urls; }
    }

    /** Driver licence / ID document. */
    public static class DriverLicense {
        private final String city, state, street, zip, birthDate, documentType, expiryDate, firstName,
                gender, issueDate, issuingCountry, lastName, licenseNumber, middleName;
        public DriverLicense(String documentType, String firstName, String middleName, String lastName, String gender,
                 String street, String city, String state, String zip, String licenseNumber,
                 String issueDate, String expiryDate, String birthDate, String issuingCountry) {
            this.documentType = documentType; this.firstName = firstName; this.middleName = middleName;
            this.lastName = lastName; this.gender = gender; this.street = street; this.city = city;
            this.state = state; this.zip = zip; this.licenseNumber = licenseNumber; this.issueDate = issueDate;
            this.expiryDate = expiryDate; this.birthDate = birthDate; this.issuingCountry = issuingCountry;
        }
        public String getAddressCity() { return city; }
        public String getAddressState() { return state; }
        public String getAddressStreet() { return street; }
        public String getAddressZip() { return zip; }
        public String getBirthDate() { return birthDate; }
        public String getDocumentType() { return documentType; }
        public String getExpiryDate() { return expiryDate; }
        public String getFirstName() { return firstName; }
        public String getGender() { return gender; }
        public String getIssueDate() { return issueDate; }
        public String getIssuingCountry() { return issuingCountry; }
        public String getLastName() { return lastName; }
        public String getLicenseNumber() { return licenseNumber; }
        public String getMiddleName() { return middleName; }
    }

    /** Email: type 0 unknown, 1 work, 2 home. */
    public static class Email {
        private final int type;
        private final String address, subject, body;
        public Email(int type, String address, String subject, String body) {
            this.type = type; this.address = address; this.subject = subject; this.body = body;
        }
        public String getAddress() { return address; }
        public String getBody() { return body; }
        public String getSubject() { return subject; }
        public int getType() { return type; }
    }

    /** Geo point. */
    public static class GeoPoint {
        private final double lat, lng;
        public GeoPoint(double lat, double lng) { this.lat = lat; this.lng = lng; }
        public double getLat() { return lat; }
        public double getLng() { return lng; }
    }

    /** Person name. */
    public static class PersonName {
        private final String formattedName, pronunciation, prefix, first, middle, last, suffix;
        public PersonName(String formattedName, String pronunciation, String prefix, String first, String middle, String last, String suffix) {
            this.formattedName = formattedName; this.pronunciation = pronunciation; this.prefix = prefix;
            this.first = first; this.middle = middle; this.last = last; this.suffix = suffix;
        }
        public String getFirst() { return first; }
        public String getFormattedName() { return formattedName; }
        public String getLast() { return last; }
        public String getMiddle() { return middle; }
        public String getPrefix() { return prefix; }
        public String getPronunciation() { return pronunciation; }
        public String getSuffix() { return suffix; }
    }

    /** Phone: type 0 unknown, 1 work, 2 home, 3 fax, 4 mobile. */
    public static class Phone {
        private final int type;
        private final String number;
        public Phone(int type, String number) { this.type = type; this.number = number; }
        public String getNumber() { return number; }
        public int getType() { return type; }
    }

    /** SMS. */
    public static class Sms {
        private final String message, phoneNumber;
        public Sms(String message, String phoneNumber) { this.message = message; this.phoneNumber = phoneNumber; }
        public String getMessage() { return message; }
        public String getPhoneNumber() { return phoneNumber; }
    }

    /** URL bookmark. */
    public static class UrlBookmark {
        private final String title, url;
        public UrlBookmark(String title, String url) { this.title = title; this.url = url; }
        public String getTitle() { return title; }
        public String getUrl() { return url; }
    }

    /** Wi-Fi: encryption 1 open, 2 WPA, 3 WEP. */
    public static class WiFi {
        private final int encryption;
        private final String password, ssid;
        public WiFi(int encryption, String password, String ssid) {
            this.encryption = encryption; this.password = password; this.ssid = ssid;
        }
        public int getEncryptionType() { return encryption; }
        public String getPassword() { return password; }
        public String getSsid() { return ssid; }
    }
}
