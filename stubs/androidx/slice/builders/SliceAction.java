/*
 * Stand-in for androidx.slice's SliceAction (the slice library is not served): a tap target
 * that a host sends (its PendingIntent).
 */
package androidx.slice.builders;

import android.app.PendingIntent;

import androidx.core.graphics.drawable.IconCompat;

public class SliceAction {
    private final PendingIntent action;

    private SliceAction(PendingIntent action) {
        this.action = action;
    }

    /**
     * Icon, image mode and title are dropped here; the library keeps them.
     */
    public static SliceAction create(PendingIntent action, IconCompat icon, int imageMode, CharSequence title) {
        return new SliceAction(action);
    }

    public PendingIntent getAction() {
        return action;
    }
}
