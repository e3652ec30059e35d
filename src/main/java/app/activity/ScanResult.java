/*
 * Models one barcode result and everything the detail screen needs to show it and act on it. A
 * result comes from a stored history row, from a share URI with query parameters a to f, from a
 * live ML Kit Barcode, or from a Parcel. The history and URI paths rebuild the typed detail
 * objects from jsonText through parsePayload. The Barcode path builds them directly and writes
 * their toJson output back into jsonText, and the Parcel path reads them from the parcel. Each
 * typed info class pairs toJson with a JsonWrapper constructor that reads the same single-letter
 * keys, and each addToLayout calls the shared addDetailRow, which adds one row per field and
 * builds up the text that getDisplayText later caches. Each row's button opens an ActionMenu of
 * copy, share and type-specific actions.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.data.HistoryContract;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds one scanned or restored barcode result. It can be built four ways: from a stored history
 * row (fields plus JSON text), from a share URI, from a live ML Kit Barcode, or
 * from a Parcel. The typed detail objects (email, phone, wifi and so on) are rebuilt from the JSON
 * payload, keyed by contentType. At most one of them is set for a given contentType.
 */
public class ScanResult implements Parcelable {
    /**
     * Parsed form of jsonText. It stays null when jsonText is null, empty or the literal text
     * null, or when parsing throws, and parsePayload then builds no typed info object.
     */
    private JsonWrapper payload;

    // app defined
    public long recordId = 0;
    /**
     * Version carried in saves and share URIs. The Barcode constructor stamps it from freeLimit,
     * the Uri constructor rejects values below 1, and isWithinLimit compares a URI's version
     * against freeLimit.
     */
    public int version;
    /**
     * Origin kind stored in the history type column. The Uri constructor sets 4 and the Barcode
     * constructor takes it from its caller.
     */
    public int source;
    /**
     * Starts empty, and the Uri and Barcode constructors reset it to empty. The history
     * constructor and the parcel keep whatever value they are given, including null.
     */
    public String filePath = "";
    /**
     * Serialised typed detail. It is stored in the JSON column, sent as query parameter d, and
     * parsed into payload by the history, Uri and parcel constructors.
     */
    public String jsonText;

    // Barcode fields
    public Rect bounds;
    /**
     * Corner points set only by the Barcode constructor; the history and Uri constructors leave
     * them null.
     */
    public Point[] points;
    /**
     * Raw barcode value. The Uri constructor requires it to be non-empty, detectUpi reads it, and
     * getDisplayText falls back to it when label is empty.
     */
    public String content;
    public String label;
    /**
     * Holds the ML Kit format code as-is, or -1 when the Barcode constructor meets a code its
     * switch does not list.
     */
    public int barcodeFormat;
    /**
     * Selects which typed object parsePayload builds: 1 contact, 2 email, 4 phone, 6 sms, 8 url, 9
     * wifi, 10 geo, 11 calendar, 12 id card. Value 7 is the one detectUpi checks, 0 marks an
     * unknown value type, and 3 and 5 have no typed object.
     */
    public int contentType;
    /**
     * Set to 1 by detectUpi for a matching text result, otherwise left at 0. It is not parcelled,
     * so the parcel constructor recomputes it.
     */
    public int upiFlag = 0;
    /**
     * Each typed info field stays null unless its contentType matches and detail data was
     * available. The parcel constructor reads all nine back whatever contentType is.
     */
    public EmailInfo email;
    public PhoneInfo phone;
    public SmsInfo sms;
    public WifiInfo wifi;
    public UrlInfo url;
    public GeoInfo geo;
    public CalendarInfo calendar;
    public ContactInfo contact;
    public IdCardInfo idCard;

    /**
     * Static and shared by every instance. The Barcode constructor copies it into version, and
     * isWithinLimit accepts a URI whose version is at most this value. With the starting value 1,
     * a URI with a=1 passes and one with a=2 fails.
     */
    public static int freeLimit = 1;

    /**
     * Built up by addDetailRow from title and value lines in call order, each ending in a newline.
     * getDisplayText shows it when no single preferred value applies.
     */
    public String detailText = "";
    /**
     * Value of the first row that addDetailRow added while detailText was still empty.
     */
    public String preferredText = "";
    /**
     * Cleared by addDetailRow when a further row arrives after detailText already has text, so
     * results with several rows display the whole detailText.
     */
    public boolean usePreferred = true;
    /**
     * Cache filled lazily by getDisplayText. addDetailRow resets it to empty so the next call
     * recomputes it.
     */
    public String displayText = "";

    /**
     * Rebuilds a result from a stored history row. A parse failure of jsonText is swallowed, which
     * leaves payload null so parsePayload adds no typed object. detectUpi then runs on the
     * restored content.
     */
    public ScanResult(long recordId, int version, int source, String filePath, String jsonText, String content, String label, int barcodeFormat, int contentType) {
        this.recordId = recordId;
        this.version = version;
        this.source = source;
        this.filePath = filePath;
        this.jsonText = jsonText;
        this.content = content;
        this.label = label;
        this.barcodeFormat = barcodeFormat;
        this.contentType = contentType;

        // Skips null, empty and the literal text null before parsing, and leaves payload null in
        // those cases.
        if (this.jsonText != null && !this.jsonText.equals("") && !this.jsonText.equals("null"))
            try {
                payload = new JsonWrapper(this.jsonText);
            } catch (Exception ignored) {

            }
        // Must run after payload and contentType are assigned, because it reads both to pick the
        // typed object.
        parsePayload();
        // Reads contentType and content, so it runs last, once both fields are set.
        detectUpi();
    }

    /**
     * Rebuilds a result from a share URI in the shape toViewUri writes: a is version, b format, c
     * content type, d JSON text, e label and f raw content. Missing or empty a, b, c or f aborts
     * construction. d and e may be absent and then stay null.
     */
    public ScanResult(Uri uri) {
        String str = uri.getQueryParameter("a");
        if (str != null && !str.equals("")) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, which also aborts
            // construction.
            version = Integer.valueOf(str);
            // A version of 0 or below is rejected in the same way as a missing one: throw null
            // raises a NullPointerException.
            if (version < 1)
                throw null;
        } else
            throw null;
        str = uri.getQueryParameter("b");
        if (str != null && !str.equals("")) {
            barcodeFormat = Integer.valueOf(str);
        } else
            throw null;
        str = uri.getQueryParameter("c");
        if (str != null && !str.equals("")) {
            contentType = Integer.valueOf(str);
        } else
            throw null;
        // Optional parameters. getQueryParameter gives null when the parameter is absent, and a
        // null jsonText just leaves payload null.
        jsonText = uri.getQueryParameter("d");
        label = uri.getQueryParameter("e");
        str = uri.getQueryParameter("f");
        if (str != null && !str.equals("")) {
            content = str;
        } else
            throw null;

