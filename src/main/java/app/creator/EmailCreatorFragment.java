/*
 * Collects a recipient, subject and message and turns them into a mailto URI, which is then
 * validated and delivered through the base class. A button opens the contact picker over email
 * rows with request code 205, and onActivityResult copies the picked address into the recipient
 * field. validateAndBuild and onActivityResult read the fields through rootView, so both depend on
 * onCreateView having run first. All three text fields get the same format-based InputCharFilter.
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

import com.google.android.material.textfield.TextInputEditText;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;

import java.net.URLEncoder;

public class EmailCreatorFragment extends CreatorFragment {

    /**
     * Kept from onCreateView so that validateAndBuild and onActivityResult can look up the fields
     * later.
     */
    private View rootView;

    public EmailCreatorFragment() {}

    /**
     * Use this factory rather than the constructor, so that type and format survive recreation
     * through the arguments bundle.
     */
    public static EmailCreatorFragment newInstance(int type, int format) {
        EmailCreatorFragment fragment = new EmailCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_email_creator, container, false);
        rootView.findViewById(R.id.btn_email_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from the email rows of the contacts provider, so the returned URI points
                // at a single address row.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                try {
                    // 205 must match the case in onActivityResult; with any other code, the picked
                    // result would not be handled.
                    startActivityForResultLogged(EmailCreatorFragment.this, intent, 205);
                }
                catch (ActivityNotFoundException exception) {
                    // No installed app can handle the pick intent, so the user gets a toast
                    // instead of a crash.
                    Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
                }
            }


        // Helper declared inside the anonymous listener, so only onClick can reach it. It logs a
        // fixed debug line, skips a null intent, and then starts the activity for a result on the
        // given fragment.
        public void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
            fragment.startActivityForResult(intent, requestCode);
        }

        });

        AppCompatEditText editText;
        editText = rootView.findViewById(R.id.tIET_email_to);
        // The same format rule applies to all three fields, so the subject and message accept the
        // same characters as the address.
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});
        editText = rootView.findViewById(R.id.tIET_email_subject);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});
        editText = rootView.findViewById(R.id.tIET_email_message);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        // Checked again because this public method can be called without going through submit; in
        // that case the user sees the generic error toast.
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }
        String strTo;
        String strSubject;
        String strMessage;

        // Only the recipient is required. An empty recipient stops with a prompt before the format
        // and type checks.
        AppCompatEditText codeVal = rootView.findViewById(R.id.tIET_email_to);
        if(codeVal != null) {
            Editable text = codeVal.getText();
            if(text != null) {
                strTo = text.toString();
                if(strTo.equals("")) {
                    Toast.makeText(getContext(), R.string.enter_required, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The URI is only built for these format values and type 2. For any other combination the
        // method returns and nothing is delivered.
        if(format == 16
                || format == 256
                || format == 2048
                || format == 4096) {
            if(type == 2) {
                // A missing subject or message view, or null text, counts as absent rather than as
                // an error.
                codeVal = rootView.findViewById(R.id.tIET_email_subject);
                if (codeVal != null) {
                    Editable text = codeVal.getText();
                    if (text != null) {
                        strSubject = text.toString();
                    } else {
                        strSubject = null;
                    }
                } else {
                    strSubject = null;
                }

                codeVal = rootView.findViewById(R.id.tIET_email_message);
                if (codeVal != null) {
                    Editable text = codeVal.getText();
                    if (text != null) {
                        strMessage = text.toString();
                    } else {
                        strMessage = null;
                    }
                } else {
                    strMessage = null;
                }

                try {
                    // The address itself is appended as typed, without URL encoding.
                    strTo = "mailto:" + strTo;
                    // Subject and body are URL-encoded as UTF-8, with spaces as %20 as mailto needs.
                    // The first parameter that is present takes '?', and body takes '&' when a
                    // subject is already present. For example, to a, subject "hi there" gives
                    // mailto:a?subject=hi%20there.
                    if (strSubject != null && !strSubject.equals("")) {
                        strTo = strTo.concat("?subject=" + URLEncoder.encode(strSubject, "utf-8").replace("+", "%20"));
                    }
                    if (strMessage != null && !strMessage.equals("")) {
                        if (strSubject != null && !strSubject.equals("")) {
                            strTo = strTo.concat("&body=" + URLEncoder.encode(strMessage, "utf-8").replace("+", "%20"));
                        } else {
                            strTo = strTo.concat("?body=" + URLEncoder.encode(strMessage, "utf-8").replace("+", "%20"));
                        }
                    }

                    encodeAndDeliver(strTo);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 205 is handled; other codes fall through to default and are ignored.
        switch (requestCode) {
            case 205 :
                if(data != null) {
                    if(data.getData() != null) {
                        if(resultCode == Activity.RESULT_OK) {
                            // A null projection returns every column of the picked row.
                            // getColumnIndexOrThrow throws IllegalArgumentException if the address
                            // column is absent.
                            Cursor cur = getContext().getContentResolver().query(data.getData(), null, null, null, null);
                            if (cur != null) {
                                if(cur.moveToFirst()) {
                                    String email = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS));
                                    TextInputEditText editText = rootView.findViewById(R.id.tIET_email_to);
                                    // A null or empty address leaves whatever the user already
                                    // typed.
                                    if(editText != null && email != null) {
                                        if(!email.equals("")) {
                                            editText.setText(email);
                                        }
                                    }
                                }
                                // Closed whether or not a row was read; an empty cursor leaves the
                                // field unchanged.
                                cur.close();
                            }
                        }
                    }
                }
                break;
            default:
        }
    }
}
