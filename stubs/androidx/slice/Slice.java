/*
 * Stand-in for androidx.slice's Slice (the slice library is not served): the content a
 * ListBuilder built, kept as its rows for a host to show.
 */
package androidx.slice;

import android.net.Uri;

import androidx.slice.builders.ListBuilder;

import java.util.List;

public final class Slice {
    private final Uri uri;
    private final List<ListBuilder.RowBuilder> rows;

    public Slice(Uri uri, List<ListBuilder.RowBuilder> rows) {
        this.uri = uri;
        this.rows = rows;
    }

    public List<ListBuilder.RowBuilder> getRows() {
        return rows;
    }
}
