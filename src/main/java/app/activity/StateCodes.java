package app.activity;

/**
 * Int codes for the image action that waits for the storage permission on the create page. The
 * values 3 and above 5 are not defined here, and the fields are non-final.
 */
public abstract class StateCodes {
    public static int noAction = 0;
    public static int saveImage = 1;
    public static int saveCreatedImage = 2;
    public static int openImage = 4;
    public static int shareImage = 5;
}
