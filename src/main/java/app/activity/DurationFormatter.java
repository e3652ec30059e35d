/*
 * Turns an ISO-8601 style duration such as "P1Y2DT3H" into an English phrase such as "1 year 2
 * days 3 hours". describeIsoDuration matches the whole text against one pattern, takes each unit's
 * digits from its capture group and passes them from years down to seconds through
 * appendDurationPart. That method appends a "value unit" piece for each nonzero part. Text that
 * does not parse, has no units or has only zero parts raises a plain Exception, and a result of
 * exactly one unit with value 1 is cut down to the bare unit word.
 */
package app.activity;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DurationFormatter {

    /**
     * Group 6 spans the "T" together with all the time parts, so the caller can see a "T" with
     * nothing after it; the fraction takes up to nine digits after a dot or comma, and
     * CASE_INSENSITIVE lets "p1d" match as well.
     */
    private static final Pattern durationPattern = Pattern.compile(
            "([-+]?)" +           // 1 sign
                    "P(?:([-+]?[0-9]+)Y)?" +  // 2 year
                    "(?:([-+]?[0-9]+)M)?" +   // 3 month
                    "(?:([-+]?[0-9]+)W)?" +   // 4 week
                    "(?:([-+]?[0-9]+)D)?" +   // 5 day
                    "(T"+
                    "(?:([-+]?[0-9]+)H)?" +   // 7 hour
                    "(?:([-+]?[0-9]+)M)?" +   // 8 minute
                    "(?:([-+]?[0-9]+)" +      // 9 second
                    "(?:[.,]([0-9]{0,9}))?S)?)?",
            Pattern.CASE_INSENSITIVE);

    public static String describeIsoDuration(final CharSequence text) throws Exception {
        Objects.requireNonNull(text, "text");

        final Matcher m = durationPattern.matcher(text);
        // Every time part is optional, so "P1DT" matches the pattern with group 6 equal to just
        // "T"; that empty time section is rejected here.
        if (!m.matches() || "T".equals(m.group(6))) {
            throw new Exception("Text cannot be parsed to a Duration: " + text);
        }


        final boolean negated = "-".equals(m.group(1));
        final String yearsString = m.group(2);
        final String monthsString = m.group(3);
        final String weeksString = m.group(4);
        final String daysString = m.group(5);
        final String hoursString = m.group(7);
        final String minutesString = m.group(8);
        final String secondsString = m.group(9);
        final String fractionSecondsString = m.group(10);

        // A bare "P" matches with every unit group absent, so it is rejected here.
        if (yearsString == null && monthsString == null && weeksString == null && daysString == null && hoursString == null && minutesString == null && secondsString == null) {
            throw new Exception("Text cannot be parsed to a Duration: " + text);
        }

        String output = null;
        output = appendDurationPart(output, yearsString, " years", " year");
        output = appendDurationPart(output, monthsString, " months", " month");
        output = appendDurationPart(output, weeksString, " weeks", " week");
        output = appendDurationPart(output, daysString, " days", " day");
        output = appendDurationPart(output, hoursString, " hours", " hour");
        output = appendDurationPart(output, minutesString, " minutes", " minute");
        // The fraction group can only match after seconds digits, so secondsString is set whenever
        // a fraction is present; "PT1,5S" is rejoined as "1.5" and becomes "1.5 seconds".
        output = appendDurationPart(output, fractionSecondsString == null || fractionSecondsString.isEmpty()
                ? secondsString : secondsString + "." + fractionSecondsString, " seconds", " second");

        // Zero parts add nothing, so an all-zero input such as "PT0S" leaves output null and is
        // rejected.
        if(output == null) {
            throw new Exception("Text cannot be parsed to a Duration: " + text);
        }
        // A leading minus negates the whole duration, so "-P1D" becomes "-1 day".
        if(negated) {
            output = "-" + output;
        }

        // For a single part with value 1, such as "P1D" giving "1 day", only "day" is returned;
        // "-1 day" keeps its number because its first token is "-1".
        final String[] outputParts = output.split("\\s+");
        if(outputParts.length == 2 && outputParts[0].equals("1")) {
            output = outputParts[1];
        }

        return output;
    }

    private static String appendDurationPart(String outputSoFar, String partString, String pluralString, String singularString) {
        if(partString == null) {
            return outputSoFar;
        }

        // A leading '+' or '-' and a fraction are accepted here; trailing fraction zeros are dropped.
        BigDecimal partValue = new BigDecimal(partString).stripTrailingZeros();
        // Zero parts are skipped, whatever their spelling: "00" and "0.000" both strip to zero.
        if(partValue.signum() == 0) {
            return outputSoFar;
        }

        // A space is added only when an earlier part exists, so the result never starts with a
        // separator.
        String newString = (outputSoFar == null) ? "" : outputSoFar + " ";
        // toPlainString matters because stripTrailingZeros turns "10" into 1E+1, which still
        // prints as "10" this way.
        newString = newString + partValue.toPlainString();
        // The singular is chosen only when the value equals exactly 1, so "-1" and "1.5" both take
        // the plural.
        newString = newString + ((partValue.compareTo(BigDecimal.ONE) == 0) ? singularString : pluralString);
        return newString;
    }

}
