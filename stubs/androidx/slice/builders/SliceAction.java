/*
 * Stand-in for androidx.slice's SliceAction (the slice library is not served): a tap target
 * that a host sends (its PendingIntent), with its icon and title.
 */
package androidx.slice.builders;

import android.app.PendingIntent;

import androidx.core.graphics.drawable.IconCompat;

public class SliceAction {
    private final PendingIntent action;
    private final IconCompat icon;
    private final CharSequence title;

    private SliceAction(PendingIntent action, IconCompat icon, CharSequence title) {
        this.action = action;
        this.icon = icon;
        this.title = title;
    }

    public static SliceAction create(PendingIntent action, IconCompat icon, int imageMode, CharSequence title) {
        return new SliceAction(action, icon, title);
    }

    public PendingIntent getAction() {
        return action;
    }

    public IconCompat getIcon() {
        return icon;
    }

    public CharSequence getTitle() {
        return title;
    }
}
