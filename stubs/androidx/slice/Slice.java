/*
 * Stand-in for androidx.slice's Slice (the slice library is not served): the content a
 * ListBuilder built, kept as its rows for a host to show.
 */
package androidx.slice;

import androidx.slice.builders.ListBuilder;

import java.util.List;

public final class Slice {
    private final List<ListBuilder.RowBuilder> rows;

    public Slice(List<ListBuilder.RowBuilder> rows) {
        this.rows = rows;
    }

    public List<ListBuilder.RowBuilder> getRows() {
        return rows;
    }
}
