package app.activity;

/**
 * Short key strings for session info. They are public and non-final, so they can be reassigned at
 * runtime.
 */
public abstract class SessionInfoKeys {
    public static String sessionInfoA = "sisa";
    public static String sessionInfoB = "sisb";
    public static String sessionInfoC = "sisc";
    public static String sessionInfoD = "sisd";
    public static String sessionInfoE = "sise";
    public static String sessionInfoF = "sisf";
    public static String sessionInfoG = "sisg";
    public static String sessionInfoH = "sish";
    public static String sessionInfoI = "sisi";
    public static String sessionInfoJ = "sisj";
    public static String sessionInfoK = "sisk";
    public static String sessionInfoL = "sisl";
    public static String sessionInfoM = "sism";
    public static String sessionInfoN = "sisn";
    public static String sessionInfoO = "siso";
    public static String sessionInfoP = "sisp";
}
