package app.activity;

public abstract class Priorities {
    /**
     * Scan modes. CONTINUOUS is left at its default int value of 0.
     */
    public static int CONTINUOUS,
            SINGLE = 1,
            MANUAL = 3;
}
