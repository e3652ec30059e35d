package app.activity;

import android.content.Context;
import android.net.Uri;

/**
 * Process-wide warm-up holder for links: update is called when the history page resumes and
 * prepareUrl when an "open link" menu is built. No Custom Tabs service is in the build, so it only
 * keeps the last prepared link.
 */
public class SharedState {
    private Uri preparedUrl;

    /**
     * Does nothing and ignores the context, because there is no warm-up service to bind.
     */
    public void update(Context context) {
    }

    public void prepareUrl(Uri url, Context context) {
        // Each call replaces the previous link.
        preparedUrl = url;
    }
}
