/*
 * Holds resource ids in the 0x7f12 type range as non-final static ints, in ascending order from
 * textA's 0x7f120030 to textY's 0x7f1201ef.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Text {

    /**
     * The class is abstract and has only static members, so the ids are read as Text.textA and so
     * on, with no instance needed.
     */
    public static int textA = 0x7f120030;
    public static int textB = 0x7f12003f;
    public static int textC = 0x7f120040;
    public static int textD = 0x7f120041;
    public static int textE = 0x7f120043;
    public static int textF = 0x7f120093;
    public static int textG = 0x7f120098;
    public static int textH = 0x7f120144;
    public static int textI = 0x7f120145;
    public static int textJ = 0x7f120146;
    public static int textK = 0x7f120147;
    public static int textL = 0x7f120154;
    public static int textM = 0x7f120155;
    public static int textN = 0x7f12015a;
    public static int textO = 0x7f12015b;
    public static int textP = 0x7f120163;
    /**
     * textQ to textW form one consecutive run, 0x7f12016a through 0x7f120170, each one entry above
     * the last; textB to textD, 0x7f12003f to 0x7f120041, form another.
     */
    public static int textQ = 0x7f12016a;
    public static int textR = 0x7f12016b;
    public static int textS = 0x7f12016c;
    public static int textT = 0x7f12016d;
    public static int textU = 0x7f12016e;
    public static int textV = 0x7f12016f;
    public static int textW = 0x7f120170;
    public static int textX = 0x7f1201ab;
    public static int textY = 0x7f1201ef;
}
