/*
 * Builds a geo URI from a latitude field and a longitude field and hands it to encodeAndDeliver.
 * Both fields use the format-based character filter. validateAndBuild checks that each value is
 * present and parses as a double before delivering.
 */
package app.creator;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalneren.apps.pointnscan.R;

/** Geo */
public class GeoCreatorFragment extends CreatorFragment {

    /**
     * Set by onCreateView; validateAndBuild reads the fields through it, so it must not run before
     * the view exists.
     */
    private View rootView;

    public GeoCreatorFragment() {}

    public static GeoCreatorFragment newInstance(int type, int format) {
        GeoCreatorFragment fragment = new GeoCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_geo_creator, container, false);

        AppCompatEditText editText;
        editText = rootView.findViewById(R.id.tIET_lat);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});
        editText = rootView.findViewById(R.id.tIET_lng);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }
        String strLat;
        String strLng;

        // Latitude is checked for presence before the format and type checks; longitude is only
        // checked inside them.
        AppCompatEditText codeVal = rootView.findViewById(R.id.tIET_lat);
        if(codeVal != null) {
            Editable text = codeVal.getText();
            if(text != null) {
                strLat = text.toString();
                if(strLat.equals("")) {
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

        if(format == 16
                || format == 256
                || format == 2048
                || format == 4096) {
            // Only type 10 is built, and only for the accepted format values. Both coordinates are
            // required.
            if(type == 10) {
                codeVal = rootView.findViewById(R.id.tIET_lng);
                if (codeVal != null) {
                    Editable text = codeVal.getText();
                    if (text != null) {
                        strLng = text.toString();
                        if(strLng.equals("")) {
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
                // Tracks the latitude result, so a bad latitude shows exactly one dialog and skips
                // both the longitude check and delivery.
                boolean isOk = true;

                try
                {
                    // Only the number syntax is tested. The parsed value is discarded, and the
                    // typed text goes into the URI unchanged, so 45.50 stays 45.50.
                    Double.parseDouble(strLat);
                }
                catch(Exception e)
                {
                    isOk = false;
                    showInfoDialog(GeoCreatorFragment.this.getString(R.string.invalid_lat));
                }

                if(isOk) {
                    try {
                        Double.parseDouble(strLng);
                    } catch (Exception e) {
                        showInfoDialog(GeoCreatorFragment.this.getString(R.string.invalid_lng));
                        // Returns at once, so delivery is reached only when both coordinates
                        // parsed.
                        return;
                    }
                }

                if(isOk) {
                    // A latitude of 45.5 and a longitude of -73.6 deliver geo:45.5,-73.6.
                    encodeAndDeliver("geo:" + strLat + "," + strLng);
                }
            }
        }
    }

}
