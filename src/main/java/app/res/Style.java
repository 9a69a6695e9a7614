/*
 * Holds twenty resource ids in the 0x7f13 type range as non-final static ints, in ascending order
 * from styleA's 0x7f1301ac to styleT's 0x7f130567.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Style {

    /**
     * Because the fields are not final, each read gets the current value, so reassigning one
     * changes every later read of it.
     */
    public static int styleA = 0x7f1301ac;
    public static int styleB = 0x7f130302;
    public static int styleC = 0x7f13041b;
    public static int styleD = 0x7f13041d;
    public static int styleE = 0x7f130424;
    public static int styleF = 0x7f130425;
    public static int styleG = 0x7f130497;
    public static int styleH = 0x7f1304cc;
    public static int styleI = 0x7f1304fb;
    public static int styleJ = 0x7f130503;
    public static int styleK = 0x7f13050f;
    public static int styleL = 0x7f130511;
    public static int styleM = 0x7f13051b;
    public static int styleN = 0x7f13051c;
    public static int styleO = 0x7f13051f;
    public static int styleP = 0x7f130523;
    public static int styleQ = 0x7f130524;
    public static int styleR = 0x7f13053c;
    public static int styleS = 0x7f13055f;
    public static int styleT = 0x7f130567;
}
