package app.creator;

/** Interface used by Creator Fragments */
public interface CreatorResultListener {
    /**
     * Receives the validated content string.
     */
    void onContentReady(String content);
}
