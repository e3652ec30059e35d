/*
 * Edits history filter settings kept in the shared preferences file named by
 * sharedPreferences_reset: four source checkboxes, a time-range switch and start and end
 * timestamps. onCreate restores every control from those preferences. Each checkbox click writes
 * its flag straight back. Tapping a time field opens a date picker and then a time picker, and the
 * final callback stores the chosen instant and refreshes the label. A stored time of 0 means the
 * bound is open and is shown as from-beginning or till-now text.
 */
package com.dalneren.apps.pointnscan.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.activity.AppLogger;
import app.activity.BaseConsentActivity;
import app.activity.DateTimePicker;
import app.activity.InterstitialAdController;
import app.activity.LaunchKeys;

import com.google.android.material.textfield.TextInputEditText;
import com.dalneren.apps.pointnscan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterHistoryActivity extends BaseConsentActivity implements
        DateTimePicker.Listener {
    private static String TAG="FilterHistoryActivity";
    /**
     * Dates are formatted with Locale.US, so digits and separators do not follow the device
     * language: four-digit year, month and day separated by slashes, then 24-hour time.
     */
    private String datePattern="yyyy/MM/dd HH:mm";
    private AppLogger analytics;
    private InterstitialAdController adBanner;
    private SharedPreferences prefs;

    /**
     * A value of 0 ms is the open-bound marker: the start field shows from_beginning and the end
     * field shows till_now. Any other value is formatted in the device's default time zone.
     */
    private void setTimeLabel(boolean start, Date value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.US);

        // Set value
        if (start) {
            TextInputEditText startTime = findViewById(R.id.tIET_filterTime_start);

            if (value.getTime() == 0) { // Set default
                startTime.setText(R.string.from_beginning);
            } else {
                startTime.setText(dateFormat.format(value));
            }
        } else {
            TextInputEditText endTime = findViewById(R.id.tIET_filterTime_end);

            if (value.getTime() == 0) { // Set default
                endTime.setText(R.string.till_now);
            } else {
                endTime.setText(dateFormat.format(value));
            }
        }
    }

    /**
     * Both time fields follow the time checkbox. A disabled field does not react to taps, so the
     * pickers open only while the time filter is on.
     */
    private void setTimeFieldsEnabled(boolean enabled) {
        TextInputEditText startTime = findViewById(R.id.tIET_filterTime_start), endTime = findViewById(R.id.tIET_filterTime_end);

        startTime.setEnabled(enabled);
        endTime.setEnabled(enabled);
    }


    // API for UI layout
    public void onCheckboxClicked(View view) {

        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Called from the layout's onClick attribute, so the method must stay public with a single
        // View parameter. Each click writes only the flag of the box that was clicked. apply saves
        // in the background. An id that is not listed leaves the editor empty.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.cB_filterScanCamera:
                prefsEditor.putBoolean(LaunchKeys.filterScanCameraKey, checked);
                break;

            case R.id.cB_filterScanImage:
                prefsEditor.putBoolean(LaunchKeys.filterScanImageKey, checked);
                break;

            case R.id.cB_filterCreated:
                prefsEditor.putBoolean(LaunchKeys.filterCreatedKey, checked);
                break;

            case R.id.cB_filterViewUrl:
                prefsEditor.putBoolean(LaunchKeys.filterViewUrlKey, checked);
                break;

            // The time box also toggles the fields at once, so their enabled state matches the
            // stored flag.
            case R.id.cB_filterTime:
                prefsEditor.putBoolean(LaunchKeys.filterTimeKey, checked);

                setTimeFieldsEnabled(checked);
                break;
        }

        prefsEditor.apply();
    }


    /**
     * The preferences are opened before any control is restored, because every restore step below
     * and both click listeners read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_history);
        analytics=new AppLogger(TAG, this);

        // Restore state to layout elements
        prefs=getSharedPreferences(getString(R.string.sharedPreferences_reset),
                MODE_PRIVATE);

        // The four source boxes default to checked when nothing is stored; the time filter
        // defaults to off.
        CheckBox cBox = findViewById(R.id.cB_filterScanCamera);
        cBox.setChecked(prefs.getBoolean(LaunchKeys.filterScanCameraKey, true));

        cBox = findViewById(R.id.cB_filterScanImage);
        cBox.setChecked(prefs.getBoolean(LaunchKeys.filterScanImageKey, true));

        cBox = findViewById(R.id.cB_filterCreated);
        cBox.setChecked(prefs.getBoolean(LaunchKeys.filterCreatedKey, true));

        cBox = findViewById(R.id.cB_filterViewUrl);
        cBox.setChecked(prefs.getBoolean(LaunchKeys.filterViewUrlKey, true));

        // Missing timestamps read as 0, so on first use the labels show from-beginning and
        // till-now.
        setTimeLabel(true, new Date(prefs.getLong(LaunchKeys.filterStartKey, 0)));
        setTimeLabel(false, new Date(prefs.getLong(LaunchKeys.filterEndKey, 0)));

        boolean restoredFilterTime = prefs.getBoolean(LaunchKeys.filterTimeKey, false);
        cBox = findViewById(R.id.cB_filterTime);
        cBox.setChecked(restoredFilterTime);

        // setChecked does not fire the layout's onClick, so the fields' enabled state has to be
        // restored here as well.
        setTimeFieldsEnabled(restoredFilterTime);

        // Listener to launch date picker
        TextInputEditText startTime = findViewById(R.id.tIET_filterTime_start);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get date (if exist)
                final Calendar date = Calendar.getInstance();
                // With no stored start, the picker opens one month before now. roll changes only
                // the month and keeps the year, so a January day opens on December of the same
                // year.
                long timeValue = prefs.getLong(LaunchKeys.filterStartKey, 0);
                if (timeValue == 0) {
                    date.roll(Calendar.MONTH, false);
                } else {
                    date.setTimeInMillis(timeValue);
                }

                // Open a date picker
                DateTimePicker.DatePickerFragment newFragment = DateTimePicker.DatePickerFragment.newInstance(false, true, date);
                newFragment.show(getSupportFragmentManager(), "adps");
            }
        });

        TextInputEditText endTime = findViewById(R.id.tIET_filterTime_end);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get date (if exist)
                final Calendar date = Calendar.getInstance();
                // With no stored end, the picker opens at the current time.
                long timeValue = prefs.getLong(LaunchKeys.filterEndKey, 0);
                if (timeValue != 0) {
                    date.setTimeInMillis(timeValue);
                }

                // Open a date picker
                DateTimePicker.DatePickerFragment newFragment = DateTimePicker.DatePickerFragment.newInstance(false, false, date);
                newFragment.show(getSupportFragmentManager(), "adpe");
            }
        });


        adBanner=new InterstitialAdController(R.id.adView, TAG, this);
        super.setAdsLoader(adBanner.createResultCallback());

        //START: Add toolbar
        Toolbar mainToolbar=findViewById(R.id.a_toolbar);
        setSupportActionBar(mainToolbar);

        //Show back head as an Up arrow
        ActionBar actionBar= getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //END: Add toolbar
    }

    // Date/time picker callback
    @Override
    public void onDateSet(Calendar date, boolean timeSet, boolean start) {
        // A call with timeSet false opens the time picker, passing the same start flag and
        // calendar. A call with timeSet true stores the full instant in milliseconds under the
        // start or end key, then updates the matching label. Picking a date alone therefore saves
        // nothing.
        if (!timeSet) { // Date chosen, now pick the time
            DateTimePicker.TimePickerFragment timePicker = DateTimePicker.TimePickerFragment.newInstance(false, start, date);
            timePicker.show(getSupportFragmentManager(), "atp");
        } else { // Save date to prefsEditor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (start) {
                prefsEditor.putLong(LaunchKeys.filterStartKey, date.getTimeInMillis());
            } else {
                prefsEditor.putLong(LaunchKeys.filterEndKey, date.getTimeInMillis());
            }
            prefsEditor.apply();

            // Set value
            setTimeLabel(start, date.getTime());
        }
    }
}
