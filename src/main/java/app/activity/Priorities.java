package app.activity;

public abstract class Priorities {
    /**
     * lowest is left at its default int value of 0.
     */
    public static int lowest,
            normal = 1,
            highest = 3;
}
