/*
 * Queries the scan history content provider, newest timestamp first, optionally narrowed by
 * filters kept in shared preferences. The method builds a SQL selection with ? placeholders and a
 * parallel argument list, in order: a parenthesised OR of the allowed type codes, then a date
 * range on the local time column joined with AND. An empty selection and an empty argument list
 * are passed as null, so without filters every row comes back.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.data.HistoryContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class ScanHistoryQuery {
    public static Cursor queryScans(Context context, boolean includeFilters) {

        String selection = "";
        ArrayList<String> selectionArgs = new ArrayList<>();

        if(includeFilters) {
            // Every type filter defaults to shown when its key is unset, and the date filter
            // defaults to off.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPreferences_reset), Context.MODE_PRIVATE);

            // Apply type filter
            if (sharedPref.getBoolean(PreferenceKeys.FILTER_SCAN_CAMERA, true) && sharedPref.getBoolean(PreferenceKeys.FILTER_SCAN_IMAGE, true) && sharedPref.getBoolean(PreferenceKeys.FILTER_CREATED, true) && sharedPref.getBoolean(PreferenceKeys.FILTER_VIEW_URL, true)) {
                // All types are shown, no type clause needed
            } else {
                // The camera, image, created and view-url filters map to type codes 1 to 4 in that
                // order; for example, camera and created on with the others off gives "(type = ?
                // OR type = ?)" with arguments "1" and "3".
                selection = selection.concat("(");
                boolean hasData = false;

                if (sharedPref.getBoolean(PreferenceKeys.FILTER_SCAN_CAMERA, true)) {
                    selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " = ?");
                    selectionArgs.add(String.valueOf(1));
                    hasData = true;
                }

                if (sharedPref.getBoolean(PreferenceKeys.FILTER_SCAN_IMAGE, true)) {
                    if (hasData) selection = selection.concat(" OR ");
                    selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " = ?");
                    selectionArgs.add(String.valueOf(2));
                    hasData = true;
                }

                if (sharedPref.getBoolean(PreferenceKeys.FILTER_CREATED, true)) {
                    if (hasData) selection = selection.concat(" OR ");
                    selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " = ?");
                    selectionArgs.add(String.valueOf(3));
                    hasData = true;
                }

                if (sharedPref.getBoolean(PreferenceKeys.FILTER_VIEW_URL, true)) {
                    if (hasData) selection = selection.concat(" OR ");
                    selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " = ?");
                    selectionArgs.add(String.valueOf(4));
                    hasData = true;
                }

                // With every type off, a single clause with -1000 is added so the parentheses are
                // never empty and the selection stays valid SQL.
                if (!hasData) {
                    selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " = ?");
                    selectionArgs.add(String.valueOf(-1000));
                }

                selection = selection.concat(")");
            }

            // Apply date filter
            if (sharedPref.getBoolean(PreferenceKeys.FILTER_BY_DATE, false)) {
                // Both bounds are epoch milliseconds with 0 meaning unset, so the date filter does
                // nothing if both are 0, even when FILTER_BY_DATE is on.
                long fromDt = sharedPref.getLong(PreferenceKeys.FILTER_DATE_FROM, 0);
                long toDt = sharedPref.getLong(PreferenceKeys.FILTER_DATE_TO, 0);
                if (!(fromDt == 0 && toDt == 0)) {
                    // The date clause is joined with AND and wrapped in parentheses only after a
                    // type clause, for example "(type = ? OR type = ?) AND (local_time >= ?)".
                    boolean hasTypeFilter = !selection.equals("");
                    if (hasTypeFilter) {
                        selection = selection.concat(" AND (");
                    }

                    if (fromDt != 0 && toDt != 0) {
                        selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME + " BETWEEN ? AND ?");
                        // The bounds are passed as text in the "yyyy-MM-dd HH:mm:ss" pattern using
                        // the default time zone, and BETWEEN includes both ends.
                        selectionArgs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fromDt)));
                        selectionArgs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(toDt)));
                    } else if (fromDt != 0) {
                        // With only one bound set, the range is open on the other side.
                        selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME + " >= ?");
                        selectionArgs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fromDt)));
                    } else {
                        selection = selection.concat(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME + " <= ?");
                        selectionArgs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(toDt)));
                    }

                    if (hasTypeFilter) {
                        selection = selection.concat(")");
                    }
                }
            }
        }

        // A null selection means no WHERE clause, so every row is returned.
        if(selection.equals("")) {
            selection = null;
        }

        String[] selectionArgsArr;
        // The argument list stays empty only when the selection has no placeholders, so passing
        // null keeps the two consistent.
        if (selectionArgs.size() == 0) {
            selectionArgsArr = null;
        } // Arguments matching the placeholders in the selection
        else {
            selectionArgsArr = selectionArgs.toArray(new String[0]);
        }

        // A null projection returns all columns, and the rows are sorted by timestamp in
        // descending order; the caller owns the returned cursor.
        return context.getContentResolver().query(HistoryContract.HistoryColumns.CONTENT_URI, null, selection, selectionArgsArr, HistoryContract.HistoryColumns.COLUMN_TIMESTAMP + " DESC");
    }

}
