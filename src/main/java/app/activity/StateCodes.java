package app.activity;

/**
 * Int codes for states. The values 3 and above 5 are not defined here, and the fields are
 * non-final.
 */
public abstract class StateCodes {
    public static int stateNone = 0;
    public static int stateOne = 1;
    public static int stateTwo = 2;
    public static int stateFour = 4;
    public static int stateFive = 5;
}
