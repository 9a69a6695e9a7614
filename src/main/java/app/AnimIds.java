package app;

/**
 * Non-final static ints, so they cannot label switch cases. Uppercase names come first, but their
 * values (0x7f0c00ae to 0x7f0c00d6) lie above all lowercase values (0x7f0c001c to 0x7f0c00ad).
 * Each group rises in declaration order.
 */
public abstract class AnimIds {
  public static int animA = 0x7f0c00ae;

  public static int animB = 0x7f0c00af;

  public static int animC = 0x7f0c00b2;

  public static int animD = 0x7f0c00c3;

  public static int animE = 0x7f0c00c4;

  public static int animF = 0x7f0c00c6;

  public static int animG = 0x7f0c00c7;

  public static int animH = 0x7f0c00c8;

  public static int animI = 0x7f0c00c9;

  public static int animJ = 0x7f0c00ce;

  public static int animK = 0x7f0c00cf;

  public static int animL = 0x7f0c00d1;

  public static int animM = 0x7f0c00d2;

  public static int animN = 0x7f0c00d3;

  public static int animO = 0x7f0c00d4;

  public static int animP = 0x7f0c00d5;

  public static int animQ = 0x7f0c00d6;

  public static int anima = 0x7f0c001c;

  public static int animb = 0x7f0c001e;

  public static int animc = 0x7f0c001f;

  public static int animd = 0x7f0c0020;

  public static int anime = 0x7f0c0021;

  public static int animf = 0x7f0c0022;

  public static int animg = 0x7f0c0023;

  public static int animh = 0x7f0c0024;

  public static int animi = 0x7f0c0027;

  public static int animj = 0x7f0c0028;

  public static int animk = 0x7f0c0029;

  public static int animl = 0x7f0c002a;

  public static int animm = 0x7f0c0030;

  public static int animn = 0x7f0c0032;

  public static int animo = 0x7f0c0043;

  public static int animp = 0x7f0c0044;

  public static int animq = 0x7f0c0045;

  public static int animr = 0x7f0c0048;

  public static int anims = 0x7f0c0049;

  public static int animt = 0x7f0c004b;

  public static int animu = 0x7f0c004f;

  public static int animv = 0x7f0c0050;

  public static int animw = 0x7f0c0052;

  public static int animx = 0x7f0c0057;

  public static int animy = 0x7f0c005f;

  public static int animz = 0x7f0c00ad;
}
