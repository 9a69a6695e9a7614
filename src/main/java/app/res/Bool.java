/*
 * Holds six resource ids in the 0x7f06 type range as non-final static ints read by name.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Bool {

    public static int boolA = 0x7f060070;
    public static int boolB = 0x7f060387;
    public static int boolC = 0x7f0603a8;
    public static int boolD = 0x7f0603c3;
    public static int boolE = 0x7f0603c4;
    public static int boolF = 0x7f0603c7;
}
