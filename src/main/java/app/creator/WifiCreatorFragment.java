/*
 * Builds a Wi-Fi join string from an SSID, a password and a security choice, and passes it to
 * encodeAndDeliver. onCreateView keeps the root view, fills the dropdown from
 * R.array.wifi_security and filters both text fields for the format. validateAndBuild reads these
 * back and maps the dropdown text to a payload value by its position in that array. It then checks
 * the required fields, then the type and format, before building.
 */
package app.creator;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalneren.apps.pointnscan.R;

import java.util.Arrays;

/**
 * Wi-Fi network (type 9): builds WIFI:T:&lt;WPA|WEP|nopass&gt;;S:&lt;ssid&gt;;P:&lt;password&gt;;;
 * for the 2D formats.
 */
public class WifiCreatorFragment extends CreatorFragment {

    /** Payload values of the security entries, in the order of R.array.wifi_security. */
    private static final String[] SECURITY = {"WPA", "WEP", "nopass"};

    private View rootView;

    public WifiCreatorFragment() {}

    public static WifiCreatorFragment newInstance(int type, int format) {
        WifiCreatorFragment fragment = new WifiCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wifi_creator, container, false);

        final AutoCompleteTextView security = rootView.findViewById(R.id.aCTV_wifi_security);
        String[] entries = getResources().getStringArray(R.array.wifi_security);
        security.setAdapter(new FilterableArrayAdapter(getContext(),
                android.R.layout.simple_dropdown_item_1line, entries));
        // Starts on the first entry, which maps to WPA; false keeps the adapter from filtering the
        // list to that text. The array must not be empty.
        security.setText(entries[0], false);
        // A tap opens the whole list instead of waiting for typed text.
        security.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                security.showDropDown();
            }
        });

        AppCompatEditText editText;
        editText = rootView.findViewById(R.id.tIET_wifi_ssid);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});
        editText = rootView.findViewById(R.id.tIET_wifi_password);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }

        String ssid = textOf(R.id.tIET_wifi_ssid);
        String password = textOf(R.id.tIET_wifi_password);
        if(ssid == null || password == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Text that matches no entry gives -1, which Math.max turns into 0, so WPA; choosing the
        // third entry gives nopass.
        int index = Arrays.asList(getResources().getStringArray(R.array.wifi_security))
                .indexOf(((AutoCompleteTextView) rootView.findViewById(R.id.aCTV_wifi_security)).getText().toString());
        String security = SECURITY[Math.max(index, 0)];

        // The network name is required, and so is the password of a secured network.
        if(ssid.equals("") || (password.equals("") && !security.equals("nopass"))) {
            Toast.makeText(getContext(), R.string.enter_required, Toast.LENGTH_LONG).show();
            return;
        }

        // Any type other than 9, or a format other than 16, 256, 2048 or 4096, returns with no
        // message and no result.
        if((format != 16
                && format != 256
                && format != 2048
                && format != 4096)
                || type != 9) {
            return;
        }

        // For nopass the result is WIFI:T:nopass;S: followed by the escaped SSID, then ;; with no
        // P: field, so a typed password is dropped.
        String rawResult = "WIFI:T:" + security + ";S:" + escapeCommaColonSemicolon(ssid) + ";";
        if(!security.equals("nopass")) {
            rawResult = rawResult.concat("P:" + escapeCommaColonSemicolon(password) + ";");
        }
        encodeAndDeliver(rawResult.concat(";"));
    }

    /**
     * Returns null when the view or its Editable is missing, which validateAndBuild reports as the
     * generic error.
     */
    private String textOf(int id) {
        AppCompatEditText editText = rootView.findViewById(id);
        Editable text = editText != null ? editText.getText() : null;
        return text != null ? text.toString() : null;
    }
}
