package com.dalneren.apps.pointnscan.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Exposes the history table through content URIs: the directory URI for bulk delete, query and
 * insert, and the item URI for single-row delete, query and update.
 */
public class HistoryContentProvider extends ContentProvider {
    /**
     * Built once when the class loads, so AUTHORITY and BASE_PATH must hold their final values
     * before this class is first touched.
     */
    public static UriMatcher URI_MATCHER = buildUriMatcher();

    // UriMatcher codes (must match buildUriMatcher and URI path patterns)
    private static final int CODE_HISTORY_ITEMS = 100;  // content://AUTHORITY/history
    private static final int CODE_HISTORY_ITEM = 101;   // content://AUTHORITY/history/{id}
    
    private DatabaseHelper dbHelper;

    /**
     * Maps the directory path to CODE_HISTORY_ITEMS and "history/#" to CODE_HISTORY_ITEM. The "#"
     * wildcard matches only numeric segments, so "history/abc" falls through to NO_MATCH.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // content://AUTHORITY/history
        matcher.addURI(HistoryContract.AUTHORITY, HistoryContract.BASE_PATH,
                CODE_HISTORY_ITEMS);
        // content://AUTHORITY/history/#
        matcher.addURI(HistoryContract.AUTHORITY, HistoryContract.BASE_PATH + "/"
                +

                "#", CODE_HISTORY_ITEM);

        return matcher;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Opened before the URI is matched, so even an unknown URI opens the database before the
        // exception is thrown.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount;

        switch (URI_MATCHER.match(uri)) {
            // A null selection here deletes every row in the table.
            case CODE_HISTORY_ITEMS:
                deleteCount = db.delete(HistoryContract.HistoryColumns.TABLE_NAME, //TABLE to delete rows from
                        selection, //columns of where statement
                        selectionArgs //values of where statement
                );
                break;

            case CODE_HISTORY_ITEM:
                // Get path segment for the ID
                String historyId = uri.getPathSegments().get(HistoryContract.ID_SEGMENT_INDEX);

                // The id is bound as an argument rather than concatenated, so the path text never
                // becomes SQL.
                deleteCount = db.delete(HistoryContract.HistoryColumns.TABLE_NAME,                 //TABLE to delete rows
                        HistoryContract.HistoryColumns._ID + "=?",        // selection
                        new String[]{historyId});                              // selectionArgs
                break;

            // By default, we assume the URI is invalid and throw an exception
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notify the context's ContentResolver if items were deleted
        Context context = getContext();
        // Observers are notified only when something changed, so a delete that matched nothing
        // wakes no listeners.
        if (deleteCount != 0 && context != null) {
            // The notification goes to the request URI, so deleting by item URI notifies that item
            // URI, not the directory URI.
            context.getContentResolver().notifyChange(uri, null);
        }

        return deleteCount;
    }

    /**
     * MIME types follow the cursor convention, a dir type for the directory and an item type for
     * one row, both sharing the same authority/path suffix.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (URI_MATCHER.match(uri)) {
            case CODE_HISTORY_ITEMS:
                //vnd.android.cursor.dir/ indicates multiple items
                type = "vnd.android.cursor.dir/"+
                        HistoryContract.AUTHORITY + "/" + HistoryContract.BASE_PATH;
                break;
            case CODE_HISTORY_ITEM:
                //vnd.android.cursor.item/ indicates single item
                type = "vnd.android.cursor.item/"+
                        HistoryContract.AUTHORITY + "/" + HistoryContract.BASE_PATH;
                break;
            default:
                // By default, we assume the Uri is invalid and throw an exception
                throw new UnsupportedOperationException
                        ("Unknown uri: " + uri);
        }
        return type;
    }

    //Insert a single new row of history data
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // For the History directory, insert a new History item
        Uri returnUri;
        switch (URI_MATCHER.match(uri)) {
            case CODE_HISTORY_ITEMS:
                // SQLiteDatabase.insert returns -1 on failure. Autoincrement ids start at 1, so
                // any id above 0 means the row was written.
                long id = db.insert(HistoryContract.HistoryColumns.TABLE_NAME, null, values);
                if ( id > 0 ) {
                    // The returned URI is built from the static CONTENT_URI, not from the incoming
                    // uri.
                    returnUri = ContentUris.withAppendedId(HistoryContract.HistoryColumns.CONTENT_URI, id);
                } else {
                    // Failure is reported by an exception rather than a null return, so callers
                    // never receive a null URI from a failed insert.
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            // Inserting is only supported on the History directory,
            // any other URI is rejected with an UnsupportedOperationException
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notify the context's ContentResolver of the insertion
        Context context = getContext();
        if (context != null) {
            // Unlike delete and update, insert always notifies once a row is added, because
            // reaching this point means the insert succeeded.
            context.getContentResolver().notifyChange(uri, null);
        }

        // Return the uri of the inserted History record.
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database file is opened or created lazily on the
        // first get*Database call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        // A readable database may be the same writable instance. It is still reopened on each call
        // so the helper can recover after an error.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case CODE_HISTORY_ITEMS:
                cursor = db.query(HistoryContract.HistoryColumns.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            // The caller's selection and selectionArgs are ignored on this path. Only the id from
            // the URI filters rows.
            case CODE_HISTORY_ITEM:
                // Get path segment for the history
                String historyId = uri.getPathSegments().get(HistoryContract.ID_SEGMENT_INDEX);
                // selection is _id=? and the selectionArgs value is the ID from the URI
                cursor = db.query(HistoryContract.HistoryColumns.TABLE_NAME,
                        projection,
                        HistoryContract.HistoryColumns._ID + "=?",        // selection
                        new String[]{historyId},                              // selectionArgs
                        null, null, sortOrder);

                break;

            // By default, we assume the URI is invalid and throw an exception
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Set a notification URI on the Cursor and return that Cursor
        Context context = getContext();
        if (cursor != null && context != null) {
            // Registering the request URI lets loaders re-query when notifyChange fires on a URI
            // under it.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        //return the desired Cursor
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Keep track of whether or not any rows were updated
        int rowUpdated;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
            // Only single-row updates are allowed, so an update can never touch more than one row.
            case CODE_HISTORY_ITEM:

                // Get path segment for the ID
                String historyId = uri.getPathSegments().get(HistoryContract.ID_SEGMENT_INDEX);

                // Update History columns of the row with the given ID
                rowUpdated = db.update(HistoryContract.HistoryColumns.TABLE_NAME,
                        values,
                        HistoryContract.HistoryColumns._ID + "=?",
                        new String[]{historyId});

                break;

            // Falls through to default on purpose: a bulk update is rejected the same way as an
            // unknown URI.
            case CODE_HISTORY_ITEMS:
                // Updating the whole directory is not supported
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notify the ContentResolver if the update was successful
        Context context = getContext();
        if (rowUpdated != 0 && context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return rowUpdated;
    }
}
