/*
 * Builds a settings screen whose two switches persist the invert-color and vibrate flags to a
 * private preferences file, and whose rows open sharing, history export, history clearing, reset,
 * consent, purchase, feedback, rating, terms and privacy actions. onCreateView reads the stored
 * flags into the switches, shows the revoke-consent and rate rows only when a device preference or
 * remote config flag allows it, and wires each row to a public handler. Each handler logs an
 * analytics event first and then acts, so row clicks and switch changes both go through the shared
 * AppLogger created in onCreateView. The host activity must implement
 * OnMainActivityInteractionListener, which receives the options-menu actions.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.LaunchKeys;
import app.activity.RateAppManager;
import app.activity.RemoteConfigKeys;
import app.activity.UiStrings;
import dialog.ExportHistoryDialogFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.data.HistoryContract;
import com.dalneren.apps.pointnscan.ui.PurchaseActivity;

public class SettingsFragment extends Fragment
{
    /**
     * Tag passed to AppLogger so its events are attributed to this screen.
     */
    private static String tag="SettingsFragment";
    /**
     * Key of a boolean in the device preferences file; when true the revoke-consent row is shown,
     * and a missing key reads as false.
     */
    public static String consentKey = "dc";


    /**
     * Host activity set in onAttach and cleared in onDetach, so menu handlers must null-check it.
     */
    private OnMainActivityInteractionListener mainListener;
    /**
     * Preferences file holding the invert-color and vibrate flags; onResetClicked clears every key
     * in this file.
     */
    private SharedPreferences prefs;
    View rootView;
    private Switch invertColorSwitch, vibrateSwitch;
    private TextView revokeConsentButton;
    private View revokeConsentDivider;

    /**
     * Created in onCreateView, so handlers and switch listeners can only run after the view
     * exists.
     */
    private AppLogger analytics;

    /**
     * Requires the host to be a BaseConsentActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private void revokeConsentOnActivity(){
        ((BaseConsentActivity)getActivity()).showConsentFormForUser();
    }


    private void revokeConsent() {
        revokeConsentOnActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.settings_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        analytics = new AppLogger(tag, getContext());

        // The flags live in a different file from the device preferences read below, so clearing
        // this one leaves the consent flag intact.
        prefs = getContext().getSharedPreferences(getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE);

        invertColorSwitch = rootView.findViewById(R.id.sw_invertColor);
        vibrateSwitch = rootView.findViewById(R.id.sw_vibrate);
        revokeConsentButton = rootView.findViewById(R.id.btn_revokeConsent);
        revokeConsentDivider = rootView.findViewById(R.id.vD_revokeConsent);

        //if consent required, show the revoke consent option
        SharedPreferences deviceSharedPreferences = getContext().getSharedPreferences(getString(R.string.sharedPreferences_device)
                , Context.MODE_PRIVATE);
        // Rows are only ever made visible here, never hidden, so their starting visibility comes
        // from the layout.
        if(deviceSharedPreferences.getBoolean(consentKey,false)){
            revokeConsentButton.setVisibility(View.VISIBLE);
            revokeConsentDivider.setVisibility(View.VISIBLE);
        }

        //if remote in app review enabled, show the option
        if(FirebaseRemoteConfig.getInstance().getBoolean(RemoteConfigKeys.showRateOptionKey)){
            TextView rateButton = rootView.findViewById(R.id.btn_rate);
            View rateDivider = rootView.findViewById(R.id.vD_rate);
            rateButton.setVisibility(View.VISIBLE);
            rateDivider.setVisibility(View.VISIBLE);
        }


        // Invert color defaults to false and vibrate (below) to true; onResetClicked sets the
        // switches to these same values.
        boolean invertColor = prefs.getBoolean(LaunchKeys.invertColorKey,false);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back or log a toggle.
        invertColorSwitch.setChecked(invertColor);
        invertColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each change is saved at once with apply(), which updates the in-memory
                // preferences immediately and writes to disk in the background.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(LaunchKeys.invertColorKey, isChecked);
                editor.apply();
                analytics.logSelectContentDetailed(
                        AppLogger.AnalyticsValues.TOGGLE,
                        UiStrings.invertColorTitle,
                        UiStrings.invertColorSwitchId,
                        AppLogger.AnalyticsKeys.PREFIX_TEXT+ String.valueOf(isChecked)
                );
            }
        });

        boolean vibrate = prefs.getBoolean(LaunchKeys.vibrateKey,true);
        vibrateSwitch.setChecked(vibrate);
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(LaunchKeys.vibrateKey, isChecked);
                editor.apply();
                analytics.logSelectContentDetailed(
                        AppLogger.AnalyticsValues.TOGGLE,
                        UiStrings.vibrateTitle,
                        UiStrings.vibrateSwitchId,
                        AppLogger.AnalyticsKeys.PREFIX_TEXT+ String.valueOf(isChecked)
                );
            }
        });

        // The label rows forward to handlers that toggle the matching switch, so tapping a row and
        // tapping the switch end in the same listener.
        rootView.findViewById(R.id.btn_invertColor).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onInvertColorClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_vibrate).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onVibrateClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onShareClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_exportHistory).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onExportHistoryClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_clearHistory).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onClearHistoryClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onResetClicked(v);
            }
        });

        // The revoke-consent row gets its listener even while hidden; it can only be tapped after
        // the consent check above makes it visible.
        rootView.findViewById(R.id.btn_revokeConsent).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onRevokeConsentClicked(v);
            }
        });

        rootView.findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onPurchaseClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onFeedbackClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onRateClicked(v);
            }
        });

        rootView.findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onTermsClicked(v);
            }
        });
        rootView.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingsFragment.this.onPrivacyClicked(v);
            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the reference keeps a detached fragment from calling into an activity it no
        // longer belongs to.
        mainListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both handled ids return true even when no listener is attached, so the click is consumed
        // either way; other ids fall through to the base class.
        if (id == R.id.action_settings) {
            if (mainListener != null) {
                mainListener.onSettingsAction();
            }
            return true;
        }
        if (id == R.id.action_share) {
            if (mainListener != null) {
                mainListener.onShareAction();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onClearHistoryClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.clearHistoryTitle,
                UiStrings.clearHistoryButtonId);
        // Shown through the child fragment manager under a fixed tag, so the dialog is tied to
        // this fragment's lifecycle.
        ClearHistoryDialogFragment alertDialog=new ClearHistoryDialogFragment();
        alertDialog.show(getChildFragmentManager(),"chds");
    }

    public void onExportHistoryClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.exportHistoryTitle,
                UiStrings.exportHistoryButtonId);
        ExportHistoryDialogFragment exportHistoryDialogFragment=new ExportHistoryDialogFragment();
        exportHistoryDialogFragment.show(getChildFragmentManager(),"ehds");
    }

    public void onFeedbackClicked(View v) {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK
                , UiStrings.feedbackRateTitle ,
                UiStrings.feedbackButtonId);
        // RateAppManager gets the same logger, so any events it logs use this screen's tag.
        RateAppManager.sendFeedbackEmail(getContext(), analytics);
    }

    public void onInvertColorClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.invertColorTitle,
                UiStrings.invertColorButtonId);
        // toggle() fires the switch's change listener, so one row tap logs a click event and then
        // a toggle event and saves the new value.
        invertColorSwitch.toggle();
    }

    public void onPrivacyClicked(View v) {

        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.privacyTitle,
                UiStrings.privacyButtonId);
        Uri uri = Uri.parse(getString(R.string.ur_privacy));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // A device with no app for the URL makes startActivity throw
            // ActivityNotFoundException, which becomes a long toast instead of a crash.
            startActivityFromFragment(this,intent);
        }
        catch (android.content.ActivityNotFoundException ex){
            Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    public void onPurchaseClicked(View v) {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.purchaseTitle,
                UiStrings.purchaseButtonId);
        startActivityFromFragment(this,new Intent(getContext(), PurchaseActivity.class));
    }

    public void onRateClicked(View v) {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.rateThisAppTitle,
                UiStrings.rateButtonId);
        RateAppManager.openPlayStore(getContext(), analytics);
    }

    public void onResetClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.resetTitle,
                UiStrings.resetButtonId);
        SharedPreferences.Editor editor = prefs.edit();
        // clear() removes every key in the flags file, not only the two switch flags.
        editor.clear();
        editor.apply();
        // Setting the switches after clearing makes their listeners rewrite the default values and
        // log a toggle, but only for a switch whose state changes; for example, with invert on and
        // vibrate on, only invert fires, storing false.
        invertColorSwitch.setChecked(false);
        vibrateSwitch.setChecked(true);
        Toast.makeText(getContext(), R.string.toast_reset, Toast.LENGTH_SHORT).show();
    }

    public void onRevokeConsentClicked(View v){
        revokeConsent();
    }

    public void onShareClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.shareAppTitle,
                UiStrings.shareButtonId);
        // The chooser lets the user pick a target app each time; with no app able to take plain
        // text, the catch below shows a toast.
        Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND)
                .putExtra((Intent.EXTRA_TEXT), getString(R.string.ur_settingsShare))
                .setType("text/plain");
        try {
            startActivityFromFragment(this,
                    Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
        }
        catch (android.content.ActivityNotFoundException ex){
            Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    public void onTermsClicked(View v) {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.termsTitle,
                UiStrings.termsButtonId);
        Uri uri = Uri.parse(getString(R.string.ur_terms));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivityFromFragment(this,intent);
        }
        catch (android.content.ActivityNotFoundException ex){
            Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    public void onVibrateClicked(View v)
    {
        analytics.logSelectContent(AppLogger.AnalyticsValues.CLICK,
                UiStrings.vibrateTitle,
                UiStrings.vibrateButtonId);
        vibrateSwitch.toggle();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach time with a
        // RuntimeException naming the context.
        if (context instanceof OnMainActivityInteractionListener) {
            mainListener = (OnMainActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainActivityInteractionListener");
        }
    }

    /**
     * Static so the fragment manager can recreate it after configuration changes without a
     * reference to the outer fragment.
     */
    public static class ClearHistoryDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert)
                    .setMessage(R.string.history_delete_warning)
                    .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Deletes through the history content URI with no selection or
                            // arguments, asking the provider to remove all history rows; there is
                            // no undo.
                            getContext().getContentResolver().delete(HistoryContract.HistoryColumns.CONTENT_URI, null, null);
                        }

                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        // Empty handler: the button only dismisses the dialog, which the
                        // AlertDialog does on its own.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Implemented by the host activity; onOptionsItemSelected forwards the two menu actions here.
     */
    public interface OnMainActivityInteractionListener {

        void onSettingsAction();
        void onShareAction();

    }

    public interface OnSettingsChangedListener {
        void onUpdate();
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void startActivityFromFragment(
            Fragment fragment,
            Intent intent) {
        // Logs a fixed debug message before the null check, so it is written even when the intent
        // is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // ActivityNotFoundException is not caught here; callers that start implicit intents catch
        // it themselves.
        fragment.startActivity(intent);
    }

}
