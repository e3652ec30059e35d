/*
 * Collects contact details (first and last name, address, phone, email, URL) and builds a MECARD
 * string that it passes to encodeAndDeliver. The contacts button runs a READ_CONTACTS request
 * through PermissionRequester; once permission is granted, it launches a contact picker.
 * onActivityResult then reads the chosen contact's name, postal address, phone, email and website
 * from the contacts provider into the text fields. The user can still edit these fields before
 * validateAndBuild reads them back from the views, so the provider values are only a starting
 * point. Each text field gets an InputCharFilter for the current format.
 */
package app.creator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.activity.PermissionRequester;

import com.google.android.material.textfield.TextInputEditText;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

public class ContactCreatorFragment extends CreatorFragment {

    /**
     * Request code for the contact picker. onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQ_CONTACTS = 206;

    /**
     * Created in onCreateView and fed permission results by onRequestPermissionsResult. It stays
     * null until the view exists.
     */
    private PermissionRequester permissionHelper;
    private int contactsRequestIndex;
    /**
     * Inflated layout. validateAndBuild and onActivityResult find their fields in it, so both rely
     * on onCreateView having run.
     */
    private View rootView;

    public static ContactCreatorFragment newInstance(int type, int format) {
        ContactCreatorFragment fragment = new ContactCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    /**
     * Logs a fixed debug message and returns early for a null intent. Otherwise it starts the
     * activity for a result on the given fragment, so the answer arrives in that fragment's
     * onActivityResult. An ActivityNotFoundException from the start call propagates to the caller.
     */
    private static void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_contact_creator, container, false);

