/*
 * Lets the user enter a calendar event (summary, description, place, organizer, start and end) and
 * turns it into a VEVENT text block that it passes to encodeAndDeliver. Tapping either date field
 * opens a date picker seeded from that field's text or from the current time. The picker reports
 * back through onDateSet, which chains a time picker and then writes the chosen moment into the
 * field using dateFormatPattern. validateAndBuild later reparses that text with the same pattern,
 * converts it to UTC and emits DTSTART and DTEND, so writing and reading must keep one pattern.
 * Each text field, including both date fields, gets an InputCharFilter built from the current
 * format.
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

import app.activity.DateTimePicker;

import com.google.android.material.textfield.TextInputEditText;
import com.dalneren.apps.pointnscan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements DateTimePicker.Listener so that the date and time pickers it shows as child fragments
 * report their choices through onDateSet.
 */
public class CalendarCreatorFragment extends CreatorFragment implements DateTimePicker.Listener {

    /**
     * Inflated in onCreateView. validateAndBuild and onDateSet look up their fields in this view,
     * so both rely on onCreateView having run first.
     */
    private View rootView;
    /**
     * Used to seed the pickers, to format what onDateSet writes and to parse in validateAndBuild,
     * so field text survives the round trip. It keeps minutes only, and the seconds appear later
     * as the fixed 00 in DTSTART and DTEND.
     */
    private String dateFormatPattern = "yyyy/MM/dd HH:mm";

    /**
     * Packs type and format into the fragment arguments through createArgs. validateAndBuild
     * builds only when they match the accepted values.
     */
    public static CalendarCreatorFragment newInstance(int type, int format) {
        CalendarCreatorFragment fragment = new CalendarCreatorFragment();
        fragment.setArguments(createArgs(type, format));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calendar_creator, container, false);

        final TextInputEditText startDateText = rootView.findViewById(R.id.tIET_cal_start);
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Seeds the picker with the field's own value when it parses. An empty field, or
                // text for which DateTimePicker.parse returns null, falls back to the current time
                // below.
                Calendar presetTime = null;
                if (startDateText != null) {

                    Editable startDateEditable = startDateText.getText();

                    if (startDateEditable != null) {

                        String str = startDateEditable.toString().trim();

                        if (!str.equals("")) {

                            presetTime = DateTimePicker.parse(str, dateFormatPattern);
                        }
                    }
                }

                if (presetTime == null) {

                    presetTime = Calendar.getInstance();
                }

                // The second argument is true here and false for the end field. onDateSet's start
                // flag then picks which field receives the result.
                DateTimePicker.DatePickerFragment datePickerFragment = DateTimePicker.DatePickerFragment.newInstance(
                        true,
                        true,
                        presetTime
                );

