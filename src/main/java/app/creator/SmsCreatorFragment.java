/*
 * Builds an smsto URI from a recipient and an optional message and hands it to encodeAndDeliver. A
 * button opens the contact picker over phone rows with request code 203, and onActivityResult
 * fills the recipient from the picked number. Both text fields use the format-based character
 * filter. The fields are read through rootView, so validateAndBuild and onActivityResult need the
 * view to exist.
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

public class SmsCreatorFragment extends CreatorFragment {

    /**
     * Set in onCreateView and read later without a null check by validateAndBuild and
     * onActivityResult.
     */
    private View rootView;

    public SmsCreatorFragment() {}

    public static SmsCreatorFragment newInstance(int type, int format) {
        SmsCreatorFragment fragment = new SmsCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sms_creator, container, false);
        rootView.findViewById(R.id.btn_to_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks phone rows, because the recipient is a number.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                try {
                    // 203 must match the case in onActivityResult, or the picked number is never
                    // written to the field.
                    startActivityForResultLogged(SmsCreatorFragment.this, intent, 203);
                }
                catch (ActivityNotFoundException exception) {
                    // No app can handle the pick, so a toast is shown instead of a crash.
                    Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
                }
            }


        // Declared inside the anonymous listener and reachable only from onClick. It logs a fixed
        // debug line, returns on a null intent, and otherwise starts the picker on the given
        // fragment.
        public void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
            fragment.startActivityForResult(intent, requestCode);
        }

        });

        AppCompatEditText editText;
        editText = rootView.findViewById(R.id.tIET_sms_to);
        // The recipient and the message share the same format rule, so both accept the same
        // characters.
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});
        editText = rootView.findViewById(R.id.tIET_sms_message);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        // Checked again because this public method can be called without submit; in that case the
        // user sees the generic error.
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }
        String strTo;
        String strMessage;

        // The recipient is required; empty text stops with a prompt before the format and type
        // checks.
        AppCompatEditText codeVal = rootView.findViewById(R.id.tIET_sms_to);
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

        // Only type 6 with one of these format values builds anything.
        if(format == 16
                || format == 256
                || format == 2048
                || format == 4096) {
            if(type == 6) {
                // Unlike the recipient, the message may be empty, but a missing view or null text
                // is treated as an error.
                codeVal = rootView.findViewById(R.id.tIET_sms_message);
                if (codeVal != null) {
                    Editable text = codeVal.getText();
                    if (text != null) {
                        strMessage = text.toString();
                    } else {
                        Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // An empty message drops the separator: recipient 555 gives smsto:555, and
                    // with the message hi it gives smsto:555:hi. Neither part is escaped.
                    if (strMessage.equals("")) {
                        encodeAndDeliver("smsto:" + strTo);
                    } else {
                        encodeAndDeliver("smsto:" + strTo + ":" + strMessage);
                    }
                } catch (Exception e) {
                    // Catches anything thrown while validating or delivering and shows the generic
                    // error.
                    Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 203 is handled; any other code is ignored.
        switch (requestCode) {
            case 203 :
                if(data != null) {
                    if(data.getData() != null) {
                        if(resultCode == Activity.RESULT_OK) {
                            // Queries the picked row with every column. getColumnIndexOrThrow
                            // throws if the NUMBER column is missing.
                            Cursor cur = getContext().getContentResolver().query(data.getData(), null, null, null, null);
                            if (cur != null) {
                                if(cur.moveToFirst()) {
                                    String phone = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    TextInputEditText editText = rootView.findViewById(R.id.tIET_sms_to);
                                    // A null or empty number leaves the recipient the user already
                                    // typed.
                                    if(editText != null && phone != null) {
                                        if(!phone.equals("")) {
                                            editText.setText(phone);
                                        }
                                    }
                                }
                                // Closed after the optional read, including when moveToFirst finds
                                // no row.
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
