/*
 * Holds resource ids in the 0x7f09 type range as non-final static ints. Two further fields copy
 * their values from the generated R class when Id is first initialized. None of the fields is a
 * compile-time constant, so callers read each one at run time.
 */
package app.res;

/**
 * Resource ids.
 */
public abstract class Id {

    /**
     * Upper-case ids ascend from 0x7f0901da to 0x7f09030f and begin just after idLowerZ's
     * 0x7f0901d9; the lower-case group ascends from 0x7f090094 up to that point.
     */
    public static int idA = 0x7f0901da;
    public static int idB = 0x7f0901db;
    public static int idC = 0x7f0901de;
    public static int idD = 0x7f0901df;
    public static int idE = 0x7f0901e5;
    public static int idF = 0x7f0901e7;
    public static int idG = 0x7f0901eb;
    public static int idH = 0x7f090299;
    public static int idI = 0x7f0902a8;
    public static int idJ = 0x7f0902a9;
    public static int idK = 0x7f0902e6;
    public static int idL = 0x7f0902e7;
    public static int idM = 0x7f0902e9;
    public static int idN = 0x7f0902ea;
    public static int idO = 0x7f0902eb;
    public static int idP = 0x7f0902ec;
    public static int idQ = 0x7f0902ed;
    public static int idR = 0x7f0902ee;
    public static int idS = 0x7f0902fd;
    public static int idT = 0x7f09030f;

    public static int idLowerA = 0x7f090094;
    public static int idLowerB = 0x7f0900a1;
    public static int idLowerC = 0x7f0900a3;
    public static int idLowerD = 0x7f0900b6;
    public static int idLowerE = 0x7f0900be;
    public static int idLowerF = 0x7f0900d3;
    public static int idLowerG = 0x7f0900d5;
    public static int idLowerH = 0x7f0900d6;
    public static int idLowerI = 0x7f090129;
    public static int idLowerJ = 0x7f09015e;
    public static int idLowerK = 0x7f09019e;
    public static int idLowerL = 0x7f09019f;
    public static int idLowerM = 0x7f0901a0;
    public static int idLowerN = 0x7f0901a3;
    public static int idLowerO = 0x7f0901a5;
    public static int idLowerP = 0x7f0901a6;
    public static int idLowerQ = 0x7f0901a8;
    public static int idLowerR = 0x7f0901af;
    public static int idLowerS = 0x7f0901cb;
    public static int idLowerT = 0x7f0901cd;
    public static int idLowerU = 0x7f0901ce;
    public static int idLowerV = 0x7f0901cf;
    public static int idLowerW = 0x7f0901d0;
    public static int idLowerX = 0x7f0901d7;
    public static int idLowerY = 0x7f0901d8;
    public static int idLowerZ = 0x7f0901d9;
    /**
     * Unlike the literals above, these two take their values from R.id during Id's static
     * initialization, so they follow the ids R was built with. If R.id's fields are compile-time
     * constants, javac copies their values into this class.
     */
    public static int snackbarAction = contemporary.english.bible.R.id.snackbar_action;
    public static int snackbarText = contemporary.english.bible.R.id.snackbar_text;
}
