/*
 * Holds resource ids in the 0x7f0c type range as non-final static ints, in ascending order from
 * layoutA to layoutW.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Layout {

    /**
     * Values come in short consecutive runs: for example, layoutA to layoutC cover 0x7f0c0035 to
     * 0x7f0c0037, and then layoutD jumps to 0x7f0c0040.
     */
    public static int layoutA = 0x7f0c0035;
    public static int layoutB = 0x7f0c0036;
    public static int layoutC = 0x7f0c0037;
    public static int layoutD = 0x7f0c0040;
    public static int layoutE = 0x7f0c0041;
    public static int layoutF = 0x7f0c0042;
    public static int layoutG = 0x7f0c0065;
    public static int layoutH = 0x7f0c0066;
    public static int layoutI = 0x7f0c0067;
    public static int layoutJ = 0x7f0c0069;
    public static int layoutK = 0x7f0c006a;
    public static int layoutL = 0x7f0c006b;
    public static int layoutM = 0x7f0c0083;
    public static int layoutN = 0x7f0c0084;
    public static int layoutO = 0x7f0c0085;
    public static int layoutP = 0x7f0c0087;
    public static int layoutQ = 0x7f0c0089;
    public static int layoutR = 0x7f0c008c;
    public static int layoutS = 0x7f0c008d;
    public static int layoutT = 0x7f0c008e;
    public static int layoutU = 0x7f0c008f;
    public static int layoutV = 0x7f0c0092;
    public static int layoutW = 0x7f0c0093;
}
