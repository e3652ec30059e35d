/*
 * Builds a tel URI from a single phone field and hands it to encodeAndDeliver. A button opens the
 * contact picker over phone rows with request code 204, and onActivityResult writes the picked
 * number into the field. The field carries the format-based character filter. Both
 * validateAndBuild and onActivityResult read the field through rootView.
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

/** Telephone */
public class PhoneCreatorFragment extends CreatorFragment {

    /**
     * Set in onCreateView. validateAndBuild and onActivityResult use it without a null check, so
     * neither works before the view exists.
     */
    private View rootView;

    public PhoneCreatorFragment() {}

    /**
     * Arguments are stored with createArgs and read back in onCreate.
     */
    public static PhoneCreatorFragment newInstance(int type, int format) {
        PhoneCreatorFragment fragment = new PhoneCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_phone_creator, container, false);
        rootView.findViewById(R.id.btn_phone_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the phone rows of the contacts provider, so the result URI identifies a
                // single number.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                try {
                    // 204 must match the case handled in onActivityResult, or the picked number is
                    // ignored.
                    startActivityForResultLogged(PhoneCreatorFragment.this, intent, 204);
                }
                catch (ActivityNotFoundException exception) {
                    // No app can handle the pick, so a toast is shown instead of a crash.
                    Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
                }
            }


        // Declared inside the anonymous listener and reachable only from onClick. It logs a fixed
        // debug line, ignores a null intent, and starts the picker on the given fragment.
        public void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
            fragment.startActivityForResult(intent, requestCode);
        }

        });

        AppCompatEditText editText = rootView.findViewById(R.id.tIET_phone);
        // The character rule comes from format, so the digits and symbols that can be typed depend
        // on how the fragment was created.
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        // Repeats submit's check because this public method can also be called directly; in that
        // case the user sees an error toast.
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }
        String strPhone;

        // An empty number stops with a prompt; a missing view or null text shows the generic error
        // instead.
        AppCompatEditText codeVal = rootView.findViewById(R.id.tIET_phone);
        if(codeVal != null) {
            Editable text = codeVal.getText();
            if(text != null) {
                strPhone = text.toString();
                if(strPhone.equals("")) {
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

        // Only type 4 with one of these format values builds anything. The number is appended
        // without escaping, so 555 becomes tel:555.
        if(format == 16
                || format == 256
                || format == 2048
                || format == 4096) {
            if(type == 4) {
                encodeAndDeliver("tel:" + strPhone);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored.
        switch (requestCode) {
            case 204 :
                if(data != null) {
                    if(data.getData() != null) {
                        if(resultCode == Activity.RESULT_OK) {
                            // Queries the picked row with every column. The NUMBER column must
                            // exist, or getColumnIndexOrThrow throws.
                            Cursor cur = getContext().getContentResolver().query(data.getData(), null, null, null, null);
                            if (cur != null) {
                                if(cur.moveToFirst()) {
                                    String phone = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    TextInputEditText editText = rootView.findViewById(R.id.tIET_phone);
                                    // A null or empty number keeps the current field text.
                                    if(editText != null && phone != null) {
                                        if(!phone.equals("")) {
                                            editText.setText(phone);
                                        }
                                    }
                                }
                                // Closed after the optional read, including when the cursor is
                                // empty.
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