        // A new helper is made each time the view is created, and the callback registered next is
        // bound to this fragment instance.
        permissionHelper = new PermissionRequester(this);
        // The returned index, not the literal 340, is what runRequest() takes later. Results reach the
        // helper only through onRequestPermissionsResult below.
        contactsRequestIndex = permissionHelper.addRequest(
                340,
                android.Manifest.permission.READ_CONTACTS,
                R.string.contacts_access_alert,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        // ACTION_PICK on Contacts.CONTENT_URI asks another app to return the
                        // chosen contact's URI as the data of the result intent.
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

                        try {

                            startActivityForResultLogged(ContactCreatorFragment.this, intent, REQ_CONTACTS);

                        } catch (ActivityNotFoundException exc) {

                            // Reached when no installed app handles the pick intent; the user gets
                            // a message instead of a crash.
                            android.widget.Toast.makeText(
                                    getActivity(),
                                    R.string.no_app,
                                    android.widget.Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    @Override
                    public void onDenied() {
                        // Do nothing
                    }
                }
        );

        rootView.findViewById(R.id.btn_contact_contacts).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap passes the stored index to the helper, which runs the
                        // permission flow and the callbacks registered above.
                        permissionHelper.runRequest(contactsRequestIndex);
                    }
                }
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_fname)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_lname)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_address)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_phone)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_email)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_contact_url)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so that the helper runs onGranted or onDenied for the code it
        // registered. The null check covers results that arrive before onCreateView has created
        // the helper.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper != null) {

            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void validateAndBuild() {

        // With no listener to receive the result, it shows the generic error and reads no fields.
        if (listener == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        AppCompatEditText editText;
        Editable text;


        // First name is required. A missing view or null text gives the generic error, while blank
        // text asks the user for input.
        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_fname);
        if (editText == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        text = editText.getText();
        if (text == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        String first = text.toString().trim();
        if (first.equals("")) {

            Toast.makeText(getActivity(), R.string.enter_required, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Build only for the supported formats and the contact type
        if (((format != 16)
                && (format != 256)
                && (format != 2048)
                && (format != 4096))
                || (type != 1)) {

            // Any other format or type stops silently and delivers nothing.
            return;
        }


        // The N: entry holds last,first. The last name and its comma are written only when a last
        // name is present.
        String rawResult = "MECARD:N:";


        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_lname);
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String last = text.toString().trim();
                if (!last.equals("")) {

                    rawResult = rawResult.concat(
                            escapeCommaColonSemicolon(last)
                                    + ","
                    );
                }
            }
        }

        // The first name always closes the N: entry with a semicolon. With first name F and no
        // last name, the text so far reads MECARD:N:F;.
        rawResult = rawResult.concat(
                escapeCommaColonSemicolon(first)
                        + ";"
        );


        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_address);
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String address = text.toString().trim();
                if (!address.equals("")) {

                    // The address goes through trimTrailingComma and then escapeColonSemicolon.
                    // The other fields use escapeCommaColonSemicolon instead.
                    rawResult = rawResult.concat(
                            "ADR:"
                                    + escapeColonSemicolon(trimTrailingComma(address))
                                    + ";"
                    );
                }
            }
        }


        // Phone, email and URL follow one pattern. Each adds a KEY:value; entry only when its
        // trimmed text is non-empty, and they always come in this order.
        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_phone);
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String phone = text.toString().trim();
                if (!phone.equals("")) {

                    rawResult = rawResult.concat(
                            "TEL:"
                                    + escapeCommaColonSemicolon(phone)
                                    + ";"
                    );
                }
            }
        }

        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_email);
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String email = text.toString().trim();
                if (!email.equals("")) {

                    rawResult = rawResult.concat(
                            "EMAIL:"
                                    + escapeCommaColonSemicolon(email)
                                    + ";"
                    );
                }
            }
        }

        editText = (TextInputEditText) rootView.findViewById(R.id.tIET_contact_url);
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String url = text.toString().trim();
                if (!url.equals("")) {

                    rawResult = rawResult.concat(
                            "URL:"
                                    + escapeCommaColonSemicolon(url)
                                    + ";"
                    );
                }
            }
        }

        // An extra semicolon ends the record, so the last entry is followed by two semicolons. For
        // example, first F, last L and phone 123 (nothing to escape) give MECARD:N:L,F;TEL:123;;.
        rawResult = rawResult.concat(";");

        // Hands the finished text to the base class.
        encodeAndDeliver(rawResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Ignores other request codes, cancelled picks and results that carry no contact URI.
        if ((requestCode != REQ_CONTACTS) || (intent == null) || (intent.getData() == null)
                || (resultCode != Activity.RESULT_OK) ) {

            return;
        }

        // The picked URI points at one contact row. Only its _ID is read, and it keys all the
        // detail queries below.
        Cursor cursor = getActivity().getContentResolver().query(
                intent.getData(),
                null, null, null, null
        );

        // If the provider returns no cursor, the fields are left untouched.
        if (cursor == null) {

            return;
        }

        // An empty result skips every lookup but still reaches the close of this cursor at the
        // end.
        if (cursor.moveToFirst()) {

            int idColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
            String id = cursor.getString(idColumn);

            // The Data table holds every kind of detail, so the MIMETYPE condition limits rows to
            // structured names. The contact id is passed as a selection argument.
            Cursor detailCursor = getActivity().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    },
                    ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = '"
                            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + '\'',
                    new String[]{
                            id
                    },
                    null
            );

            if (detailCursor != null) {

                // Only the first matching row is used, and with no sort order given, the provider
                // decides which row comes first. A null or empty name part leaves that field's
                // current text in place.
                if (detailCursor.moveToFirst()) {

                    // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks
                    // the column, and nothing here catches it.
                    int firstNameColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                    );
                    String first = detailCursor.getString(firstNameColumn);
                    if ((first != null) && (!first.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_fname);
                        if (editText != null) {

                            editText.setText(first);
                        }
                    }

                    int lastNameColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                    );
                    String last = detailCursor.getString(lastNameColumn);
                    if ((last != null) && (!last.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_lname);
                        if (editText != null) {

                            editText.setText(last);
                        }
                    }
                }

                // Each detail cursor is closed before the same variable is reused for the next
                // query.
                detailCursor.close();
            }

            // The postal, phone and email URIs hold only their own kind of row, so a CONTACT_ID
            // condition is enough. A null projection returns all columns.
            detailCursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                    new String[]{
                            id
                    },
                    null
            );

            if (detailCursor != null) {

                if (detailCursor.moveToFirst()) {

                    int addressColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.StructuredPostal.DATA
                    );

                    // The whole address is copied into the field as a single string. Escaping
                    // happens later, in validateAndBuild.
                    String address = detailCursor.getString(addressColumn);
                    if ((address != null) && (!address.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_address);
                        if (editText != null) {

                            editText.setText(address);
                        }
                    }
                }

                detailCursor.close();
            }

            detailCursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID  + " = ?",
                    new String[]{
                            id
                    },
                    null
            );

            if (detailCursor != null) {

                // When the contact has several numbers, only the first row returned fills the
                // field; the email query below works the same way.
                if (detailCursor.moveToFirst()) {

                    int numberColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.DATA
                    );

                    String number = detailCursor.getString(numberColumn);
                    if ((number != null) && (!number.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_phone);
                        if (editText != null) {

                            editText.setText(number);
                        }
                    }
                }

                detailCursor.close();
            }

            detailCursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{
                            id
                    },
                    null
            );

            if (detailCursor != null) {

                if (detailCursor.moveToFirst()) {

                    int emailColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Email.DATA
                    );

                    String email = detailCursor.getString(emailColumn);
                    if ((email != null) && (!email.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_email);
                        if (editText != null) {

                            editText.setText(email);
                        }
                    }
                }

                detailCursor.close();
            }

            // Like the name query, the website lookup goes to the Data table and filters on the
            // Website MIMETYPE.
            detailCursor = getActivity().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Website.DATA
                    },
                    ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = '"
                            + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + '\'',
                    new String[]{
                            id
                    },
                    null
            );

            if (detailCursor != null) {

                if (detailCursor.moveToFirst()) {

                    int urlColumn = detailCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Website.URL
                    );

                    String url = detailCursor.getString(urlColumn);
                    if ((url != null) && (!url.equals(""))) {

                        TextInputEditText editText = rootView.findViewById(R.id.tIET_contact_url);
                        if (editText != null) {

                            editText.setText(url);
                        }
                    }
                }

                detailCursor.close();
            }
        }

        // This cursor is closed on both paths: after the detail queries, or when the pick returned
        // no row.
        cursor.close();
    }
}
