package com.dalneren.apps.pointnscan.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shared names for the provider's authority, paths and columns. Changing any of them breaks
 * existing URIs and stored schemas.
 */
public abstract class HistoryContract {

    /**
     * Must equal the authority declared for the provider in the manifest, or resolvers will not
     * reach it.
     */
    public static String AUTHORITY = "com.dalneren.apps.pointnscan.data";

    // The base content URI of this provider's authority.
    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // Define the possible paths for accessing data in this contract
    // This is the path for the "history" directory
    public static String BASE_PATH = "history";

    // Index of the ID segment in the content URI for a specific history item
    public static int ID_SEGMENT_INDEX = 1;

    // HistoryColumns Class
    public static abstract class HistoryColumns implements BaseColumns {

        // History content URI = base content URI + path
        public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

        // Table

        public static String TABLE_NAME = "h";

        public static String COLUMN_TIMESTAMP = "ts";

        public static String COLUMN_LOCAL_TIME = "tl";

        public static String COLUMN_VERSION = "bv";

        public static String COLUMN_HISTORY_TYPE = "ht";

        public static String COLUMN_FILE_PATH = "fp";

        public static String COLUMN_RAW_VALUE = "rv";

        public static String COLUMN_DISPLAY_VALUE = "dv";

        public static String COLUMN_FORMAT = "f";

        public static String COLUMN_VALUE_TYPE = "vt";

        public static String COLUMN_JSON_TEXT = "jt";
    }
}
