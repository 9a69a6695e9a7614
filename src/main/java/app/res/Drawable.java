/*
 * Holds nine resource ids in the 0x7f08 type range as non-final static ints, in ascending order
 * from 0x7f0800d3 to 0x7f08016c.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Drawable {

    public static int drawableA = 0x7f0800d3;
    public static int drawableB = 0x7f080126;
    public static int drawableC = 0x7f080128;
    public static int drawableD = 0x7f080148;
    public static int drawableE = 0x7f080149;
    public static int drawableF = 0x7f08014a;
    public static int drawableG = 0x7f080153;
    public static int drawableH = 0x7f080156;
    public static int drawableI = 0x7f08016c;
}