                // Shown on the child fragment manager under the tag dps; the end picker uses dpe.
                datePickerFragment.show(
                        getChildFragmentManager(),
                        "dps"
                );
            }
        });

        final TextInputEditText endDateText = rootView.findViewById(R.id.tIET_cal_end);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same seeding as the start field: the parsed text if there is any, otherwise the
                // current time.
                Calendar presetTime = null;
                if (endDateText != null) {

                    Editable endDateEditable = endDateText.getText();

                    if (endDateEditable != null) {

                        String str = endDateEditable.toString().trim();

                        if (!str.equals("")) {

                            presetTime = DateTimePicker.parse(str, dateFormatPattern);
                        }
                    }
                }

                if (presetTime == null) {

                    presetTime = Calendar.getInstance();
                }

                DateTimePicker.DatePickerFragment datePickerFragment = DateTimePicker.DatePickerFragment.newInstance(
                        true,
                        false,
                        presetTime
                );

                datePickerFragment.show(getChildFragmentManager(), "dpe");
            }
        });

        ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_summary)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_description)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_place)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_organizer)).setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        // The date fields carry the same character filter as the text fields, so text written by
        // onDateSet must also pass the InputCharFilter for the current format.
        startDateText.setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        endDateText.setFilters(
                new InputFilter[]{new InputCharFilter(format)}
        );

        return rootView;
    }

    @Override
    public void validateAndBuild() {

        // With no listener to receive the result, nothing can be delivered. It shows the generic
        // error and stops before reading any field.
        if (listener == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        AppCompatEditText editText;
        Editable text;


        // Summary is the only required field. A missing view or null text shows the generic error,
        // while blank text after trimming asks the user to fill it in.
        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_summary));
        if (editText == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        text = editText.getText();
        if (text == null) {

            Toast.makeText(getActivity(), R.string.oops_error, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        String summary = text.toString().trim();
        if (summary.equals("")) {

            Toast.makeText(getActivity(), R.string.enter_required, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Build only for the supported formats and the calendar type
        if (((format != 16)
                && (format != 256)
                && (format != 2048)
                && (format != 4096))
                || (type != 11)) {

            // An unsupported format or type ends the build quietly: no message is shown and
            // nothing is delivered.
            return;
        }


        // Entries are joined with a bare newline. Each optional field below adds its own line only
        // when its trimmed text is non-empty, in the order description, location, organizer,
        // start, end.
        String rawResult = "BEGIN:VEVENT"
                + "\nSUMMARY:"
                + escapeCommaSemicolon(summary);


        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_description));
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String description = text.toString().trim();
                if (!description.equals("")) {

                    rawResult = rawResult.concat(
                            "\nDESCRIPTION:"
                                    + escapeCommaSemicolon(description)
                    );
                }
            }
        }


        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_place));
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String place = text.toString().trim();
                if (!place.equals("")) {

                    rawResult = rawResult.concat(
                            "\nLOCATION:"
                                    + escapeCommaSemicolon(place)
                    );
                }
            }
        }


        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_organizer));
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String organizer = text.toString().trim();
                if (!organizer.equals("")) {

                    rawResult = rawResult.concat(
                            "\nORGANIZER:"
                                    + escapeCommaSemicolon(organizer)
                    );
                }
            }
        }


        // An empty start field is simply left out. A non-empty one that cannot be parsed aborts
        // the whole build further down.
        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_start));
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String startDate = text.toString().trim();
                if (!startDate.equals("")) {

                    // These formatters use the default locale and print in UTC, followed by a
                    // literal "00Z" (zero seconds plus the UTC marker). Example: 2024/03/05 14:30
                    // picked at UTC+2 gives DTSTART:20240305T123000Z.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm");
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar startTime = DateTimePicker.parse(startDate, dateFormatPattern);

                    if (startTime == null) {

                        showInfoDialog(getString(R.string.invalid_start_time));
                        return;
                    }

                    rawResult = rawResult.concat(
                            "\nDTSTART:"
                                    + sdf1.format(startTime.getTime())
                                    + "T"
                                    + sdf2.format(startTime.getTime())
                                    + "00Z"
                    );
                }
            }
        }


        editText = ((TextInputEditText) rootView.findViewById(R.id.tIET_cal_end));
        if (editText != null) {

            text = editText.getText();
            if (text != null) {

                String endDate = text.toString().trim();
                if (!endDate.equals("")) {

                    // Same UTC-plus-"00Z" construction as DTSTART. Example: 2024/03/05 16:00
                    // picked at UTC+2 gives DTEND:20240305T140000Z. No check is made that the end
                    // is after the start.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm");
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar endTime = DateTimePicker.parse(endDate, dateFormatPattern);

                    // As with the start time, an end that cannot be parsed shows a dialog and
                    // throws away everything built so far.
                    if (endTime == null) {

                        showInfoDialog(getString(R.string.invalid_end_time));
                        return;
                    }

                    rawResult = rawResult.concat(
                            "\nDTEND:"
                                    + sdf1.format(endTime.getTime())
                                    + "T"
                                    + sdf2.format(endTime.getTime())
                                    + "00Z"
                    );
                }
            }
        }

        // Closes the block after the optional lines. With only the summary Lunch, the result is
        // three lines: BEGIN:VEVENT, SUMMARY:Lunch, END:VEVENT.
        rawResult = rawResult.concat("\nEND:VEVENT");

        // Hands the finished text to the base class. validateAndBuild itself returns nothing to
        // its caller.
        encodeAndDeliver(rawResult);
    }

    @Override
    public void onDateSet(Calendar dateTime, boolean finished, boolean start) {

        // Called twice for each pick. The date picker calls first with finished false, which opens
        // a time picker carrying the same start flag and the chosen date. The time picker then
        // calls with finished true, which writes the text into the field.
        if (!finished) {

            DateTimePicker.TimePickerFragment timePickerFragment = DateTimePicker.TimePickerFragment.newInstance(
                    true,
                    start,
                    dateTime
            );

            timePickerFragment.show(getChildFragmentManager(), "tp");

        } else {

            // Locale.US keeps the written digits and separators fixed whatever the device locale
            // is. For example, a moment at 9:05 in the morning ends in 09:05.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, Locale.US);

            if (start) {

                TextInputEditText editText = rootView.findViewById(R.id.tIET_cal_start);
                editText.setText(sdf.format(dateTime.getTime()));

            } else {

                TextInputEditText editText = rootView.findViewById(R.id.tIET_cal_end);
                editText.setText(sdf.format(dateTime.getTime()));
            }
        }
    }
}
