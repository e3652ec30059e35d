/*
 * Base fragment for screens that turn user input into a content string and hand it to the hosting
 * component. onCreate reads type and format from the bundle made by createArgs. onAttach takes the
 * host as a CreatorResultListener and onDetach drops it, so submit and encodeAndDeliver only act
 * while attached. A subclass's validateAndBuild reads its own fields and calls encodeAndDeliver,
 * which runs ResultActions.validateInput and then either passes the result to the listener or
 * shows it in a dialog. InputCharFilter limits what may be typed for a given format, and the
 * static helpers backslash-escape separator characters.
 */
package app.creator;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.fragment.app.Fragment;

import app.activity.ResultActions;
import app.dialog.MessageDialogFragment;

import java.util.List;

public abstract class CreatorFragment extends Fragment {

    /**
     * Defaults that apply only when the fragment has no arguments bundle. Subclasses branch on
     * both values in validateAndBuild and pass format to InputCharFilter.
     */
    protected int type = 7;
    protected int format = 256;

    /**
     * Set in onAttach from the host and cleared in onDetach. While it is null, nothing is built or
     * delivered.
     */
    protected CreatorResultListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, so settings must
     * travel in the arguments bundle rather than as constructor parameters.
     */
    public CreatorFragment() {}

    /**
     * Keys "at" and "af" must match the ones read back in onCreate. A renamed key would make getInt
     * return 0 and not the field default.
     */
    public static Bundle createArgs(int type, int format) {
        Bundle args = new Bundle();
        args.putInt("at", type);
        args.putInt("af", format);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an arguments bundle the field defaults stay in place.
        if(getArguments() != null) {
            type = getArguments().getInt("at");
            format = getArguments().getInt("af");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here makes any later submit or encodeAndDeliver call skip its work
        // once the host is gone.
        listener = null;
    }

    /** Subclasses can override to do custom field reading */
    public void validateAndBuild() {}

    /** Builds the content only while a listener is attached */
    public void submit() {
        if(listener != null) {
            validateAndBuild();
        }
    }

    /**
     * Subclasses call this at the end of validateAndBuild. With no listener attached, the body is
     * dropped without any message to the user.
     */
    protected void encodeAndDeliver(String body) {
        if(listener != null) {
            // The validator gets the raw body together with the format and type. On failure its
            // message is shown to the user; on success its message, not the body, becomes the
            // delivered content.
            ResultActions.ValidationResult result =
                    ResultActions.validateInput(body, format, type, getContext());
            if(result.valid) {
                listener.onContentReady(result.message);
            } else {
                showInfoDialog(result.message);
            }
        }
    }

    protected void showInfoDialog(String message) {
        // Shown through the child fragment manager, so the dialog is tied to this fragment rather
        // than to the host.
        MessageDialogFragment.newInstance(message).show(getChildFragmentManager(), "inf");
    }

    /**
     * Removes at most one trailing comma: a,b, gives a,b and a,, gives a, . Null and empty input
     * come back unchanged.
     */
    public static String trimTrailingComma(String str) {
        if(str != null) {
            if(!str.equals("")) {
                if(str.endsWith(",")) {
                    str = str.substring(0, str.length() - 1);
                }
            }
        }
        return str;
    }


    /**
     * Input filter that keeps only allowed characters. In regex mode, allowed is a pattern that
     * each single character must match in full; otherwise, allowed is the set of permitted
     * characters.
     */
    public static class InputCharFilter implements InputFilter {

        boolean isRegex;
        String allowed;

        public InputCharFilter(String allowed, boolean isRegex) {
            this.allowed = allowed;
            this.isRegex = isRegex;
        }

        public InputCharFilter(ResultActions.CharRule rule) {
            this(rule.chars, rule.regex);
        }

        public InputCharFilter(int format) {
            // Looks up the character rule for the format, so every field built with the same
            // format shares one rule.
            this(ResultActions.getCharRule(format));
        }

        /**
         * Returns null when every character passes, which the framework reads as accepting the
         * typed text unchanged. Otherwise it returns only the passing characters, in order; with
         * the plain rule 0123456789, typing 1a2 inserts 12.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Wraps only the inserted range from start to end, so only the new characters are
            // checked and the existing text in dest is not.
            CharSequence workSource = new SpannedSubSequence(source, start, end);
            char[] chars = workSource.toString().toCharArray();

            CharSequence output = "";
            boolean hasRejected = false;

            for(char ch : chars) {
                if(isRegex) {
                    // String.matches must cover the whole one-character string, so the pattern
                    // [0-9] accepts 5 and rejects a.
                    if (!String.valueOf(ch).matches(allowed)) {
                        hasRejected = true;
                    } else {
                        output = output.toString().concat(String.valueOf(ch));
                    }
                } else {
                    if (allowed.indexOf(ch) < 0) {
                        hasRejected = true;
                    } else {
                        output = output.toString().concat(String.valueOf(ch));
                    }
                }
            }

            // Nothing was rejected, so the original text is kept with its spans.
            if (!hasRejected) {
                return null;
            }

            // Spanned input gets a SpannableString of the kept characters back; plain input gets
            // the String itself.
            if (source instanceof Spanned) {
                if (output == workSource) {
                    return null;
                }
                return new SpannableString(output);
            } else {
                if (output == workSource) {
                    return null;
                }
                return output;
            }
        }

        /**
         * Read-only view of source from start to end, with indices shifted by start. The span
         * methods cast source to Spanned, so they only work when source is one. Positions map back
         * the same way: a span at 7 in the source, seen through a view that begins at 5, reports
         * 2.
         */
        private static class SpannedSubSequence implements CharSequence, Spanned {

            private final CharSequence source;
            private final int start;
            private final int end;
            private final int length;
            SpannedSubSequence(CharSequence source, int start, int end) {
                this.source = source;
                this.start = start;
                this.end = end;
                this.length = end - start;
            }
            @Override
            public char charAt(int index) {
                if (index < 0 || index >= length) throw new IndexOutOfBoundsException();
                return source.charAt(start + index);
            }
            @Override
            public int getSpanEnd(Object tag) {
                Spanned spannedSource = (Spanned) source;
                return spannedSource.getSpanEnd(tag) - start;
            }
            @Override
            public int getSpanFlags(Object tag) {
                Spanned spannedSource = (Spanned) source;
                return spannedSource.getSpanFlags(tag);
            }
            @Override
            public int getSpanStart(Object tag) {
                Spanned spannedSource = (Spanned) source;
                return spannedSource.getSpanStart(tag) - start;
            }
            @SuppressWarnings("rawtypes")
            @Override
            public Object[] getSpans(int queryStart, int queryEnd, Class kind) {
                Spanned spannedSource = (Spanned) source;
                return spannedSource.getSpans(queryStart + start, queryEnd + start, kind);
            }
            @Override
            public int length() {
                return length;
            }
            @SuppressWarnings("rawtypes")
            @Override
            public int nextSpanTransition(int spanStart, int spanEnd, Class kind) {
                Spanned spannedSource = (Spanned) source;
                return spannedSource.nextSpanTransition(spanStart + start, spanEnd + start, kind) - start;
            }
            @Override
            public CharSequence subSequence(int subStart, int subEnd) {
                if (subStart < 0 || subEnd < 0 || subEnd > length || subStart > subEnd) throw new IndexOutOfBoundsException();
                // Bounds are relative to this view and are mapped back by adding start;
                // subSequence(1, 3) of a view that begins at 4 covers source positions 5 to 7.
                return new SpannedSubSequence(source, subStart + start, subEnd + start);
            }
            @Override
            public String toString() {
                return source.subSequence(start, end).toString();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement CreatorResultListener. Any other host fails here with a
        // RuntimeException instead of later, when content is delivered.
        if (context instanceof CreatorResultListener) {
            listener = (CreatorResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCreatorFragmentInteractionListener");
        }
    }

    /**
     * Inner, non-static adapter, so each instance holds a reference to its enclosing fragment. Its
     * filter does not read the typed constraint.
     */
    public class FilterableArrayAdapter extends ArrayAdapter {

        /**
         * The array given to the constructor. The filter reports it when items is null.
         */
        public Object[] itemArray;
        /**
         * When set, this list takes precedence over itemArray in filter results.
         */
        public List items = null;
        private Filter filter;
        public FilterableArrayAdapter(Context context, int resource, Object[] objects) {
            super(context, resource, objects);
            this.filter = new ArrayFilter();
            this.itemArray = objects;
        }

        private class ArrayFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                // Order of preference: items, then itemArray, then an empty result with no values.
                if (items != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                } else if (itemArray != null) {
                    filterResults.values = itemArray;
                    filterResults.count = itemArray.length;
                } else {
                    filterResults.count = 0;
                }

                return filterResults;
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filter results are not copied into the adapter; this call only tells
                // attached views to redraw from the adapter's current data.
                notifyDataSetChanged();
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    /**
     * Puts a backslash before each semicolon, colon and backslash, so a;b:c\d becomes a\;b\:c\\d.
     * Backslash is escaped too, so an escaped separator can be told apart from a literal backslash
     * standing before it. Null and empty strings are returned unchanged.
     */
    public static String escapeColonSemicolon(String val) {
        if(val != null) {
            if(!val.equals("")) {
                char[] chars = val.toCharArray();
                String escaped = "";
                for (char ch : chars) {
                    if (ch == ';'
                            || ch == ':'
                            || ch == '\\') {
                        escaped = escaped.concat("\\" + ch);
                    } else {
                        escaped = escaped.concat(String.valueOf(ch));
                    }
                }
                return escaped;
            }
        }
        return val;
    }

    /**
     * Works like escapeColonSemicolon but also escapes commas: x,y;z gives x\,y\;z.
     */
    public static String escapeCommaColonSemicolon(String val) {
        if(val != null) {
            if(!val.equals("")) {
                char[] chars = val.toCharArray();
                String escaped = "";
                for (char ch : chars) {
                    if (ch == ';'
                            || ch == ','
                            || ch == ':'
                            || ch == '\\') {
                        escaped = escaped.concat("\\" + ch);
                    } else {
                        escaped = escaped.concat(String.valueOf(ch));
                    }
                }
                return escaped;
            }
        }
        return val;
    }

    /**
     * Escapes comma, semicolon and backslash but leaves colons as they are: a:b,c gives a:b\,c.
     */
    public static String escapeCommaSemicolon(String val) {
        if(val != null) {
            if(!val.equals("")) {
                char[] chars = val.toCharArray();
                String escaped = "";
                for (char ch : chars) {
                    if (ch == ','
                            || ch == ';'
                            || ch == '\\') {
                        escaped = escaped.concat("\\" + ch);
                    } else {
                        escaped = escaped.concat(String.valueOf(ch));
                    }
                }
                return escaped;
            }
        }
        return val;
    }

}
