/*
 * Opens the app's SQLite history database through SQLiteOpenHelper, which calls onCreate the first
 * time the database file is opened and builds the single history table from the column names in
 * HistoryContract.HistoryColumns. Rows are keyed by an autoincrementing _ID, and both time columns
 * get SQL defaults, one from CURRENT_TIMESTAMP and one from the local datetime, so inserts may
 * leave them out.
 */
package com.dalneren.apps.pointnscan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Step1: Define Database Version and Name
    private static int DATABASE_VERSION = 1;
    /**
     * Both values go to SQLiteOpenHelper; raising the version makes the framework call onUpgrade
     * on the next open.
     */
    private static String DATABASE_NAME = "d";
    // Database Helper
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //Step2: CREATE Table and Columns
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create a table to hold history entries
        final String SQL_CREATE_HISTORY_TABLE = "CREATE TABLE " + HistoryContract.HistoryColumns.TABLE_NAME + " (" +
                HistoryContract.HistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                HistoryContract.HistoryColumns.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME + " DATETIME DEFAULT (datetime('now','localtime')), " +
                HistoryContract.HistoryColumns.COLUMN_VERSION + " INTEGER, " +
                HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE + " INTEGER, " +
                HistoryContract.HistoryColumns.COLUMN_FILE_PATH + " TEXT, " +
                HistoryContract.HistoryColumns.COLUMN_RAW_VALUE + " TEXT, " +
                HistoryContract.HistoryColumns.COLUMN_DISPLAY_VALUE + " TEXT, " +
                HistoryContract.HistoryColumns.COLUMN_FORMAT + " INTEGER, " +
                HistoryContract.HistoryColumns.COLUMN_VALUE_TYPE + " INTEGER, " +
                HistoryContract.HistoryColumns.COLUMN_JSON_TEXT + " TEXT);";

        // onCreate runs only when the database file does not yet exist, so schema changes here
        // reach existing installs only through onUpgrade and a higher version.
        db.execSQL(SQL_CREATE_HISTORY_TABLE);
    }

    //Step3: Upgrade (no migrations)
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
