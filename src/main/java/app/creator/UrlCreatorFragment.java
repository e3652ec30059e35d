/*
 * Lets the user type free text for a code of the given type and format, with typing limited by an
 * InputCharFilter built for that format. validateAndBuild reads the same field back from the kept
 * root view and passes any non-empty text to encodeAndDeliver unchanged.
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

/** Raw text (type 7) and URL (type 8), for every format; the validator decides what fits. */
public class UrlCreatorFragment extends CreatorFragment {

    private View rootView;

    /**
     * Public no-argument constructor so the system can recreate the fragment; type and format come
     * back from the arguments that newInstance sets.
     */
    public UrlCreatorFragment() {}

    public static UrlCreatorFragment newInstance(int type, int format) {
        UrlCreatorFragment fragment = new UrlCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_url_creator, container, false);

        AppCompatEditText editText = rootView.findViewById(R.id.tIET_url);
        editText.setFilters(new InputFilter[] {new InputCharFilter(format)});

        return rootView;
    }

    @Override
    public void validateAndBuild() {
        if(listener == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }

        // A missing field or a null Editable shows the generic error. Only an exactly empty string
        // asks for input, so a single space is still delivered as it is.
        AppCompatEditText codeVal = rootView.findViewById(R.id.tIET_url);
        Editable text = codeVal != null ? codeVal.getText() : null;
        if(text == null) {
            Toast.makeText(getContext(), R.string.oops_error, Toast.LENGTH_LONG).show();
            return;
        }
        String content = text.toString();
        if(content.equals("")) {
            Toast.makeText(getContext(), R.string.enter_required, Toast.LENGTH_LONG).show();
            return;
        }

        encodeAndDeliver(content);
    }
}
