/*
 * Turns a chosen date and time into a Calendar for a Listener, and reads stored date text back
 * into one. Each newInstance packs the two flags and the preset's millis into the fragment
 * arguments; onCreateDialog and the set callback both rebuild the preset from those millis through
 * presetOf, never from fields. The date dialog copies the preset, replaces year, month and day and
 * reports finished false; the time dialog copies its own preset, replaces hour and minute, zeroes
 * seconds and millis and reports finished true. The start flag is passed through untouched, for
 * the listener to tell which of two bounds is being set.
 */
package app.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date step, then a time step. Each dialog reports to the hosting activity, or with
 * toParentFragment to its parent fragment (dialogs shown on a child FragmentManager). The preset
 * and both flags are kept in the arguments, so they survive recreation.
 */
public abstract class DateTimePicker {
    /**
     * Argument keys; each dialog reads only these three values from its arguments.
     */
    private static final String ARG_TO_PARENT = "tp";
    private static final String ARG_START = "st";
    private static final String ARG_MILLIS = "ms";

    public interface Listener {
        /**
         * finished is false from the date dialog and true from the time dialog; start echoes the
         * flag given to newInstance.
         */
        void onDateSet(Calendar dateTime, boolean finished, boolean start);
    }

    /** Reads text written with pattern (Locale.US); null when it does not parse. */
    public static Calendar parse(String text, String pattern) {
        // Calendar and SimpleDateFormat both use the device's default time zone, so text written
        // in that zone reads back to the same instant.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
            return calendar;
        } catch (ParseException | NullPointerException e) {
            // A null text or pattern gives null like unparsable text, instead of throwing to the
            // caller.
            return null;
        }
    }

    private static Bundle arguments(boolean toParentFragment, boolean start, Calendar date) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_TO_PARENT, toParentFragment);
        args.putBoolean(ARG_START, start);
        // Only the instant is stored, so the preset keeps every field down to the millisecond.
        args.putLong(ARG_MILLIS, date.getTimeInMillis());
        return args;
    }

    private static Calendar presetOf(Fragment fragment) {
        Calendar calendar = Calendar.getInstance();
        // Needs the arguments set by newInstance; a fragment created any other way has none to
        // read.
        calendar.setTimeInMillis(fragment.getArguments().getLong(ARG_MILLIS));
        return calendar;
    }

    private static void report(Fragment fragment, Calendar date, boolean finished) {
        Bundle args = fragment.getArguments();
        // The chosen host must implement Listener, or the cast below fails when the user confirms.
        Object target = args.getBoolean(ARG_TO_PARENT) ? fragment.getParentFragment() : fragment.getActivity();
        ((Listener) target).onDateSet(date, finished, args.getBoolean(ARG_START));
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public static DatePickerFragment newInstance(boolean toParentFragment, boolean start, Calendar preset) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setArguments(arguments(toParentFragment, start, preset));
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar preset = presetOf(this);
            return new DatePickerDialog(getActivity(), this, preset.get(Calendar.YEAR),
                    preset.get(Calendar.MONTH), preset.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Starting from the preset keeps its time of day: preset 3 May 14:30, user picks 10
            // June, and the report is 10 June 14:30. The month is Calendar's zero-based one, as
            // the dialog delivers it.
            Calendar date = presetOf(this);
            date.set(year, month, dayOfMonth);
            report(this, date, false);
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public static TimePickerFragment newInstance(boolean toParentFragment, boolean start, Calendar date) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setArguments(arguments(toParentFragment, start, date));
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar preset = presetOf(this);
            // The clock follows the device's 12 or 24 hour setting.
            return new TimePickerDialog(getActivity(), this, preset.get(Calendar.HOUR_OF_DAY),
                    preset.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The date comes from the Calendar passed to this newInstance, so the result holds the
            // date step's choice only if the caller passes that Calendar on.
            Calendar date = presetOf(this);
            date.set(Calendar.HOUR_OF_DAY, hourOfDay);
            date.set(Calendar.MINUTE, minute);
            // Seconds and millis are cleared, so the reported time is a whole minute.
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            report(this, date, true);
        }
    }
}
