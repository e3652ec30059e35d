/*
 * Stand-in for androidx.slice's ListBuilder (the slice library is not served): collects rows
 * (title item, title, subtitle, primary action) into a Slice.
 */
package androidx.slice.builders;

import android.content.Context;
import android.net.Uri;

import androidx.core.graphics.drawable.IconCompat;
import androidx.slice.Slice;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder {
    public static final long INFINITY = -1;
    public static final int ICON_IMAGE = 0, LARGE_IMAGE = 2;

    private final List<RowBuilder> rows = new ArrayList<>();

    /**
     * This stub drops the context, uri and time to live, while the library's builder keeps them
     * for the slice it builds.
     */
    public ListBuilder(Context context, Uri uri, long ttl) {
    }

    public ListBuilder addRow(RowBuilder row) {
        rows.add(row);
        return this;
    }

    public Slice build() {
        return new Slice(new ArrayList<>(rows));
    }

    public static class RowBuilder {
        private final Uri uri;
        private IconCompat titleIcon;
        private CharSequence title;
        private CharSequence subtitle;
        private SliceAction primaryAction;

        public RowBuilder(Uri uri) {
            this.uri = uri;
        }

        /**
         * imageMode is ignored here; the library uses it to choose how the title icon is shown.
         */
        public RowBuilder setTitleItem(IconCompat icon, int imageMode) {
            titleIcon = icon;
            return this;
        }

        public RowBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public RowBuilder setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public RowBuilder setPrimaryAction(SliceAction action) {
            primaryAction = action;
            return this;
        }

        public IconCompat getTitleIcon() {
            return titleIcon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getSubtitle() {
            return subtitle;
        }

        public SliceAction getPrimaryAction() {
            return primaryAction;
        }
    }
}
