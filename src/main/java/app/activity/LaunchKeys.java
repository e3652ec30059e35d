package app.activity;

/**
 * Each key's value is its name suffix in lower case. The fields are not final, so any code can
 * reassign them and every later reader sees the new value.
 */
public abstract class LaunchKeys {
    public static String keyBg="bg";
    public static String keyBh="bh";
    public static String keyBi="bi";
    public static String keyBj="bj";
    public static String keyBk="bk";
    public static String keyBl="bl";
    public static String keyBm="bm";
    public static String keyBo="bo";
    public static String keyC="c";
    public static String keyD="d";
    public static String keyH="h";
    public static String keyJ="j";
    public static String keyB="b";
    public static String keyL="l";
    public static String keyRa="ra";
    public static String keyW="w";
    public static String keyX="x";
    public static String keyY="y";
    public static String keyZ="z";
    public static String keyRc="rc";
    public static String keyRd="rd";
    public static String keyRe="re";
    public static String keyRf="rf";
    public static String keyRg="rg";
    public static String keyRh="rh";
    public static String keyRi="ri";
    public static String keyRj="rj";
    public static String keyRk="rk";
}
