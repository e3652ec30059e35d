/*
 * Serves three jobs for scan results: launching apps for their data, checking text before a code
 * is created, and labelling and laying out results for the history list and the result card. Every
 * app launch goes through start, whether from a helper called directly or from a click listener
 * built here. validateInput runs getCharRule's character test, then the fixed digit counts and
 * check digit via BarcodeTask.computeCheckDigit, then a trial encode with ZXing's
 * MultiFormatWriter through toZxingFormat. addActionChips and addDetailSection fill a LinearLayout
 * from the result's contentType, using buildAction for the quick action and each typed detail's
 * own addToLayout. Formats are single bit values from 1 to 4096 and content types small integers,
 * read the same way by validation and by the naming methods.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dalneren.apps.pointnscan.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Actions offered on a result's detail rows: open, mail, call, message and save to contacts. A
 * failure to find an app is shown in a Snackbar on the given anchor view.
 */
public class ResultActions {

    /**
     * Only a missing app is caught; other launch failures reach the caller. Listeners pass the
     * tapped view as anchor, so the message appears beside it.
     */
    private static void start(Context context, Intent intent, View anchor) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(anchor, R.string.no_app, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The string is parsed as given, so any scheme reaches ACTION_VIEW; addActionChips sends geo:
     * strings through here as well.
     */
    public static void openUrl(String url, Context context, View anchor) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), anchor);
    }

    public static View.OnClickListener emailListener(ScanResult.EmailInfo email, Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A bare mailto: with ACTION_SENDTO offers only mail apps; the recipient goes in
                // EXTRA_EMAIL, which takes an array.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{email.address});
                // Absent subject and body are left out, so the mail app opens those fields empty.
                if (email.subject != null)
                    intent.putExtra(Intent.EXTRA_SUBJECT, email.subject);
                if (email.body != null)
                    intent.putExtra(Intent.EXTRA_TEXT, email.body);
                start(context, intent, view);
            }
        };
    }

    public static View.OnClickListener dialListener(String number, Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the dialer; no call starts until the user confirms,
                // and no call permission is needed.
                start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), view);
            }
        };
    }

    public static View.OnClickListener smsListener(String number, String body, Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                // sms_body is the extra messaging apps read for the prefilled text; a null body
                // leaves the message empty.
                if (body != null)
                    intent.putExtra("sms_body", body);
                start(context, intent, view);
            }
        };
    }

    private static Intent insertContact() {
        // Each save gets a fresh intent; this action and type open a contacts app's new contact
        // screen with the extras prefilled for the user to confirm.
        return new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE);
    }

    public static void saveEmailContact(ScanResult.EmailInfo email, Context context, View anchor) {
        int type;
        // Example: type 2 is saved as a home address; 0 or any unlisted value falls to other.
        switch (email.type) {
            case 1: type = ContactsContract.CommonDataKinds.Email.TYPE_WORK; break;
            case 2: type = ContactsContract.CommonDataKinds.Email.TYPE_HOME; break;
            default: type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        start(context, insertContact()
                .putExtra(ContactsContract.Intents.Insert.EMAIL, email.address)
                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, type), anchor);
    }

    public static void savePhoneContact(ScanResult.PhoneInfo phone, Context context, View anchor) {
        int type;
        // Example: type 3 is saved as a work fax; any unlisted value becomes other.
        switch (phone.type) {
            case 1: type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK; break;
            case 2: type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME; break;
            case 3: type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK; break;
            case 4: type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
            default: type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        start(context, insertContact()
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone.number)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type), anchor);
    }

    public static void saveContact(String name, String phone, String email, Context context, View anchor) {
        // Each null value is skipped, so a contact with only a name opens with just the name
        // filled.
        Intent intent = insertContact();
        if (name != null)
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        if (phone != null)
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        if (email != null)
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        start(context, intent, anchor);
    }

    // ---- creating codes ----

    /** Outcome of validateInput: when valid, message is the content to encode, else the reason. */
    public static class ValidationResult {
        /**
         * valid decides how message is read: the content to encode on success, a localised reason
         * on failure.
         */
        public boolean valid;
        public String message;

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

    /** Characters a format takes: chars is a one-character regex when regex is set, else the set. */
    public static class CharRule {
        /**
         * Read by validateInput one character at a time, through regex or through indexOf on the
         * set.
         */
        public String chars;
        public boolean regex;

        public CharRule(String chars, boolean regex) {
            this.chars = chars;
            this.regex = regex;
        }
    }

    public static CharRule getCharRule(int format) {
        // Formats 16, 256, 2048 and 4096, and any unlisted value, take the default that lets every
        // character through.
        switch (format) {
            case 1: // Code 128: ASCII and the function characters
                return new CharRule("[\\x00-\\x7F\\u00F1-\\u00F4]", true);
            case 2: // Code 39 and Code 93 (full ASCII)
            case 4:
                return new CharRule("[\\x00-\\x7F]", true);
            case 8: // Codabar, with the start and stop characters A to D
                // Both letter cases are listed, so lowercase start and stop letters pass this
                // check.
                return new CharRule("0123456789-$:/.+ABCDabcd", false);
            case 32: // EAN, ITF and UPC
            case 64:
            case 128:
            case 512:
            case 1024:
                return new CharRule("0123456789", false);
            default: // 2D formats take any character
                return new CharRule("[\\s\\S]", true);
        }
    }

    /**
     * Checks content against a format: its characters, the digit counts and check digit of EAN
     * and UPC, then whether the ZXing writer that BarcodeTask uses accepts it (length, ITF
     * parity, Codabar guards, 2D capacity).
     */
    public static ValidationResult validateInput(String content, int format, int type, Context context) {
        // Null and empty content fail first, before any format is looked at.
        if (content == null || content.isEmpty()) {
            return new ValidationResult(false, context.getString(R.string.enter_required));
        }
        CharRule rule = getCharRule(format);
        // The first bad character is reported: "12A4" as EAN-13 fails on A. In regex mode
        // String.matches compiles the pattern again for each character.
        for (char c : content.toCharArray()) {
            if (rule.regex ? !String.valueOf(c).matches(rule.chars) : rule.chars.indexOf(c) < 0) {
                return new ValidationResult(false, context.getString(R.string.bad_char_input, c));
            }
        }
        // BarcodeTask draws Code 128 of 1 to 80 characters; the writer itself takes longer ones
        if (format == 1 && content.length() > 80) {
            // The message carries the actual length, e.g. 95 for a 95 character text.
            return new ValidationResult(false, context.getString(R.string.length_min1_max80, content.length()));
        }
        // digits without and with the check digit, for EAN-13, EAN-8, UPC-A and UPC-E
        int digits = format == 32 ? 12 : format == 64 || format == 1024 ? 7 : format == 512 ? 11 : 0;
        // digits stays 0 for every other format, so only EAN and UPC reach this block.
        if (digits > 0) {
            // Example: EAN-13 takes 12 or 13 digits; 11 digits fail with a message naming 12 and
            // 13.
            if (content.length() != digits && content.length() != digits + 1) {
                return new ValidationResult(false, context.getString(R.string.digits_length,
                        getFormatName(format, context), digits, digits + 1));
            }
            // Content without its check digit goes on unchecked; the writer below judges it.
            if (content.length() == digits + 1) {
                String data = content.substring(0, digits);
                // UPC-E data is first expanded to its UPC-A digits, and the check digit is
                // computed on those.
                int check = BarcodeTask.computeCheckDigit(format == 1024 ? UPCEReader.convertUPCEtoUPCA(data) : data);
                // Subtracting '0' turns the digit character into its value, safe here because the
                // character rule allows these formats only digits. If the computed digit is 7 and
                // the content ends in 4, the message names 7.
                if (content.charAt(digits) - '0' != check) {
                    return new ValidationResult(false, context.getString(R.string.bad_check_digit, check));
                }
            }
        }
        try {
            // The hints map is built each time but passed only for QR (256), fixing error
            // correction at level M.
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // Size 0 by 0 makes this a trial run: the encoded matrix is dropped and only a thrown
            // exception counts.
            new MultiFormatWriter().encode(content, toZxingFormat(format), 0, 0, format == 256 ? hints : null);
        } catch (WriterException | IllegalArgumentException e) {
            // The writer's message is shown after the format name; an exception without one falls
            // back to the generic error text.
            String reason = e.getMessage() != null ? e.getMessage() : context.getString(R.string.oops_error);
            return new ValidationResult(false, getFormatName(format, context) + ": " + reason);
        }
        // On success the message holds the content unchanged, ready to encode.
        return new ValidationResult(true, content);
    }

    private static BarcodeFormat toZxingFormat(int format) {
        // 256 and any unlisted value map to QR, matching the default of getCharRule.
        switch (format) {
            case 1: return BarcodeFormat.CODE_128;
            case 2: return BarcodeFormat.CODE_39;
            case 4: return BarcodeFormat.CODE_93;
            case 8: return BarcodeFormat.CODABAR;
            case 16: return BarcodeFormat.DATA_MATRIX;
            case 32: return BarcodeFormat.EAN_13;
            case 64: return BarcodeFormat.EAN_8;
            case 128: return BarcodeFormat.ITF;
            case 512: return BarcodeFormat.UPC_A;
            case 1024: return BarcodeFormat.UPC_E;
            case 2048: return BarcodeFormat.PDF_417;
            case 4096: return BarcodeFormat.AZTEC;
            default: return BarcodeFormat.QR_CODE;
        }
    }

    // ---- history list and export ----

    /** The type-specific quick action of a history row. */
    public static class ActionItem {
        public int iconResId;
        public int stringResId;
        public View.OnClickListener listener;

        ActionItem(int stringResId, View.OnClickListener listener) {
            // Every quick action shares one launch icon; only the text and listener differ.
            this.iconResId = R.drawable.ic_launch_black_24dp;
            this.stringResId = stringResId;
            this.listener = listener;
        }
    }

    /** Name of the content type, or null where the format name says more (text, ISBN, product). */
    public static String getTypeNameOf(ScanResult result, Context context) {
        // The CharSequence is turned into a String, and null is kept as null.
        CharSequence name = getTypeName(result.contentType, context);
        return name == null ? null : name.toString();
    }

    /** Localised name of the content types 1, 2, 4, 6, 8, 9, 10 and 11; null for the others. */
    public static CharSequence getTypeName(int type, Context context) {
        switch (type) {
            case 1: return context.getString(R.string.type_contact);
            case 2: return context.getString(R.string.type_email);
            case 4: return context.getString(R.string.type_phone);
            case 6: return context.getString(R.string.type_sms);
            case 8: return context.getString(R.string.type_url);
            case 9: return context.getString(R.string.type_wifi);
            case 10: return context.getString(R.string.type_geo);
            case 11: return context.getString(R.string.type_calendar);
            default: return null;
        }
    }

    /** Name of one format bit (1 Code128 ... 4096 Aztec); null for any other value. */
    public static String getFormatName(int format, Context context) {
        // Only a single format bit matches; a combined mask such as 3 returns null.
        int res;
        switch (format) {
            case 1: res = R.string.format_CODE_128; break;
            case 2: res = R.string.format_CODE_39; break;
            case 4: res = R.string.format_CODE_93; break;
            case 8: res = R.string.format_CODABAR; break;
            case 16: res = R.string.format_DATA_MATRIX; break;
            case 32: res = R.string.format_EAN_13; break;
            case 64: res = R.string.format_EAN_8; break;
            case 128: res = R.string.format_ITF; break;
            case 256: res = R.string.format_QR; break;
            case 512: res = R.string.format_UPC_A; break;
            case 1024: res = R.string.format_UPC_E; break;
            case 2048: res = R.string.format_PDF417; break;
            case 4096: res = R.string.format_AZTEC; break;
            default: return null;
        }
        return context.getString(res);
    }

    public static String getUnknownText(Context context) {
        return context.getString(R.string.unknown_type);
    }

    /** How a result was obtained: 1 camera, 2 picked image, 3 created, 4 opened link; else null. */
    public static String getScanSourceName(int source, Context context) {
        switch (source) {
            case 1: return context.getString(R.string.source_camera);
            case 2: return context.getString(R.string.source_image);
            case 3: return context.getString(R.string.source_created);
            case 4: return context.getString(R.string.source_link);
            default: return null;
        }
    }

    /** Local date and time of millis, in the device's format. */
    public static String formatDate(long millis) {
        // Uses the default locale and time zone: medium date style, short time style.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT).format(new java.util.Date(millis));
    }

    /** Shares the result's content as plain text. */
    public static View.OnClickListener shareListener(ScanResult result, Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, result.content);
                // The chooser shows the app picker on every share, titled with the share string.
                start(context, Intent.createChooser(intent, context.getText(R.string.share)), view);
            }
        };
    }

    /** Open link, call, mail or message for those types; null when the type has no quick action. */
    public static ActionItem buildAction(ScanResult result, Context context) {
        switch (result.contentType) {
            case 8:
                // The parsed link is preferred and the raw content used when there is none; the
                // final copy is what the click listener keeps.
                final String url = result.url != null && result.url.url != null ? result.url.url : result.content;
                return new ActionItem(R.string.open_link, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrl(url, context, view);
                    }
                });
            case 4:
                // Phone, email and SMS results without their parsed details get no quick action.
                return result.phone == null ? null
                        : new ActionItem(R.string.call_phone, dialListener(result.phone.number, context));
            case 2:
                return result.email == null ? null
                        : new ActionItem(R.string.send_email, emailListener(result.email, context));
            case 6:
                return result.sms == null ? null
                        : new ActionItem(R.string.send_message, smsListener(result.sms.number, result.sms.message, context));
            default:
                return null;
        }
    }

    // ---- result card ----

    /**
     * Clears the card's row area, then adds one button per action the result offers: its quick
     * action, saving to contacts, opening a place, and always copy and share.
     */
    public static void addActionChips(final ScanResult result, LinearLayout layout, final Context context) {
        // Clearing first lets the card be refilled for another result without doubling its
        // buttons.
        layout.removeAllViews();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ActionItem item = buildAction(result, context);
        if (item != null) {
            addChip(row, item.stringResId, item.listener);
        }
        // At most one save or open button is added: the first matching type in the order phone,
        // email, contact, place.
        if (result.contentType == 4 && result.phone != null) {
            addChip(row, R.string.save_to_contacts, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savePhoneContact(result.phone, context, view);
                }
            });
        } else if (result.contentType == 2 && result.email != null) {
            addChip(row, R.string.save_to_contacts, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveEmailContact(result.email, context, view);
                }
            });
        } else if (result.contentType == 1 && result.contact != null) {
            final ScanResult.ContactInfo contact = result.contact;
            addChip(row, R.string.save_to_contacts, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first phone and first email of the contact are saved: a card with
                    // two numbers saves the first.
                    saveContact(contact.name == null ? null : contact.name.formattedName,
                            contact.phones.isEmpty() ? null : contact.phones.get(0).number,
                            contact.emails.isEmpty() ? null : contact.emails.get(0).address, context, view);
                }
            });
        } else if (result.contentType == 10 && result.geo != null) {
            addChip(row, R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Latitude and longitude are joined into a geo URI, e.g. geo:48.8,2.3, and
                    // opened like a link.
                    openUrl("geo:" + result.geo.latitude + "," + result.geo.longitude, context, view);
                }
            });
        }
        addChip(row, R.string.copy, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service nothing is copied and no message is shown.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.bDRT_text), result.content));
                    // The confirmation repeats the copied content inside the localised message.
                    Snackbar.make(view, context.getString(R.string.bDRT_copied_to_clipboard, result.content), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        addChip(row, R.string.share, shareListener(result, context));
        // The row sits in a horizontal scroller, so buttons beyond the screen width scroll
        // sideways.
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.addView(row);
        layout.addView(scroller);
    }

    private static void addChip(LinearLayout row, int textId, View.OnClickListener listener) {
        // The button takes the row's context, so it shares the row's theme.
        Button chip = new Button(row.getContext());
        chip.setText(textId);
        chip.setOnClickListener(listener);
        row.addView(chip);
    }

    /** Adds the rows of the result's typed details; a result without them shows its content. */
    public static void addDetailSection(final ScanResult result, LinearLayout layout, final Context context) {
        // A typed section is used only when the contentType and its parsed detail agree; a type
        // without its detail falls to the plain content row.
        if (result.contentType == 1 && result.contact != null) {
            result.contact.addToLayout(layout, result, context);
        } else if (result.contentType == 2 && result.email != null) {
            result.email.addToLayout(layout, result, context);
        } else if (result.contentType == 4 && result.phone != null) {
            result.phone.addToLayout(layout, result, context);
        } else if (result.contentType == 6 && result.sms != null) {
            result.sms.addToLayout(layout, result, context);
        } else if (result.contentType == 8 && result.url != null) {
            result.url.addToLayout(layout, result, context);
        } else if (result.contentType == 9 && result.wifi != null) {
            result.wifi.addToLayout(layout, result, context);
        } else if (result.contentType == 10 && result.geo != null) {
            result.geo.addToLayout(layout, result, context);
        } else if (result.contentType == 11 && result.calendar != null) {
            result.calendar.addToLayout(layout, result, context);
        } else if (result.contentType == 12 && result.idCard != null) {
            result.idCard.addToLayout(layout, result, context);
        } else {
            // The content is copied to a final local, for the click listener to keep.
            final String content = result.content;
            ScanResult.addDetailRow(layout, result, context, context.getString(R.string.bDRT_content), content, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The content row's menu offers copy and share, each anchored to the tapped
                    // row.
                    new ScanResult.ActionMenu(view, context)
                            .addCopyAction(content, context, view)
                            .addShareAction(content, context, view)
                            .show();
                }
            });
        }
    }
}
