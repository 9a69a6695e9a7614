/*
 * Holds resource ids in the 0x7f07 type range as non-final static int fields, in an upper-case
 * group and a lower-case group. Because the fields are not final, javac does not inline them into
 * callers. Each use reads the field at run time, so a reassignment anywhere changes what every
 * later reader sees.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Dimen {

    /**
     * Upper-case ids ascend from 0x7f070359 to dimenZ's 0x7f07043e, and the run starts one entry
     * after dimenLowerZ's 0x7f070358.
     */
    public static int dimenA = 0x7f070359;
    public static int dimenB = 0x7f07035a;
    public static int dimenC = 0x7f07035b;
    public static int dimenD = 0x7f07035c;
    public static int dimenE = 0x7f07035d;
    public static int dimenF = 0x7f07035e;
    public static int dimenG = 0x7f070363;
    public static int dimenH = 0x7f070364;
    public static int dimenI = 0x7f0703b4;
    public static int dimenJ = 0x7f0703b5;
    public static int dimenK = 0x7f0703b7;
    public static int dimenL = 0x7f0703bb;
    public static int dimenM = 0x7f0703bc;
    public static int dimenN = 0x7f0703bd;
    public static int dimenO = 0x7f0703c9;
    public static int dimenP = 0x7f0703ca;
    public static int dimenQ = 0x7f0703cb;
    public static int dimenR = 0x7f0703cc;
    public static int dimenS = 0x7f0703cd;
    public static int dimenT = 0x7f0703e2;
    public static int dimenU = 0x7f0703e4;
    public static int dimenV = 0x7f070401;
    public static int dimenW = 0x7f070423;
    public static int dimenX = 0x7f070430;
    public static int dimenY = 0x7f07043d;
    public static int dimenZ = 0x7f07043e;

    /**
     * Apart from the two names ending in 0, the lower-case ids ascend from 0x7f07007d here to
     * dimenLowerZ's 0x7f070358.
     */
    public static int dimenLowerA = 0x7f07007d;
    /**
     * dimenLowerA0 and dimenLowerB0 break the lower-case ordering: at 0x7f07043f and 0x7f070440
     * they carry on from dimenZ's 0x7f07043e and are the largest ids in this class.
     */
    public static int dimenLowerA0 = 0x7f07043f;
    public static int dimenLowerB = 0x7f07008c;
    public static int dimenLowerB0 = 0x7f070440;
    public static int dimenLowerC = 0x7f070096;
    public static int dimenLowerD = 0x7f0700a5;
    public static int dimenLowerE = 0x7f0700a6;
    public static int dimenLowerF = 0x7f0700ac;
    public static int dimenLowerG = 0x7f0700ea;
    public static int dimenLowerH = 0x7f0700eb;
    public static int dimenLowerI = 0x7f0700ee;
    public static int dimenLowerJ = 0x7f0700ef;
    public static int dimenLowerK = 0x7f0700f0;
    public static int dimenLowerL = 0x7f07012c;
    public static int dimenLowerM = 0x7f07012e;
    public static int dimenLowerN = 0x7f070130;
    public static int dimenLowerO = 0x7f070131;
    public static int dimenLowerP = 0x7f0701ff;
    public static int dimenLowerQ = 0x7f0702b5;
    public static int dimenLowerR = 0x7f070345;
    public static int dimenLowerS = 0x7f070346;
    public static int dimenLowerT = 0x7f070347;
    public static int dimenLowerU = 0x7f07034d;
    public static int dimenLowerV = 0x7f070350;
    public static int dimenLowerW = 0x7f070355;
    public static int dimenLowerX = 0x7f070356;
    public static int dimenLowerY = 0x7f070357;
    public static int dimenLowerZ = 0x7f070358;
}
