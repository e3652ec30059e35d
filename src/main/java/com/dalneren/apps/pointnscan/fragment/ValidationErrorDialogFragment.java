/*
 * Shows a validation error message with two choices: dismiss and try another format, or cancel
 * creation entirely. The message goes in through newInstance as a fragment argument and is read
 * back in onCreate, so it survives recreation. Cancelling reports to the parent fragment, which
 * onAttach requires to implement OnValidationErrorDialogInteractionListener.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalneren.apps.pointnscan.R;

public class ValidationErrorDialogFragment extends DialogFragment
{
    /**
     * Stays null when the fragment was created without arguments, which leaves the dialog with no
     * message.
     */
    private String message;
    private OnValidationErrorDialogInteractionListener listener;
    public ValidationErrorDialogFragment()
    {
    }

    /**
     * Use this rather than the constructor so the message is stored in the arguments Bundle that
     * the system keeps across recreation.
     */
    public static ValidationErrorDialogFragment newInstance(String err)
    {
        ValidationErrorDialogFragment fragment = new ValidationErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("ai", err);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString("ai");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(R.string.try_another_format, new DialogInterface.OnClickListener()
                {
                    // Left empty because the button only needs to dismiss the dialog so the user
                    // can pick another format.
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                })
                .setNegativeButton(R.string.cancel_creating, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Null after onDetach, so a tap arriving after detach does nothing.
                        if (listener != null)
                        {
                            listener.onCreationCancelled();
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The dialog must be shown through a parent fragment's child fragment manager; with no
        // parent, getParentFragment() is null and the toString call throws a NullPointerException.
        if (getParentFragment() instanceof OnValidationErrorDialogInteractionListener)
        {
            listener = (OnValidationErrorDialogInteractionListener) getParentFragment();
        }
        else
        {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement OnValidationErrorDialogInteractionListener");
        }
    }


    public interface OnValidationErrorDialogInteractionListener
    {
        void onCreationCancelled();
    }
}
