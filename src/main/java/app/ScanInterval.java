package app;

/**
 * Scan interval settings of the scan page. AUTO refocuses on the remote-config period while
 * scanning continuously, MANUAL never refocuses on a timer, and any other setting is a period in
 * seconds.
 */
public abstract class ScanInterval {
    /**
     * 0 and -1 mark the two special settings. Positive values are periods in seconds.
     */
    public static int AUTO = 0;
    public static int MANUAL = -1;

    /**
     * The timer period in seconds for a fixed setting. It is never below 1, since the caller uses
     * it as a timer tick.
     */
    public static int getSeconds(int setting) {
        // 0, -1 and 1 all give 1. 5 gives 5.
        return setting > 1 ? setting : 1;
    }
}