        // Source 4 marks a result that came from a URI. filePath is reset so saveToDatabase writes
        // an empty string rather than null.
        source = 4;
        filePath = "";
        if (this.jsonText != null && !this.jsonText.equals("") && !this.jsonText.equals("null"))
            try {
                payload = new JsonWrapper(this.jsonText);
            } catch (Exception ignored) {

            }
        parsePayload();
        detectUpi();
    }

    /**
     * Builds a result from a live ML Kit detection. The typed info object is created straight from
     * the Barcode, and its toJson output becomes both payload and jsonText, so parsePayload is not
     * called on this path.
     */
    public ScanResult(Barcode barcode, int source) {
        // Stamps the current freeLimit as the version, which toViewUri later sends as parameter a.
        version = freeLimit;
        this.source = source;
        filePath = "";

        bounds = barcode.getBoundingBox();
        points = barcode.getCornerPoints();
        content = barcode.getRawValue();
        label = barcode.getDisplayValue();
        // Listed power-of-two format codes are copied one to one, and any other code becomes -1.
        // For example, 256 stays 256, while a code of 3 matches no case and becomes -1.
        switch (barcode.getFormat()) {
            case 0:
                barcodeFormat = 0;
                break;
            case 1:
                barcodeFormat = 1;
                break;
            case 2:
                barcodeFormat = 2;
                break;
            case 4:
                barcodeFormat = 4;
                break;
            case 8:
                barcodeFormat = 8;
                break;
            case 16:
                barcodeFormat = 16;
                break;
            case 32:
                barcodeFormat = 32;
                break;
            case 64:
                barcodeFormat = 64;
                break;
            case 128:
                barcodeFormat = 128;
                break;
            case 256:
                barcodeFormat = 256;
                break;
            case 512:
                barcodeFormat = 512;
                break;
            case 1024:
                barcodeFormat = 1024;
                break;
            case 2048:
                barcodeFormat = 2048;
                break;
            case 4096:
                barcodeFormat = 4096;
                break;
            default:
                barcodeFormat = -1;
        }

        // Value types map one to one onto contentType, and unknown types become 0. Types 3, 5 and
        // 7 leave payload null, and so does any other type whose Barcode getter returns no detail
        // object.
        switch (barcode.getValueType()) {
            case 1:
                contentType = 1;
                if (barcode.getContactInfo() != null) {
                    contact = new ContactInfo(barcode.getContactInfo());
                    payload = contact.toJson();
                }
                break;
            case 2:
                contentType = 2;
                if (barcode.getEmail() != null) {
                    email = new EmailInfo(barcode.getEmail());
                    payload = email.toJson();
                }
                break;
            case 3:
                contentType = 3;
                break;
            case 4:
                contentType = 4;
                if (barcode.getPhone() != null) {
                    phone = new PhoneInfo(barcode.getPhone());
                    payload = phone.toJson();
                }
                break;
            case 5:
                contentType = 5;
                break;
            case 6:
                contentType = 6;
                if (barcode.getSms() != null) {
                    sms = new SmsInfo(barcode.getSms());
                    payload = sms.toJson();
                }
                break;
            case 7:
                contentType = 7;
                break;
            case 8:
                contentType = 8;
                if (barcode.getUrl() != null) {
                    url = new UrlInfo(barcode.getUrl());
                    payload = url.toJson();
                }
                break;
            case 9:
                contentType = 9;
                if (barcode.getWifi() != null) {
                    wifi = new WifiInfo(barcode.getWifi());
                    payload = wifi.toJson();
                }
                break;
            case 10:
                contentType = 10;
                if (barcode.getGeoPoint() != null) {
                    geo = new GeoInfo(barcode.getGeoPoint());
                    payload = geo.toJson();
                }
                break;
            case 11:
                contentType = 11;
                if (barcode.getCalendarEvent() != null) {
                    calendar = new CalendarInfo(barcode.getCalendarEvent());
                    payload = calendar.toJson();
                }
                break;
            case 12:
                contentType = 12;
                if (barcode.getDriverLicense() != null) {
                    idCard = new IdCardInfo(barcode.getDriverLicense());
                    payload = idCard.toJson();
                }
                break;
            default:
                contentType = 0;
        }
        // Without a typed payload, jsonText stays null, and saveToDatabase and toViewUri then
        // carry null.
        if (payload != null)
            jsonText = payload.toString();
        detectUpi();
    }

    /**
     * Any recordId other than 0 counts as saved. The history and parcel constructors supply an id,
     * while the Barcode and Uri constructors leave it at 0.
     */
    public boolean isSaved() {
        return recordId != 0;
    }

    public void detectUpi() {
        if (contentType == 7 && content.toLowerCase().startsWith("upi://pay?")) {
            upiFlag = 1;
        }
    }

    /**
     * Inserts a new history row through the content resolver and returns the URI the provider
     * gives back. recordId is not updated, so isSaved on this object stays false after the insert.
     */
    public Uri saveToDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put(HistoryContract.HistoryColumns.COLUMN_VERSION, version);
        values.put(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE, source);
        values.put(HistoryContract.HistoryColumns.COLUMN_FILE_PATH, filePath);
        values.put(HistoryContract.HistoryColumns.COLUMN_RAW_VALUE, content);
        values.put(HistoryContract.HistoryColumns.COLUMN_DISPLAY_VALUE, label);
        values.put(HistoryContract.HistoryColumns.COLUMN_FORMAT, barcodeFormat);
        values.put(HistoryContract.HistoryColumns.COLUMN_VALUE_TYPE, contentType);
        values.put(HistoryContract.HistoryColumns.COLUMN_JSON_TEXT, jsonText);

        return context.getContentResolver().insert(HistoryContract.HistoryColumns.CONTENT_URI, values);
    }

    /**
     * Wraps a PopupMenu anchored to a view and keeps the entries it adds, so that clicks can be
     * routed back to their actions. The add methods return this for chaining, and show must be
     * called after them to display the collected items.
     */
    public static class ActionMenu implements PopupMenu.OnMenuItemClickListener
    {
        /**
         * Callback run when its menu entry is chosen.
         */
        public interface MenuAction
        {
            void run();
        }

        /**
         * Pairs a menu item id with its action. groupId stays 0 because create does not set it.
         */
        public static class MenuEntry
        {
            public int groupId = 0;
            public int itemId = 0;
            public int order = 0;
            public String title = "";
            /**
             * Default no-op action, so an entry whose action is never assigned ignores clicks.
             */
            public MenuAction action = new MenuAction()
            {
                @Override
                public void run()
                {
                }
            };

            /**
             * Fills a new entry and adds it to the popup right away, so the item already exists in
             * the menu when addItem stores the entry.
             */
            public static MenuEntry create(PopupMenu menu, int itemId, int order, String title, MenuAction action)
            {
                MenuEntry ne = new MenuEntry();
                ne.itemId = itemId;
                ne.order = order;
                ne.title = title;
                ne.action = action;

                ne.addToMenu(menu);

                return ne;
            }

            public MenuItem addToMenu(PopupMenu menu)
            {
                return menu.getMenu().add(groupId, itemId, order, title);
            }

            /**
             * Runs the action only when the clicked id equals this entry's id, and returns true so
             * onMenuItemClick stops searching.
             */
            public boolean handleItemClick(int menuItemId)
            {
                if (menuItemId == itemId)
                {
                    action.run();
                    return true;
                }

                return false;
            }
        }

        /**
         * Untyped synchronized list of MenuEntry objects in the order they were added;
         * onMenuItemClick casts each element back.
         */
        public List items = Collections.synchronizedList(new ArrayList(0));
        public PopupMenu menu;

        public ActionMenu(View view, Context ctx)
        {
            // Gravity.RIGHT aligns the popup with the right edge of the anchor view.
            menu = new PopupMenu(ctx, view, Gravity.RIGHT);

            // The popup reports clicks to this object, which passes them on to the matching entry.
            menu.setOnMenuItemClickListener(this);
        }

        public void show()
        {
            menu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Walks the entries in insertion order, and the first one with a matching id handles
            // the click. Returning false tells the popup that the click was not handled.
            int id = item.getItemId();
            for (Object entry : items)
            {
                if (((MenuEntry)entry).handleItemClick(id))
                    return true;
            }
            return false;
        }

        /**
         * Skips a null or empty title or a null action without adding anything, but still returns
         * this so chained calls go on.
         */
        public ActionMenu addItem(String title, MenuAction action)
        {
            if (title != null && action != null && !title.equals(""))
            {
                // Ids start at 1 and follow the list size, and the same number is used as the menu
                // order. For example, the third accepted item gets id 3 and order 3. Skipped items
                // are never added, so ids stay consecutive.
                int id = items.size() + 1;
                items.add(MenuEntry.create(menu, id, id, title, action));
            }

            return this;
        }

        /**
         * Writes a fixed log line before starting the activity. A null intent returns after the
         * log line without starting anything.
         */
        private static void startActivityLogged(Context context, Intent intent)
        {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
            if (intent == null)
            {
                return;
            }
            context.startActivity(intent);
        }

        /**
         * Adds a share item that sends text as a plain-text ACTION_SEND through a chooser. If no
         * activity can handle it, ActivityNotFoundException is caught and a long Snackbar on
         * mainView reports it.
         */
        public ActionMenu addShareAction(String text, Context ctx, View mainView)
        {
            return addItem(ctx.getString(R.string.share), new MenuAction()
            {

                @Override
                public void run()
                {
                    Intent intent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .setType("text/plain");
                    try
                    {
                        startActivityLogged(ctx,
                            Intent.createChooser(intent, ctx.getText(R.string.share)));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Snackbar.make(mainView, R.string.no_app, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Adds a copy item that puts text on the clipboard as a plain-text clip and confirms with
         * a short Snackbar that includes the copied text. When the clipboard service is
         * unavailable, the tap does nothing.
         */
        public ActionMenu addCopyAction(String text, Context ctx, View mainView)
        {
            return addItem(ctx.getString(R.string.copy), new MenuAction()
            {
                @Override
                public void run()
                {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard != null)
                    {
                        ClipData clip = ClipData.newPlainText(ctx.getString(R.string.bDRT_text),text);
                        clipboard.setPrimaryClip(clip);
                        Snackbar.make(mainView,ctx.getString(R.string.bDRT_copied_to_clipboard,text),Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * prepareUrl runs as soon as the item is added, while the menu is being built and before
         * it is shown, not when the item is tapped. The tap itself hands off to
         * ResultActions.openUrl.
         */
        public ActionMenu addOpenLinkAction(String url, Context ctx, View mainView)
        {
            MyApplicationClass.sharedState.prepareUrl(Uri.parse(url), ctx);
            return addItem(ctx.getString(R.string.open_link), new MenuAction()
                {

                    @Override
                    public void run()
                    {
                        ResultActions.openUrl(url, ctx, mainView);
                    }
                });
        }
    }
    /**
     * Email detail. addToLayout labels type 1 as work and 2 as home, and anything else as unknown.
     * JSON keys a to d hold type, address, subject and body.
     */
    public static class EmailInfo implements Parcelable {
        public int type;
        public String address;
        public String subject;
        public String body;

        public EmailInfo(int type, String address, String subject, String body) {
            this.type = type;
            this.address = address;
            this.subject = subject;
            this.body = body;
        }

        /**
         * Reads the same single-letter keys that toJson writes.
         */
        public EmailInfo(JsonWrapper email) {
            this(email.optInt("a"), email.optString("b"), email.optString("c"), email.optString("d"));
        }

        /**
         * Reads fields in the exact order writeToParcel writes them. Changing one side without the
         * other shifts every later field.
         */
        protected EmailInfo(Parcel in) {
            type = in.readInt();
            address = in.readString();
            subject = in.readString();
            body = in.readString();
        }

        /**
         * ML Kit types 1 and 2 are kept, and any other type, including 0, becomes 0.
         */
        public EmailInfo(Barcode.Email email) {
            switch (email.getType()) {
                case 2:
                    type = 2;
                    break;
                case 1:
                    type = 1;
                    break;
                case 0:
                default:
                    type = 0;
                    break;
            }

            address = email.getAddress();
            subject = email.getSubject();
            body = email.getBody();
        }

        public static final Creator<EmailInfo> CREATOR = new Creator<EmailInfo>() {
            @Override
            public EmailInfo createFromParcel(Parcel in) {
                return new EmailInfo(in);
            }

            @Override
            public EmailInfo[] newArray(int size) {
                return new EmailInfo[size];
            }
        };

        /**
         * Adds an address row with the full email menu when address is present. Without an address
         * but with a subject or body, it adds a title-only row so those fields still sit under an
         * email heading. Subject and body each add their own copy-and-share row when they are
         * non-empty.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            int txtRes;

            switch (type) {
                case 2:
                    txtRes = R.string.bDRT_type_home;
                    break;
                case 1:
                    txtRes = R.string.bDRT_type_work;
                    break;
                case 0:
                default:
                    txtRes = R.string.bDRT_type_unknown;
                    break;
            }
            // The type label is put into the email title format. For example, type 1 puts the work
            // label into it.
            String addr = context.getString(R.string.bDRT_email, context.getString(txtRes));
            if (address != null && !address.equals(""))
                addDetailRow(linearLayout, r, context, addr, address, new EmailClickListener(this, context));
            else if ((subject != null && ! subject.equals("")) || (body != null && ! body.equals("")))
                addDetailRow(linearLayout, r, context, addr, null, null);

            if (subject != null && ! subject.equals("")) {
                String sub = context.getString(R.string.bDRT_subject);
                addDetailRow(linearLayout, r, context, sub, subject, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(subject, context, view)
                                .addShareAction(subject, context, view)
                                .show();
                    }
                });
            }

            if (body != null && ! body.equals("")) {
                String cont = context.getString(R.string.bDRT_content);
                addDetailRow(linearLayout, r, context, cont, body, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(body, context, view)
                                .addShareAction(body, context, view)
                                .show();
                    }
                });
            }
        }

        /**
         * Returns null instead of a partly filled object when a put throws JSONException.
         */
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putInt("a", type);
                wrapper.putString("b", address);
                wrapper.putString("c", subject);
                wrapper.putString("d", body);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(type);
            parcel.writeString(address);
            parcel.writeString(subject);
            parcel.writeString(body);
        }

        /**
         * Builds a fresh menu on each click: send, save to contacts, copy and share of the
         * address. Because of the order of addItem calls they get ids 1 to 4.
         */
        static class EmailClickListener implements View.OnClickListener {
            final EmailInfo info;
            final Context context;

            EmailClickListener(EmailInfo info,Context context) {
                this.info = info;
                this.context = context;
            }

            @Override
            public void onClick(View view) {
                new ActionMenu(view, context)
                        .addItem(context.getString(R.string.send_email), new SendEmailAction(this,view))
                        .addItem(context.getString(R.string.save_to_contacts), new SaveContactAction(this,view))
                        .addCopyAction(info.address, context, view)
                        .addShareAction(info.address, context, view)
                        .show();
            }

            /**
             * Delegates to the shared email listener with the owner's EmailInfo and context, using
             * the view that was tapped.
             */
            static class SendEmailAction implements ActionMenu.MenuAction {
                final EmailClickListener owner;
                final View view;

                SendEmailAction(EmailClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    ResultActions.emailListener(owner.info,owner.context).onClick(view);
                }
            }

            /**
             * Saves the owner's email info as a contact through ResultActions, passing the tapped
             * view.
             */
            static class SaveContactAction implements ActionMenu.MenuAction {
                final EmailClickListener owner;
                final View view;

                SaveContactAction(EmailClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    ResultActions.saveEmailContact(owner.info,owner.context,view);
                }
            }
        }
    }
    /**
     * Phone detail. addToLayout labels type 1 as work, 2 as home, 3 as fax and 4 as mobile, and
     * anything else as unknown. JSON keys a and b hold type and number.
     */
    public static class PhoneInfo implements Parcelable {
        public int type;
        public String number;

        public PhoneInfo(int type, String number) {
            this.type = type;
            this.number = number;
        }

        /**
         * Reads the same keys a and b that toJson writes.
         */
        public PhoneInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optInt("a"),jsonWrapper.optString("b"));
        }

        /**
         * ML Kit types 1 to 4 are kept, and any other type, including 0, becomes 0.
         */
        public PhoneInfo(Barcode.Phone phone) {
            switch (phone.getType()) {
                case 3:
                    type = 3;
                    break;
                case 2:
                    type = 2;
                    break;
                case 4:
                    type = 4;
                    break;
                case 1:
                    type = 1;
                    break;
                case 0:
                default:
                    type = 0;
                    break;
            }

            number = phone.getNumber();
        }

        /**
         * Reads type then number, matching writeToParcel.
         */
        protected PhoneInfo(Parcel in) {
            type = in.readInt();
            number = in.readString();
        }

        public static final Creator<PhoneInfo> CREATOR = new Creator<PhoneInfo>() {
            @Override
            public PhoneInfo createFromParcel(Parcel in) {
                return new PhoneInfo(in);
            }

            @Override
            public PhoneInfo[] newArray(int size) {
                return new PhoneInfo[size];
            }
        };

        /**
         * Adds nothing when number is null or empty, so an empty phone entry inside a contact adds
         * no row.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            int txtRes;

            switch (type) {
                case 3:
                    txtRes = R.string.bDRT_type_fax;
                    break;
                case 2:
                    txtRes = R.string.bDRT_type_home;
                    break;
                case 4:
                    txtRes = R.string.bDRT_type_mobile;
                    break;
                case 1:
                    txtRes = R.string.bDRT_type_work;
                    break;
                case 0:
                default:
                    txtRes = R.string.bDRT_type_unknown;
                    break;
            }
            // The type label is put into the phone title format. For example, type 4 puts the
            // mobile label into it.
            String num = context.getString(R.string.bDRT_phone, context.getString(txtRes));
            if (number != null && !number.equals(""))
                addDetailRow(linearLayout , r, context, num, number, new PhoneClickListener(this, context));
        }

        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putInt("a", type);
                wrapper.putString("b", number);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(type);
            parcel.writeString(number);
        }

        /**
         * Menu order is save to contacts, call, send message, copy, share, which gives them ids 1
         * to 5.
         */
        static class PhoneClickListener implements View.OnClickListener {
            final PhoneInfo info;
            final Context context;

            PhoneClickListener(PhoneInfo info, Context context) {
                this.info = info;
                this.context = context;
            }

            @Override
            public void onClick(View view) {
                new ActionMenu(view, context)
                        .addItem(context.getString(R.string.save_to_contacts), new SaveContactAction(this,view))
                        .addItem(context.getString(R.string.call_phone), new CallPhoneAction(this,view))
                        .addItem(context.getString(R.string.send_message), new SendMessageAction(this,view))
                        .addCopyAction(info.number, context, view)
                        .addShareAction(info.number, context, view)
                        .show();
            }

            static class SaveContactAction implements ActionMenu.MenuAction {
                final PhoneClickListener owner;
                final View view;

                SaveContactAction(PhoneClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    // Saves the whole PhoneInfo, type included, through ResultActions.
                    ResultActions.savePhoneContact(owner.info,owner.context,view);
                }
            }

            static class CallPhoneAction implements ActionMenu.MenuAction {
                final PhoneClickListener owner;
                final View view;

                CallPhoneAction(PhoneClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    // Runs the dial listener with the number straight away, using the tapped view.
                    ResultActions.dialListener(owner.info.number,owner.context).onClick(view);
                }
            }

            static class SendMessageAction implements ActionMenu.MenuAction {
                final PhoneClickListener owner;
                final View view;

                SendMessageAction(PhoneClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    // Passes null as the second argument, so only the number is given to the SMS
                    // listener.
                    ResultActions.smsListener(owner.info.number,null,owner.context).onClick(view);
                }
            }

        }
    }
    /**
     * SMS detail. JSON key a holds the message and b the number, in the same order as the
     * constructor parameters.
     */
    public static class SmsInfo implements Parcelable {
        public String message;
        public String number;

        public SmsInfo(String message, String number) {
            this.message = message;
            this.number = number;
        }

        public SmsInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optString("a"), jsonWrapper.optString("b"));
        }

        /**
         * ML Kit gives message and phone number, and they are passed in the constructor's
         * message-first order.
         */
        public SmsInfo(Barcode.Sms sms) {
            this(sms.getMessage(), sms.getPhoneNumber());
        }

        protected SmsInfo(Parcel in) {
            message = in.readString();
            number = in.readString();
        }

        public static final Creator<SmsInfo> CREATOR = new Creator<SmsInfo>() {
            @Override
            public SmsInfo createFromParcel(Parcel in) {
                return new SmsInfo(in);
            }

            @Override
            public SmsInfo[] newArray(int size) {
                return new SmsInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", message);
                wrapper.putString("b", number);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        /**
         * The number row gets contact and call actions, while the message row gets only copy and
         * share. Each row is skipped when its text is null or empty.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            if (number != null && !number.equals("")){
                String to = context.getString(R.string.bDRT_sms_to);
                addDetailRow(linearLayout, r, context, to, number, new SmsClickListener(this,context));
            }

            if (message != null && !message.equals("")){
                String mes = context.getString(R.string.bDRT_message);
                addDetailRow(linearLayout, r, context, mes, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(message, context, view)
                                .addShareAction(message, context, view)
                                .show();
                    }
                });
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(message);
            parcel.writeString(number);
        }

        /**
         * Menu order is save to contacts, call, copy, share. There is no send-message item here.
         */
        static class SmsClickListener implements View.OnClickListener {
            final SmsInfo info;
            final Context context;

            SmsClickListener(SmsInfo info, Context context) {
                this.info = info;
                this.context = context;
            }

            @Override
            public void onClick(View view) {
                new ActionMenu(view, context)
                        .addItem(context.getString(R.string.save_to_contacts), new SaveContactAction(this, view))
                        .addItem(context.getString(R.string.call_phone), new CallPhoneAction(this,view))
                        .addCopyAction(info.number, context, view)
                        .addShareAction(info.number, context, view)
                        .show();
            }

            static class SaveContactAction implements ActionMenu.MenuAction {
                final SmsClickListener owner;
                final View view;

                SaveContactAction(SmsClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    // Only the number is passed; the first and third arguments are null.
                    ResultActions.saveContact(null,owner.info.number,null,owner.context,view);
                }
            }

            static class CallPhoneAction implements ActionMenu.MenuAction {
                final SmsClickListener owner;
                final View view;

                CallPhoneAction(SmsClickListener owner, View view) {
                    this.owner = owner;
                    this.view = view;
                }

                @Override
                public void run() {
                    ResultActions.dialListener(owner.info.number,owner.context).onClick(view);
                }
            }
        }
    }
    /**
     * Wi-Fi detail. JSON keys a, b and c hold ssid, password and encryption.
     */
    public static class WifiInfo implements Parcelable {
        public String ssid;
        public String password;
        public int encryption;

        public WifiInfo(String ssid, String password, int encryption) {
            this.ssid = ssid;
            this.password = password;
            this.encryption = encryption;
        }

        public WifiInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optString("a"), jsonWrapper.optString("b"), jsonWrapper.optInt("c"));
        }

        /**
         * Every encryption code ends up copied unchanged, but only 1, 2 and 3 get an encryption
         * row in addToLayout.
         */
        public WifiInfo(Barcode.WiFi wifi) {
            switch (wifi.getEncryptionType()) {
                case 3:
                    encryption = 3;
                    break;
                case 2:
                    encryption = 2;
                    break;
                case 1:
                    encryption = 1;
                    break;
                default:
                    encryption = wifi.getEncryptionType();
                    break;
            }
            ssid = wifi.getSsid();
            password = wifi.getPassword();
        }

        protected WifiInfo(Parcel in) {
            ssid = in.readString();
            password = in.readString();
            encryption = in.readInt();
        }

        public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
            @Override
            public WifiInfo createFromParcel(Parcel in) {
                return new WifiInfo(in);
            }

            @Override
            public WifiInfo[] newArray(int size) {
                return new WifiInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", ssid);
                wrapper.putString("b", password);
                wrapper.putInt("c", encryption);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            if (ssid != null && !ssid.equals("")){
                String ssi = context.getString(R.string.bDRT_wifi_ssid);
                addDetailRow(linearLayout, r, context, ssi, ssid, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(ssid, context, view)
                                .addShareAction(ssid, context, view)
                                .show();
                    }
                });
            }

            // Codes 1, 2 and 3 show the open, WPA and WEP labels in a row with no button. Any
            // other code adds no encryption row.
            if (encryption == 1 || encryption == 2 || encryption == 3) {
                int resid;
                switch (encryption) {
                    case 3:
                        resid = R.string.bDRT_wifi_wep;
                        break;
                    case 2:
                        resid = R.string.bDRT_wifi_wpa;
                        break;
                    case 1:
                        resid = R.string.bDRT_wifi_open;
                        break;
                    default:
                        resid = R.string.bDRT_wifi_open;
                        break;
                }
                String encryptedInfo = context.getString(resid);
                addDetailRow(linearLayout, r, context , context.getString(R.string.bDRT_wifi_encryption), encryptedInfo, null);
            }

            // The password is shown as plain text in its row and offered for copy and share.
            if (password != null && !password.equals("")) {
                String pass = context.getString(R.string.bDRT_wifi_password);
                addDetailRow(linearLayout, r, context, pass, password, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(password, context, view)
                                .addShareAction(password, context, view)
                                .show();
                    }
                });
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(ssid);
            parcel.writeString(password);
            parcel.writeInt(encryption);
        }
    }
    /**
     * Bookmark or link detail. JSON key a holds the name and b the url.
     */
    public static class UrlInfo implements Parcelable {
        public String name;
        public String url;

        public UrlInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public UrlInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optString("a"), jsonWrapper.optString("b"));
        }

        /**
         * Title becomes name and the url string becomes url.
         */
        public UrlInfo(Barcode.UrlBookmark url) {
            this(url.getTitle(), url.getUrl());
        }

        protected UrlInfo(Parcel in) {
            name = in.readString();
            url = in.readString();
        }

        public static final Creator<UrlInfo> CREATOR = new Creator<UrlInfo>() {
            @Override
            public UrlInfo createFromParcel(Parcel in) {
                return new UrlInfo(in);
            }

            @Override
            public UrlInfo[] newArray(int size) {
                return new UrlInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", name);
                wrapper.putString("b", url);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            // Falls back to the result's raw content when url is null or empty. When both are
            // empty, no link row is added.
            final String link = (url != null && ! url.equals("")) ? url : r.content;
            if (link  != null && ! link.equals("")) {
                String urlLink = context.getString(R.string.bDRT_url_link);
                // Menu order is open, copy, share. Because addOpenLinkAction is called while the
                // menu is built, prepareUrl runs on this click even if open is never chosen.
                addDetailRow(linearLayout, r, context, urlLink, link, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addOpenLinkAction(link, context, view)
                                .addCopyAction(link, context, view)
                                .addShareAction(link, context, view)
                                .show();
                    }
                });
            }

            if (name != null && ! name.equals("")) {
                String urlName = context.getString(R.string.bDRT_url_name);
                addDetailRow(linearLayout, r, context, urlName, name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(name, context, view)
                                .addShareAction(name, context, view)
                                .show();
                    }
                });
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(url);
        }
    }
    /**
     * Point detail. JSON keys a and b hold latitude and longitude as doubles.
     */
    public static class GeoInfo implements Parcelable {
        public double latitude;
        public double longitude;

        public GeoInfo(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public GeoInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optDouble("a"), jsonWrapper.optDouble("b"));
        }

        public GeoInfo(Barcode.GeoPoint geo) {
            this(geo.getLat(), geo.getLng());
        }

        /**
         * Reads the two doubles in the order writeToParcel writes them.
         */
        protected GeoInfo(Parcel in) {
            latitude = in.readDouble();
            longitude = in.readDouble();
        }

        public static final Creator<GeoInfo> CREATOR = new Creator<GeoInfo>() {
            @Override
            public GeoInfo createFromParcel(Parcel in) {
                return new GeoInfo(in);
            }

            @Override
            public GeoInfo[] newArray(int size) {
                return new GeoInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putDouble("a", latitude);
                wrapper.putDouble("b", longitude);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        /**
         * Always adds both rows, even when the values are 0 or NaN.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            // String.valueOf uses Java's double text. For example, 48.5 shows as 48.5 and 0.0001
            // shows as 1.0E-4.
            final String lat = String.valueOf(latitude);
            String latLabel = context.getString(R.string.bDRT_latitude);
            addDetailRow(linearLayout, r, context, latLabel, lat, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ActionMenu(view, context)
                            .addCopyAction(lat, context, view)
                            .addShareAction(lat, context, view)
                            .show();
                }
            });
            final String lng = String.valueOf(longitude);
            String lngLabel = context.getString(R.string.bDRT_longitude);
            addDetailRow(linearLayout, r, context, lngLabel, lng, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ActionMenu(view, context)
                            .addCopyAction(lng, context, view)
                            .addShareAction(lng, context, view)
                            .show();
                }
            });
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeDouble(latitude);
            parcel.writeDouble(longitude);
        }
    }
    /**
     * Calendar event detail. JSON keys a to e hold summary, description, location, organizer and
     * status, and f and g hold nested start and end objects.
     */
    public static class CalendarInfo implements Parcelable {
        public String summary;
        public String description;
        public String location;
        public String organizer;
        public String status;
        public DateTimeInfo start;
        public DateTimeInfo end;

        /**
         * Start and end are built only when the nested objects f or g are present, so a missing
         * key leaves them null.
         */
        public CalendarInfo(JsonWrapper jsonWrapper) {
            summary = jsonWrapper.optString("a");
            description = jsonWrapper.optString("b");
            location = jsonWrapper.optString("c");
            organizer = jsonWrapper.optString("d");
            status = jsonWrapper.optString("e");

            JsonWrapper t = jsonWrapper.optObject("f");
            if (t != null)
                start = new DateTimeInfo(t);

            t = jsonWrapper.optObject("g");
            if (t != null)
                end = new DateTimeInfo(t);
        }

        public CalendarInfo(Barcode.CalendarEvent calendar) {
            summary = calendar.getSummary();
            description = calendar.getDescription();
            location = calendar.getLocation();
            organizer = calendar.getOrganizer();
            status = calendar.getStatus();

            if (calendar.getStart() != null)
                start = new DateTimeInfo(calendar.getStart());
            if (calendar.getEnd() != null)
                end = new DateTimeInfo(calendar.getEnd());
        }

        /**
         * writeParcelable and readParcelable keep a null start or end as null across the round
         * trip.
         */
        protected CalendarInfo(Parcel in) {
            summary = in.readString();
            description = in.readString();
            location = in.readString();
            organizer = in.readString();
            status = in.readString();
            start = in.readParcelable(DateTimeInfo.class.getClassLoader());
            end = in.readParcelable(DateTimeInfo.class.getClassLoader());
        }

        public static final Creator<CalendarInfo> CREATOR = new Creator<CalendarInfo>() {
            @Override
            public CalendarInfo createFromParcel(Parcel in) {
                return new CalendarInfo(in);
            }

            @Override
            public CalendarInfo[] newArray(int size) {
                return new CalendarInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", summary);
                wrapper.putString("b", description);
                wrapper.putString("c", location);
                wrapper.putString("d", organizer);
                wrapper.putString("e", status);
                // Start and end are written only when present, matching the null checks in the
                // JSON constructor.
                if (start != null)
                    wrapper.putOpt("f", start.toJson().toJSONObject());
                if (end != null)
                    wrapper.putOpt("g", end.toJson().toJSONObject());
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            String cal = context.getString(R.string.bDRT_calendar_event);
            // Heading row with only a title, no value and no button.
            addDetailRow(linearLayout, r, context, cal, null, null);

            if (summary != null && ! summary.equals("")) {
                String sum = context.getString(R.string.bDRT_summary);
                addDetailRow(linearLayout, r, context, sum, summary, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(summary, context, view)
                                .addShareAction(summary, context, view)
                                .show();
                    }
                });
            }
            if (description != null && ! description.equals("")) {
                String desc = context.getString(R.string.bDRT_description);
                addDetailRow(linearLayout, r, context, desc, description, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(description, context, view)
                                .addShareAction(description, context, view)
                                .show();
                    }
                });
            }
            if (location != null && ! location.equals("")) {
                String loc = context.getString(R.string.bDRT_location);
                addDetailRow(linearLayout, r, context, loc, location, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(location, context, view)
                                .addShareAction(location, context, view)
                                .show();
                    }
                });
            }
            if (organizer != null && ! organizer.equals("")) {
                String org = context.getString(R.string.bDRT_organizer);
                addDetailRow(linearLayout, r, context, org, organizer, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(organizer, context, view)
                                .addShareAction(organizer, context, view)
                                .show();
                    }
                });
            }
            if (status != null && ! status.equals("")) {
                String sta = context.getString(R.string.bDRT_status);
                addDetailRow(linearLayout, r, context, sta, status, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(status, context, view)
                                .addShareAction(status, context, view)
                                .show();
                    }
                });
            }
            // Times are turned into text by format. A null start gives null, and the row is
            // skipped.
            final String startText = start != null ? start.format() : null;
            if (startText != null && ! startText.equals("")) {
                String startLabel = context.getString(R.string.bDRT_start_time);
                addDetailRow(linearLayout, r, context, startLabel, startText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(startText, context, view)
                                .addShareAction(startText, context, view)
                                .show();
                    }
                });
            }
            final String endText = end != null ? end.format() : null;
            if (endText != null && ! endText.equals("")) {
                String endLabel = context.getString(R.string.bDRT_end_time);
                addDetailRow(linearLayout, r, context, endLabel, endText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(endText, context, view)
                                .addShareAction(endText, context, view)
                                .show();
                    }
                });
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(summary);
            parcel.writeString(description);
            parcel.writeString(location);
            parcel.writeString(organizer);
            parcel.writeString(status);
            parcel.writeParcelable(start, i);
            parcel.writeParcelable(end, i);
        }
    }
    /**
     * Date and time parts as ML Kit reports them. toDate treats month as 1-based and negative
     * parts as missing. All three time parts at -1 mark a date-only value.
     */
    public static class DateTimeInfo implements Parcelable {
        public int year;
        public int month;
        public int day;
        public int hours;
        public int minutes;
        public int seconds;
        public boolean isUtc;
        public String rawValue;

        public DateTimeInfo(int year, int month, int day, int hours, int minutes, int seconds, boolean isUtc, String rawValue) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.isUtc = isUtc;
            this.rawValue = rawValue;
        }

        /**
         * Keys a to h follow the constructor parameters from year to rawValue.
         */
        public DateTimeInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optInt("a"), jsonWrapper.optInt("b"), jsonWrapper.optInt("c"), jsonWrapper.optInt("d"), jsonWrapper.optInt("e"), jsonWrapper.optInt("f"), jsonWrapper.optBoolean("g"), jsonWrapper.optString("h"));
        }

        /**
         * Copies the ML Kit parts unchanged. The conversion of month to Calendar's 0-based index
         * happens later, in toDate.
         */
        public DateTimeInfo(Barcode.CalendarDateTime calendarDateTime) {
            this(calendarDateTime.getYear(), calendarDateTime.getMonth(), calendarDateTime.getDay(), calendarDateTime.getHours()
                    , calendarDateTime.getMinutes(), calendarDateTime.getSeconds(), calendarDateTime.isUtc(), calendarDateTime.getRawValue());
        }

        protected DateTimeInfo(Parcel in) {
            year = in.readInt();
            month = in.readInt();
            day = in.readInt();
            hours = in.readInt();
            minutes = in.readInt();
            seconds = in.readInt();
            // isUtc is carried as a byte, 1 for true and 0 for false, matching writeToParcel.
            isUtc = in.readByte() != 0;
            rawValue = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(year);
            parcel.writeInt(month);
            parcel.writeInt(day);
            parcel.writeInt(hours);
            parcel.writeInt(minutes);
            parcel.writeInt(seconds);
            parcel.writeByte((byte) (isUtc ? 1 : 0));
            parcel.writeString(rawValue);
        }

        public static final Creator<DateTimeInfo> CREATOR = new Creator<DateTimeInfo>() {
            @Override
            public DateTimeInfo createFromParcel(Parcel in) {
                return new DateTimeInfo(in);
            }

            @Override
            public DateTimeInfo[] newArray(int size) {
                return new DateTimeInfo[size];
            }
        };

        /**
         * Keys a to h match the JSON constructor, so toJson output read back gives the same
         * fields.
         */
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putInt("a", year);
                wrapper.putInt("b", month);
                wrapper.putInt("c", day);
                wrapper.putInt("d", hours);
                wrapper.putInt("e", minutes);
                wrapper.putInt("f", seconds);
                wrapper.putBoolean("g", isUtc);
                wrapper.putString("h", rawValue);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        /**
         * Builds a Date from the parts. UTC is applied only to values that have a time. For
         * example, month 1 becomes Calendar index 0, and hours 9, minutes 30, seconds -1 takes the
         * five-argument branch, so seconds end up 0.
         */
        public Date toDate() {
            // The Calendar is cleared first, so fields that are not set below (milliseconds, and
            // seconds or the time in the two shorter branches) are 0 rather than the current time.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            // hours, minutes and seconds all -1 means the value holds only a date
            boolean dateOnly = hours == -1 && minutes == -1 && seconds == -1;
            if (isUtc && !dateOnly) {
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // Month is stored 1-based and Calendar wants 0-based. A negative month falls to index
            // 0 instead of -2.
            int monthIndex = month < 0 ? 0 : month - 1;
            int dayValue = day < 0 ? 0 : day;
            int hoursValue = hours < 0 ? 0 : hours;
            int minutesValue = minutes < 0 ? 0 : minutes;
            int secondsValue = seconds < 0 ? 0 : seconds;
            // All three time parts -1 sets only the date. Seconds alone -1 sets hours and minutes.
            // Otherwise all six fields are set.
            if (dateOnly) {
                cal.set(year, monthIndex, dayValue);
            } else if (seconds == -1) {
                cal.set(year, monthIndex, dayValue, hoursValue, minutesValue);
            } else {
                cal.set(year, monthIndex, dayValue, hoursValue, minutesValue, secondsValue);
            }
            // The instant is computed in UTC before the zone is switched back, so it stays the UTC
            // one while later reads use the local zone.
            if (isUtc && !dateOnly) {
                cal.getTimeInMillis();
                cal.setTimeZone(TimeZone.getDefault());
            }
            return cal.getTime();
        }

        /**
         * Date-only values get a medium date format, and the others also get a long time format.
         * Both use the default locale and time zone.
         */
        public String format() {
            if (hours == -1 && minutes == -1 && seconds == -1) {
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(toDate());
            }
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(toDate());
        }

        public long getTimeMillis() {
            if (hours == -1 && minutes == -1 && seconds == -1) {
                return toDate().getTime();
            }
            return toDate().getTime();
        }
    }
    /**
     * Postal address. JSON key a holds the type and b an array of text lines. addToLayout labels
     * type 1 as work and 2 as home.
     */
    public static class AddressInfo implements Parcelable {
        public int type;
        public String[] lines;

        /**
         * A missing line array gives an empty lines array. Each element is read with optString.
         */
        public AddressInfo(JsonWrapper jsonWrapper) {
            JSONArray arr = jsonWrapper.optJSONArray("b");
            List<String> list = Collections.synchronizedList(new ArrayList<String>(0));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.optString(i));
                }
            }

            this.type = jsonWrapper.optInt("a");
            this.lines = list.toArray(new String[0]);
        }

        /**
         * ML Kit types 1 and 2 are kept, and any other type becomes 0.
         */
        public AddressInfo(Barcode.Address addressData) {
            switch (addressData.getType()) {
                case 2:
                    type = 2;
                    break;
                case 1:
                    type = 1;
                    break;
                case 0:
                default:
                    type = 0;
                    break;
            }
            lines = addressData.getAddressLines();
        }

        /**
         * createStringArray pairs with writeStringArray, so a null lines array reads back as null.
         */
        protected AddressInfo(Parcel in) {
            type = in.readInt();
            lines = in.createStringArray();
        }

        public static final Creator<AddressInfo> CREATOR = new Creator<AddressInfo>() {
            @Override
            public AddressInfo createFromParcel(Parcel in) {
                return new AddressInfo(in);
            }

            @Override
            public AddressInfo[] newArray(int size) {
                return new AddressInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                // lines are written as a JSON array under b. A null lines array gives an empty
                // array, which the JSON constructor turns into an empty String array.
                wrapper.putInt("a", type);

                JSONArray arr = new JSONArray();
                if (lines != null) {
                    for (String l : lines)
                        arr.put(l);
                }

                wrapper.putOpt("b", arr);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            int txtRes;

            switch (type) {
                case 2:
                    txtRes = R.string.bDRT_type_home;
                    break;
                case 1:
                    txtRes = R.string.bDRT_type_work;
                    break;
                case 0:
                default:
                    txtRes = R.string.bDRT_type_unknown;
                    break;
            }
            // Lines are joined with newlines and no trailing newline. For example, lines x and y
            // become x, a newline, then y. An empty joined text, such as from one empty line, adds
            // no row.
            if (lines != null && lines.length > 0) {
                String accum = "";
                int ln = lines.length;
                for (int i = 0; i < ln; i++) {
                    final String l = lines[i];
                    if (i < ln - 1)
                        accum = accum.concat(l).concat("\n");
                    else
                        accum = accum.concat(l);
                }
                if (! accum.equals("")) {
                    final String a = accum;
                    String addr = context.getString(R.string.bDRT_address, context.getString(txtRes));
                    addDetailRow(linearLayout, r, context, addr, accum, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ActionMenu(view, context)
                                    .addCopyAction(a, context, view)
                                    .addShareAction(a, context, view)
                                    .show();
                        }
                    });
                } 
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(type);
            parcel.writeStringArray(lines);
        }
    }
    /**
     * Parts of a person's name. The JSON keys a to g follow the field order from formattedName to
     * suffix, and the parcel uses that same order.
     */
    public static class PersonName implements Parcelable {
        public String formattedName;
        public String pronunciation;
        public String prefix;
        public String first;
        public String middle;
        public String last;
        public String suffix;

        public PersonName(String formattedName, String pronunciation, String prefix, String first, String middle, String last, String suffix) {
            this.formattedName = formattedName;
            this.pronunciation = pronunciation;
            this.prefix = prefix;
            this.first = first;
            this.middle = middle;
            this.last = last;
            this.suffix = suffix;
        }

        /**
         * Reads keys a to g in field order.
         */
        public PersonName(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optString("a"), jsonWrapper.optString("b"), jsonWrapper.optString("c"), jsonWrapper.optString("d"), jsonWrapper.optString("e"), jsonWrapper.optString("f"), jsonWrapper.optString("g"));
        }

        /**
         * Copies the seven ML Kit name parts in the same order.
         */
        public PersonName(Barcode.PersonName personName) {
            this(personName.getFormattedName(), personName.getPronunciation(), personName.getPrefix(), personName.getFirst(), personName.getMiddle(), personName.getLast(), personName.getSuffix());
        }

        protected PersonName(Parcel in) {
            formattedName = in.readString();
            pronunciation = in.readString();
            prefix = in.readString();
            first = in.readString();
            middle = in.readString();
            last = in.readString();
            suffix = in.readString();
        }

        public static final Creator<PersonName> CREATOR = new Creator<PersonName>() {
            @Override
            public PersonName createFromParcel(Parcel in) {
                return new PersonName(in);
            }

            @Override
            public PersonName[] newArray(int size) {
                return new PersonName[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", formattedName);
                wrapper.putString("b", pronunciation);
                wrapper.putString("c", prefix);
                wrapper.putString("d", first);
                wrapper.putString("e", middle);
                wrapper.putString("f", last);
                wrapper.putString("g", suffix);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(formattedName);
            parcel.writeString(pronunciation);
            parcel.writeString(prefix);
            parcel.writeString(first);
            parcel.writeString(middle);
            parcel.writeString(last);
            parcel.writeString(suffix);
        }
    }
    /**
     * Contact card. JSON key a holds the name object, b organization, c title, and d to g arrays
     * of phones, emails, urls and addresses.
     */
    public static class ContactInfo implements Parcelable {
        public PersonName name;
        public String organization;
        public String title;
        public List<PhoneInfo> phones;
        public List<EmailInfo> emails;
        public List<String> urls;
        public List<AddressInfo> addresses;

        /**
         * Each list is created, empty if its key is missing, so that addToLayout can loop over all
         * four. Array elements are wrapped in JsonWrapper and passed to the matching info
         * constructor.
         */
        public ContactInfo(JsonWrapper jsonWrapper) {
            JSONArray arr = jsonWrapper.optJSONArray("d");
            phones = Collections.synchronizedList(new ArrayList<PhoneInfo>(0));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    phones.add(new PhoneInfo(new JsonWrapper(arr.optJSONObject(i))));
                }
            }

            arr = jsonWrapper.optJSONArray("e");
            emails = Collections.synchronizedList(new ArrayList<EmailInfo>(0));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    emails.add(new EmailInfo(new JsonWrapper(arr.optJSONObject(i))));
                }
            }

            arr = jsonWrapper.optJSONArray("f");
            urls = Collections.synchronizedList(new ArrayList<String>(0));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    urls.add(arr.optString(i));
                }
            }

            arr = jsonWrapper.optJSONArray("g");
            addresses = Collections.synchronizedList(new ArrayList<AddressInfo>(0));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    addresses.add(new AddressInfo(new JsonWrapper(arr.optJSONObject(i))));
                }
            }

            JsonWrapper t;
            // The name is built only when key a holds an object, otherwise it stays null.
            if ((t = jsonWrapper.optObject("a")) != null) {
                name = new PersonName(t);
            }

            organization = jsonWrapper.optString("b");
            title = jsonWrapper.optString("c");
        }

        /**
         * Phones, emails and addresses are rebuilt as synchronized lists of info objects. urls is
         * the list returned by ML Kit.
         */
        public ContactInfo(Barcode.ContactInfo contactData) {
            if (contactData.getName() != null)
                name = new PersonName(contactData.getName());

            organization = contactData.getOrganization();
            title = contactData.getTitle();

            phones = Collections.synchronizedList(new ArrayList<PhoneInfo>(0));
            List<Barcode.Phone> barcodePhones = contactData.getPhones();
            if (barcodePhones != null) {
                for (Barcode.Phone barcodePhone : barcodePhones)
                    phones.add(new PhoneInfo(barcodePhone));
            }

            emails = Collections.synchronizedList(new ArrayList<EmailInfo>(0));
            List<Barcode.Email> barcodeEmails = contactData.getEmails();
            if (barcodeEmails != null) {
                for (Barcode.Email barcodeEmail : barcodeEmails)
                    emails.add(new EmailInfo(barcodeEmail));
            }

            urls = contactData.getUrls();

            addresses = Collections.synchronizedList(new ArrayList<AddressInfo>(0));
            List<Barcode.Address> barcodeAddresses = contactData.getAddresses();
            if (barcodeAddresses != null) {
                for (Barcode.Address barcodeAddress : barcodeAddresses)
                    addresses.add(new AddressInfo(barcodeAddress));
            }
        }

        /**
         * The create calls pair with writeTypedList and writeStringList in writeToParcel, and both
         * sides must keep the same order.
         */
        protected ContactInfo(Parcel in) {
            name = in.readParcelable(PersonName.class.getClassLoader());
            organization = in.readString();
            title = in.readString();
            phones = in.createTypedArrayList(PhoneInfo.CREATOR);
            emails = in.createTypedArrayList(EmailInfo.CREATOR);
            urls = in.createStringArrayList();
            addresses = in.createTypedArrayList(AddressInfo.CREATOR);
        }

        public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
            @Override
            public ContactInfo createFromParcel(Parcel in) {
                return new ContactInfo(in);
            }

            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                // The name is written as a nested object only when present, matching the check in
                // the JSON constructor.
                if (name != null)
                    wrapper.putOpt("a", name.toJson().toJSONObject());
                wrapper.putString("b", organization);
                wrapper.putString("c", title);

                // Each list becomes a JSON array, and an empty array is written when the list is
                // null.
                JSONArray arr = new JSONArray();
                if (phones != null) {
                    for (PhoneInfo p : phones)
                        arr.put(p.toJson().toJSONObject());
                }
                wrapper.putOpt("d", arr);

                arr = new JSONArray();
                if (emails != null) {
                    for (EmailInfo e : emails)
                        arr.put(e.toJson().toJSONObject());
                }
                wrapper.putOpt("e", arr);

                arr = new JSONArray();
                if (urls != null) {
                    for (String u : urls)
                        arr.put(u);
                }
                wrapper.putOpt("f", arr);

                arr = new JSONArray();
                if (addresses != null) {
                    for (AddressInfo a : addresses)
                        arr.put(a.toJson().toJSONObject());
                }
                wrapper.putOpt("g", arr);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        /**
         * Adds a heading row, then the name, organization and title rows, then hands off to each
         * phone, email, url and address in that order. Each url is wrapped in a UrlInfo with no
         * name, so it reuses the link row and its menu.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            String cont = context.getString(R.string.bDRT_contact_info);
            addDetailRow(linearLayout, r, context, cont, null, null);
            // Of the name, only the formatted name is shown.
            if (name != null && name.formattedName != null && ! name.formattedName.equals("")) {
                final String  formattedName = name.formattedName;
                String fName = context.getString(R.string.bDRT_name);
                addDetailRow(linearLayout, r, context, fName, formattedName, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(formattedName, context, view)
                                .addShareAction(formattedName, context, view)
                                .show();
                    }
                });
            }
            if (organization != null && ! organization.equals("")) {
                String orgname = context.getString(R.string.bDRT_organization);
                addDetailRow(linearLayout, r, context, orgname, organization, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(organization, context, view)
                                .addShareAction(organization, context, view)
                                .show();
                    }
                });
            }
            if (title != null && ! title.equals("")) {
                String tit = context.getString(R.string.bDRT_title);
                addDetailRow(linearLayout, r, context, tit, title, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(title, context, view)
                                .addShareAction(title, context, view)
                                .show();
                    }
                });
            }
            for (PhoneInfo p : phones) {
                p.addToLayout(linearLayout, r, context);
            }
            for (EmailInfo e : emails) {
                e.addToLayout(linearLayout, r, context);
            }
            for (String u : urls) {
                new UrlInfo(null, u).addToLayout(linearLayout, r, context);
            }
            for (AddressInfo a : addresses) {
                a.addToLayout(linearLayout, r, context);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(name, i);
            parcel.writeString(organization);
            parcel.writeString(title);
            parcel.writeTypedList(phones);
            parcel.writeTypedList(emails);
            parcel.writeStringList(urls);
            parcel.writeTypedList(addresses);
        }
    }
    /**
     * Identity card or driver's licence fields held as text. JSON keys a to n follow the field
     * order from documentType to issuingCountry, and the parcel uses the same order.
     */
    public static class IdCardInfo implements Parcelable {
        public String documentType;
        public String firstName;
        public String middleName;
        public String lastName;
        public String gender;
        public String street;
        public String city;
        public String state;
        public String zip;
        public String licenseNumber;
        public String issueDate;
        public String expiryDate;
        public String birthDate;
        public String issuingCountry;

        public IdCardInfo(String documentType, String firstName, String middleName, String lastName, String gender, String street, String city, String state, String zip, String licenseNumber, String issueDate, String expiryDate, String birthDate, String issuingCountry) {
            this.documentType = documentType;
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.gender = gender;
            this.street = street;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.licenseNumber = licenseNumber;
            this.issueDate = issueDate;
            this.expiryDate = expiryDate;
            this.birthDate = birthDate;
            this.issuingCountry = issuingCountry;
        }

        /**
         * Reads keys a to n in field order.
         */
        public IdCardInfo(JsonWrapper jsonWrapper) {
            this(jsonWrapper.optString("a"), jsonWrapper.optString("b"), jsonWrapper.optString("c"), jsonWrapper.optString("d"), jsonWrapper.optString("e"), jsonWrapper.optString("f"), jsonWrapper.optString("g"), jsonWrapper.optString("h"), jsonWrapper.optString("i"), jsonWrapper.optString("j"), jsonWrapper.optString("k"), jsonWrapper.optString("l"), jsonWrapper.optString("m"), jsonWrapper.optString("n"));
        }

        /**
         * Street, city, state and zip come from the ML Kit address getters and fill the matching
         * fields.
         */
        public IdCardInfo(Barcode.DriverLicense idCard) {
            this(idCard.getDocumentType(), idCard.getFirstName(), idCard.getMiddleName(), idCard.getLastName(), idCard.getGender(),
                    idCard.getAddressStreet(), idCard.getAddressCity(), idCard.getAddressState(), idCard.getAddressZip(), idCard.getLicenseNumber(),
                    idCard.getIssueDate(), idCard.getExpiryDate(), idCard.getBirthDate(), idCard.getIssuingCountry());
        }

        protected IdCardInfo(Parcel in) {
            documentType = in.readString();
            firstName = in.readString();
            middleName = in.readString();
            lastName = in.readString();
            gender = in.readString();
            street = in.readString();
            city = in.readString();
            state = in.readString();
            zip = in.readString();
            licenseNumber = in.readString();
            issueDate = in.readString();
            expiryDate = in.readString();
            birthDate = in.readString();
            issuingCountry = in.readString();
        }

        public static final Creator<IdCardInfo> CREATOR = new Creator<IdCardInfo>() {
            @Override
            public IdCardInfo createFromParcel(Parcel in) {
                return new IdCardInfo(in);
            }

            @Override
            public IdCardInfo[] newArray(int size) {
                return new IdCardInfo[size];
            }
        };
        @Nullable
        public JsonWrapper toJson() {
            JsonWrapper wrapper = new JsonWrapper();
            try {
                wrapper.putString("a", documentType);
                wrapper.putString("b", firstName);
                wrapper.putString("c", middleName);
                wrapper.putString("d", lastName);
                wrapper.putString("e", gender);
                wrapper.putString("f", street);
                wrapper.putString("g", city);
                wrapper.putString("h", state);
                wrapper.putString("i", zip);
                wrapper.putString("j", licenseNumber);
                wrapper.putString("k", issueDate);
                wrapper.putString("l", expiryDate);
                wrapper.putString("m", birthDate);
                wrapper.putString("n", issuingCountry);
            } catch (JSONException ignored) {
                return null;
            }
            return wrapper;
        }

        /**
         * documentType DL picks the licence heading, and ID or any other text picks the id card
         * heading. The heading row has no value and no button.
         */
        public void addToLayout(LinearLayout linearLayout, ScanResult r, Context context) {
            if (documentType != null && ! documentType.equals("")){
                int typeRes;
                switch (documentType) {
                    case "ID":
                        typeRes = R.string.bDRT_id_card;
                        break;
                    case "DL":
                        typeRes = R.string.bDRT_driver_licenses;
                        break;
                    default:
                        typeRes = R.string.bDRT_id_card;
                        break;
                }
                String t = context.getString(typeRes);
                addDetailRow(linearLayout, r, context, t, null, null);
            }

            if (firstName != null && ! firstName.equals("")){
                String first = context.getString(R.string.bDRT_first_name);
                addDetailRow(linearLayout, r, context, first, firstName, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(firstName, context, view)
                                .addShareAction(firstName, context, view)
                                .show();
                    }
                });
            }
            if (middleName != null && ! middleName.equals("")){
                String mid = context.getString(R.string.bDRT_middle_name);
                addDetailRow(linearLayout, r, context, mid, middleName, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(middleName, context, view)
                                .addShareAction(middleName, context, view)
                                .show();
                    }
                });
            }
            if (lastName != null && ! lastName.equals("")){
                String last = context.getString(R.string.bDRT_last_name);
                addDetailRow(linearLayout, r, context, last, lastName, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(lastName, context, view)
                                .addShareAction(lastName, context, view)
                                .show();
                    }
                });
            }
            if (gender != null && ! gender.equals("")) {
                int resid;
                // Gender code 2 shows the female label, while 1 and any other text show the male
                // label.
                switch (gender) {
                    case "2":
                        resid = R.string.bDRT_female;
                        break;
                    case "1":
                    default:
                        resid = R.string.bDRT_male;
                        break;
                }
                final String gen = context.getString(resid);
                // This local variable hides the gender field for the rest of the block. The field
                // was already read by the switch above.
                String gender = context.getString(R.string.bDRT_gender);
                addDetailRow(linearLayout, r, context, gender, gen, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(gen, context, view)
                                .addShareAction(gen, context, view)
                                .show();
                    }
                });
            }
            if (street != null && ! street.equals("")){
                String str = context.getString(R.string.bDRT_street);
                addDetailRow(linearLayout, r, context, str, street, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(street, context, view)
                                .addShareAction(street, context, view)
                                .show();
                    }
                });
            }
            if (city != null && ! city.equals("")){
                String cit = context.getString(R.string.bDRT_city);
                addDetailRow(linearLayout, r, context, cit, city, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(city, context, view)
                                .addShareAction(city, context, view)
                                .show();
                    }
                });
            }
            if (state != null && ! state.equals("")){
                String sta = context.getString(R.string.bDRT_state);
                addDetailRow(linearLayout, r, context, sta, state, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(state, context, view)
                                .addShareAction(state, context, view)
                                .show();
                    }
                });
            }
            if (zip != null && ! zip.equals("")){
                String zi = context.getString(R.string.bDRT_zip);
                addDetailRow(linearLayout, r, context , zi, zip, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(zip, context, view)
                                .addShareAction(zip, context, view)
                                .show();
                    }
                });
            }
            if (licenseNumber != null && ! licenseNumber.equals("")){
                String lic = context.getString(R.string.bDRT_license_number);
                addDetailRow(linearLayout, r, context, lic, licenseNumber, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(licenseNumber, context, view)
                                .addShareAction(licenseNumber, context, view)
                                .show();
                    }
                });
            }
            if (issueDate != null && ! issueDate.equals("")){
                String iss = context.getString(R.string.bDRT_issue_date);
                addDetailRow(linearLayout, r, context, iss, issueDate, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(issueDate, context, view)
                                .addShareAction(issueDate, context, view)
                                .show();
                    }
                });
            }
            if (expiryDate != null && ! expiryDate.equals("")){
                String exp = context.getString(R.string.bDRT_expiry_date);
                addDetailRow(linearLayout, r, context, exp, expiryDate, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(expiryDate, context, view)
                                .addShareAction(expiryDate, context, view)
                                .show();
                    }
                });
            }
            if (birthDate != null && ! birthDate.equals("")){
                String birth = context.getString(R.string.bDRT_birth_date);
                addDetailRow(linearLayout, r, context, birth, birthDate, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(birthDate, context, view)
                                .addShareAction(birthDate, context, view)
                                .show();
                    }
                });
            }
            if (issuingCountry != null && ! issuingCountry.equals("")){
                int countryResid;
                // Only CAN shows the Canada label. USA and any other text show the US label.
                switch(issuingCountry) {
                    case "USA":
                        countryResid = R.string.bDRT_us;
                        break;
                    case "CAN":
                        countryResid = R.string.bDRT_canada;
                        break;
                    default:
                        countryResid = R.string.bDRT_us;
                        break;
                }
                final String country = context.getString(countryResid);
                String c = context.getString(R.string.bDRT_issuing_country);
                addDetailRow(linearLayout, r, context, c, country, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ActionMenu(view, context)
                                .addCopyAction(country, context, view)
                                .addShareAction(country, context, view)
                                .show();
                    }
                });
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(documentType);
            parcel.writeString(firstName);
            parcel.writeString(middleName);
            parcel.writeString(lastName);
            parcel.writeString(gender);
            parcel.writeString(street);
            parcel.writeString(city);
            parcel.writeString(state);
            parcel.writeString(zip);
            parcel.writeString(licenseNumber);
            parcel.writeString(issueDate);
            parcel.writeString(expiryDate);
            parcel.writeString(birthDate);
            parcel.writeString(issuingCountry);
        }
    }

    /**
     * Inflates one detail row into linearLayout and, when r is non-null, records its text on r.
     * The title and value views are hidden when empty, and the action button is hidden when
     * listener is null. Rows appear, and add to detailText, in call order.
     */
    public static void addDetailRow(LinearLayout linearLayout, ScanResult r, Context c, String title, String value, View.OnClickListener listener) {
        if (r != null) {
            // The first row on an empty detailText stores its value as preferredText, and any
            // later row finds detailText non-empty and clears usePreferred. For example, a
            // calendar result starts with a title-only heading, so preferredText stays empty and
            // the next row clears usePreferred.
            if (r.detailText == null || r.detailText.equals("")) {
                r.detailText = "";
                if (value != null && ! value.equals("")) {
                    r.preferredText = value;
                }
            }
            else
                r.usePreferred = false;
            // Clears the cached displayText so getDisplayText recomputes it from the updated
            // detail.
            r.displayText = "";
        }

        LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached by addView at the end of this method.
        View v = vi.inflate(R.layout.item_barcode_detail_template, null);

        TextView t = v.findViewById(R.id.tV_bDRTemplateTitle);
        if (title != null && ! title.equals("")) {
            t.setText(title);
            if (r != null)
                r.detailText = r.detailText.concat(title).concat("\n");
        }
        else
            t.setVisibility(View.GONE);

        t = v.findViewById(R.id.tV_bDRTemplateDetail);
        if (value == null || value.equals(""))
            t.setVisibility(View.GONE);
        else {
            t.setText(value);
            if (r != null)
                r.detailText = r.detailText.concat(value).concat("\n");
        }
        ImageButton i = v.findViewById(R.id.iB_bDRTemplateImage);
        if (listener != null)
            i.setOnClickListener(listener);
        else
            i.setVisibility(View.GONE);

        linearLayout.addView(v);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a share URI on a fixed base. Its parameters a to f mean what the Uri constructor
     * reads back. recordId, source, filePath and the geometry are not included.
     */
    public Uri toViewUri() {
        return Uri.parse("https://share.example/barcode/view").buildUpon()
                .appendQueryParameter("a", String.valueOf(version))
                .appendQueryParameter("b", String.valueOf(barcodeFormat))
                .appendQueryParameter("c", String.valueOf(contentType))
                .appendQueryParameter("d", jsonText)
                .appendQueryParameter("e", label)
                .appendQueryParameter("f", content)
                .build();
    }

    /**
     * Field order must match the parcel constructor exactly. payload is not written, because the
     * constructor rebuilds it from jsonText. All nine typed info fields are written whether null
     * or not.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(recordId);
        parcel.writeInt(version);
        parcel.writeInt(source);
        parcel.writeString(filePath);
        parcel.writeString(jsonText);
        parcel.writeParcelable(bounds, i);
        parcel.writeTypedArray(points, i);
        parcel.writeString(content);
        parcel.writeString(label);
        parcel.writeInt(barcodeFormat);
        parcel.writeInt(contentType);
        parcel.writeParcelable(email, i);
        parcel.writeParcelable(phone, i);
        parcel.writeParcelable(sms, i);
        parcel.writeParcelable(wifi, i);
        parcel.writeParcelable(url, i);
        parcel.writeParcelable(geo, i);
        parcel.writeParcelable(calendar, i);
        parcel.writeParcelable(contact, i);
        parcel.writeParcelable(idCard, i);
    }

    /**
     * Reads version a from a share URI and accepts it when it is at most freeLimit. A missing,
     * empty or below-1 version throws NullPointerException, and non-numeric text throws
     * NumberFormatException. With freeLimit 1, a=1 returns true and a=3 returns false.
     */
    public static boolean isWithinLimit(Uri json) {
        String str = json.getQueryParameter("a");
        int v;
        if (str != null && !str.equals("")) {
            v = Integer.valueOf(str);
            if (v < 1)
                throw null;
        } else
            throw null;

        if (freeLimit >= v) {
            return true;
        }

        return false;
    }

    /**
     * Computes and caches displayText. After a single phone row, usePreferred is still true, so
     * only the number is shown. After several rows the whole detailText is shown. With no rows,
     * label is used, or content when label is empty.
     */
    public static String getDisplayText(ScanResult r) {
        if (r.displayText == null || r.displayText.equals("")) {
            if (r.detailText != null && ! r.detailText.equals("")) {
                if (r.usePreferred && r.preferredText != null && ! r.preferredText.equals("")) {
                    r.displayText = r.preferredText;
                }
                else {
                    r.displayText = r.detailText;
                }
            }
            else {
                if (r.label != null && ! r.label.equals(""))
                    r.displayText = r.label;
                else
                    r.displayText = r.content;
            }
        }
        return r.displayText;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    /**
     * Reads fields in writeToParcel order. The typed objects come from the parcel rather than from
     * parsePayload, but payload is still rebuilt from jsonText. recordId is restored, so isSaved
     * gives the same answer after the round trip.
     */
    protected ScanResult(Parcel in) {
        recordId = in.readLong();
        version = in.readInt();
        source = in.readInt();
        filePath = in.readString();
        jsonText = in.readString();
        bounds = in.readParcelable(Rect.class.getClassLoader());
        points = in.createTypedArray(Point.CREATOR);
        content = in.readString();
        label = in.readString();
        barcodeFormat = in.readInt();
        contentType = in.readInt();

        email = in.readParcelable(EmailInfo.class.getClassLoader());
        phone = in.readParcelable(PhoneInfo.class.getClassLoader());
        sms = in.readParcelable(SmsInfo.class.getClassLoader());
        wifi = in.readParcelable(WifiInfo.class.getClassLoader());
        url = in.readParcelable(UrlInfo.class.getClassLoader());
        geo = in.readParcelable(GeoInfo.class.getClassLoader());
        calendar = in.readParcelable(CalendarInfo.class.getClassLoader());
        contact = in.readParcelable(ContactInfo.class.getClassLoader());
        idCard = in.readParcelable(IdCardInfo.class.getClassLoader());

        if (jsonText != null && !jsonText.equals("") && !jsonText.equals("null"))
            try {
                payload = new JsonWrapper(jsonText);
            } catch (Exception ignored) {

            }
        // upiFlag is not in the parcel, so it is recomputed from the restored contentType and
        // content.
        detectUpi();
    }

    /**
     * Builds at most one typed object from payload, chosen by contentType. Types with no case,
     * such as 0, 3, 5 and 7, get none. Nothing happens when payload is null.
     */
    private void parsePayload() {
        if (payload != null)
            switch (contentType) {
                case 2:
                    email = new EmailInfo(payload);
                    break;
                case 4:
                    phone = new PhoneInfo(payload);
                    break;
                case 6:
                    sms = new SmsInfo(payload);
                    break;
                case 9:
                    wifi = new WifiInfo(payload);
                    break;
                case 8:
                    url = new UrlInfo(payload);
                    break;
                case 10:
                    geo = new GeoInfo(payload);
                    break;
                case 11:
                    calendar = new CalendarInfo(payload);
                    break;
                case 1:
                    contact = new ContactInfo(payload);
                    break;
                case 12:
                    idCard = new IdCardInfo(payload);
                    break;
            }
    }
}
