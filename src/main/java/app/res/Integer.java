/*
 * Holds two resource ids in the 0x7f0a range; inside package app.res, the simple name Integer
 * means this class rather than java.lang.Integer.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Integer {

    public static int integerA = 0x7f0a0002;
    public static int integerB = 0x7f0a0037;
}
