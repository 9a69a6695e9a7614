/*
 * Holds resource ids in the 0x7f04 type range as non-final static int fields, which other code
 * reads by name. Android resource ids pack a package byte, a type byte and a 16-bit entry index,
 * so every field here shares the same top two bytes and differs only in the entry. The fields are
 * not final, so they are not compile-time constants: they cannot serve as switch case labels, and
 * any code can reassign them.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Attr {

    /**
     * The upper-case names run in ascending id order, from 0x7f040480 here to attrZ's 0x7f040741,
     * with gaps between them; for example, attrE 0x7f040484 to attrF 0x7f040489 skips four
     * entries.
     */
    public static int attrA = 0x7f040480;
    public static int attrB = 0x7f040481;
    public static int attrC = 0x7f040482;
    public static int attrD = 0x7f040483;
    public static int attrE = 0x7f040484;
    public static int attrF = 0x7f040489;
    public static int attrG = 0x7f04048a;
    public static int attrH = 0x7f04048c;
    public static int attrI = 0x7f040490;
    public static int attrJ = 0x7f0404a0;
    public static int attrK = 0x7f0404b4;
    public static int attrL = 0x7f040589;
    public static int attrM = 0x7f040594;
    public static int attrN = 0x7f0405cf;
    public static int attrO = 0x7f0405d0;
    public static int attrP = 0x7f0405d1;
    public static int attrQ = 0x7f040603;
    public static int attrR = 0x7f040604;
    public static int attrS = 0x7f040605;
    public static int attrT = 0x7f040606;
    public static int attrU = 0x7f040607;
    public static int attrV = 0x7f040608;
    public static int attrW = 0x7f040609;
    public static int attrX = 0x7f04067a;
    public static int attrY = 0x7f04069c;
    public static int attrZ = 0x7f040741;

    /**
     * The lower-case group also ascends, from 0x7f040040 to 0x7f04047e, which ends just below
     * attrA's 0x7f040480, so every lower-case id is smaller than every upper-case one.
     */
    public static int attrLowerA = 0x7f040040;
    public static int attrLowerB = 0x7f040087;
    public static int attrLowerC = 0x7f040089;
    public static int attrLowerD = 0x7f0400ef;
    public static int attrLowerE = 0x7f040132;
    public static int attrLowerF = 0x7f040142;
    public static int attrLowerG = 0x7f040149;
    public static int attrLowerH = 0x7f04019b;
    public static int attrLowerI = 0x7f040247;
    public static int attrLowerJ = 0x7f040248;
    public static int attrLowerK = 0x7f040249;
    public static int attrLowerL = 0x7f04024c;
    public static int attrLowerM = 0x7f040356;
    public static int attrLowerN = 0x7f040357;
    public static int attrLowerO = 0x7f040418;
    public static int attrLowerP = 0x7f040419;
    public static int attrLowerQ = 0x7f040427;
    public static int attrLowerR = 0x7f04042d;
    public static int attrLowerS = 0x7f04042f;
    public static int attrLowerT = 0x7f040432;
    public static int attrLowerU = 0x7f04043c;
    public static int attrLowerV = 0x7f040443;
    public static int attrLowerW = 0x7f04046c;
    public static int attrLowerX = 0x7f04047a;
    public static int attrLowerY = 0x7f04047d;
    public static int attrLowerZ = 0x7f04047e;
}
