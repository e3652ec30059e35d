/*
 * newInstance stores the message under the key am, and onCreateDialog reads it back to build an
 * AlertDialog. The dialog's single OK button has no listener, so it only closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalneren.apps.pointnscan.R;

/**
 * Shows one message with an OK button. The message travels in the arguments so it survives
 * recreation.
 */
public class MessageDialogFragment extends DialogFragment {

    public MessageDialogFragment() {}

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("am", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments the message is null, and the dialog shows no message text.
        String message = getArguments() != null ? getArguments().getString("am") : null;
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
